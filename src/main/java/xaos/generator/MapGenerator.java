/*
 * Fills a fixed 200 x 200 x 10 grid layer by layer and sets World's level counters before it does.
 * With surfaceLevel 2, levels 0 to 2 are air, level 3 is grass, and levels 4 to 9 are stone with
 * about 4 percent iron. Each cell gets its terrain's work steps as its work progress, and the air
 * and grass levels start marked as known.
 */
package xaos.generator;

import app.world.terrain.Cleanup;
import game.World;
import xaos.map.Tile;
import xaos.map.terrain.TerrainType;
import xaos.utils.Utils;

/**
 * Builds the grid of a new world. Levels 0 to surfaceLevel are air, the level below is grass, and
 * everything further down is stone with iron in it. Air and grass are known to the player from the
 * start; the rest shows once it is dug open.
 */
public final class MapGenerator {

	/** Number of levels of a new world */
	private static final short LEVELS = 10;

	/** Percent of the rock cells that are iron */
	private static final int IRON_CHANCE = 4;

	/** Lowest air level; the first citizens stand on it */
	public static short surfaceLevel = 2;

	/** Number of citizens a new world starts with */
	public static int startCount = 5;

	/**
	 * Sets World's level counters and returns the new 200 x 200 x levels grid, every cell placed.
	 */
	public static Tile[][][] createTiles() {
		World.levelCount = LEVELS;
		World.currentLevel = LEVELS;
		World.minLevel = 0;

		// The four terrain types are looked up once, outside the cell loops.
		TerrainType air = Cleanup.lookup("air");
		TerrainType grass = Cleanup.lookup("grass");
		TerrainType stone = Cleanup.lookup("stone");
		TerrainType iron = Cleanup.lookup("iron");

		Tile[][][] tiles = new Tile[200][200][LEVELS];

		for (short x = 0; x < 200; x++) {
			for (short y = 0; y < 200; y++) {
				for (short z = 0; z < LEVELS; z++) {
					TerrainType type;

					// surfaceLevel is public and mutable; at 8 the grass falls on level 9 and no
					// rock is generated at all.
					if (z <= surfaceLevel)
						type = air;
					else if (z == surfaceLevel + 1)
						type = grass;
					else if (Utils.randomInRange(1, 100) <= IRON_CHANCE)
						type = iron;
					else
						type = stone;

					Tile tile = new Tile(new xaos.map.terrain.Tile(type.getKey()));
					// Each cell starts with its terrain's full number of work steps.
					tile.getTerrain().setWorkProgress(type.getWorkSteps());
					tile.place(x, y, z);

					// The cells from level 0 through the grass level are marked as known from the
					// start; the deeper cells are not.
					if (z <= surfaceLevel + 1)
						tile.setMarkedRaw(true);

					tiles[x][y][z] = tile;
				}
			}
		}

		return tiles;
	}
}
