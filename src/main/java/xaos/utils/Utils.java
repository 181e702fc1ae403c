/*
 * Static helpers for a 200 by 200 tile map with World.levelCount levels. They cover bounds checks,
 * Bresenham line walks, a weighted Manhattan distance and cubic Bezier points, plus random
 * numbers, dice strings and parsing of numbers, colours and comma lists from configuration text.
 * They also handle saving and loading the whole game, writing the settings file and expanding
 * setting placeholders in menu text. The line walks and bounds checks read shared World state, and
 * every dice helper draws from the one shared Random. saveGame and loadGame write and read a
 * single zip whose entry order and field order must stay identical in both methods.
 */
package xaos.utils;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import xaos.Towns;
import xaos.citizen.LivingEntity;
import game.Game;
import game.World;
import xaos.hud.MessageLog;
import xaos.action.AudioCleaner;
import xaos.action.GameDataManager;
import xaos.map.Tile;

/**
 * Every member is static, so the class is used only through its methods and its single shared
 * Random.
 */
public final class Utils
{
/**
 * One generator for the whole class, created once in the static block below; randomInRange and
 * every dice method draw from it.
 */
private static Random random;

static
{
        Utils.random = new Random();
}

// p0 is the start point, p1 the end point, p2 and p3 the control points.
public static Point cubicBezier(final Point p0, final Point p1, final Point p2, final Point p3, final double u)
{
        // First round of de Casteljau's construction: three linear interpolations at fraction u,
        // along p0 to p2, p2 to p3 and p3 to p1.
        final double p4X = p0.x + (p2.x - p0.x) * u;
        final double p4Y = p0.y + (p2.y - p0.y) * u;

        final double p5X = p2.x + (p3.x - p2.x) * u;
        final double p5Y = p2.y + (p3.y - p2.y) * u;

        final double p6X = p3.x + (p1.x - p3.x) * u;
        final double p6Y = p3.y + (p1.y - p3.y) * u;

        // Second round interpolates between the first-round points (p4 toward p5, then p5 toward
        // p6), leaving two points for the final step.
        final double p7X = p4X + (p5X - p4X) * u;
        final double p7Y = p4Y + (p5Y - p4Y) * u;

        final double p8X = p5X + (p6X - p5X) * u;
        final double p8Y = p5Y + (p6Y - p5Y) * u;

        // The last interpolation gives the curve point, and the int casts truncate toward zero.
        // Example with p0 (0,0), p1 (30,0), p2 (0,30), p3 (30,30) and u 0.5: p4 (0,15), p5
        // (15,30), p6 (30,15), p7 (7.5,22.5), p8 (22.5,22.5), result (15,22). u 0 returns p0 and u
        // 1 returns p1.
        return new Point((int)(p7X + (p8X - p7X) * u), (int)(p7Y + (p8Y - p7Y) * u));
}

/**
 * Checks only x and y against the half-open range 0 to 199; z and w are accepted but take no part
 * in the result.
 */
public static boolean isValid2D(final int x, final int y, final int z, final short w)
{
        if (x < 0 || x >= 200 || y < 0 || y >= 200)
        {
                return false;
        }

        return true;
}

/**
 * True only when x and y lie in 0 to 199 and z lies in 0 to World.levelCount minus 1. The 200
 * matches the row count that saveGame writes and loadGame allocates.
 */
public static boolean isValid(final int x, final int y, final int z)
{
        if (x < 0 || x >= 200 || y < 0 || y >= 200 || z < 0 || z >= World.levelCount)
        {
                return false;
        }

        return true;
}

/**
 * Same bounds as the int overload, read from the position's fields; p must not be null.
 */
public static boolean isValid(final Position p)
{
        if (p.x < 0 || p.x >= 200 || p.y < 0 || p.y >= 200 || p.z < 0 || p.z >= World.levelCount)
        {
                return false;
        }

        return true;
}

/**
 * Walks the line from p1's x and y to p2's x and y on the given level z; w is not used, and p1's
 * and p2's own z are ignored.
 */
public static ArrayList traceLine(final Position p1, final Position p2, final short w, final int z)
{
        return traceLine(p1.x, p1.y, p2.x, p2.y, z);
}

// Bresenham line on level z; returns null if any cell on the way is not passable.
public static ArrayList traceLine(int x1, int y1, int x2, int y2, final int z)
{
        ArrayList resultList;
        boolean swap;
        int tmp;
        int deltaX;
        int deltaErrorTerm;
        int errorTerm;
        int yStep;
        int yIndex;
        int xIndex;

        // Equal endpoints give null, the same value as a blocked line, so callers cannot tell "no
        // line" apart from "obstructed".
        if (x1 == x2 && y1 == y2)
        {
                return null;
        }

        resultList = new ArrayList();

        // For steep lines, x and y are exchanged so the loop always steps along the longer axis.
        // Positions are swapped back when stored, which is why the swap branches pass yIndex
        // first.
        if (swap = Math.abs(y2 - y1) > Math.abs(x2 - x1))
        {
                tmp = x1;
                x1 = y1;
                y1 = tmp;
                tmp = x2;
                x2 = y2;
                y2 = tmp;
        }

        // The error term starts at half the major span. Each step subtracts the minor span, and
        // when it goes negative the minor coordinate moves one cell and the major span is added
        // back.
        deltaX = Math.abs(x2 - x1);
        deltaErrorTerm = Math.abs(y2 - y1);
        errorTerm = deltaX;
        errorTerm /= 2;

        yIndex = y1;
        xIndex = x1;
        yStep = 1;

        // Despite their names, yStep is the direction along the major axis and xStep the direction
        // along the minor axis. When y1 equals y2 the minor span is zero, so the minor coordinate
        // never moves, whichever sign xStep has.
        if (x1 >= x2)
        {
                yStep = -1;
        }

        int xStep = 1;

        if (y1 >= y2)
        {
                xStep = -1;
        }

        // Ascending branch. The loop runs while the major index has not passed x2, so both
        // endpoints are visited.
        if (yStep == 1)
        {
                while (xIndex <= x2)
                {
                        if (swap)
                        {
                                // The start cell is tested too: an impassable start yields null
                                // even when the rest of the line is clear.
                                if (!LivingEntity.isPassable(yIndex, xIndex, z))
                                {
                                        return null;
                                }
                                else
                                {
                                        resultList.add(new Position(yIndex, xIndex, z));
                                }
                        }
                        else
                        {
                                if (!LivingEntity.isPassable(xIndex, yIndex, z))
                                {
                                        return null;
                                }
                                else
                                {
                                        resultList.add(new Position(xIndex, yIndex, z));
                                }
                        }

                        // Example traceLine(0,0,4,2,z): spans 4 and 2, error starts at 2. The
                        // visited cells are (0,0), (1,0), (2,1), (3,1), (4,2), with y stepping
                        // whenever the error drops below zero.
                        if ((errorTerm -= deltaErrorTerm) < 0)
                        {
                                yIndex += xStep;
                                errorTerm += deltaX;
                        }

                        xIndex += yStep;
                }
        }
        else
        {
                // Descending branch for x1 above x2 after any swap. It mirrors the ascending loop
                // and ends once the index drops below x2.
                while (xIndex >= x2)
                {
                        if (swap)
                        {
                                if (!LivingEntity.isPassable(yIndex, xIndex, z))
                                {
                                        return null;
                                }
                                else
                                {
                                        resultList.add(new Position(yIndex, xIndex, z));
                                }
                        }
                        else
                        {
                                if (!LivingEntity.isPassable(xIndex, yIndex, z))
                                {
                                        return null;
                                }
                                else
                                {
                                        resultList.add(new Position(xIndex, yIndex, z));
                                }
                        }

                        if ((errorTerm -= deltaErrorTerm) < 0)
                        {
                                yIndex += xStep;
                                errorTerm += deltaX;
                        }

                        xIndex += yStep;
                }
        }

        // The list holds every visited cell in order from the first endpoint to the second,
        // endpoints included, all on level z.
        return resultList;
}

// Marks the tiles along the line, stopping after the first unexplored one.
public static void applyLine(int x1, int y1, int x2, int y2, final int z)
{
        // Equal endpoints mark nothing, not even the single tile.
        if (x1 == x2 && y1 == y2)
        {
                return;
        }

        boolean swap;
        int tmp;

        // Same axis swap and error-term stepping as traceLine, with the tile coordinates swapped
        // back before each World.getTile call.
        if (swap = Math.abs(y2 - y1) > Math.abs(x2 - x1))
        {
                tmp = x1;
                x1 = y1;
                y1 = tmp;
                tmp = x2;
                x2 = y2;
                y2 = tmp;
        }

        final int deltaX = Math.abs(x2 - x1);
        final int deltaErrorTerm = Math.abs(y2 - y1);
        int errorTerm = deltaX;
        errorTerm /= 2;

        int yIndex = y1;
        int xIndex = x1;
        int yStep = 1;

        if (x1 >= x2)
        {
                yStep = -1;
        }

        int xStep = 1;

        if (y1 >= y2)
        {
                xStep = -1;
        }

        if (yStep == 1)
        {
                while (xIndex <= x2)
                {
                        Tile tmpTile;

                        if (swap)
                        {
                                tmpTile = World.getTile(yIndex, xIndex, z);
                        }
                        else
                        {
                                tmpTile = World.getTile(xIndex, yIndex, z);
                        }

                        // The tile is marked before the explored test, so the first unexplored
                        // tile on the line is marked as well; the walk stops just after it.
                        tmpTile.setMarked(true);

                        // Tiles beyond the first unexplored one are left untouched, and reaching
                        // the far endpoint without meeting one marks the whole line.
                        if (!tmpTile.isExplored())
                        {
                                return;
                        }

                        if ((errorTerm -= deltaErrorTerm) < 0)
                        {
                                yIndex += xStep;
                                errorTerm += deltaX;
                        }

                        xIndex += yStep;
                }
        }
        else
        {
                // Descending branch with the same marking and stopping rules as the ascending one.
                while (xIndex >= x2)
                {
                        Tile tmpTile;

                        if (swap)
                        {
                                tmpTile = World.getTile(yIndex, xIndex, z);
                        }
                        else
                        {
                                tmpTile = World.getTile(xIndex, yIndex, z);
                        }

                        tmpTile.setMarked(true);

                        if (!tmpTile.isExplored())
                        {
                                return;
                        }

                        if ((errorTerm -= deltaErrorTerm) < 0)
                        {
                                yIndex += xStep;
                                errorTerm += deltaX;
                        }

                        xIndex += yStep;
                }
        }
}

/**
 * Compares two positions using the weighted distance below.
 */
public static int distance(final Position p1, final Position p2)
{
        return distance(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z);
}

public static int distance(final int x1, final int y1, final int z1, final Position p2)
{
        return distance(x1, y1, z1, p2.x, p2.y, p2.z);
}

/**
 * Manhattan distance in x and y, plus the level difference times levelCount / 4 in integer
 * division. Example with levelCount 20: (0,0,0) to (3,4,2) gives 3 + 4 + 2 * 5 = 17. With fewer
 * than 4 levels the factor is 0, so level differences count for nothing.
 */
private static int distance(final int x1, final int y1, final int z1, final int x2, final int y2, final int z2)
{
        return Math.abs(x1 - x2) + Math.abs(y1 - y2) + Math.abs(z1 - z2) * (World.levelCount / 4);
}

/**
 * Null or blank input returns defaultVal without logging; only a string that fails to parse is
 * logged.
 */
public static int parseIntOrDefault(final String s, final int defaultVal)
{
        int result;

        if (s == null || s.trim().length() == 0)
        {
                return defaultVal;
        }
        else
        {
                try
                {
                        // Integer.parseInt does not trim, so an input such as " 5" fails here and
                        // falls back to defaultVal with a log entry.
                        result = Integer.parseInt(s);
                }
                catch (NumberFormatException e)
                {
                        GameDataManager.log(2, Strings.get("Utils.1") + s + Strings.get("Utils.2") + defaultVal + "]", "Utils");
                        result = defaultVal;
                }
        }

        return result;
}

/**
 * Floor of the square root. Inputs below 225 go through a fixed ladder, and zero or negative
 * inputs give 0. Example s 50 lies in 49 to 63, so the result is 7.
 */
public static int isqrt(final int s)
{
        int result = 0;

        if (s > 0 && s < 4)
        {
                result = 1;
        }
        else if (s >= 4 && s < 9)
        {
                result = 2;
        }
        else if (s >= 9 && s < 16)
        {
                result = 3;
        }
        else if (s >= 16 && s < 25)
        {
                result = 4;
        }
        else if (s >= 25 && s < 36)
        {
                result = 5;
        }
        else if (s >= 36 && s < 49)
        {
                result = 6;
        }
        else if (s >= 49 && s < 64)
        {
                result = 7;
        }
        else if (s >= 64 && s < 81)
        {
                result = 8;
        }
        else if (s >= 81 && s < 100)
        {
                result = 9;
        }
        else if (s >= 100 && s < 121)
        {
                result = 10;
        }
        else if (s >= 121 && s < 144)
        {
                result = 11;
        }
        else if (s >= 144 && s < 169)
        {
                result = 12;
        }
        else if (s >= 169 && s < 196)
        {
                result = 13;
        }
        else if (s >= 196 && s < 225)
        {
                result = 14;
        }
        else if (s >= 225)
        {
                // From 225 upward the result is the truncated double square root, which equals the
                // floor for ints of this size.
                result = (int) Math.sqrt(s);
        }

        return result;
}

/**
 * Returns a uniform int from x to y, both inclusive. When x is not below y it returns x without
 * touching the generator.
 */
public static int randomInRange(final int x, final int y)
{
        if (x >= y)
        {
                return x;
        }

        // Example x 3, y 5: nextInt(3) gives 0 to 2, shifted to 3 to 5. y - x + 1 must stay
        // positive in int for nextInt to accept it.
        return random.nextInt(y - x + 1) + x;
}

public static int rollDice(final int n, final int m)
{
        return rollDice(n, m, 0);
}

/**
 * Adds n rolls of 1 to m onto the base r. With n zero or negative it returns r. With m below 2
 * each roll is 1, because randomInRange returns its lower bound. Example rollDice(2,6,3) ranges
 * over 5 to 15.
 */
public static int rollDice(final int n, final int m, final int r)
{
        int result;

        result = r;

        for (int i = 0; i < n; i++)
        {
                result += randomInRange(1, m);
        }

        return result;
}

/**
 * Rolls a dice string such as "3", "-3", "2d6", "2D6+3" or "2D6-1", or a comma list of these,
 * which is summed. Null or blank input gives 0, and a token that fails to parse is logged and
 * counts 0.
 */
public static int parseDiceExpression(final String s)
{
        int start;
        int end;
        int result;
        String token;
        StringTokenizer tokenizer;

        result = 0;

        if (s == null || s.trim().length() == 0)
        {
                return result;
        }

        final String tmpToken = s.toUpperCase();

        // Without commas the string is a single term; with commas each piece is evaluated
        // recursively and the results added.
        if (tmpToken.indexOf(',') == -1)
        {
                // No 'D' means a plain constant. rollDice with zero dice returns just the signed
                // value. The token is not trimmed, so surrounding spaces make it fail and count 0.
                if ((start = tmpToken.indexOf('D')) == -1)
                {
                        try
                        {
                                if (tmpToken.charAt(0) == '-')
                                {
                                        result = rollDice(0, 0, -Integer.parseInt(tmpToken.substring(1)));
                                }
                                else if (tmpToken.charAt(0) == '+')
                                {
                                        result = rollDice(0, 0, Integer.parseInt(tmpToken.substring(1)));
                                }
                                else
                                {
                                        result = rollDice(0, 0, Integer.parseInt(tmpToken.substring(0)));
                                }
                        }
                        catch (Exception e)
                        {
                                GameDataManager.log(2, Strings.get("Utils.0") + tmpToken + "] [" + e.toString() + "]", "Utils");
                        }
                }
                else
                {
                        try
                        {
                                // The text before 'D' is the number of dice, trimmed of spaces.
                                final int rolls = Integer.parseInt(tmpToken.substring(0, start).trim());

                                // A '+' takes precedence. Only without one is the first '-' taken
                                // as the start of a negative modifier. The modifier text itself is
                                // not trimmed.
                                if ((end = tmpToken.indexOf('+')) == -1)
                                {
                                        if ((end = tmpToken.indexOf('-')) == -1)
                                        {
                                                final int dice = Integer.parseInt(tmpToken.substring(start + 1).trim());
                                                result = rollDice(rolls, dice);
                                        }
                                        else
                                        {
                                                final int dice = Integer.parseInt(tmpToken.substring(start + 1, end).trim());
                                                // Example "2D6-1": 'D' at 1 and '-' at 3, so dice
                                                // "6" and modifier -1; the result is 2d6 minus 1,
                                                // ranging over 1 to 11.
                                                final int modifier = -Integer.parseInt(tmpToken.substring(end + 1));
                                                result = rollDice(rolls, dice, modifier);
                                        }
                                }
                                else
                                {
                                        final int dice = Integer.parseInt(tmpToken.substring(start + 1, end).trim());
                                        final int modifier = Integer.parseInt(tmpToken.substring(end + 1));
                                        result = rollDice(rolls, dice, modifier);
                                }
                        }
                        catch (Exception e)
                        {
                                GameDataManager.log(2, Strings.get("Utils.0") + tmpToken + "] [" + e.toString() + "]", "Utils");
                        }
                }
        }
        else
        {
                // Example "1D4,2": the pieces "1D4" and "2" give 1 to 4 and 2, so the total is 3
                // to 6.
                tokenizer = new StringTokenizer(tmpToken, ",");

                while (tokenizer.hasMoreTokens())
                {
                        token = tokenizer.nextToken();
                        result += parseDiceExpression(token);
                }
        }

        return result;
}

/**
 * Returns the minimum and maximum a dice string can produce, as x and y, without rolling. It uses
 * the same syntax as parseDiceExpression.
 */
public static Point parseDicePoint(final String s)
{
        Point result;
        int start;
        int end;
        String token;
        StringTokenizer tokenizer;

        // Null or blank input gives (0,0). In the comma case this point is also the accumulator,
        // updated field by field.
        result = new Point(0, 0);

        if (s == null || s.trim().length() == 0)
        {
                return result;
        }

        final String tmpToken = s.toUpperCase();

        if (tmpToken.indexOf(',') == -1)
        {
                if ((start = tmpToken.indexOf('D')) == -1)
                {
                        try
                        {
                                int value;

                                // A constant has no spread, so both fields hold the signed value;
                                // "-3" gives (-3,-3). On a parse failure result keeps its initial
                                // (0,0).
                                if (tmpToken.charAt(0) == '-')
                                {
                                        value = -Integer.parseInt(tmpToken.substring(1));
                                        result = new Point(value, value);
                                }
                                else if (tmpToken.charAt(0) == '+')
                                {
                                        value = Integer.parseInt(tmpToken.substring(1));
                                        result = new Point(value, value);
                                }
                                else
                                {
                                        value = Integer.parseInt(tmpToken.substring(0));
                                        result = new Point(value, value);
                                }
                        }
                        catch (Exception e)
                        {
                                GameDataManager.log(2, Strings.get("Utils.3") + tmpToken + "] [" + e.toString() + "]", "Utils");
                        }
                }
                else
                {
                        try
                        {
                                int rolls = Integer.parseInt(tmpToken.substring(0, start).trim());

                                if ((end = tmpToken.indexOf('+')) == -1)
                                {
                                        if ((end = tmpToken.indexOf('-')) == -1)
                                        {
                                                final int dice = Integer.parseInt(tmpToken.substring(start + 1).trim());
                                                // Each die gives at least 1 and at most dice, so
                                                // "2D6" gives (2,12).
                                                result = new Point(rolls, rolls * dice);
                                        }
                                        else
                                        {
                                                final int dice = Integer.parseInt(tmpToken.substring(start + 1, end).trim());
                                                final int modifier = Integer.parseInt(tmpToken.substring(end + 1));
                                                // The modifier was read without its sign, so it is
                                                // subtracted here; "2D6-1" gives (1,11).
                                                result = new Point(rolls - modifier, rolls * dice - modifier);
                                        }
                                }
                                else
                                {
                                        final int dice = Integer.parseInt(tmpToken.substring(start + 1, end).trim());
                                        final int modifier = Integer.parseInt(tmpToken.substring(end + 1));
                                        // Example "2D6+3" gives (5,15).
                                        result = new Point(rolls + modifier, rolls * dice + modifier);
                                }
                        }
                        catch (Exception e)
                        {
                                GameDataManager.log(2, Strings.get("Utils.3") + tmpToken + "] [" + e.toString() + "]", "Utils");
                                // The dice path resets explicitly, so a half-parsed value never
                                // leaks out.
                                result = new Point(0, 0);
                        }
                }
        }
        else
        {
                // Ranges add componentwise: "1D4,2" gives (1,4) plus (2,2), which is (3,6).
                tokenizer = new StringTokenizer(tmpToken, ",");

                while (tokenizer.hasMoreTokens())
                {
                        token = tokenizer.nextToken();
                        final Point temp = parseDicePoint(token);
                        result.x += temp.x;
                        result.y += temp.y;
                }
        }

        return result;
}

/**
 * Accepts a named colour (any case) or "r,g,b" text. Null, empty or unusable input is logged where
 * it was parsed and returned as a Color2 holding null, never as a null reference.
 */
public static Color2 parseColor(final String s)
{
        if (s == null || s.length() == 0)
        {
                return new Color2(null);
        }

        final String tmpToken = s.toUpperCase();

        if (tmpToken.equals("GREEN"))
        {
                return new Color2(Color.GREEN);
        }
        else if (tmpToken.equals("DARK_GREEN"))
        {
                // DARK_GREEN is derived from Color.GREEN by one darker() step, not a fixed
                // constant.
                return new Color2(Color.GREEN.darker());
        }
        else if (tmpToken.equals("BLACK"))
        {
                return new Color2(Color.BLACK);
        }
        else if (tmpToken.equals("BLUE"))
        {
                return new Color2(Color.BLUE);
        }
        else if (tmpToken.equals("WHITE"))
        {
                return new Color2(Color.WHITE);
        }
        else if (tmpToken.equals("ORANGE"))
        {
                return new Color2(Color.ORANGE);
        }
        else if (tmpToken.equals("PINK"))
        {
                return new Color2(Color.PINK);
        }
        else if (tmpToken.equals("YELLOW"))
        {
                return new Color2(Color.YELLOW);
        }
        else if (tmpToken.equals("GRAY"))
        {
                return new Color2(Color.GRAY);
        }
        else if (tmpToken.equals("LIGHT_GRAY"))
        {
                return new Color2(Color.LIGHT_GRAY);
        }
        else if (tmpToken.equals("DARK_GRAY"))
        {
                return new Color2(Color.DARK_GRAY);
        }
        else if (tmpToken.equals("RED"))
        {
                return new Color2(Color.RED);
        }
        else if (tmpToken.equals("BROWN"))
        {
                // Brown is built from float components (red 0.5, green 0.25, blue 0) because Color
                // has no brown constant.
                return new Color2(new Color(0.5f, 0.25f, 0.0f));
        }
        else
        {
                int red;
                int green;
                int blue;

                red = 0;
                green = 0;
                blue = 0;

                boolean complete = false;

                try
                {
                        // Only the first three comma-separated values are read, and any further
                        // tokens are ignored. Spaces are not stripped, so "0, 128, 0" fails to
                        // parse.
                        final StringTokenizer tokenizer = new StringTokenizer(tmpToken, ",");

                        if (tokenizer.hasMoreTokens())
                        {
                                red = Integer.parseInt(tokenizer.nextToken());

                                if (tokenizer.hasMoreTokens())
                                {
                                        green = Integer.parseInt(tokenizer.nextToken());

                                        if (tokenizer.hasMoreTokens())
                                        {
                                                blue = Integer.parseInt(tokenizer.nextToken());
                                                complete = true;
                                        }
                                }
                        }

                        // Fewer than three components is treated as an error rather than
                        // defaulting the missing ones to 0.
                        if (complete)
                        {
                                return new Color2(new Color(red, green, blue));
                        }
                        else
                        {
                                GameDataManager.log(2, Strings.get("Utils.6") + tmpToken + "]", "Utils");
                                return new Color2(null);
                        }
                }
                catch (Exception e)
                {
                        // This also catches the IllegalArgumentException that Color throws for
                        // components outside 0 to 255, so such input yields a null colour.
                        GameDataManager.log(2, Strings.get("Utils.6") + tmpToken + "] [" + e.toString() + "]", "Utils");
                        return new Color2(null);
                }
        }
}

/**
 * Writes the full game state into one zip. "world1.twn" holds the session and the tile depth,
 * entries "row0" to "row199" hold one tile row each, and "world2.twn" holds counters, levels,
 * message log, audio state and the pause flag. loadGame reads these back strictly in this order.
 */
public static void saveGame()
{
        try
        {
                String worldName;
                ObjectOutputStream out;
                ByteArrayOutputStream tmpByteStream;
                String saveFolder;

                // After acquiring SaveLock the method polls isAvailable every 256 ms.
                // Interruptions are swallowed, so it keeps waiting until the check passes.
                SaveLock.acquire();

                while (!SaveLock.isAvailable())
                {
                        try
                        {
                                Thread.sleep(256);
                        }
                        catch (InterruptedException e)
                        {
                        }
                }

                // The target folder is the user folder plus save and v8a, the same subpath that
                // ensureDataFolder creates.
                saveFolder = Game.getUserFolder() + Game.getFileSeparator() + "save" + Game.getFileSeparator() + "v8a" + Game.getFileSeparator();

                // The file name joins the world name and world path directly, followed by ".zip".
                // Without both values every save goes to "freemode.zip" and overwrites the
                // previous one.
                if (World.getWorldName() != null && World.getWorldPath() != null)
                {
                        worldName = World.getWorldName() + World.getWorldPath() + ".zip";
                }
                else
                {
                        worldName = "freemode" + ".zip";
                }

                // Each step sets Game.traceStep to a distinct number, so its last value identifies
                // how far the save got if a step throws.
                Game.traceStep = 12000;
                try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(saveFolder + worldName)))
                {
                        Game.traceStep = 12001;
                        // Every zip entry is serialized through its own ObjectOutputStream into a
                        // memory buffer. Each entry therefore carries its own stream header, which
                        // lets loadGame open a fresh ObjectInputStream per entry.
                        tmpByteStream = new ByteArrayOutputStream();
                        out = new ObjectOutputStream(tmpByteStream);
                        Game.traceStep = 12002;
                        zipOut.putNextEntry(new ZipEntry("world1.twn"));
                        Game.traceStep = 12003;
                        out.writeObject(Game.getSession());
                        Game.traceStep = 12004;
                        // The third array dimension of World.tiles is saved so that loadGame can
                        // allocate the array before reading the rows.
                        final int zCoord = World.tiles[0][0].length;
                        Game.traceStep = 12005;
                        out.writeInt(zCoord);
                        // The object stream is flushed into the byte buffer before toByteArray so
                        // that the buffered data is part of the entry.
                        out.flush();
                        tmpByteStream.flush();
                        zipOut.write(tmpByteStream.toByteArray());
                        zipOut.closeEntry();

                        Game.traceStep = 12006;

                        // One entry per x row keeps each serialized piece small. The fixed 200
                        // must match the row loop in loadGame and the map size used by the bounds
                        // checks.
                        for (int i = 0; i < 200; i++)
                        {
                                out.close();
                                tmpByteStream.close();
                                Game.traceStep = 13000 + i * 100;
                                tmpByteStream = new ByteArrayOutputStream();
                                Game.traceStep++;
                                out = new ObjectOutputStream(tmpByteStream);
                                Game.traceStep++;
                                zipOut.putNextEntry(new ZipEntry("row" + i));
                                Game.traceStep++;
                                out.writeObject(World.tiles[i]);
                                Game.traceStep++;
                                zipOut.flush();
                                Game.traceStep++;
                                tmpByteStream.flush();
                                Game.traceStep++;
                                zipOut.write(tmpByteStream.toByteArray());
                                Game.traceStep++;
                                zipOut.closeEntry();
                                Game.traceStep++;
                        }

                        out.close();
                        tmpByteStream.close();

                        // The final entry again uses a separate stream, so its fields follow a new
                        // stream header.
                        final ByteArrayOutputStream tmpByteStream2 = new ByteArrayOutputStream();
                        final ObjectOutputStream out2 = new ObjectOutputStream(tmpByteStream2);

                        zipOut.putNextEntry(new ZipEntry("world2.twn"));

                        out2.writeInt(World.getIdCounter());
                        Game.traceStep = 12007;
                        out2.writeInt(World.getDifficulty());
                        Game.traceStep = 12008;
                        // The three level values are written as shorts, and loadGame reads them
                        // back with readShort.
                        out2.writeShort(World.levelCount);
                        Game.traceStep = 12009;
                        out2.writeShort(World.currentLevel);
                        Game.traceStep = 12010;
                        out2.writeShort(World.minLevel);
                        Game.traceStep = 12011;
                        out2.writeObject(MessageLog.getChannels());
                        Game.traceStep = 12012;
                        out2.writeObject(MessageLog.getPageCounts());
                        Game.traceStep = 12013;
                        out2.writeObject(MessageLog.getScrollPages());
                        Game.traceStep = 12014;
                        out2.writeObject(MessageLog.getDirty());
                        Game.traceStep = 12015;
                        out2.writeObject(MessageLog.getLineCounts());

                        Game.traceStep = 12016;

                        // AudioCleaner writes its own state into the same stream, between the
                        // message log arrays and the pause flag. loadGame calls readFrom at
                        // exactly this point.
                        AudioCleaner.writeTo(out2);

                        Game.traceStep = 12017;

                        out2.writeBoolean(Game.isPaused());

                        Game.traceStep = 12018;

                        out2.flush();

                        Game.traceStep = 12019;

                        tmpByteStream2.flush();

                        Game.traceStep = 12020;

                        zipOut.write(tmpByteStream2.toByteArray());

                        Game.traceStep = 12021;

                        zipOut.closeEntry();

                        Game.traceStep = 12022;

                        zipOut.close();

                        Game.traceStep = 12032;

                        out2.close();

                        Game.traceStep = 12033;
                }
                catch (Exception e)
                {
                        // Exceptions pass through unchanged; the finally block only guarantees the
                        // release.
                        throw e;
                }
                finally
                {
                        // Runs whether the zip was written or failed, so a failed save does not
                        // leave SaveLock held.
                        SaveLock.release();
                }
        }
        catch (Throwable e)
        {
                // The outer catch rethrows through sneakyThrow, so checked I/O exceptions reach
                // the caller unwrapped even though saveGame declares none.
                throw sneakyThrow(e);
        }
}

/**
 * Restores the state written by saveGame, reading the entries in the same order. Any failure is
 * logged and ends the game through Game.exitGame instead of returning to the caller.
 */
public static void loadGame(final String path, final String filename)
{
        try
        {
                // The zip is opened twice. ZipInputStream only advances from entry to entry, while
                // ZipFile.getInputStream supplies each entry's decompressed content.
                final ZipFile zipFile = new ZipFile(new File(path + filename));
                final ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(new File(path + filename))));

                InputStream zipInputStream;
                ObjectInputStream in;

                // The first entry holds the session object followed by the tile depth, in the
                // order saveGame wrote them.
                zipInputStream = zipFile.getInputStream(zipIn.getNextEntry());
                in = new ObjectInputStream(zipInputStream);

                Game.setSession((World)in.readObject());

                final int zCoord = in.readInt();

                // The array is allocated with the saved depth, and each of its 200 rows is then
                // replaced by the deserialized row.
                World.tiles = new Tile[200][200][zCoord];

                in.close();
                zipInputStream.close();

                // Entries are consumed by position, not by name, so adding, removing or reordering
                // entries in saveGame breaks this loop.
                for (int i = 0; i < 200; i++)
                {
                        zipInputStream = zipFile.getInputStream(zipIn.getNextEntry());
                        in = new ObjectInputStream(zipInputStream);
                        World.tiles[i] = (Tile[][])in.readObject();
                        in.close();
                        zipInputStream.close();
                }

                zipInputStream = zipFile.getInputStream(zipIn.getNextEntry());
                in = new ObjectInputStream(zipInputStream);

                // These reads mirror the writes to "world2.twn" one for one: two ints, three
                // shorts, five message log objects, the audio state, then a boolean.
                World.setIdCounter(in.readInt());
                World.setDifficulty(in.readInt());
                World.levelCount = in.readShort();
                World.currentLevel = in.readShort();
                World.minLevel = in.readShort();

                // The message log is reset before its stored channels, counters and flags are
                // installed.
                MessageLog.reset();

                MessageLog.setChannels((ArrayList)in.readObject());
                MessageLog.setPageCounts((int[])in.readObject());
                MessageLog.setScrollPages((int[])in.readObject());
                MessageLog.setDirty((boolean[])in.readObject());
                MessageLog.setLineCounts((int[])in.readObject());

                AudioCleaner.readFrom(in);

                Game.setPaused(in.readBoolean());

                in.close();

                zipInputStream.close();
                zipIn.close();
                zipFile.close();

                // The session is refreshed only after every static field, tile row and log array
                // has been restored.
                Game.getSession().refresh();
        }
        catch (Exception e)
        {
                GameDataManager.log(2, Strings.get("Utils.23") + e.toString() + "]", "Utils");
                Game.exitGame();
        }
}

/**
 * Looks a data file up in three places: the map folder inside the campaign, then the campaign
 * folder, then DATA_FOLDER. Without a map name it goes straight to DATA_FOLDER, whatever the
 * campaign.
 */
public static String resolveCampaignPath(final String path, final String campaign, final String map)
{
        if (map == null || map.trim().length() == 0)
        {
                final String result = Towns.getSetting("DATA_FOLDER") + path;
                return result;
        }
        else
        {
                // The folder settings are joined to campaign and path without a separator of their
                // own. Example: campaign "c1", map "m1", path "a.xml" gives CAMPAIGNS_FOLDER +
                // "c1/m1/a.xml" on a slash-separated system.
                String tmpPath = Towns.getSetting("CAMPAIGNS_FOLDER") + campaign + File.separator + map + File.separator + path;
                File tmpFile = new File(tmpPath);

                if (tmpFile.exists())
                {
                        return tmpPath;
                }
                else
                {
                        // Second choice: the same path directly under the campaign folder, with no
                        // map level.
                        tmpPath = Towns.getSetting("CAMPAIGNS_FOLDER") + campaign + File.separator + path;
                        tmpFile = new File(tmpPath);

                        if (tmpFile.exists())
                        {
                                return tmpPath;
                        }
                        else
                        {
                                // If neither campaign file exists, the shared data folder path is
                                // returned without checking that it exists.
                                final String result = Towns.getSetting("DATA_FOLDER") + path;
                                return result;
                        }
                }
        }
}

/**
 * Rewrites the settings file with one "KEY = value" line per setting. Errors are logged, not
 * thrown, so a failed write leaves the caller unaware.
 */
public static void saveSettings()
{
        File file;

        // An existing file is deleted first; the result of the delete is not checked.
        file = new File(Game.getUserFolder() + Game.getFileSeparator() + "towns.ini");

        if (file.exists())
        {
                file.delete();
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
        {
                // The window size comes from the live frame, so the main menu frame must already
                // exist when this runs.
                writer.write("WINDOW_WIDTH" + " = " + Game.getMainMenu().getFrame().getWidth());
                writer.newLine();
                writer.write("WINDOW_HEIGHT" + " = " + Game.getMainMenu().getFrame().getHeight());
                writer.newLine();
                writer.write("MUSIC" + " = " + Game.isMusicEnabled());
                writer.newLine();
                writer.write("FX" + " = " + Game.isFxEnabled());
                writer.newLine();
                writer.write("MOUSE_SCROLL" + " = " + Game.isMouseScroll());
                writer.newLine();
                writer.write("MOUSE_SCROLL_EARS" + " = " + Game.isMouseScrollEars());
                writer.newLine();
                writer.write("DISABLED_ITEMS" + " = " + Game.isDisabledItems());
                writer.newLine();
                writer.write("PAUSE_START" + " = " + Game.isPauseOnStart());
                writer.newLine();
                writer.write("AUTOSAVE_DAYS" + " = " + Game.getAutosaveDays());
                writer.newLine();
                writer.write("SIEGES" + " = " + Game.getSiegeCount());
                writer.newLine();
                writer.write("SIEGE_PAUSE" + " = " + Game.isSiegePause());
                writer.newLine();
                writer.close();
        }
        catch (Exception e)
        {
                // Any exception during writing, including one from the getters above, ends here
                // and is only logged.
                GameDataManager.log(2, Strings.get("Utils.13") + e.toString() + "]", "Utils");
        }
}

/**
 * Creates ".towns", then "save" and "save/v8a" under dataFolder, one level at a time, and returns
 * the ".towns" folder. It returns null if any level cannot be created; only a dataFolder that is
 * not an existing directory is logged.
 */
public static File ensureDataFolder(final String dataFolder)
{
        File result;
        File save;
        File v8a;

        result = new File(dataFolder);

        if (result.exists() && result.isDirectory())
        {
                // mkdir creates a single level, so each folder must exist before its child is
                // made; the existence re-check after each mkdir catches a failed create.
                result = new File(result.getAbsolutePath() + System.getProperty("file.separator") + ".towns");

                if (!result.exists())
                {
                        result.mkdir();
                }

                if (!result.exists())
                {
                        return null;
                }

                save = new File(result.getAbsolutePath() + System.getProperty("file.separator") + "save");

                if (!save.exists())
                {
                        save.mkdir();
                }

                if (!save.exists())
                {
                        return null;
                }

                // This is the same save/v8a subpath that saveGame builds when choosing its target
                // folder.
                v8a = new File(result.getAbsolutePath() + System.getProperty("file.separator") + "save" + System.getProperty("file.separator")
                               + "v8a");

                if (!v8a.exists())
                {
                        v8a.mkdir();
                }

                if (!v8a.exists())
                {
                        return null;
                }
                else
                {
                        // The ".towns" folder is returned, not the v8a folder.
                        return result;
                }
        }
        else
        {
                GameDataManager.log(2, Strings.get("Utils.10") + dataFolder + "]", "Utils");

                return null;
        }
}

/**
 * Replaces each known placeholder with text for the current setting, repeating until no copy of it
 * remains. s must not be null, and no replacement text may contain its own placeholder, or the
 * loop would never end.
 */
public static String expandPlaceholders(String s)
{
        int start;
        String replace;

        // Boolean settings map to the Utils.4 text when enabled and the Utils.5 text when
        // disabled.
        while ((start = s.indexOf("__MUSIC__")) != -1)
        {
                replace = Game.isMusicEnabled() ? Strings.get("Utils.4") : Strings.get("Utils.5");
                s = s.substring(0, start) + replace + s.substring(start + "__MUSIC__".length());
        }

        while ((start = s.indexOf("__FX__")) != -1)
        {
                replace = Game.isFxEnabled() ? Strings.get("Utils.4") : Strings.get("Utils.5");
                s = s.substring(0, start) + replace + s.substring(start + "__FX__".length());
        }

        while ((start = s.indexOf("__MOUSE_SCROLL__")) != -1)
        {
                replace = Game.isMouseScroll() ? Strings.get("Utils.4") : Strings.get("Utils.5");
                s = s.substring(0, start) + replace + s.substring(start + "__MOUSE_SCROLL__".length());
        }

        while ((start = s.indexOf("__MOUSE_SCROLL_EARS__")) != -1)
        {
                replace = Game.isMouseScrollEars() ? Strings.get("Utils.4") : Strings.get("Utils.5");
                s = s.substring(0, start) + replace + s.substring(start + "__MOUSE_SCROLL_EARS__".length());
        }

        // The placeholder is "__DISABLE_ITEMS__", while saveSettings writes the key as
        // DISABLED_ITEMS.
        while ((start = s.indexOf("__DISABLE_ITEMS__")) != -1)
        {
                replace = Game.isDisabledItems() ? Strings.get("Utils.4") : Strings.get("Utils.5");
                s = s.substring(0, start) + replace + s.substring(start + "__DISABLE_ITEMS__".length());
        }

        while ((start = s.indexOf("__PAUSE_START__")) != -1)
        {
                replace = Game.isPauseOnStart() ? Strings.get("Utils.4") : Strings.get("Utils.5");
                s = s.substring(0, start) + replace + s.substring(start + "__PAUSE_START__".length());
        }

        // Zero autosave days and exactly one day have their own texts. Any other value prints the
        // number followed by the Utils.9 text; for example 3 gives "3" plus that suffix.
        while ((start = s.indexOf("__SAVE_DAYS__")) != -1)
        {
                final int num = Game.getAutosaveDays();
                String tmpString;

                if (num == 0)
                {
                        tmpString = Strings.get("Utils.8");
                }
                else if (num == 1)
                {
                        tmpString = Strings.get("Utils.7");
                }
                else
                {
                        tmpString = num + Strings.get("Utils.9");
                }

                s = s.substring(0, start) + tmpString + s.substring(start + "__SAVE_DAYS__".length());
        }

        // Siege counts 0 to 3 each have their own text, and every other value, negative ones
        // included, falls to Utils.15. Zero shares the Utils.8 text with zero autosave days.
        while ((start = s.indexOf("__SIEGES__")) != -1)
        {
                String tmpString;

                if (Game.getSiegeCount() == 0)
                {
                        tmpString = Strings.get("Utils.8");
                }
                else if (Game.getSiegeCount() == 1)
                {
                        tmpString = Strings.get("Utils.11");
                }
                else if (Game.getSiegeCount() == 2)
                {
                        tmpString = Strings.get("Utils.12");
                }
                else if (Game.getSiegeCount() == 3)
                {
                        tmpString = Strings.get("Utils.14");
                }
                else
                {
                        tmpString = Strings.get("Utils.15");
                }

                s = s.substring(0, start) + tmpString + s.substring(start + "__SIEGES__".length());
        }

        while ((start = s.indexOf("__SIEGE_PAUSE__")) != -1)
        {
                replace = Game.isSiegePause() ? Strings.get("Utils.4") : Strings.get("Utils.5");
                s = s.substring(0, start) + replace + s.substring(start + "__SIEGE_PAUSE__".length());
        }

        return s;
}

/**
 * Splits comma-separated text into its parts. Null or blank input returns null rather than an
 * empty list.
 */
public static ArrayList splitList(final String s)
{
        if (s == null || s.trim().length() <= 0)
        {
                return null;
        }

        final ArrayList result = new ArrayList();
        // Only the whole string is trimmed, and consecutive commas yield no empty entries; "a,
        // b,,c" gives "a", " b" and "c", keeping the space.
        final StringTokenizer tokenizer = new StringTokenizer(s.trim(), ",");

        while (tokenizer.hasMoreElements())
        {
                result.add(tokenizer.nextToken());
        }

        return result;
}

// Rethrows any throwable without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
{
        // At the call site T is inferred as RuntimeException, so the compiler requires no throws
        // clause. The cast is erased at run time, so the original throwable propagates unchanged,
        // and the declared return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
}
}
