/*
 * Draws the isometric map view around the session cursor and turns mouse positions back into map
 * cells. render works out the visible cell range and screen offsets from the static view state
 * that setViewSize fills in. It then chains three passes, each handing the last bound texture id
 * to the next: drawTileLayer for ground blocks, zones and stockpiles, drawTileLayerTinted for
 * effects, structures, buildings and units, and drawTileHighlight for the placement preview. Both
 * layer passes recurse one level further, one cell at a time, where a tile is missing, shaded or
 * near the hovered cell. screenToTile inverts the same projection for hover, clicks and the
 * context menu, and the tooltip code lists what the hovered cell holds.
 */
package xaos.hud;

import java.awt.Point;
import java.util.ArrayList;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import xaos.assets.Assets;
import xaos.data.ItemSlots;
import xaos.data.SoldierGroupData;
import xaos.data.UnitType;
import game.Game;
import game.World;
import xaos.ui.popup.MenuItem;
import xaos.ui.popup.Tooltip;
import xaos.action.GameDataManager;
import xaos.stockpile.Stockpile;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.TextUtil;
import xaos.utils.Utils;
import xaos.map.Tile;
import xaos.map.Tile2;
import xaos.building.BuildingInfo;
import xaos.building.Stats;
import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;
import xaos.citizen.Citizen;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.map.entity.citizen.soldier.Soldier;
import xaos.map.entity.citizen.effect.Effect;
import xaos.game.hero.Hero;
import app.world.terrain.Cleanup;
import xaos.map.terrain.store.TerrainStoreC;
import xaos.map.terrain.store.TerrainStoreD;
import xaos.route.CitizenRoute;
import xaos.route.GroupRoute;
import xaos.route.SpecialRoute;
import xaos.route.Route;
import xaos.route.RouteType;
import xaos.route.Store;

/**
 * Every field and method here is static apart from the constructor, so one set of view settings
 * and toggles serves the whole program.
 */
public final class MapRenderer
{
	/**
	 * Grid overlay drawn on marked, explored cells while gridVisible is set; the NA variant is
	 * used for placed cells whose cluster id is -1.
	 */
	private static Tile2 gridTexture = new Tile2("grid");
	private static Tile2 gridNaTexture = new Tile2("gridNA");
	/**
	 * Viewport size in pixels; these defaults are replaced by setViewSize, which the constructor
	 * calls with the screen size.
	 */
	public static int viewWidth = 1024;
	public static int viewHeight = 600;
	/**
	 * Number of cells spanned across the view, derived in setViewSize; render extends half of it
	 * on each side of the cursor.
	 */
	private static int viewRange;
	/**
	 * Cell offset that screenToTile subtracts: the screen point (0, 32) maps to the cursor cell
	 * minus (originX, originY).
	 */
	private static int originX;
	private static int originY;
	/**
	 * Pixel position at which render places the cursor cell, snapped in setViewSize to whole tile
	 * steps.
	 */
	private static int pixelOffsetX;
	private static int pixelOffsetY;
	/**
	 * When set, cells within three of the hovered cell also draw the next level at depth 0, tall
	 * structures there switch to their highlight sprites and nearby buildings use the 0.4F draw
	 * variant.
	 */
	public static boolean hoverEnabled;
	/**
	 * Enables the grid pass at the end of drawTileLayerTinted.
	 */
	public static boolean gridVisible;
	/**
	 * Detail mode swaps several sprites for their highlight or default variants at depth 0 and
	 * makes every top-level cell also draw the next level; render also widens the range by one
	 * cell.
	 */
	public static boolean detailMode;

	/**
	 * Resets hoverEnabled and gridVisible each time it runs but leaves detailMode as it was; the
	 * view size comes from GlUtil's screen dimensions.
	 */
	public MapRenderer()
	{
		setViewSize(GlUtil.getScreenWidth(),GlUtil.getScreenHeight());
		hoverEnabled = true;
		gridVisible = false;
	}

	public static void toggleHover()
	{
		hoverEnabled = !hoverEnabled;
	}

	public static void toggleGrid()
	{
		gridVisible = !gridVisible;
	}

	public static void toggleDetail()
	{
		detailMode = !detailMode;
	}

	/**
	 * Draws one frame of the map, then the toolbar, then the hovered cell's tooltip. Cells are
	 * scanned in a box around the cursor: for cursor (100, 100) and viewRange 36 the first
	 * coordinate runs from 82 - k to 118 and the second from 79 to 120 + k, where k is levelCount
	 * minus the cursor level.
	 */
	public static void render()
	{
		int cursorX = Game.getSession().getCursor().x;
		int cursorY = Game.getSession().getCursor().y;
		int cursorZ = Game.getSession().getCursor().z;
		int maxX = cursorX + viewRange/2;

		// Detail mode adds one cell on the high side of the first coordinate.
		if (detailMode) maxX++;

		// The upper end of the first coordinate is clamped to 199; its lower end stays unclamped,
		// and the layer passes treat any cell outside 0..199 as a null tile.
		if (maxX >= 200) maxX = 199;

		int baseMinX = cursorX - viewRange/2;
		// Widens the scanned range by levelCount minus the cursor level, so a cursor on level 3
		// with 5 levels adds 2 cells here and 2 on the high side of the second coordinate.
		int minX = baseMinX - (World.levelCount - cursorZ);
		int baseMaxY = cursorY + viewRange/2 + 2;
		int maxY = baseMaxY + (World.levelCount - cursorZ);
		// Starts the second coordinate 3 cells below the plain half-range: for cursor y 100 and
		// viewRange 36, -18 - 1 + 100 - 2 = 79; a negative result is raised to 0 on the next line.
		int minY = (-(viewRange/2) - 1) + cursorY - 2;

		if (minY < 0) minY = 0;

		// A cell (a, b) lands at x = offsetX + (a + b) * 32 and y = offsetY - (a - b) * 16, so for
		// the cursor cell the cursor terms cancel and it lands at (pixelOffsetX, pixelOffsetY),
		// which is (512, 272) in a 1024x600 view.
		int offsetX = ((-cursorX) << 5) + ((-cursorY) << 6)/2 + pixelOffsetX;
		int offsetY = ((-cursorY) << 4) - ((-cursorX) << 5)/2 + pixelOffsetY;

		// LWJGL reports mouse y from the bottom of the window, so it is flipped to the top-down
		// pixel rows the map drawing uses.
		Point point = new Point(Mouse.getX(),viewHeight - Mouse.getY() - 1);
		// hovered is null when the pointer maps to a cell outside the 200x200 map.
		Arc hovered = screenToTile(point.x,point.y,cursorX,cursorY,cursorZ);
		// A zero hit-test result from the toolbar counts as the pointer being over the map;
		// otherwise the hover recursion, the cursor block and the placement preview all receive a
		// null cell.
		int hoverOnMap = (Game.getToolbar().hitTest(point.x,point.y) == 0) ? 1 : 0;

		// Depth testing with LEQUAL is on only around the map passes and is switched off before
		// the toolbar and tooltip are drawn.
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glDepthFunc(GL11.GL_LEQUAL);

		// Terrain first, then objects and units on top, then the placement highlight.
		if (hoverOnMap != 0)
		{
			// Evaluation runs from the innermost call outward: drawTileLayer first, then
			// drawTileLayerTinted with the texture id it returned, then drawTileHighlight with
			// that id and the vertical offset moved 32 px lower.
			drawTileHighlight(cursorZ,offsetX,offsetY + 32,hovered,
					drawTileLayerTinted(cursorZ,minX,maxX,minY,maxY,
							1.0F,offsetX,offsetY,hovered,0,
							drawTileLayer(cursorZ,minX,maxX,minY,maxY,
									offsetX,offsetY,hovered,0,-1)));
		}
		else
		{
			// Same chain with no hovered cell, so the hover-based recursion, the cursor block and
			// the placement preview are all skipped.
			drawTileHighlight(cursorZ,offsetX,offsetY + 32,null,
					drawTileLayerTinted(cursorZ,minX,maxX,minY,maxY,
							1.0F,offsetX,offsetY,null,0,
							drawTileLayer(cursorZ,minX,maxX,minY,maxY,
									offsetX,offsetY,null,0,-1)));
		}

		GL11.glDisable(GL11.GL_DEPTH_TEST);
		World.resetStores();
		Game.getToolbar().render();

		// The tooltip needs the pointer over the map on a valid cell, no open popup, and a game
		// state other than 2.
		if ((hoverOnMap != 0) && (hovered != null) && (Layout.activePopup == null) && (Game.getState() != 2))
		{
			// The anchor uses the tile projection, so a hovered cell equal to the cursor gives
			// (pixelOffsetX, pixelOffsetY).
			drawTooltipFor(offsetX + ((hovered.x + hovered.y) << 5),offsetY - ((hovered.x - hovered.y) << 4),hovered);
		}
	}

	/**
	 * Ground pass. level is the map level drawn, depth counts recursion steps from 0 at the top
	 * call, and the four bounds select the cells. For each cell it draws a zone or stockpile
	 * floor, then a block texture unless the tile is marked and explored, and it may recurse into
	 * the next level for that single cell. The texture id is handed to every bind and the last one
	 * is returned to the caller.
	 */
	private static int drawTileLayer(int level,int minX,int maxX,int minY,int maxY,int offsetX,int offsetY,Arc hovered,int depth,int lastTexture)
	{
		int x, y;
		// The outer loop runs the first coordinate downward and the inner loop the second upward;
		// since screen y grows as the first falls and the second rises, rows are visited from the
		// top of the screen down, and within a row from left to right.
		for (y = maxX; y >= minX; y--) {
			for (x = minY; x <= maxY; x++) {
				int screenY = offsetY - ((y - x) << 4);
				// Only the top edge is checked before the tile lookup; the left and bottom limits
				// at the draw test below do not stop the recursion at the end of the cell.
				if (screenY > -64)
				{
					int screenX = offsetX + ((y + x) << 5);

					Tile tile;
					// The map spans 0..199 on both coordinates; out-of-range cells get a null
					// tile, which draws nothing but still leads into the next-level recursion
					// below.
					if ((y >= 0) && (x >= 0) && (y < 200) && (x < 200))
					{
						tile = World.getTile(y,x,level);
					}
					else
					{
						tile = null;
					}

					// Draws only cells whose quad can reach the view: left edge above -64 and top
					// under viewHeight + 128.
					if ((tile != null) && (screenX > -64) && (screenY < viewHeight + 128))
					{
						// One sort key per cell and level is shared by every quad of this cell.
						int sortKey = Tile.sortKey(y,x,level);
						Tile2 texture;
						// A zone tile takes its floor texture from the Store entry named by its
						// route; a zone whose route id does not resolve draws no floor.
						if (tile.hasZone())
						{
							Route route;
							if ((route = Route.get(tile.getZoneId())) != null)
							{
								RouteType store;
								texture = (store = Store.find(route.getName())).getTexture();

								// Dirty tiles are dimmed to 0.7, or 0.5 inside a recursion; clean
								// ones use 1.0, or 0.7 inside a recursion.
								if (tile.isDirty())
								{
									float dim = depth <= 0 ? 0.7F : 0.5F;
									GL11.glColor3f(dim,dim,dim);
								}
								else
								{
									float lit = depth <= 0 ? 1.0F : 0.7F;
									GL11.glColor3f(lit,lit,lit);
								}

								lastTexture = GlUtil.bindTexture(texture,lastTexture);
								// Floors are drawn 32 px lower than the block quads, at the tile's
								// ground line.
								GlUtil.drawQuad(screenX,screenY + 32,screenX + texture.getWidth(),screenY + texture.getHeight() + 32,texture.getU1(),texture.getV1(),texture.getU2(),texture.getV2(),sortKey);
							}
						}
						else if (tile.hasStockpile())
						{
							// Stockpile tiles without a zone take World.getTrapStore() as their
							// floor, with the same dimming.
							texture = World.getTrapStore();
							if (tile.isDirty())
							{
								float dim = depth <= 0 ? 0.7F : 0.5F;
								GL11.glColor3f(dim,dim,dim);
							}
							else
							{
								float lit = depth <= 0 ? 1.0F : 0.7F;
								GL11.glColor3f(lit,lit,lit);
							}
							lastTexture = GlUtil.bindTexture(texture,lastTexture);
							GlUtil.drawQuad(screenX,screenY + 32,screenX + texture.getWidth(),screenY + texture.getHeight() + 32,texture.getU1(),texture.getV1(),texture.getU2(),texture.getV2(),sortKey);
						}

						// A block is drawn unless the tile is both marked and explored. Marked but
						// unexplored tiles use the Cleanup sprite for their terrain and unmarked
						// ones a fixed block; detail mode at depth 0 replaces either with its
						// alternate.
						if ((tile.isMarked() != true) || (tile.isExplored() != true))
						{
							if (tile.isMarked())
							{
								if ((detailMode) && (depth == 0))
								{
									texture = Cleanup.getHighlightTexture(tile.getTerrain().getTerrainType());
								}
								else
								{
									texture = Cleanup.getTexture(tile.getTerrain().getSpriteIndex());
								}
							}
							else if ((detailMode) && (depth == 0))
							{
								texture = World.getRoadStore();
							}
							else
							{
								texture = World.getUnknownBlock();
							}

							if (tile.isDirty())
							{
								// Unlike the floors, the block keeps the brighter values one
								// recursion step deeper: depth 0 and 1 use 1.0 or 0.7, deeper
								// steps 0.7 or 0.5.
								float dim = depth <= 1 ? 0.7F : 0.5F;
								GL11.glColor3f(dim,dim,dim);
							}
							else
							{
								float lit = depth <= 1 ? 1.0F : 0.7F;
								GL11.glColor3f(lit,lit,lit);
							}

							if (depth == 0)
							{
								// bindOverlay changes texture state outside the lastTexture
								// tracking. Afterwards the returned id is rebound and the
								// environment is set back to modulate.
								// lastTexture becomes -1, marking the bound texture as unknown.
								if (Game.modernGl)
								{
									int bound = GlUtil.bindOverlay(texture);
									GlUtil.drawQuad(screenX,screenY,screenX + texture.getWidth(),screenY + texture.getHeight(),texture.getU1(),texture.getV1(),texture.getU2(),texture.getV2(),sortKey);
									GL11.glBindTexture(GL11.GL_TEXTURE_2D,bound);
									GL11.glTexEnvf(GL11.GL_TEXTURE_ENV,GL11.GL_TEXTURE_ENV_MODE,GL11.GL_MODULATE);
									lastTexture = -1;
								}
								else
								{
									lastTexture = GlUtil.bindTexture(texture,lastTexture);
									GlUtil.drawQuad(screenX,screenY,screenX + texture.getWidth(),screenY + texture.getHeight(),texture.getU1(),texture.getV1(),texture.getU2(),texture.getV2(),sortKey);
								}
							}
							else
							{
								// Inside a recursion the block always goes through the tracked
								// bind, whatever modernGl says.
								lastTexture = GlUtil.bindTexture(texture,lastTexture);
								GlUtil.drawQuad(screenX,screenY,screenX + texture.getWidth(),screenY + texture.getHeight(),texture.getU1(),texture.getV1(),texture.getU2(),texture.getV2(),sortKey);
							}
						}
					}
					// Recursion into the next level for this single cell happens when the tile is
					// null or shaded, or when hover is on at depth 0 and the cell is within 3
					// cells of the hovered one. The nested call gets no hovered cell, so it never
					// recurses on hover.
					if (((tile == null) || (tile.isShaded())) || ((hoverEnabled) && (depth == 0) && (hovered != null) && (isNearCursor(tile,hovered))))
					{
						if (level < World.levelCount - 1)
						{
							// The nested cell (first + 1, second - 1) drawn with offsetY + 32
							// lands on the same pixels: cell (10, 10) at offsetY 0 gives y = 0,
							// cell (11, 9) at offsetY 32 gives y = 32 - 2 * 16 = 0, and x is (11 +
							// 9) * 32 = (10 + 10) * 32. Recursion stops at level levelCount - 1.
							lastTexture = drawTileLayer(level + 1,y + 1,y + 1,x - 1,x - 1,offsetX,offsetY + 32,null,depth + 1,lastTexture);
						}
					}
					else if ((detailMode) && (depth == 0) && (level < World.levelCount - 1))
					{
						// Detail mode at depth 0 makes every other cell recurse one level too, so
						// the next level also shows under unshaded tiles.
						lastTexture = drawTileLayer(level + 1,y + 1,y + 1,x - 1,x - 1,offsetX,offsetY + 32,null,depth + 1,lastTexture);
					}
					// Screen x only grows along the inner loop, so once a cell starts at or past
					// the right edge the rest of the row is off-screen and the loop moves on to
					// the next first coordinate.
					if (screenX >= viewWidth) break;
				}
			}
		}
		return lastTexture;
	}

	/**
	 * Contents pass over the same cells in the same order as drawTileLayer. For each marked and
	 * explored tile it draws construction marks, effects, the structure with its overlays, a
	 * multi-cell building from its anchor cell, terrain labels and every unit with gear and status
	 * badges; then it recurses into the next level under the same rule. A second walk afterwards
	 * draws the cursor block, placed flags and the grid. tint scales the color of every tile and
	 * the last bound texture id is returned.
	 */
	private static int drawTileLayerTinted(int level,int minX,int maxX,int minY,int maxY,float tint,int offsetX,int offsetY,Arc hovered,int depth,int lastTexture)
	{
		for (int y = maxX; y >= minX; y--)
		{
			for (int x = minY; x <= maxY; x++)
			{
				int screenY = offsetY - ((y - x) << 4);
				if (screenY > -64)
				{
					int screenX = offsetX + ((y + x) << 5);

					Tile tile;
					if ((y >= 0) && (x >= 0) && (y < 200) && (x < 200))
					{
						tile = World.getTile(y,x,level);
					}
					else
					{
						tile = null;
					}

					// The tint is applied through glColor; dirty tiles get 0.7 of it.
					if ((tile != null) && (screenX > -64) && (screenY < viewHeight + 128))
					{
						if (tile.isDirty())
						{
							float dimmed = tint * 0.7F;
							GL11.glColor3f(dimmed,dimmed,dimmed);
						}
						else
						{
							GL11.glColor3f(tint,tint,tint);
						}

						// The texture id moves through currentTexture, textureArg and listTexture
						// as the tile body draws and is written back to lastTexture at the end of
						// the body; the other copies only hold this cell's values.
						int depthCopy = depth;

						// Sprites inside a recursion are shaded to 0.75 through Color2.shade, on
						// top of the tint set above.
						float shade = depth == 0 ? 1.0F : 0.75F;
						Arc hoveredCopy = hovered;

						int currentTexture = lastTexture;
						int spriteY = screenY + 32;
						int spriteX = screenX;
						Tile tileCopy = tile;
						int levelCopy = level;
						int yCopy = x;
						int xCopy = y;

						// Only marked and explored tiles show contents; for all others the whole
						// body below is skipped.
						if ((tileCopy.isMarked()) && (tileCopy.isExplored()))
						{
							int sortKey = Tile.sortKey(xCopy,yCopy,levelCopy);

							// Tiles under construction get the patrol mark at floor level first.
							if (tileCopy.isUnderConstruction())
							{
								Tile2 patrol = World.getPatrolMark();
								currentTexture = GlUtil.bindTexture(patrol,currentTexture);
								GlUtil.drawQuad(spriteX,spriteY,spriteX + patrol.getWidth(),spriteY + patrol.getHeight(),patrol.getU1(),patrol.getV1(),patrol.getU2(),patrol.getV2(),Color2.shade(patrol.getColor(),shade),sortKey);
							}

							// The per-cell count array lets cells without effects skip the scan;
							// otherwise every effect in the session list is checked against this
							// cell, so the cost grows with the total number of effects.
							if (Effect.getTileCounts()[xCopy][yCopy][levelCopy] > 0)
							{
								for (int effectIndex = 0; effectIndex < Game.getSession().getEffects().size(); effectIndex++)
								{
									Effect effect = (Effect)Game.getSession().getEffects().get(effectIndex);
									if ((effect.getPosition().x == xCopy) && (effect.getPosition().y == yCopy) && (effect.getPosition().z == levelCopy))
									{
										// Effects stand on the floor line: a 96 px tall effect
										// starts 64 px above spriteY.
										int effectY = spriteY - (effect.getHeight() - 32);
										float left = effect.getU1();
										float right = effect.getU2();
										float top = effect.getV1();
										float bottom = effect.getV2();

										// Bit 8 mirrors the sprite horizontally, bit 4 vertically.
										if ((effect.getFlipFlags() & 0x8) > 0)
										{
											float swap = left;
											left = right;
											right = swap;
										}

										if ((effect.getFlipFlags() & 0x4) > 0)
										{
											float swap = top;
											top = bottom;
											bottom = swap;
										}

										currentTexture = GlUtil.bindTexture(effect,currentTexture);
										GlUtil.drawQuad(spriteX,effectY,spriteX + effect.getWidth(),effectY + effect.getHeight(),left,top,right,bottom,Color2.shade(effect.getColor(),shade),sortKey);
									}
								}
							}

							int depthArg = depthCopy;

							int sortKeyArg = sortKey;
							float shadeArg = shade;
							Arc hoveredArg = hoveredCopy;
							int textureArg = currentTexture;
							int spriteYArg = spriteY;
							int spriteXArg = spriteX;
							Tile tileArg = tileCopy;

							Building structure;
							if ((structure = tileCopy.getStructure()) != null)
							{
								Tile2 overlay = structure;

								boolean marked = false;

								// The structure advances its animation once for each time its cell
								// is drawn, before the highlight decision.
								overlay.animate();

								if ((hoveredArg != null) && (hoverEnabled))
								{
									Tile2 overlayCopy = overlay;
									Arc hoveredCopy2 = hoveredArg;
									// A structure counts as marked when hover is on, the tile lies
									// within 3 cells of the hovered cell on both axes, and the
									// sprite is taller than 32 px; flat sprites never switch.
									if ((Math.abs(tileArg.getPosition().x - hoveredCopy2.x) <= 3) && (Math.abs(tileArg.getPosition().y - hoveredCopy2.y) <= 3) && (overlayCopy.getHeight() > 32))
									{
										marked = true;
									}
								}

								Tile2 overlayAlt;
								// The highlight sprite replaces the normal one when marked or in
								// detail mode at depth 0, but only if ItemLibrary has one for the
								// type id; the replacement's size then drives all placement below.
								if (((marked) || ((detailMode) && (depthArg == 0))) && (
										(overlayAlt = ItemLibrary.getHighlightSprite(overlay.getTypeId())) != null))
								{
									overlay = overlayAlt;
								}

								int overlayX;
								// Sprites not 64 px wide are centred on the 64 px cell: a 96 px
								// sprite starts at spriteX - 48 + 32, 16 px left of the cell.
								if (overlay.getWidth() != 64)
								{
									overlayX = spriteXArg - overlay.getWidth() / 2 + 32;
								}
								else
								{
									overlayX = spriteXArg;
								}

								// Bottom-aligned like effects: a 64 px sprite starts 32 px above
								// the floor line.
								int overlayY = spriteYArg - (overlay.getHeight() - 32);

								textureArg = GlUtil.bindTexture(overlay,textureArg);

								// Tall sprites raise the sort key by one per 32 px above 64, so a
								// 128 px sprite adds 2; the overlays drawn on it use the same
								// raised key.
								int frameOffset = overlay.getHeight() > 64 ? (overlay.getHeight() - 64) / 32 : 0;
								GlUtil.drawQuad(overlayX,overlayY,overlayX + overlay.getWidth(),overlayY + overlay.getHeight(),overlay.getU1(),overlay.getV1(),overlay.getU2(),overlay.getV2(),Color2.shade(overlay.getColor(),shadeArg),sortKeyArg + frameOffset);

								// Structures with flag 16 get the locked connector, centred
								// vertically on the sprite; the 0.4F draw variant is used while
								// marked, as for the inactive overlay below.
								if (structure.hasFlag((byte)16))
								{
									int lockY = overlayY + overlay.getHeight()/2 - lockedConnectorTexture.getHeight()/2;
									textureArg = GlUtil.bindTexture(lockedConnectorTexture,textureArg);
									if (marked)
									{
										GlUtil.drawQuad(overlayX,lockY,overlayX + lockedConnectorTexture.getWidth(),lockY + lockedConnectorTexture.getHeight(),
												lockedConnectorTexture.getU1(),lockedConnectorTexture.getV1(),lockedConnectorTexture.getU2(),lockedConnectorTexture.getV2(),
												Color2.shade(lockedConnectorTexture.getColor(),shadeArg),0.4F,sortKeyArg + frameOffset);
									}
									else
									{
										GlUtil.drawQuad(overlayX,lockY,overlayX + lockedConnectorTexture.getWidth(),lockY + lockedConnectorTexture.getHeight(),
												lockedConnectorTexture.getU1(),lockedConnectorTexture.getV1(),lockedConnectorTexture.getU2(),lockedConnectorTexture.getV2(),
												Color2.shade(lockedConnectorTexture.getColor(),shadeArg),sortKeyArg + frameOffset);
									}
								}

								// Structures that report not open get the inactive overlay across
								// the whole sprite.
								if (!structure.isOpen())
								{
									textureArg = GlUtil.bindTexture(World.getInactiveOverlay(),textureArg);

									if (marked)
									{
										GlUtil.drawQuad(overlayX,overlayY,overlayX + overlay.getWidth(),overlayY + overlay.getHeight(),
												World.getInactiveOverlay().getU1(),World.getInactiveOverlay().getV1(),World.getInactiveOverlay().getU2(),World.getInactiveOverlay().getV2(),
												Color2.shade(World.getInactiveOverlay().getColor(),shadeArg),0.4F,sortKeyArg + frameOffset);
									}
									else
									{
										GlUtil.drawQuad(overlayX,overlayY,overlayX + overlay.getWidth(),overlayY + overlay.getHeight(),
												World.getInactiveOverlay().getU1(),World.getInactiveOverlay().getV1(),World.getInactiveOverlay().getU2(),World.getInactiveOverlay().getV2(),
												Color2.shade(World.getInactiveOverlay().getColor(),shadeArg),sortKeyArg + frameOffset);
									}
								}
							}

							xaos.map.tiles.building.Building building;
							// Multi-cell buildings are found through the tile's order position;
							// Stats supplies the footprint height used by the anchor test and the
							// offsets.
							if ((tileArg.hasOrderPos()) &&
									((building = xaos.map.tiles.building.Building.buildingAtTile(tileArg.getOrderPos())) != null))
							{
								BuildingInfo info = Stats.getInfo(building.getTypeId());
								// The building is drawn once, from the tile at its front corner.
								if ((building.getPosition().x == tileArg.getPosition().x) && (building.getPosition().y + info.getHeight() - 1 == tileArg.getPosition().y))
								{
									// For a building at (10, 20) with footprint height 3 the body
									// runs on cell (10, 22), so animate() advances once per drawn
									// frame rather than once per covered cell.
									building.animate();

									// The sprite is moved back from the anchor cell: footprint
									// height 3 shifts it 64 px left and 32 px down, before the
									// building's own height and y offset are applied.
									int buildingX = spriteXArg - ((info.getHeight() - 1) << 5);
									int buildingY = spriteYArg - building.getHeight() + building.getOffsetY() + ((info.getHeight() - 1) << 5)/2;

									textureArg = GlUtil.bindTexture(building,textureArg);

									// Near the hovered cell the 0.4F variant is drawn, using the
									// same 3-cell rule as the recursion.
									if ((hoverEnabled) && (hoveredArg != null) && (isNearCursor(tileArg,hoveredArg)))
									{
										GlUtil.drawQuad(buildingX,buildingY,buildingX + building.getWidth(),buildingY + building.getHeight(),
												building.getU1(),building.getV1(),building.getU2(),building.getV2(),
												Color2.shade(building.getColor(),shadeArg),0.4F,sortKeyArg);
									}
									else
									{
										GlUtil.drawQuad(buildingX,buildingY,buildingX + building.getWidth(),buildingY + building.getHeight(),
												building.getU1(),building.getV1(),building.getU2(),building.getV2(),
												Color2.shade(building.getColor(),shadeArg),sortKeyArg);
									}

									// Buildings that are not non-stop get the inactive overlay
									// over their sprite.
									if (!building.isNonStop())
									{
										textureArg = GlUtil.bindTexture(World.getInactiveOverlay(),textureArg);
										GlUtil.drawQuad(buildingX,buildingY,buildingX + building.getWidth(),buildingY + building.getHeight(),
												World.getInactiveOverlay().getU1(),World.getInactiveOverlay().getV1(),World.getInactiveOverlay().getU2(),World.getInactiveOverlay().getV2(),
												Color2.shade(World.getInactiveOverlay().getColor(),shadeArg),sortKeyArg);
									}
								}
							}

							// Open terrain shows a label block 32 px above the floor line: a wall
							// block for type 1 and a flag block for other types, each picked by
							// the terrain count.
							if (tileArg.getTerrain().isOpen())
							{
								int labelY = spriteYArg - 32;
								Tile2 label;
								if (tileArg.getTerrain().getType() == 1)
								{
									label = World.getWallBlock(tileArg.getTerrain().getCount());
								}
								else
								{
									label = World.getFlagBlock(tileArg.getTerrain().getCount());
								}
								textureArg = GlUtil.bindTexture(label,textureArg);
								GlUtil.drawQuad(spriteXArg,labelY,spriteXArg + label.getWidth(),labelY + label.getHeight(),label.getU1(),label.getV1(),label.getU2(),label.getV2(),Color2.shade(label.getColor(),shadeArg),sortKeyArg);
							}

							float shadeList = shadeArg;
							int listTexture = textureArg;
							int listY = spriteYArg;
							int listX = spriteXArg;
							Tile tileList = tileArg;

							// Units on the cell are drawn in list order; each one's sort key may
							// be raised above the cell's own key as computed below.
							ArrayList units = tileArg.getUnits();
							for (int unitIndex = 0; unitIndex < units.size(); unitIndex++)
							{
								LivingEntity entity = (LivingEntity)units.get(unitIndex);
								LivingEntityManagerItem definition = DefinitionRegistry.getDefinition(entity.getTypeId());
								int priority;
								// A unit with an empty path sorts with its own cell.
								if (entity.getPath().size() == 0)
								{
									priority = Tile.sortKey(tileList.getPosition().x,tileList.getPosition().y,tileList.getPosition().z);
								}
								else
								{
									// A moving unit sorts with the cell it is walking to.
									Position pathPos = (Position)entity.getPath().get(0);
									// The next path step can raise the key: stepping from (5, 5)
									// to (6, 6) takes the larger of key(5, 5) and key(5, 6),
									// stepping to (4, 4) uses key(4, 5), and any other step uses
									// the step's own key.
									if ((pathPos.x > tileList.getPosition().x) && (pathPos.y > tileList.getPosition().y))
									{
										priority = Math.max(Tile.sortKey(tileList.getPosition().x,tileList.getPosition().y,tileList.getPosition().z),
												Tile.sortKey(pathPos.x - 1,pathPos.y,pathPos.z));
									}
									else if ((pathPos.x < tileList.getPosition().x) && (pathPos.y < tileList.getPosition().y))
									{
										priority = Math.max(Tile.sortKey(tileList.getPosition().x,tileList.getPosition().y,tileList.getPosition().z),
												Tile.sortKey(pathPos.x,pathPos.y + 1,pathPos.z));
									}
									else
									{
										priority = Math.max(Tile.sortKey(tileList.getPosition().x,tileList.getPosition().y,tileList.getPosition().z),
												Tile.sortKey(pathPos.x,pathPos.y,pathPos.z));
									}
								}

								Building structure2;
								int heightBonus;
								// A unit on a structure taller than 64 px gets at least the
								// structure's raised key, so a 128 px structure lifts it to the
								// cell key plus 2.
								if (((structure2 = tileList.getStructure()) != null) && (heightBonus = (structure2.getHeight() > 64) ? (structure2.getHeight() - 64)/32 : 0) > 0)
								{
									priority = Math.max(priority,
											Tile.sortKey(tileList.getPosition().x,tileList.getPosition().y,tileList.getPosition().z) + heightBonus);
								}

								int size;
								// conditionTick cycles through 16 ticks per condition, size << 1
								// << 3 being size * 16. With 2 conditions the tick runs 0..31;
								// condition 0 shows on ticks 0..7 and condition 1 on 16..23. On
								// the frame the tick wraps, lookup equals size * 16, so frame
								// equals size and no icon is drawn.
								if ((size = entity.getStats().getEffects().size()) > 0)
								{
									int lookup = entity.getConditionTick();
									lookup++;
									if (lookup >= (size << 1 << 3))
									{
										entity.setConditionTick(0);
									}
									else {
										entity.setConditionTick(lookup);
									}

									// Each condition icon shows for 8 of its 16 ticks.
									int frame;
									UnitType unitType;
									Tile2 icon;
									if ((((frame = lookup / 16) < size) && (lookup % 16 < 8)) &&
											((icon = Assets.get((unitType = (UnitType)entity.getStats().getEffects().get(frame)).getName()).getIcon()) != null))
									{
										int iconX = listX + (int)entity.getDrawOffset().x;
										// The icon sits two of its own heights above the floor
										// line, moved by its y offset and the unit's draw offset.
										int iconY = listY - (icon.getHeight() + icon.getHeight()) + icon.getOffsetY() + (int)entity.getDrawOffset().y;

										listTexture = GlUtil.bindTexture(icon,listTexture);
										GlUtil.drawQuad(iconX,iconY,iconX + icon.getWidth(),iconY + icon.getHeight(),
												icon.getU1(),icon.getV1(),icon.getU2(),icon.getV2(),Color2.shade(icon.getColor(),shadeList),priority);
									}
								}

								// Allegiance 1 is drawn as a Citizen, 4 as a Hero, 2 as a Soldier
								// and any other value as a plain sprite; the casts rely on the
								// definition matching the entity's class.
								if (definition.getAllegiance() == 1)
								{
									Citizen citizen = (Citizen)entity;

									boolean hasDescription = false;

									// Any condition whose UnitType is mounted sets hasDescription,
									// which suppresses the carried items, slot 5 and the equipment
									// badges for this citizen.
									for (int frame = 0; frame < citizen.getStats().getEffects().size(); frame++)
									{
										if (((UnitType)citizen.getStats().getEffects().get(frame)).isMounted())
										{
											hasDescription = true;
											break;
										}
									}

									// For mirrored definitions, facings 1, 5 and 3 draw carried
									// items before the body and other facings after it;
									// non-mirrored definitions always draw them after.
									if (definition.isMirrored())
									{
										byte facing;
										if (((facing = entity.getFacing()) == 1) || (facing == 5) || (facing == 3))
										{
											if (!hasDescription)
											{
												listTexture = drawUnitIcons(citizen,listX,listY,listTexture,shadeList,priority);
											}

											listTexture = drawUnitBadges(citizen,listX,listY,listTexture,hasDescription,shadeList,priority);
										}
										else
										{
											listTexture = drawUnitBadges(citizen,listX,listY,listTexture,hasDescription,shadeList,priority);
											if (!hasDescription)
											{
												listTexture = drawUnitIcons(citizen,listX,listY,listTexture,shadeList,priority);
											}
										}
									}
									else
									{
										listTexture = drawUnitBadges(citizen,listX,listY,listTexture,hasDescription,shadeList,priority);
										if (!hasDescription)
										{
											listTexture = drawUnitIcons(citizen,listX,listY,listTexture,shadeList,priority);
										}
									}

									// A positive cooldown shows World.getFoodStore() above the
									// citizen, aligned like the body.
									if (citizen.getCooldown() > 0)
									{
										Tile2 badge = World.getFoodStore();

										int badgeY = listY - (badge.getHeight() - 32) + badge.getOffsetY() + (int)citizen.getDrawOffset().y;
										int badgeX = listX + (int)citizen.getDrawOffset().x;

										listTexture = GlUtil.bindTexture(badge,listTexture);
										GlUtil.drawQuad(badgeX,badgeY,badgeX + badge.getWidth(),badgeY + badge.getHeight(),
												badge.getU1(),badge.getV1(),badge.getU2(),badge.getV2(),
												Color2.shade(badge.getColor(),shadeList),priority);
									}

									// With productivity above 5, an exhausted citizen shows the
									// special store, otherwise an intelligence of 0 or less shows
									// the stone store; a non-exhausted citizen with negative
									// charisma also gets the inactive overlay drawn first at the
									// same place.
									if (citizen.getCitizenData().getProductivity() > 5)
									{
										Tile2 status = null;

										if (citizen.isExhausted())
										{
											status = World.getSpecialStore();
										}
										else if (citizen.getCitizenData().getIntelligence() <= 0)
										{
											status = World.getStoneStore();
										}

										if (status != null)
										{
											int statusY = listY - (status.getHeight() - 32) + status.getOffsetY() + (int)citizen.getDrawOffset().y;
											int statusX = listX + (int)citizen.getDrawOffset().x;

											if ((citizen.isExhausted() != true) && (citizen.getCitizenData().getCharisma() < 0))
											{
												Tile2 statusAlt;
												listTexture = GlUtil.bindTexture(statusAlt = World.getInactiveOverlay(),listTexture);
												GlUtil.drawQuad(statusX,statusY,statusX + statusAlt.getWidth(),statusY + statusAlt.getHeight(),statusAlt.getU1(),statusAlt.getV1(),statusAlt.getU2(),statusAlt.getV2(),Color2.shade(statusAlt.getColor(),shadeList),priority);
											}

											listTexture = GlUtil.bindTexture(status,listTexture);
											GlUtil.drawQuad(statusX,statusY,statusX + status.getWidth(),statusY + status.getHeight(),status.getU1(),status.getV1(),status.getU2(),status.getV2(),Color2.shade(status.getColor(),shadeList),priority);
										}
									}
								}
								else if (definition.getAllegiance() == 4)
								{
									// Heroes follow the citizen rules but draw the body inline and
									// read their data through resetOffset() for the status badge.
									Hero hero = (Hero)entity;

									boolean hasDescription = false;

									for (int heroIndex = 0; heroIndex < hero.getStats().getEffects().size(); heroIndex++)
									{
										if (((UnitType)hero.getStats().getEffects().get(heroIndex)).isMounted())
										{
											hasDescription = true;
											break;
										}
									}

									int heroSortKey = priority;

									float heroShade = shadeList;
									boolean heroHasDesc = hasDescription;

									int heroTexture = listTexture;
									int heroY = listY;
									int heroLeft = listX;
									Hero heroCopy = hero;

									byte heroFacing = hero.getFacing();
									// With no mounted condition, facings 1, 5 and 3 draw the
									// hero's carried items and slot 5 before the body; other
									// facings draw them after it, further down.
									if ((!heroHasDesc) && ((heroFacing == 1) || (heroFacing == 5) || (heroFacing == 3)))
									{
										heroTexture = drawUnitIcons(heroCopy,heroLeft,heroY,heroTexture,heroShade,heroSortKey);
									}

									int heroDrawX = heroLeft + (int)heroCopy.getDrawOffset().x;
									int heroDrawY = heroY - (heroCopy.getHeight() - 32) + (int)heroCopy.getDrawOffset().y;

									// heroTex2 holds the id after binding the body, so both the
									// later drawUnitIcons call and its else branch continue from
									// it.
									int heroTex2 = GlUtil.bindTexture(heroCopy,heroTexture);

									// Mirrored definitions flip the body horizontally for facings
									// 3, 7 and 2 by swapping U1 and U2.
									if (DefinitionRegistry.getDefinition(heroCopy.getTypeId()).isMirrored())
									{
										if ((heroFacing == 3) || (heroFacing == 7) || (heroFacing == 2))
										{
											GlUtil.drawQuad(heroDrawX,heroDrawY,heroDrawX + heroCopy.getWidth(),heroDrawY + heroCopy.getHeight(),
													heroCopy.getU2(),heroCopy.getV1(),heroCopy.getU1(),heroCopy.getV2(),
													Color2.shade(heroCopy.getColor(),heroShade),heroSortKey);
										}
										else
										{
											GlUtil.drawQuad(heroDrawX,heroDrawY,heroDrawX + heroCopy.getWidth(),heroDrawY + heroCopy.getHeight(),
													heroCopy.getU1(),heroCopy.getV1(),heroCopy.getU2(),heroCopy.getV2(),
													Color2.shade(heroCopy.getColor(),heroShade),heroSortKey);
										}
									}
									else
									{
										GlUtil.drawQuad(heroDrawX,heroDrawY,heroDrawX + heroCopy.getWidth(),heroDrawY + heroCopy.getHeight(),
												heroCopy.getU1(),heroCopy.getV1(),heroCopy.getU2(),heroCopy.getV2(),
												Color2.shade(heroCopy.getColor(),heroShade),heroSortKey);
									}

									if ((!heroHasDesc) && (heroFacing != 1) && (heroFacing != 5) && (heroFacing != 3))
									{
										heroTexture = drawUnitIcons(heroCopy,heroLeft,heroY,heroTex2,heroShade,heroSortKey);
									}
									else
									{
										heroTexture = heroTex2;
									}

									// Same status badge rules as for citizens, reading
									// productivity, intelligence and charisma through
									// resetOffset() and testing isIdle where citizens test
									// isExhausted.
									if (heroCopy.resetOffset().getProductivity() > 5)
									{
										Tile2 status = null;

										if (heroCopy.isIdle())
										{
											status = World.getSpecialStore();
										}
										else if (heroCopy.resetOffset().getIntelligence() <= 0)
										{
											status = World.getStoneStore();
										}

										if (status != null)
										{
											int heroStatusX = heroLeft + (int)heroCopy.getDrawOffset().x;
											int heroStatusY = heroY - (status.getHeight() - 32) + status.getOffsetY() + (int)heroCopy.getDrawOffset().y;

											if ((heroCopy.isIdle() != true) && (heroCopy.resetOffset().getCharisma() < 0))
											{
												Tile2 heroAlt;
												heroTexture = GlUtil.bindTexture(heroAlt = World.getInactiveOverlay(),heroTexture);
												GlUtil.drawQuad(heroStatusX,heroStatusY,heroStatusX + heroAlt.getWidth(),heroStatusY + heroAlt.getHeight(),heroAlt.getU1(),heroAlt.getV1(),heroAlt.getU2(),heroAlt.getV2(),Color2.shade(heroAlt.getColor(),heroShade),heroSortKey);
											}

											heroTexture = GlUtil.bindTexture(status,heroTexture);
											GlUtil.drawQuad(heroStatusX,heroStatusY,heroStatusX + status.getWidth(),heroStatusY + status.getHeight(),status.getU1(),status.getV1(),status.getU2(),status.getV2(),Color2.shade(status.getColor(),heroShade),heroSortKey);
										}
									}

									listTexture = heroTexture;
								}
								else if (definition.getAllegiance() == 2)
								{
									// Soldiers centre sprites wider or narrower than 64 px on the
									// cell, like structures, and draw cargo from getCargo()
									// instead of the citizen carry slots.
									Soldier soldier = (Soldier)entity;

									int soldierX;
									if (entity.getWidth() != 64)
									{
										soldierX = listX - entity.getWidth() / 2 + 32 + (int)entity.getDrawOffset().x;
									}
									else
									{
										soldierX = listX + (int)entity.getDrawOffset().x;
									}

									int soldierY = listY - (entity.getHeight() - 32) + (int)entity.getDrawOffset().y;

									if (definition.isMirrored())
									{
										byte facing;
										// Mirrored soldiers facing 1, 5 or 3 draw the cargo before
										// the body and others after it; the facing read here is
										// the first operand, so it is always assigned and the flip
										// test below uses it.
										if ((((facing = entity.getFacing()) == 1) || (facing == 5) || (facing == 3)) && (soldier.getCargo() != null))
										{
											if (soldier.getCargo().getCarriedItem() != null)
											{
												Building extra;
												listTexture = GlUtil.bindTexture(extra = soldier.getCargo().getCarriedItem(),listTexture);
												int extraX = soldierX + entity.getWidth() / 2 - extra.getWidth() / 2;
												int extraY = soldierY + entity.getHeight() - extra.getHeight();
												GlUtil.drawQuad(extraX,extraY,extraX + extra.getWidth(),extraY + extra.getHeight(),extra.getU1(),extra.getV1(),extra.getU2(),extra.getV2(),Color2.shade(extra.getColor(),shadeList),priority);
											}

											if (soldier.getCargo().getCarriedEntity() != null)
											{
												LivingEntity extraEntity;
												listTexture = GlUtil.bindTexture(extraEntity = soldier.getCargo().getCarriedEntity(),listTexture);
												int extraX = soldierX + entity.getWidth() / 2 - extraEntity.getWidth() / 2;
												int extraY = soldierY + entity.getHeight() - extraEntity.getHeight();
												// The carried entity is drawn upside down by passing
												// its bottom y as the first y and its top as the
												// second; both carried sprites are centred on the
												// soldier and bottom-aligned with it.
												GlUtil.drawQuad(extraX,extraY + extraEntity.getHeight(),extraX + extraEntity.getWidth(),extraY,extraEntity.getU1(),extraEntity.getV1(),extraEntity.getU2(),extraEntity.getV2(),Color2.shade(extraEntity.getColor(),shadeList),priority);
											}
										}

										listTexture = GlUtil.bindTexture(entity,listTexture);

										if ((facing == 3) || (facing == 7) || (facing == 2))
										{
											GlUtil.drawQuad(soldierX,soldierY,soldierX + entity.getWidth(),soldierY + entity.getHeight(),
													entity.getU2(),entity.getV1(),entity.getU1(),entity.getV2(),
													Color2.shade(entity.getColor(),shadeList),priority);
										}
										else
										{
											GlUtil.drawQuad(soldierX,soldierY,soldierX + entity.getWidth(),soldierY + entity.getHeight(),
													entity.getU1(),entity.getV1(),entity.getU2(),entity.getV2(),
													Color2.shade(entity.getColor(),shadeList),priority);
										}

										if ((facing != 1) && (facing != 5) && (facing != 3) && (soldier.getCargo() != null))
										{
											if (soldier.getCargo().getCarriedItem() != null)
											{
												Building extra;
												listTexture = GlUtil.bindTexture(extra = soldier.getCargo().getCarriedItem(),listTexture);
												int extraX = soldierX + entity.getWidth() / 2 - extra.getWidth() / 2;
												int extraY = soldierY + entity.getHeight() - extra.getHeight();
												GlUtil.drawQuad(extraX,extraY,extraX + extra.getWidth(),extraY + extra.getHeight(),extra.getU1(),extra.getV1(),extra.getU2(),extra.getV2(),Color2.shade(extra.getColor(),shadeList),priority);
											}

											if (soldier.getCargo().getCarriedEntity() != null)
											{
												LivingEntity extraEntity;
												listTexture = GlUtil.bindTexture(extraEntity = soldier.getCargo().getCarriedEntity(),listTexture);
												int extraX = soldierX + entity.getWidth() / 2 - extraEntity.getWidth() / 2;
												int extraY = soldierY + entity.getHeight() - extraEntity.getHeight();
												GlUtil.drawQuad(extraX,extraY + extraEntity.getHeight(),extraX + extraEntity.getWidth(),extraY,extraEntity.getU1(),extraEntity.getV1(),extraEntity.getU2(),extraEntity.getV2(),Color2.shade(extraEntity.getColor(),shadeList),priority);
											}
										}
									}
									else
									{
										listTexture = GlUtil.bindTexture(entity,listTexture);
										GlUtil.drawQuad(soldierX,soldierY,soldierX + entity.getWidth(),soldierY + entity.getHeight(),
												entity.getU1(),entity.getV1(),entity.getU2(),entity.getV2(),
												Color2.shade(entity.getColor(),shadeList),priority);

										// Non-mirrored soldiers draw only the carried item, after
										// the body.
										if ((soldier.getCargo() != null) && (soldier.getCargo().getCarriedItem() != null))
										{
											Building extra;
											listTexture = GlUtil.bindTexture(extra = soldier.getCargo().getCarriedItem(),listTexture);
											int extraX = soldierX + entity.getWidth() / 2 - extra.getWidth() / 2;
											int extraY = soldierY + entity.getHeight() - extra.getHeight();
											GlUtil.drawQuad(extraX,extraY,extraX + extra.getWidth(),extraY + extra.getHeight(),extra.getU1(),extra.getV1(),extra.getU2(),extra.getV2(),Color2.shade(extra.getColor(),shadeList),priority);
										}
									}
								}
								else
								{
									// Other allegiances are centred like soldiers and flipped for
									// facings 3, 7 and 2 when the definition is mirrored.
									int plainX;
									if (entity.getWidth() != 64)
									{
										plainX = listX - entity.getWidth() / 2 + 32 + (int)entity.getDrawOffset().x;
									}
									else
									{
										plainX = listX + (int)entity.getDrawOffset().x;
									}

									int plainY = listY - (entity.getHeight() - 32) + (int)entity.getDrawOffset().y;

									listTexture = GlUtil.bindTexture(entity,listTexture);

									if (definition.isMirrored())
									{
										byte facing;
										if (((facing = entity.getFacing()) == 3) || (facing == 7) || (facing == 2))
										{
											GlUtil.drawQuad(plainX,plainY,plainX + entity.getWidth(),plainY + entity.getHeight(),
													entity.getU2(),entity.getV1(),entity.getU1(),entity.getV2(),
													Color2.shade(entity.getColor(),shadeList),priority);
										}
										else
										{
											GlUtil.drawQuad(plainX,plainY,plainX + entity.getWidth(),plainY + entity.getHeight(),
													entity.getU1(),entity.getV1(),entity.getU2(),entity.getV2(),
													Color2.shade(entity.getColor(),shadeList),priority);
										}
									}
									else
									{
										GlUtil.drawQuad(plainX,plainY,plainX + entity.getWidth(),plainY + entity.getHeight(),
												entity.getU1(),entity.getV1(),entity.getU2(),entity.getV2(),
												Color2.shade(entity.getColor(),shadeList),priority);
									}
								}

								// Each drawn unit advances its animation and runs afterRender
								// after all its quads.
								entity.animate();
								entity.afterRender();
							}

							// The texture id after the units becomes lastTexture for the next cell
							// and the recursion; tiles that are not marked and explored leave it
							// unchanged.
							lastTexture = listTexture;
						}
					}

					// Same recursion rule as in drawTileLayer, written as its negation: unshaded
					// cells away from the hovered cell recurse only in detail mode at depth 0, all
					// others recurse while a further level exists. The nested call gets tint 1.0
					// from depth 0 and 0.75 from deeper steps.
					if (!((tile == null) || (tile.isShaded())) && (!(hoverEnabled) || (depth != 0) || (hovered == null) || (!(isNearCursor(tile,hovered)))))
					{
						if ((detailMode) && (depth == 0) && (level < World.levelCount - 1))
						{
							lastTexture = drawTileLayerTinted(level + 1,y + 1,y + 1,x - 1,x - 1,depth == 0 ? 1.0F : 0.75F,offsetX,offsetY + 32,null,depth + 1,lastTexture);
						}
					}
					else if (level < World.levelCount - 1)
					{
						lastTexture = drawTileLayerTinted(level + 1,y + 1,y + 1,x - 1,x - 1,depth == 0 ? 1.0F : 0.75F,offsetX,offsetY + 32,null,depth + 1,lastTexture);
					}
					if (screenX >= viewWidth) break;
				}
			}
		}
		// Resets the color to white so the cursor, flag and grid quads of the second walk are
		// neither tinted nor dimmed.
		GL11.glColor3f(1.0F,1.0F,1.0F);

		// Second walk over the same cells, after all contents, with a tighter bottom limit of
		// viewHeight + 32 and no recursion, so each nested call only adds the marks of its own
		// cell.
		for (int y = maxX; y >= minX; y--)
		{
			for (int x = minY; x <= maxY; x++)
			{
				int screenY = offsetY - ((y - x) << 4);
				if (screenY > -64)
				{
					int screenX = offsetX + ((y + x) << 5);

					if ((y >= 0) && (x >= 0) && (y < 200) && (x < 200))
					{
						if ((screenX > -64) && (screenY < viewHeight + 32))
						{
							Tile tile = World.getTiles()[y][x][level];
							// The cursor block is drawn only at depth 0 on the hovered cell with
							// no popup open, and not while state 1 has its pending action in phase
							// 2 or 3, when drawTileHighlight shows the preview instead.
							if ((depth == 0) && (hovered != null) && (Layout.activePopup == null) && ((Game.getState() != 1) || ((Game.getPendingAction().getPhase() != 2) && (Game.getPendingAction().getPhase() != 3))))
							{
								if ((hovered.x == y) && (hovered.y == x))
								{
									Tile2 cursorTexture;
									// getBlockByFlag picks its variant by whether the tile is both
									// marked and explored.
									lastTexture = GlUtil.bindTexture(cursorTexture = World.getBlockByFlag(tile.isMarked() && tile.isExplored()),lastTexture);
									GlUtil.drawQuad(screenX,screenY,screenX + cursorTexture.getWidth(),screenY + cursorTexture.getHeight(),
											cursorTexture.getU1(),cursorTexture.getV1(),cursorTexture.getU2(),cursorTexture.getV2(),Tile.sortKey(y,x,level));
								}
							}

							// Placed flags are drawn at any depth; detail mode at depth 0 uses the
							// default door block for tiles that are not both marked and explored.
							if (tile.isPlacedFlag())
							{
								boolean marked;
								Tile2 markTexture;
								if ((depth == 0) && (detailMode))
								{
									if ((tile.isMarked() != true) || (tile.isExplored() != true))
									{
										markTexture = World.getDefaultDoorBlock();
									}
									else
									{
										marked = true;
										markTexture = World.getDoorBlock(marked);
									}
								}
								else
								{
									marked = (tile.isMarked()) && (tile.isExplored());
									markTexture = World.getDoorBlock(marked);
								}

								lastTexture = GlUtil.bindTexture(markTexture,lastTexture);
								GlUtil.drawQuad(screenX,screenY,screenX + markTexture.getWidth(),screenY + markTexture.getHeight(),
										markTexture.getU1(),markTexture.getV1(),markTexture.getU2(),markTexture.getV2(),Tile.sortKey(y,x,level));
							}

							// The grid covers marked, explored cells at depth 0: the plain grid
							// where nothing is placed or a cluster id is found, the NA variant
							// otherwise, drawn 32 px higher than the plain grid.
							if ((gridVisible) && (depth == 0) && (tile.isMarked()) && (tile.isExplored()))
							{
								if (!tile.hasPlaced())
								{
									lastTexture = GlUtil.bindTexture(gridTexture,lastTexture);
									GlUtil.drawQuad(screenX,screenY + 32,screenX + gridTexture.getWidth(),screenY + gridTexture.getHeight() + 32,
											gridTexture.getU1(),gridTexture.getV1(),gridTexture.getU2(),gridTexture.getV2(),Tile.sortKey(y,x,level));
								}
								else if (tile.findClusterId() != -1)
								{
									lastTexture = GlUtil.bindTexture(gridTexture,lastTexture);
									GlUtil.drawQuad(screenX,screenY + 32,screenX + gridTexture.getWidth(),screenY + gridTexture.getHeight() + 32,
											gridTexture.getU1(),gridTexture.getV1(),gridTexture.getU2(),gridTexture.getV2(),Tile.sortKey(y,x,level));
								}
								else
								{
									lastTexture = GlUtil.bindTexture(gridNaTexture,lastTexture);
									GlUtil.drawQuad(screenX,screenY,screenX + gridNaTexture.getWidth(),screenY + gridNaTexture.getHeight(),
											gridNaTexture.getU1(),gridNaTexture.getV1(),gridNaTexture.getU2(),gridNaTexture.getV2(),Tile.sortKey(y,x,level));
								}
							}
						}
					}

					if (screenX >= viewWidth) break;
				}
			}
		}

		return lastTexture;
	}

	/**
	 * Placement preview. It draws only while game state is 1 and the pending action is in phase 2,
	 * a drag from its start position to the hovered cell, or phase 3, a footprint anchored at the
	 * hovered cell. Each cell of the resulting rectangle is tested against the rule for the task
	 * type and gets an allowed or blocked block; offsetY arrives already moved 32 px by render.
	 */
	private static void drawTileHighlight(int level,int offsetX,int offsetY,Arc hovered,int lastTexture)
	{
		if (hovered != null)
		{
			GL11.glColor4f(1.0F,1.0F,1.0F,1.0F);

			// fit turns false when a footprint is clipped at the map edge; then no cell passes the
			// draw test and nothing is shown.
			boolean fit = true;

			boolean isFill = false;
			boolean isLine = false;
			boolean isRect = false;
			boolean isWall = false;
			boolean isDoor = false;
			boolean isRoad = false;

			Route route = null;
			boolean isFlag = false;
			boolean isAltLine = false;
			boolean isSpecial = false;

			RouteType entry = null;
			if ((Game.getState() == 1) && ((Game.getPendingAction().getPhase() == 2) || (Game.getPendingAction().getPhase() == 3)))
			{
				int startX = -1;
				int startY = -1;
				int endX = -1;
				int endY = -1;

				// In phase 2 the task type picks the check: 50 the stockpile check, 56 and 58 the
				// route check, 45 and 83 item placement on a single row or column, 4 and 7 the
				// special check, 3 the passability check; other types only require marked tiles.
				if (Game.getPendingAction().getPhase() == 2)
				{
					if (Game.getPendingAction().getTaskType() == 50)
					{
						isRect = true;
					}
					else if (Game.getPendingAction().getTaskType() == 56)
					{
						isWall = true;
						entry = Store.find(Game.getPendingAction().getTargetName());
					}
					else if (Game.getPendingAction().getTaskType() == 58)
					{
						isWall = true;
						// For type 58 the target name holds a numeric route id, which is parsed
						// and looked up; the route's name then selects the Store entry.
						route = Route.get(Integer.parseInt(Game.getPendingAction().getTargetName()));
						entry = Store.find(route.getName());
					}
					else if ((Game.getPendingAction().getTaskType() == 45) || (Game.getPendingAction().getTaskType() == 83))
					{
						isDoor = true;
						isLine = true;
						if (Game.getPendingAction().getTaskType() == 83)
						{
							isRoad = true;
						}
					}
					else if ((Game.getPendingAction().getTaskType() == 4) || (Game.getPendingAction().getTaskType() == 7))
					{
						isSpecial = true;
					}
					else if (Game.getPendingAction().getTaskType() == 3)
					{
						isAltLine = true;
					}
					// The drag rectangle spans from the action's start position to the hovered
					// cell in either direction and is normalized below.
					startX = Game.getPendingAction().getStartPos().x;
					startY = Game.getPendingAction().getStartPos().y;
					endX = hovered.x;
					endY = hovered.y;
				}
				else if (Game.getPendingAction().getPhase() == 3)
				{
					// Phase 3 handles types 25, 40 and 82; any other type is logged with its
					// number and previewed as the hovered cell alone under the marked-tile rule.
					if ((Game.getPendingAction().getTaskType() != 25) && (Game.getPendingAction().getTaskType() != 40) && (Game.getPendingAction().getTaskType() != 82))
					{
						startX = endX = hovered.x;
						startY = endY = hovered.y;

						GameDataManager.log(2,Strings.get("MainPanel.3") + Game.getPendingAction().getTaskType() + "]","MainPanel");
					}
					else
					{
						if (Game.getPendingAction().getTaskType() == 25)
						{
							isFill = true;
						}
						else
						{
							isLine = true;
							if (Game.getPendingAction().getTaskType() == 82)
							{
								isRoad = true;
							}
						}
						startX = hovered.x;
						startY = hovered.y;

						// Type 25 takes its footprint from the building info: width 3 and height 2
						// at hovered (50, 60) give end (52, 61). Without info the footprint is one
						// cell.
						if (Game.getPendingAction().getTaskType() == 25)
						{
							BuildingInfo info;
							if ((info = Stats.getInfo(Game.getPendingAction().getTargetName())) != null)
							{
								endX = startX + info.getWidth() - 1;
								endY = startY + info.getHeight() - 1;
							}
							else
							{
								endX = startX;
								endY = startY;
							}
						}
						else {
							ItemDefinition itemDef;
							// Type 82 looks the item up by output name, type 40 by target name;
							// the item's size sets the footprint the same way.
							if (isRoad != false)
							{
								itemDef = ItemLibrary.getDefinition(Game.getPendingAction().getOutputName());
							}
							else
							{
								itemDef = ItemLibrary.getDefinition(Game.getPendingAction().getTargetName());
							}
							if (itemDef != null)
							{
								endX = startX + itemDef.getSizeX() - 1;
								endY = startY + itemDef.getSizeY() - 1;
							}
							else
							{
								endX = startX;
								endY = startY;
							}
						}
						// A footprint reaching past 199 is clipped and fit cleared: width 3 at x
						// 198 gives end 200, clipped to 199, and nothing is drawn.
						if (endX >= 200)
						{
							endX = 199;
							fit = false;
						}
						if (endY >= 200)
						{
							endY = 199;
							fit = false;
						}
					}

				}

				// The swaps make start the lower corner so the loops below run forward whichever
				// way the drag went.
				if (startX > endX)
				{
					int swap = startX;
					startX = endX;
					endX = swap;
				}

				if (startY > endY)
				{
					int swap = startY;
					startY = endY;
					endY = swap;
				}

				// Lines follow the longer side of the dragged rectangle.
				if (isDoor != false) {
					// Start (10, 10) dragged to (15, 12) spans 5 by 2, so isFlag is true and only
					// cells whose second coordinate equals the start's 10 are drawn; a tie also
					// picks this direction.
					isFlag = endX - startX >= endY - startY;
				}

				// The building info or item definition is fetched once for the whole rectangle,
				// not per cell.
				BuildingInfo info = null;
				ItemDefinition itemDef = null;
				int hasInfo = 0;

				if (isFill != false)
				{
					info = Stats.getInfo(Game.getPendingAction().getTargetName());
					hasInfo = info != null ? 1 : 0;
				}
				else if (isLine != false)
				{
					if (isRoad != false) {
						itemDef = ItemLibrary.getDefinition(Game.getPendingAction().getOutputName());
					} else {
						itemDef = ItemLibrary.getDefinition(Game.getPendingAction().getTargetName());
					}
				}

				boolean inRange = false;

				// The route check runs once for the whole rectangle, so all its cells are allowed
				// or blocked together.
				if (isWall != false) {
					inRange = Route.canCreate(entry,startX,startY,endX,endY,level,route);
				}
				for (int x = startX; x <= endX; x++) {
					for (int y = startY; y <= endY; y++) {
						boolean draw = true;

						// A cell is checked only while fit holds and, for line types, only on the
						// chosen row or column through the start position.
						if ((fit) && ((isDoor == false) || (isFlag ? y == Game.getPendingAction().getStartPos().y : x == Game.getPendingAction().getStartPos().x)))
						{
							Tile tile = World.getTiles()[x][y][level];

							boolean blocked = false;

							if (isFill != false)
							{
								if (hasInfo != 0)
								{
									char cell;
									// Layout cells are read row by row with the footprint width as
									// stride: width 3, two right and one down from the start gives
									// index 1 * 3 + 2 = 5. Cells holding the building's empty
									// marker are not drawn at all.
									if ((cell = info.getLayout().charAt((y - startY)*info.getWidth() + (x - startX))) == xaos.map.tiles.building.Building.emptyMarker)
									{
										draw = false;
									}
									else if (!(xaos.map.tiles.building.Building.canPlace(info,x,y,level)))
									{
										blocked = true;
									}
								}
								else
								{
									blocked = true;
								}
							}
							else if (isLine != false)
							{
								// Line items must pass Building.canPlaceAt; items that need
								// support are also blocked when no cell in the 3x3x3 block around
								// this one, levels included, has a cluster id other than -1.
								if (!(Building.canPlaceAt(itemDef,x,y,level,true,true)))
								{
									blocked = true;
								}
								else if (itemDef.needsSupport())
								{
									boolean clear = true;

									// The three nested loops all break as soon as one neighbour
									// qualifies; Utils.isValid keeps the lookups inside the map.
									for (int nx = x - 1; nx <= x + 1; nx++) {
										for (int ny = y - 1; ny <= y + 1; ny++) {
											for (int nz = level - 1; nz <= level + 1; nz++) {
												if ((Utils.isValid(nx,ny,nz)) && (World.getTile(nx,ny,nz).findClusterId() != -1))
												{
													clear = false;

													break;
												}
											}
											if (!clear) break;
										}
										if (!clear)
										{
											break;
										}
									}

									if (clear != false) {
										blocked = true;
									}
								}
							}
							else if (isRect != false)
							{
								if (!(Stockpile.canStockpileAt(x,y,level)))
								{
									blocked = true;
								}
							}
							else if (isWall != false)
							{
								if (!(inRange))
								{
									blocked = true;
								}
							}
							else if (isSpecial != false)
							{
								// The special check blocks cells that are already marked and
								// explored.
								if ((tile.isMarked()) && (tile.isExplored()))
								{
									blocked = true;
								}
							}
							else if (isAltLine != false)
							{
								// The passability check blocks only cells that are neither marked
								// nor passable.
								if ((tile.isMarked() != true) && (tile.isPassable() != true))
								{
									blocked = true;
								}
							}
							else if ((tile.isMarked() != true))
							{
								// With no mode flag set, every unmarked cell is blocked.
								blocked = true;
							}

							if (draw != false)
							{
								Tile2 texture;
								// Marked tiles pick the allowed or blocked block by their explored
								// flag, with detail mode using the default variants on unexplored
								// tiles; unmarked tiles use the false variants.
								if (tile.isMarked())
								{
									if (blocked)
									{
										if ((detailMode) && (tile.isExplored() != true))
										{
											texture = World.getDefaultAltBlock();
										}
										else
										{
											texture = World.getAltBlockByFlag(tile.isExplored());
										}
									}
									else if ((detailMode) && (tile.isExplored() != true))
									{
										texture = World.getDefaultBlock();
									}
									else
									{
										texture = World.getBlockByFlag(tile.isExplored());
									}
								}
								else if (blocked)
								{
									texture = World.getAltBlockByFlag(false);
								}
								else
								{
									texture = World.getBlockByFlag(false);
								}
								// Same projection as the layer passes plus the texture's own
								// offsets; the top edge subtracts the texture height, so the
								// bottom sits 32 px below the projected point, less the texture's
								// y offset.
								int left = offsetX + ((x + y) << 5) + texture.getOffsetX();
								int top = offsetY - ((x - y) << 4) - texture.getHeight() - texture.getOffsetY() + 32;

								lastTexture = GlUtil.bindTexture(texture,lastTexture);
								GlUtil.drawQuad(left,top,left + texture.getWidth(),top + texture.getHeight(),
										texture.getU1(),texture.getV1(),texture.getU2(),texture.getV2(),
										Tile.sortKey(x,y,level));
							}
						}
					}
				}
			}
		}

		// The batch is ended on every path, including when no cell is hovered or no placement is
		// pending.
		GlUtil.end();
	}

	/**
	 * True when the tile lies within 3 cells of the given cell on both axes, a 7 by 7 square: tile
	 * (10, 10) is near (13, 7) but not (14, 10).
	 */
	private static boolean isNearCursor(Tile tile, Arc cell)
	{
		if ((Math.abs(tile.getPosition().x - cell.x) <= 3) && (Math.abs(tile.getPosition().y - cell.y) <= 3))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Draws a citizen body and, unless hasDescription is set, its equipment slots 2, 1, 4 and 3 in
	 * that order, each at its own offsets and with the body's flip; returns the last bound texture
	 * id. The body flips for facings 3, 7 and 2 whether or not the definition is mirrored.
	 */
	private static int drawUnitBadges(Citizen citizen,int baseX,int baseY,int lastTexture,boolean hasDescription,float shade,int sortKey)
	{
		byte facing = citizen.getFacing();

		int drawX = baseX + (int)citizen.getDrawOffset().x;
		int drawY = baseY - (citizen.getHeight() - 32) + (int)citizen.getDrawOffset().y;

		int badgeTexture = GlUtil.bindTexture(citizen,lastTexture);

		if ((facing == 3) || (facing == 7) || (facing == 2))
		{
			GlUtil.drawQuad(drawX,drawY,drawX + citizen.getWidth(),drawY + citizen.getHeight(),
					citizen.getU2(),citizen.getV1(),citizen.getU1(),citizen.getV2(),
					Color2.shade(citizen.getColor(),shade),sortKey);
		}
		else
		{
			GlUtil.drawQuad(drawX,drawY,drawX + citizen.getWidth(),drawY + citizen.getHeight(),
					citizen.getU1(),citizen.getV1(),citizen.getU2(),citizen.getV2(),
					Color2.shade(citizen.getColor(),shade),sortKey);
		}

		if (!hasDescription)
		{
			ItemSlots slots;
			if ((slots = citizen.getEquipment()).hasSlot(2))
			{
				MilitaryItem badge;
				badgeTexture = GlUtil.bindTexture(badge = slots.getSlot2(),badgeTexture);
				// Each equipment sprite picks its V range by facing: getFrameV gives the top and
				// the getTop to getBottom span sets the frame height.
				float span = badge.getBottom() - badge.getTop();
				float offsetV = badge.getFrameV(facing);

				if ((facing == 3) || (facing == 7) || (facing == 2))
				{
					GlUtil.drawQuad(drawX + citizen.getSlotTwoOffsetX(),drawY + citizen.getSlotTwoOffsetY(),drawX + citizen.getSlotTwoOffsetX() + badge.getWidth(),drawY + citizen.getSlotTwoOffsetY() + badge.getHeight(),
							badge.getU2(),offsetV,badge.getU1(),offsetV + span,
							Color2.shade(badge.getColor(),shade),sortKey);
				}
				else
				{
					GlUtil.drawQuad(drawX + citizen.getSlotTwoOffsetX(),drawY + citizen.getSlotTwoOffsetY(),drawX + citizen.getSlotTwoOffsetX() + badge.getWidth(),drawY + citizen.getSlotTwoOffsetY() + badge.getHeight(),
							badge.getU1(),offsetV,badge.getU2(),offsetV + span,
							Color2.shade(badge.getColor(),shade),sortKey);
				}
				// The item's animation advances after each draw.
				badge.animate();
			}
			if (slots.hasSlot(1))
			{
				MilitaryItem badge;
				badgeTexture = GlUtil.bindTexture(badge = slots.getSlot1(),badgeTexture);
				float span = badge.getBottom() - badge.getTop();
				float offsetV = badge.getFrameV(facing);

				if ((facing == 3) || (facing == 7) || (facing == 2))
				{
					GlUtil.drawQuad(drawX + citizen.getSlotOneOffsetX(),drawY + citizen.getSlotOneOffsetY(),drawX + citizen.getSlotOneOffsetX() + badge.getWidth(),drawY + citizen.getSlotOneOffsetY() + badge.getHeight(),
							badge.getU2(),offsetV,badge.getU1(),offsetV + span,
							Color2.shade(badge.getColor(),shade),sortKey);
				}
				else
				{
					GlUtil.drawQuad(drawX + citizen.getSlotOneOffsetX(),drawY + citizen.getSlotOneOffsetY(),drawX + citizen.getSlotOneOffsetX() + badge.getWidth(),drawY + citizen.getSlotOneOffsetY() + badge.getHeight(),
							badge.getU1(),offsetV,badge.getU2(),offsetV + span,
							Color2.shade(badge.getColor(),shade),sortKey);
				}
				badge.animate();
			}
			if (slots.hasSlot(4))
			{
				MilitaryItem badge;
				badgeTexture = GlUtil.bindTexture(badge = slots.getSlot4(),badgeTexture);
				float span = badge.getBottom() - badge.getTop();
				float offsetV = badge.getFrameV(facing);

				if ((facing == 3) || (facing == 7) || (facing == 2))
				{
					GlUtil.drawQuad(drawX + citizen.getSlotFourOffsetX(),drawY + citizen.getSlotFourOffsetY(),drawX + citizen.getSlotFourOffsetX() + badge.getWidth(),drawY + citizen.getSlotFourOffsetY() + badge.getHeight(),
							badge.getU2(),offsetV,badge.getU1(),offsetV + span,
							Color2.shade(badge.getColor(),shade),sortKey);
				}
				else
				{
					GlUtil.drawQuad(drawX + citizen.getSlotFourOffsetX(),drawY + citizen.getSlotFourOffsetY(),drawX + citizen.getSlotFourOffsetX() + badge.getWidth(),drawY + citizen.getSlotFourOffsetY() + badge.getHeight(),
							badge.getU1(),offsetV,badge.getU2(),offsetV + span,
							Color2.shade(badge.getColor(),shade),sortKey);
				}
				badge.animate();
			}
			if (slots.hasSlot(3))
			{
				MilitaryItem badge;
				badgeTexture = GlUtil.bindTexture(badge = slots.getSlot3(),badgeTexture);
				float span = badge.getBottom() - badge.getTop();
				float offsetV = badge.getFrameV(facing);

				if ((facing == 3) || (facing == 7) || (facing == 2))
				{
					GlUtil.drawQuad(drawX + citizen.getSlotThreeOffsetX(),drawY + citizen.getSlotThreeOffsetY(),drawX + citizen.getSlotThreeOffsetX() + badge.getWidth(),drawY + citizen.getSlotThreeOffsetY() + badge.getHeight(),
							badge.getU2(),offsetV,badge.getU1(),offsetV + span,
							Color2.shade(badge.getColor(),shade),sortKey);
				}
				else
				{
					GlUtil.drawQuad(drawX + citizen.getSlotThreeOffsetX(),drawY + citizen.getSlotThreeOffsetY(),drawX + citizen.getSlotThreeOffsetX() + badge.getWidth(),drawY + citizen.getSlotThreeOffsetY() + badge.getHeight(),
							badge.getU1(),offsetV,badge.getU2(),offsetV + span,
							Color2.shade(badge.getColor(),shade),sortKey);
				}
				badge.animate();
			}
		}
		return badgeTexture;
	}

	/**
	 * Draws what a citizen holds: the carried item, the carried living entity upside down, and the
	 * slot 5 item, each flipped for facings 3, 7 and 2. Returns the last bound texture id; the
	 * callers decide whether this goes before or after the body.
	 */
	private static int drawUnitIcons(Citizen citizen,int baseX,int baseY,int lastTexture,float shade,int sortKey)
	{
		byte facing = citizen.getFacing();

		if (citizen.getCarriedItem() != null)
		{
			int drawX = baseX + citizen.getHeldOffsetX() + (int)citizen.getDrawOffset().x;
			// Held sprites are bottom-aligned on the floor line and moved by the citizen's held
			// offsets plus its draw offset.
			int drawY = baseY - (citizen.getCarriedItem().getHeight() - 32) + citizen.getHeldOffsetY() + (int)citizen.getDrawOffset().y;

			lastTexture = GlUtil.bindTexture(citizen.getCarriedItem(),lastTexture);

			if ((facing == 3) || (facing == 7) || (facing == 2))
			{
				GlUtil.drawQuad(drawX,drawY,drawX + citizen.getCarriedItem().getWidth(),drawY + citizen.getCarriedItem().getHeight(),
						citizen.getCarriedItem().getU2(),citizen.getCarriedItem().getV1(),citizen.getCarriedItem().getU1(),citizen.getCarriedItem().getV2(),
						Color2.shade(citizen.getCarriedItem().getColor(),shade),sortKey);
			}
			else
			{
				GlUtil.drawQuad(drawX,drawY,drawX + citizen.getCarriedItem().getWidth(),drawY + citizen.getCarriedItem().getHeight(),
						citizen.getCarriedItem().getU1(),citizen.getCarriedItem().getV1(),citizen.getCarriedItem().getU2(),citizen.getCarriedItem().getV2(),
						Color2.shade(citizen.getCarriedItem().getColor(),shade),sortKey);
			}
			// Only the carried item animates here; the carried entity does not.
			citizen.getCarriedItem().animate();
		}

		// The carried sprite is drawn upside down.
		if (citizen.getCarriedLiving() != null)
		{
			int drawX = baseX + citizen.getHeldOffsetX() + (int)citizen.getDrawOffset().x;
			int drawY = baseY - (citizen.getCarriedLiving().getHeight() - 32) + citizen.getHeldOffsetY() + (int)citizen.getDrawOffset().y;

			lastTexture = GlUtil.bindTexture(citizen.getCarriedLiving(),lastTexture);

			if ((facing == 3) || (facing == 7) || (facing == 2))
			{
				GlUtil.drawQuad(drawX,drawY + citizen.getCarriedLiving().getHeight(),drawX + citizen.getCarriedLiving().getWidth(),drawY,
						citizen.getCarriedLiving().getU2(),citizen.getCarriedLiving().getV1(),citizen.getCarriedLiving().getU1(),citizen.getCarriedLiving().getV2(),
						Color2.shade(citizen.getCarriedLiving().getColor(),shade),sortKey);
			}
			else
			{
				GlUtil.drawQuad(drawX,drawY + citizen.getCarriedLiving().getHeight(),drawX + citizen.getCarriedLiving().getWidth(),drawY,
						citizen.getCarriedLiving().getU1(),citizen.getCarriedLiving().getV1(),citizen.getCarriedLiving().getU2(),citizen.getCarriedLiving().getV2(),
						Color2.shade(citizen.getCarriedLiving().getColor(),shade),sortKey);
			}
		}

		ItemSlots slots;
		// Slot 5 is placed from the body's top-left corner, like the slots in drawUnitBadges.
		if ((slots = citizen.getEquipment()).hasSlot(5))
		{
			int drawX = baseX + (int)citizen.getDrawOffset().x;
			int drawY = baseY - (citizen.getHeight() - 32) + (int)citizen.getDrawOffset().y;
			MilitaryItem badge;
			lastTexture = GlUtil.bindTexture(badge = slots.getSlot5(),lastTexture);
			float span = badge.getBottom() - badge.getTop();
			float offsetV = badge.getFrameV(facing);

			if ((facing == 3) || (facing == 7) || (facing == 2))
			{
				GlUtil.drawQuad(drawX + citizen.getSlotFiveOffsetX(),drawY + citizen.getSlotFiveOffsetY(),drawX + citizen.getSlotFiveOffsetX() + badge.getWidth(),drawY + citizen.getSlotFiveOffsetY() + badge.getHeight(),
						badge.getU2(),offsetV,badge.getU1(),offsetV + span,
						Color2.shade(badge.getColor(),shade),sortKey);
			}
			else
			{
				GlUtil.drawQuad(drawX + citizen.getSlotFiveOffsetX(),drawY + citizen.getSlotFiveOffsetY(),drawX + citizen.getSlotFiveOffsetX() + badge.getWidth(),drawY + citizen.getSlotFiveOffsetY() + badge.getHeight(),
						badge.getU1(),offsetV,badge.getU2(),offsetV + span,
						Color2.shade(badge.getColor(),shade),sortKey);
			}

			badge.animate();
		}
		return lastTexture;
	}

	/**
	 * Hero counterpart of the citizen version, taking the same steps through the hero's own
	 * accessors.
	 */
	private static int drawUnitIcons(Hero hero,int baseX,int baseY,int lastTexture,float shade,int sortKey)
	{
		byte facing = hero.getFacing();

		if (hero.getCarriedItem() != null)
		{
			int drawX = baseX + hero.getHeldOffsetX() + (int)hero.getDrawOffset().x;
			int drawY = baseY - (hero.getCarriedItem().getHeight() - 32) + hero.getHeldOffsetY() + (int)hero.getDrawOffset().y;

			lastTexture = GlUtil.bindTexture(hero.getCarriedItem(),lastTexture);

			if ((facing == 3) || (facing == 7) || (facing == 2))
			{
				GlUtil.drawQuad(drawX,drawY,drawX + hero.getCarriedItem().getWidth(),drawY + hero.getCarriedItem().getHeight(),
						hero.getCarriedItem().getU2(),hero.getCarriedItem().getV1(),hero.getCarriedItem().getU1(),hero.getCarriedItem().getV2(),
						Color2.shade(hero.getCarriedItem().getColor(),shade),sortKey);
			}
			else
			{
				GlUtil.drawQuad(drawX,drawY,drawX + hero.getCarriedItem().getWidth(),drawY + hero.getCarriedItem().getHeight(),
						hero.getCarriedItem().getU1(),hero.getCarriedItem().getV1(),hero.getCarriedItem().getU2(),hero.getCarriedItem().getV2(),
						Color2.shade(hero.getCarriedItem().getColor(),shade),sortKey);
			}
			hero.getCarriedItem().animate();
		}

		if (hero.getCarriedLiving() != null)
		{
			int drawX = baseX + hero.getHeldOffsetX() + (int)hero.getDrawOffset().x;
			int drawY = baseY - (hero.getCarriedLiving().getHeight() - 32) + hero.getHeldOffsetY() + (int)hero.getDrawOffset().y;

			lastTexture = GlUtil.bindTexture(hero.getCarriedLiving(),lastTexture);

			if ((facing == 3) || (facing == 7) || (facing == 2))
			{
				GlUtil.drawQuad(drawX,drawY + hero.getCarriedLiving().getHeight(),drawX + hero.getCarriedLiving().getWidth(),drawY,
						hero.getCarriedLiving().getU2(),hero.getCarriedLiving().getV1(),hero.getCarriedLiving().getU1(),hero.getCarriedLiving().getV2(),
						Color2.shade(hero.getCarriedLiving().getColor(),shade),sortKey);
			}
			else
			{
				GlUtil.drawQuad(drawX,drawY + hero.getCarriedLiving().getHeight(),drawX + hero.getCarriedLiving().getWidth(),drawY,
						hero.getCarriedLiving().getU1(),hero.getCarriedLiving().getV1(),hero.getCarriedLiving().getU2(),hero.getCarriedLiving().getV2(),
						Color2.shade(hero.getCarriedLiving().getColor(),shade),sortKey);
			}
		}

		ItemSlots slots;
		if ((slots = hero.getEquipment()).hasSlot(5))
		{
			int drawX = baseX + (int)hero.getDrawOffset().x;
			int drawY = baseY - (hero.getHeight() - 32) + (int)hero.getDrawOffset().y;
			MilitaryItem badge;
			lastTexture = GlUtil.bindTexture(badge = slots.getSlot5(),lastTexture);
			float span = badge.getBottom() - badge.getTop();
			float offsetV = badge.getFrameV(facing);

			if ((facing == 3) || (facing == 7) || (facing == 2))
			{
				GlUtil.drawQuad(drawX + hero.getSlotFiveOffsetX(),drawY + hero.getSlotFiveOffsetY(),drawX + hero.getSlotFiveOffsetX() + badge.getWidth(),drawY + hero.getSlotFiveOffsetY() + badge.getHeight(),
						badge.getU2(),offsetV,badge.getU1(),offsetV + span,
						Color2.shade(badge.getColor(),shade),sortKey);
			}
			else
			{
				GlUtil.drawQuad(drawX + hero.getSlotFiveOffsetX(),drawY + hero.getSlotFiveOffsetY(),drawX + hero.getSlotFiveOffsetX() + badge.getWidth(),drawY + hero.getSlotFiveOffsetY() + badge.getHeight(),
						badge.getU1(),offsetV,badge.getU2(),offsetV + span,
						Color2.shade(badge.getColor(),shade),sortKey);
			}

			badge.animate();
		}
		return lastTexture;
	}

	/**
	 * Builds the tooltip lines for a cell as two parallel lists, texts and colors, which must stay
	 * the same length because drawTooltipBox reads the color at each line's index. The title comes
	 * first, then the structure line and container contents, then one or more lines per unit;
	 * unmarked cells get only a fixed title.
	 */
	private static void drawTooltipFor(int screenX,int screenY,Arc cell)
	{
		Tile tile = World.getTile(cell);

		ArrayList texts = new ArrayList();
		ArrayList colors = new ArrayList();

		String title = null;

		if (tile.isMarked())
		{
			// Zone cells are named after their owner: a citizen or special route whose owner id
			// resolves to an object uses that name between the Zone.6 and Zone.7 strings, a group
			// route with owner 0..7 uses the group name between Zone.8 and Zone.9, and anything
			// else falls back to the route's own text.
			if (tile.hasZone())
			{
				Route route;
				if ((route = Route.get(tile.getZoneId())) != null)
				{
					RouteType entry;
					if ((entry = Store.find(route.getName())).getKind() == RouteType.CITIZEN)
					{
						int ownerIndex;
						Citizen owner;
						if (((ownerIndex = ((CitizenRoute)route).getOwnerId()) != -1) &&
								((owner = (Citizen)World.getObject(ownerIndex)) != null))
						{
							StringBuffer buffer;
							(buffer = new StringBuffer(Strings.get("Zone.6"))).append(owner.getCitizenData().getName());
							buffer.append(Strings.get("Zone.7"));
							title = buffer.toString();
						}

					}
					else if (entry.getKind() == RouteType.SPECIAL)
					{
						int heroIndex;
						Hero hero;
						if (((heroIndex = ((SpecialRoute)route).getOwnerId()) != -1) &&
								((hero = (Hero)World.getObject(heroIndex)) != null))
						{
							StringBuffer buffer;
							(buffer = new StringBuffer(Strings.get("Zone.6"))).append(hero.resetOffset().getName());
							buffer.append(Strings.get("Zone.7"));
							title = buffer.toString();
						}

					}
					else {
						int soldierIndex;
						if ((entry.getKind() == RouteType.GROUP) && (
								((soldierIndex = (
										(GroupRoute)route).getOwnerId()) != -1) && (soldierIndex >= 0) && (soldierIndex < 8)))
						{
							SoldierGroupData group = Game.getSession().getEvents().getGroup(soldierIndex);
							StringBuffer buffer;
							(buffer = new StringBuffer(Strings.get("Zone.8"))).append(group.getName());
							buffer.append(Strings.get("Zone.9"));
							title = buffer.toString();
						}
					}

					if (title == null) {
						title = route.toString();
					}

					// The first letter is raised to upper case, so a title starting "zone" becomes
					// "Zone".
					title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
				}
			}
			else if (tile.getTerrain().isOpen())
			{
				// Open terrain is named from one of two stores by type, type 1 using
				// TerrainStoreC.
				if (tile.getTerrain().getType() == 1)
				{
					title = TerrainStoreC.getName();
				}
				else
				{
					title = TerrainStoreD.getName();
				}
			}
			else if ((tile.isExplored()) && (cell.z < World.levelCount - 1))
			{
				// Explored cells on any level but the last take their name from the terrain at
				// level index z + 1; the last level and unexplored cells use their own terrain.
				title = Cleanup.lookup(World.getTile(cell.x,cell.y,cell.z + 1).getTerrain().getTerrainType()).getName();
			}
			else
			{
				title = Cleanup.lookup(tile.getTerrain().getTerrainType()).getName();
			}
		}
		else
		{
			title = Strings.get("MainPanel.6");
		}

		if (title != null)
		{
			texts.add(title);

			colors.add(Color2.HEADER);
		}

		if (tile.isMarked())
		{
			String subtitle = null;
			Color2 subtitleColor = null;

			// Structures give a subtitle: a MilitaryItem its built description in its quality
			// color, any other its type name; a cell that only holds an order position takes the
			// type name of the structure there.
			if (tile.isStructure())
			{
				if ((tile.getStructure() instanceof MilitaryItem))
				{
					subtitle = ((MilitaryItem)tile.getStructure()).buildDescription();
					subtitleColor = new Color2(((MilitaryItem)tile.getStructure()).getQualityColor());
				}
				else
				{
					subtitle = tile.getStructure().getTypeName();
				}
			}
			else if ((tile.hasOrderPos()) && (World.getTile(tile.getOrderPos()).isStructure()))
			{
				subtitle = World.getTile(tile.getOrderPos()).getStructure().getTypeName();
			}
			Container container;
			if (subtitle != null)
			{
				texts.add(subtitle);

				colors.add(subtitleColor);
			}

			// Structures whose item definition is magic list every item name from the session
			// container with the same id.
			if ((tile.isStructure()) && (ItemLibrary.getDefinition(tile.getStructure().getTypeId()).isMagic()) &&
					((container = Game.getSession().getContainer(tile.getStructure().getId())) != null))
			{
				ArrayList names = container.getItemNames();

				for (int nameIndex = 0; nameIndex < names.size(); nameIndex++)
				{
					texts.add((String)names.get(nameIndex));

					colors.add(Color2.ITEM);
				}
			}

		}

		if (tile.isMarked())
		{
			ArrayList units = tile.getUnits();
			for (int unitIndex = 0; unitIndex < units.size(); unitIndex++)
			{
				LivingEntity entity = (LivingEntity)units.get(unitIndex);

				LivingEntityManagerItem definition;
				Citizen citizen;
				// Citizens show name and health; soldiers whose occupation state is 4 and target
				// 0..7 also show that group's name.
				if ((definition = DefinitionRegistry.getDefinition(entity.getTypeId())).getAllegiance() == 1)
				{
					if (((citizen = (Citizen)entity).getOccupation().isSoldier()) && (citizen.getOccupation().getState() == 4) &&
							(citizen.getOccupation().getTarget() >= 0) && (citizen.getOccupation().getTarget() < 8))
					{
						texts.add(String.valueOf(citizen.getCitizenData().getName()) + " (" + citizen.getStats().getHealthDescription() + ") (" + Game.getSession().getEvents().getGroup(citizen.getOccupation().getTarget()).getName() + ")");

						colors.add(Color2.UNIT_NAME);
					}
					else
					{
						texts.add(String.valueOf(citizen.getCitizenData().getName()) + " (" + citizen.getStats().getHealthDescription() + ")");

						colors.add(Color2.UNIT_NAME);
					}
				}
				else if (definition.getAllegiance() == 4)
				{
					Hero hero = (Hero)entity;

					// Heroes show name and health, then a tier and experience line, then the item
					// name of each filled slot, in slot order 1 to 5.
					texts.add(String.valueOf(hero.resetOffset().getName()) + " (" + entity.getStats().getHealthDescription() + ")");

					colors.add(Color2.UNIT_NAME);

					texts.add(Strings.get("Hero.4") + hero.getHeroData().getTier() + " (" + hero.getHeroData().getExperience() + Strings.get("Hero.5") + hero.getHeroData().getDisplayLevel() + "%)");

					colors.add(Color2.HEADER);

					MilitaryItem slotA;
					if ((slotA = hero.getEquipment().getSlot1()) != null)
					{
						texts.add(ItemLibrary.getDefinition(slotA.getTypeId()).getName());

						colors.add(Color2.ITEM);
					}

					MilitaryItem slotB;
					if ((slotB = hero.getEquipment().getSlot2()) != null)
					{
						texts.add(ItemLibrary.getDefinition(slotB.getTypeId()).getName());

						colors.add(Color2.ITEM);
					}

					MilitaryItem slotC;
					if ((slotC = hero.getEquipment().getSlot3()) != null)
					{
						texts.add(ItemLibrary.getDefinition(slotC.getTypeId()).getName());

						colors.add(Color2.ITEM);
					}

					MilitaryItem slotD;
					if ((slotD = hero.getEquipment().getSlot4()) != null)
					{
						texts.add(ItemLibrary.getDefinition(slotD.getTypeId()).getName());

						colors.add(Color2.ITEM);
					}

					MilitaryItem slotE;
					if ((slotE = hero.getEquipment().getSlot5()) != null)
					{
						texts.add(ItemLibrary.getDefinition(slotE.getTypeId()).getName());

						colors.add(Color2.ITEM);
					}
				}
				else
				{
					// Other units show the type name, with health only when the definition has no
					// name override.
					if (definition.getNameOverride() != null)
					{
						texts.add(entity.getStats().getTypeName());
					}
					else
					{
						texts.add(entity.getStats().getTypeName() + " (" + entity.getStats().getHealthDescription() + ")");
					}
					colors.add(Color2.UNIT_NAME);
				}

				// A unit with conditions adds one line joining each condition's description with
				// ", ".
				if (entity.getStats().getEffects().size() > 0)
				{
					StringBuffer buffer = new StringBuffer();
					for (int skillIndex = 0; skillIndex < entity.getStats().getEffects().size(); skillIndex++) {
						buffer.append(Assets.get(((UnitType)entity.getStats().getEffects().get(skillIndex)).getName()).getDescription());

						if (skillIndex + 1 < entity.getStats().getEffects().size())
						{
							buffer.append(", ");
						}
					}
					texts.add(Strings.get("LivingEntity.7") + buffer.toString());

					colors.add(Color2.CONDITION);
				}
			}

		}

		// The box is anchored at the cell's screen point with 64 px padding and kept inside the
		// view.
		drawTooltipBox(screenX,screenY,viewWidth,viewHeight,64,texts,colors);
	}

	/**
	 * Draws a text box sized to its longest line and shifted to stay inside viewW by viewH; an
	 * empty list draws nothing. colors must hold one Color2 per text.
	 */
	public static void drawTooltipBox(int x,int y,int viewW,int viewH,int padding,ArrayList texts,ArrayList colors)
	{
		if (texts.size() > 0)
		{
			int maxWidth = TextUtil.getTextWidth((String)texts.get(0));

			for (int i = 1; i < texts.size(); i++)
			{
				int width = TextUtil.getTextWidth((String)texts.get(i));

				if (maxWidth < width)
				{
					maxWidth = width;
				}
			}

			int clampX = x + padding;
			int clampY = y;
			// Three lines with lineHeight 12 give 3 * 17 - 5 = 46 px, with 5 px between lines and
			// none after the last.
			int totalHeight = texts.size() * (TextUtil.lineHeight + 5) - 5;

			// Flip to the left of the point when the box would leave the view.
			if (clampX + maxWidth >= viewW)
			{
				// Moving left puts the box's right edge at x, since x + padding - maxWidth -
				// padding = x - maxWidth; the result is clamped at 0.
				if ((clampX = clampX - maxWidth - padding) < 0) {
					clampX = 0;
				}
			}
			// A box running off the bottom is raised by the overflow, leaving its bottom at viewH:
			// y 580 with height 46 in a 600 px view moves to 554.
			if (clampY + totalHeight >= viewH)
			{
				clampY = y - (clampY + totalHeight - viewH);
			}

			GL11.glColor4f(1.0F,1.0F,1.0F,1.0F);

			// The box and the text use different textures, each in its own begin/end block.
			GL11.glBindTexture(GL11.GL_TEXTURE_2D,Layout.tooltipTexture.getTextureId());

			GlUtil.begin(GL11.GL_QUADS);

			GlUtil.drawQuad(clampX,clampY,clampX + maxWidth,clampY + totalHeight,
					Layout.tooltipTexture.getU1(),Layout.tooltipTexture.getV1(),
					Layout.tooltipTexture.getU2(),Layout.tooltipTexture.getV2());
			GlUtil.end();

			GL11.glBindTexture(GL11.GL_TEXTURE_2D,Game.backgroundTexture);

			GlUtil.begin(GL11.GL_QUADS);
			for (int lineIndex = 0; lineIndex < texts.size(); lineIndex++)
			{
				// Lines are stacked lineHeight + 5 px apart from the clamped top.
				GlUtil.drawText((String)texts.get(lineIndex),clampX,clampY + lineIndex * (TextUtil.lineHeight + 5),(Color2)colors.get(lineIndex));
			}

			GlUtil.end();
		}
	}

	/**
	 * Click on the map: ignored while a popup is open or when the point maps outside the map; in
	 * game state 1 the cell goes to the pending action's placePoint, and other states do nothing
	 * here.
	 */
	public static void handleClick(int x,int y)
	{
		if (Layout.activePopup != null)
		{
			return;
		}
		Arc cursor = Game.getSession().getCursor();
		Arc hit;
		if ((hit = screenToTile(x,y,cursor.x,cursor.y,cursor.z)) == null) {
			return;
		}
		if (Game.getState() == 1)
		{
			Game.getPendingAction().placePoint(hit);
		}
	}

	// Converts a screen position into the map cell under it, or null when outside the map.
	private static Arc screenToTile(int screenX,int screenY,int cursorX,int cursorY,int cursorZ)
	{
		// The 32 px shift matches the tile origin used in drawing. Java division truncates toward
		// zero, so a negative quotient with a remainder is stepped down by one. For a 1024x600
		// view, the point (544, 330) gives (272 - 298) / 32 = 0, stepped to -1, and (272 + 298) /
		// 32 = 17. Subtracting originX -1 and originY 17 gives the cursor cell.
		screenY -= 32;

		int tileX = (screenX/2 - screenY)/32;

		if ((screenX/2 - screenY) % 32 < 0)
		{
			tileX--;
		}

		// floorDiv rounds down directly, so negative sums need no correction, unlike tileX above.
		int tileY = Math.floorDiv(screenX/2 + screenY,32);

		Arc result;
		// Adding the cursor and removing the origin turns the screen cell into a map cell;
		// anything outside 0..199 returns null.
		if (((result = new Arc(cursorX + tileX - originX,cursorY + tileY - originY,cursorZ)).x >= 0) && (result.x < 200) &&
				(result.y >= 0) && (result.y < 200))
		{
			return result;
		}
		return null;
	}

	/**
	 * Builds the right-click menu for the cell under (x, y). Returns null over the toolbar, off
	 * the map, or when no contributor adds an entry, which is always the case on unmarked tiles.
	 */
	public static Tooltip buildContextMenu(int x, int y)
	{
		int blocked;
		if ((blocked = Game.getToolbar().hitTest(x,y)) != 0)
		{
			return null;
		}
		Arc cursor = Game.getSession().getCursor();
		Arc hit;
		if ((hit = screenToTile(x,y,cursor.x,cursor.y,cursor.z)) == null) {
			return null;
		}
		MenuItem menu = new MenuItem();

		Tile tile;
		if ((tile = World.getTiles()[hit.x][hit.y][hit.z]).isMarked())
		{
			// Contributors add their entries in this fixed order, which sets the order of the
			// menu.
			Citizen.buildInfoPanel(tile,menu); Hero.addHeroInfo(tile,menu);

			xaos.map.terrain.Tile.buildMenu(tile,menu);

			xaos.map.tiles.building.Building.buildMenu(tile,menu);

			Building.buildMenu(tile,menu);

			Stockpile.buildMenu(tile,menu);

			Route.addMenuItems(tile,menu);
		}

		if (menu.getEntries().size() > 0)
		{
			// A close entry is appended last, and only when something else was added.
			menu.addItem(new MenuItem(2,Strings.get("MainPanel.57"),null,"CLOSECONTEXT",null));

			Tooltip tooltip = new Tooltip();
			// The menu opens 16 px right of the click point.
			tooltip.setX(x + 16);
			tooltip.setY(y);
			tooltip.setPanel(menu);

			return tooltip;
		}
		return null;
	}

	/**
	 * Stores the view size and derives viewRange, the cursor's pixel position and the origin cell.
	 * For 1024x600: viewRange 16 + 18 + 2 = 36, pixelOffsetX 8 << 6 = 512, pixelOffsetY (9 << 5) -
	 * 16 = 272, originX (256 - 288) / 32 = -1 and originY (256 + 288) / 32 = 17.
	 */
	public static void setViewSize(int viewWidth,int viewHeight)
	{
		MapRenderer.viewWidth = viewWidth;
		MapRenderer.viewHeight = viewHeight;
		viewRange = viewWidth/64 + viewHeight/32 + 2;
		// The halves are cut to whole tiles before scaling: a 1000 px width gives 500 / 64 = 7 and
		// so 448, not 500.
		pixelOffsetX = viewWidth/2/64 << 6;
		pixelOffsetY = (viewHeight/2/32 << 5) - 16;
		// The + 16 undoes the - 16 above, so the origin comes from the whole-tile half height.
		originX = (pixelOffsetX/2 - (pixelOffsetY + 16))/32;
		originY = (pixelOffsetX/2 + (pixelOffsetY + 16))/32;
	}

	/**
	 * Static initializers all finish before any static method runs, so declaring this texture last
	 * does not affect the draw code that uses it.
	 */
	private static Tile2 lockedConnectorTexture = new Tile2("lockedconnector");

	/**
	 * Empty; calling it has no effect.
	 */
	public static void dispose() {}
}
