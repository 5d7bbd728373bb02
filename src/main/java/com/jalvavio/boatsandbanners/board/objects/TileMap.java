/*
 * Generates and holds the per-tile game state of a diamond-shaped hex board, keyed by the HexTile
 * objects of its own HexMap. The constructor either generates a new 18 by 42 map when given null,
 * or rebuilds one from a MapData by matching stored tiles to a new grid by tile id. Generation
 * works on four arrays indexed by tile id (surface, climate, resource, terrain) and wraps them
 * into TileData objects only at the very end. Both construction paths finish by writing each
 * tile's surface index onto the HexTile as its owner value. The per-tile accessors throw
 * NullPointerException when a tile has no TileData.
 */
package com.jalvavio.boatsandbanners.board.objects;

import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.core.GameApp;
import com.jalvavio.hex.HexMap;
import com.jalvavio.hex.HexTile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.math.MathKt;

public final class TileMap {
	/**
	 * Surface, climate, resource and terrain are fixed once the object is built; unit, building,
	 * collectible and owning player can change during play through the setters.
	 */
	public static final class TileData {
		/**
		 * TileMap writes a surface's index onto each HexTile as its owner value, so water tiles
		 * get 0 and land tiles get 1.
		 */
		public enum Surface {
			WATER(0),
			LAND(1);

			private final int index;

			private Surface(int index) {
				this.index = index;
			}

			public final int getIndex() {
				return index;
			}
		}

		public enum Climate {
			TEMPERATE,
			TROPICAL,
			TAIGA
		}

		public enum Resource {
			NONE,
			WOOD,
			CLOTH,
		}

		public enum Terrain {
			NONE,
			WATER_ROCKS,
		}

		public enum UnitType {
			NONE(""),
			SCOUTSHIP("Scout Ship"),
			FLAGSHIP("Flagship"),
			RAMSHIP("Ramship"),
			ARTYSHIP("Artillery Ship");

			private final String label;

			private UnitType(String label) {
				this.label = label;
			}

			public final String getLabel() {
				return label;
			}
		}

		public enum Building {
			NONE,
			BASE,
			DOCK,
			NATIVE_TEMPLE,
			NATIVE_CAMP,
			NATIVE_CAMP_2,
			TOWER
		}

		public enum Collectible {
			NONE,
			FLOTSAM_WOOD,
			FLOTSAM_CLOTH,
			FLOTSAM_FLAG
		}

		private final Surface surface;
		private final Climate climate;
		private final Resource resource;
		private final Terrain terrain;
		private UnitType unit;
		private Building building;
		private Collectible collectible;
		private PlayerState owner;

		/**
		 * An empty water tile with temperate climate and no resource or terrain; unit, building
		 * and collectible start as NONE in both constructors, and the owner starts null.
		 */
		public TileData() {
			this(Surface.WATER, Climate.TEMPERATE, Resource.NONE, Terrain.NONE);
		}

		public TileData(Surface surface, Climate climate, Resource resource, Terrain terrain) {
			this.surface = surface;
			this.climate = climate;
			this.resource = resource;
			this.terrain = terrain;
			this.unit = UnitType.NONE;
			this.building = Building.NONE;
			this.collectible = Collectible.NONE;
		}

		public final UnitType getUnit() {
			return unit;
		}

		public final void setBuilding(Building building) {
			this.building = building;
		}

		public final void setCollectible(Collectible collectible) {
			this.collectible = collectible;
		}

		public final void setUnit(UnitType unit) {
			this.unit = unit;
		}

		public final void setOwner(PlayerState owner) {
			this.owner = owner;
		}

		public final Building getBuilding() {
			return this.building;
		}

		public final Collectible getCollectible() {
			return this.collectible;
		}

		public final PlayerState getOwner() {
			return this.owner;
		}

		public final Surface getSurface() {
			return this.surface;
		}

		public final Climate getClimate() {
			return this.climate;
		}

		public final Resource getResource() {
			return this.resource;
		}

		public final Terrain getTerrain() {
			return this.terrain;
		}

		@Override
		public String toString() {
			// Joins the fields with dots and shows the owner's slot, or "null" when the tile has
			// no owner.
			PlayerState owner = this.owner;
			return this.surface + "." + this.climate + "." + this.resource + "." + this.unit + "." + this.building + "." + this.collectible + "." + (owner != null ? owner.getSlot() : null);
		}
	}

	/**
	 * Used by snapshot and by the restoring constructor; snapshot hands over the live tiles map of
	 * the TileMap, not a separate copy.
	 */
	public static final class MapData {
		private final int width;
		private final int height;
		private final HashMap<HexTile, TileData> tiles;

		public final HashMap<HexTile, TileData> getTiles() {
			return this.tiles;
		}

		public final int getWidth() {
			return this.width;
		}

		public final int getHeight() {
			return this.height;
		}

		public MapData(int width, int height, HashMap<HexTile, TileData> tiles) {
			this.width = width;
			this.height = height;
			this.tiles = tiles;
		}

		public MapData() {
			this(0, 0, new HashMap<HexTile, TileData>());
		}
	}

	private final int width;
	private final int height;
	/**
	 * Keys are the tile objects of grid; the restoring constructor re-keys stored entries onto
	 * this grid's tiles so that lookups match.
	 */
	private final HashMap<HexTile, TileData> tiles;
	private final HexMap grid;

	// Places a cloth and a wood resource on land near the given tile, away from the middle tile.
	private final void placeResourcePair(HexTile mid, TileData.Surface[] surfaceData, TileData.Resource[] resourceData, int radiusLand, int radiusWater) {
		// First candidates are land tiles within radiusLand of mid that have no resource on any
		// neighbour and are neither the board's middle tile nor next to it.
		List<HexTile> resourceNeighbours = new ArrayList<>();
		for (HexTile candidate : this.grid.getTilesInRange(mid, radiusLand)) {
			boolean free = true;
			for (HexTile neighbour : candidate.getValidNeighbors()) {
				if (resourceData[neighbour.getTileId()] != TileData.Resource.NONE) {
					free = false;
					break;
				}
			}
			if (free
					&& surfaceData[candidate.getTileId()] == TileData.Surface.LAND
					&& !candidate.equals(this.grid.getMiddle())
					&& !candidate.isNeighbor(this.grid.getMiddle())) {
				resourceNeighbours.add(candidate);
			}
		}

		// Shuffling and then taking the first element picks one candidate uniformly at random.
		List<HexTile> emptyTiles = CollectionsKt.shuffled(resourceNeighbours);
		if (!emptyTiles.isEmpty()) {
			HexTile tile = CollectionsKt.first(emptyTiles);

			// The first pick is not written to resourceData until both picks exist, so the
			// neighbour check alone can't keep the second pick away from it; the distance test
			// below does that.
			List<HexTile> neighbours = new ArrayList<>();
			for (HexTile candidate : this.grid.getTilesInRange(mid, radiusWater)) {
				// A distance of at least 2 excludes the first pick and every tile adjacent to it.
				if (candidate.distanceTo(tile) < 2) {
					continue;
				}
				boolean free = true;
				for (HexTile neighbour : candidate.getValidNeighbors()) {
					if (resourceData[neighbour.getTileId()] != TileData.Resource.NONE) {
						free = false;
						break;
					}
				}
				if (free
						&& surfaceData[candidate.getTileId()] == TileData.Surface.LAND
						&& !candidate.equals(this.grid.getMiddle())
						&& !candidate.isNeighbor(this.grid.getMiddle())) {
					neighbours.add(candidate);
				}
			}

			emptyTiles = CollectionsKt.shuffled(neighbours);
			// If either candidate list is empty, no resource is placed at all, including the first
			// pick.
			if (!emptyTiles.isEmpty()) {
				HexTile tile2 = CollectionsKt.first(emptyTiles);
				// A coin flip decides which of the two picks gets cloth and which gets wood.
				if (MathUtils.randomBoolean()) {
					resourceData[tile.getTileId()] = TileData.Resource.CLOTH;
					resourceData[tile2.getTileId()] = TileData.Resource.WOOD;
				} else {
					resourceData[tile2.getTileId()] = TileData.Resource.CLOTH;
					resourceData[tile.getTileId()] = TileData.Resource.WOOD;
				}
			}
		}
	}

	// Finds up to two islands among the land tiles and cuts large ones apart where their coast narrows.
	private final void carveIslands(TileData.Surface[] surfaceData, TileData.Resource[] resourceData) {
		List<HexTile> outerCandidates = new ArrayList<>();
		// Range width around the middle tile; the middle itself is excluded so it can't start an
		// island.
		for (HexTile tile : this.grid.getTilesInRange(this.grid.getMiddle(), this.width)) {
			if (!tile.equals(this.grid.getMiddle())) {
				outerCandidates.add(tile);
			}
		}
		List<HexTile> outerLand = new ArrayList<>();
		for (HexTile tile : outerCandidates) {
			if (surfaceData[tile.getTileId()] == TileData.Surface.LAND) {
				outerLand.add(tile);
			}
		}
		List<HexTile> outerTiles = CollectionsKt.shuffled(outerLand);

		ArrayList<HexTile> islands = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++) {
			List<HexTile> remaining = new ArrayList<>();
			for (HexTile tile : outerTiles) {
				// Surface is checked again because the previous pass may already have turned some
				// coast tiles into water.
				if (surfaceData[tile.getTileId()] == TileData.Surface.LAND && !islands.contains(tile)) {
					remaining.add(tile);
				}
			}
			remaining = CollectionsKt.shuffled(remaining);

			if (!remaining.isEmpty()) {
				ArrayList<HexTile> islandTiles = new ArrayList<>();
				islandTiles.add(CollectionsKt.first(remaining));

				// Flood fill: each round collects the land neighbours of every island tile that
				// are not yet in the island, and stops once a round adds nothing.
				while (true) {
					ArrayList<HexTile> newNeighbours = new ArrayList<>();
					for (HexTile currTile : islandTiles) {
						List<HexTile> found = new ArrayList<>();
						for (HexTile neighbour : currTile.getValidNeighbors()) {
							if (surfaceData[neighbour.getTileId()] == TileData.Surface.LAND
									&& !islandTiles.contains(neighbour)
									&& !newNeighbours.contains(neighbour)) {
								found.add(neighbour);
							}
						}
						newNeighbours.addAll(found);
					}

					if (newNeighbours.isEmpty()) {
						GameApp.LOG.info("found an island of " + islandTiles.size() + " size. Init tile was " + CollectionsKt.first(islandTiles));
						// Only islands of more than 10 tiles are cut; smaller ones are left whole.
						if (islandTiles.size() > 10) {
							// Coast tiles with exactly one water neighbour.
							List<HexTile> coastTiles = new ArrayList<>();
							for (HexTile tile : islandTiles) {
								List<HexTile> waterNeighbours = new ArrayList<>();
								for (HexTile neighbour : tile.getValidNeighbors()) {
									if (surfaceData[neighbour.getTileId()] == TileData.Surface.WATER) {
										waterNeighbours.add(neighbour);
									}
								}
								if (waterNeighbours.size() == 1) {
									coastTiles.add(tile);
								}
							}

							// The coast list is fixed before any change, so every adjacent pair in
							// it turns to water, even when one of the pair was already changed by
							// an earlier pair.
							for (HexTile tile1 : coastTiles) {
								for (HexTile tile2 : coastTiles) {
									if (tile1.isNeighbor(tile2)) {
										surfaceData[tile1.getTileId()] = TileData.Surface.WATER;
										surfaceData[tile2.getTileId()] = TileData.Surface.WATER;
									}
								}
							}
						}
						// Recording the island's tiles keeps the next pass from starting inside it
						// again.
						islands.addAll(islandTiles);
						break;
					}

					islandTiles.addAll(newNeighbours);
				}
			}
		}
	}

	private final void generate() {
		// Tiles from a previous run are dropped before the arrays are rebuilt.
		this.tiles.clear();
		// Enum arrays start out null, so each one is filled with a default; otherwise checks such
		// as resource != NONE would treat null slots as occupied.
		TileData.Surface[] surfaceData = new TileData.Surface[this.grid.getTileCount()];
		for (int i = 0; i < surfaceData.length; i++) {
			surfaceData[i] = TileData.Surface.WATER;
		}

		TileData.Climate[] climateData = new TileData.Climate[this.grid.getTileCount()];
		for (int i = 0; i < climateData.length; i++) {
			climateData[i] = TileData.Climate.TEMPERATE;
		}

		TileData.Resource[] resourceData = new TileData.Resource[this.grid.getTileCount()];
		for (int i = 0; i < resourceData.length; i++) {
			resourceData[i] = TileData.Resource.NONE;
		}

		TileData.Terrain[] terrainData = new TileData.Terrain[this.grid.getTileCount()];
		for (int i = 0; i < terrainData.length; i++) {
			terrainData[i] = TileData.Terrain.NONE;
		}

		GameApp.LOG.info("Starting new map creation.");

		int tileCount = this.grid.getTileCount();
		// A tile starts as land only if its cube S coordinate differs by at least 2 from both the
		// top corner's and the right corner's; for example, if the top corner has S = 0, tiles
		// with S = -1, 0 or 1 stay water.
		for (int i = 0; i < tileCount; i++) {
			HexTile tile = this.grid.getTile(i);
			if (tile != null) {
				if (Math.abs(tile.getCubeS() - this.grid.getTopCorner().getCubeS()) >= 2
						&& Math.abs(tile.getCubeS() - this.grid.getRightCorner().getCubeS()) >= 2) {
					surfaceData[i] = TileData.Surface.LAND;
				} else {
					surfaceData[i] = TileData.Surface.WATER;
				}
				climateData[i] = pickClimate(tile);
			}
		}

		surfaceData[this.grid.getMiddle().getTileId()] = TileData.Surface.LAND;

		int indexCount = this.grid.getTileCount();
		ArrayList<Integer> indices = new ArrayList<>(indexCount);
		for (int i = 0; i < indexCount; i++) {
			indices.add(i);
		}
		// The shuffled id order makes each erosion pass reach tiles in a different random
		// sequence.
		List<Integer> erosionOrder = CollectionsKt.shuffled(indices);

		// Turns a land tile next to water into water wherever a tile is fully surrounded by land.
		for (int pass = 0; pass < 4; pass++) {
			int passCount = this.grid.getTileCount();
			for (int j = 0; j < passCount; j++) {
				int index = erosionOrder.get(j);
				HexTile tile = this.grid.getTile(index);
				// Changes take effect at once, so tiles later in the same pass see water created
				// earlier in it.
				if (tile != null && surfaceData[index] == TileData.Surface.LAND) {
					List<HexTile> neighbours = tile.getValidNeighbors();
					List<HexTile> landNeighbours = new ArrayList<>();
					for (HexTile neighbour : neighbours) {
						if (surfaceData[neighbour.getTileId()] == TileData.Surface.LAND) {
							landNeighbours.add(neighbour);
						}
					}

					// Only a tile whose valid neighbours are all land triggers erosion; at most
					// one of its neighbours, the first in neighbour order that touches water and
					// isn't the middle, is turned to water.
					if (neighbours.size() == landNeighbours.size()) {
						for (HexTile tile2 : landNeighbours) {
							List<HexTile> waterNeighbours = new ArrayList<>();
							for (HexTile neighbour : tile2.getValidNeighbors()) {
								if (surfaceData[neighbour.getTileId()] == TileData.Surface.WATER) {
									waterNeighbours.add(neighbour);
								}
							}
							if (!tile2.equals(this.grid.getMiddle()) && !waterNeighbours.isEmpty()) {
								surfaceData[tile2.getTileId()] = TileData.Surface.WATER;
								break;
							}
						}
					}
				}
			}
		}

		this.carveIslands(surfaceData, resourceData);
		// The middle tile's owner is set to 1 while the corner-to-corner path is taken, and reset
		// to 0 right after.
		this.grid.getMiddle().setOwner(1);
		// A coin flip chooses whether the water channel runs from the left corner to the top
		// corner or from the bottom corner to the right corner.
		if (MathUtils.randomBoolean()) {
			for (HexTile tile : this.grid.getPath(this.grid.getLeftCorner(), this.grid.getTopCorner(), 1)) {
				surfaceData[tile.getTileId()] = TileData.Surface.WATER;
			}
		} else {
			for (HexTile tile : this.grid.getPath(this.grid.getBottomCorner(), this.grid.getRightCorner(), 1)) {
				surfaceData[tile.getTileId()] = TileData.Surface.WATER;
			}
		}

		this.grid.getMiddle().setOwner(0);
		// The four corners search wider areas (3 for the first pick, 5 for the second) than the
		// middle (2 and 2); resources placed earlier block later placements next to them.
		this.placeResourcePair(this.grid.getBottomCorner(), surfaceData, resourceData, 3, 5);
		this.placeResourcePair(this.grid.getLeftCorner(), surfaceData, resourceData, 3, 5);
		this.placeResourcePair(this.grid.getTopCorner(), surfaceData, resourceData, 3, 5);
		this.placeResourcePair(this.grid.getRightCorner(), surfaceData, resourceData, 3, 5);
		this.placeResourcePair(this.grid.getMiddle(), surfaceData, resourceData, 2, 2);
		// Earlier steps may have turned the middle to water, so it is forced back to land before
		// the tiles are built.
		if (surfaceData[this.grid.getMiddle().getTileId()] == TileData.Surface.WATER) {
			GameApp.LOG.debug("midtile is water! correcting..");
			surfaceData[this.grid.getMiddle().getTileId()] = TileData.Surface.LAND;
		}

		int idCount = this.grid.getTileCount();
		ArrayList<Integer> ids = new ArrayList<>(idCount);
		for (int i = 0; i < idCount; i++) {
			ids.add(i);
		}
		List<HexTile> existingTiles = new ArrayList<>();
		for (Integer id : ids) {
			HexTile tile = this.grid.getTile(id);
			if (tile != null) {
				existingTiles.add(tile);
			}
		}
		// Rock candidates are land tiles without a resource, taken in random order.
		List<HexTile> landTilesWithoutResource = new ArrayList<>();
		for (HexTile tile : existingTiles) {
			if (surfaceData[tile.getTileId()] == TileData.Surface.LAND
					&& resourceData[tile.getTileId()] == TileData.Resource.NONE) {
				landTilesWithoutResource.add(tile);
			}
		}

		List<HexTile> allLandTiles = CollectionsKt.shuffled(landTilesWithoutResource);
		ArrayList<HexTile> createdRocks = new ArrayList<>();
		for (IndexedValue<HexTile> indexed : CollectionsKt.withIndex(allLandTiles)) {
			// The limit check runs before each candidate, so up to tileCount / 15 + 1 rocks are
			// placed; with 300 tiles the limit is 20 and the loop stops after rock 21.
			if (createdRocks.size() > this.grid.getTileCount() / 15) {
				break;
			}

			// Rocks keep a distance of at least three tiles from each other.
			boolean farEnough = true;
			for (HexTile rock : createdRocks) {
				if (!farEnough) {
					break;
				}
				// A candidate is dropped if any placed rock is within distance 2, which keeps
				// rocks at least 3 apart.
				if (rock.distanceTo(indexed.getValue()) < 3) {
					farEnough = false;
				}
			}

			if (farEnough) {
				terrainData[indexed.getValue().getTileId()] = TileData.Terrain.WATER_ROCKS;
				createdRocks.add(indexed.getValue());
			}
		}

		GameApp.LOG.info(createdRocks.size() + " rocks " + this.grid.getTileCount() + " tiles");
		createdRocks.clear();

		int landTiles = 0;
		int waterTiles = 0;

		int finalCount = this.grid.getTileCount();
		// Ids with no tile are skipped, so tiles gets an entry only for real grid tiles.
		for (int i = 0; i < finalCount; i++) {
			HexTile tile = this.grid.getTile(i);
			if (tile != null) {
				this.tiles.put(tile, new TileData(surfaceData[i], climateData[i], resourceData[i], terrainData[i]));
				tile.setOwner(this.getSurface(tile).getIndex());
				if (this.getSurface(tile) == TileData.Surface.LAND) {
					++landTiles;
				} else {
					++waterTiles;
				}
			}
		}

		// Percentages divide by the full tile count, with rounding; for example, 123 land tiles
		// out of 400 prints 31%.
		GameApp.LOG.info("Finished new map creation. " + this.grid.getTileCount() + " tiles. " + landTiles + " [" + MathKt.roundToInt((float) landTiles / this.grid.getTileCount() * 100.0F) + "%] land, " + waterTiles + " [" + MathKt.roundToInt((float) waterTiles / this.grid.getTileCount() * 100.0F) + "%] water.");
	}

	/**
	 * Rows strictly between the top and bottom corners' rows are tropical within 3 rows of the
	 * middle and temperate farther out; rows at or past either corner are taiga. With the middle
	 * on row 20, row 23 is tropical and row 24 is temperate.
	 */
	private final TileData.Climate pickClimate(HexTile tile) {
		int row = tile.getRow();
		int bottomRow = this.grid.getBottomCorner().getRow();
		if (row < bottomRow) {
			row = tile.getRow();
			int topRow = this.grid.getTopCorner().getRow();
			if (row > topRow) {
				int distanceToMiddle = Math.abs(tile.getRow() - this.grid.getMiddle().getRow());
				return distanceToMiddle <= 3 ? TileData.Climate.TROPICAL : TileData.Climate.TEMPERATE;
			}
		}

		return TileData.Climate.TAIGA;
	}

	public final HexMap getGrid() {
		return this.grid;
	}

	public final TileData.Surface getSurface(HexTile tile) {
		// Throws NullPointerException for a tile with no TileData, as do the other per-tile
		// accessors and setters below.
		return Objects.requireNonNull(this.tiles.get(tile)).getSurface();
	}

	/**
	 * The result follows HashMap iteration order, so the order of tiles is not fixed.
	 */
	public final List<HexTile> getTilesBySurface(TileData.Surface type) {
		Set<HexTile> keys = this.tiles.keySet();
		List<HexTile> result = new ArrayList<>();
		for (HexTile tile : keys) {
			if (this.getSurface(tile) == type) {
				result.add(tile);
			}
		}

		return result;
	}

	/**
	 * The four filters are chained, so a tile must match the surface, unit, building and owner
	 * exactly; a null owner matches only tiles that have no owner.
	 */
	public final List<HexTile> getTilesMatching(TileData.Surface type, TileData.UnitType unit, TileData.Building building, PlayerState owner) {
		Set<HexTile> keys = this.tiles.keySet();
		List<HexTile> bySurface = new ArrayList<>();
		for (HexTile tile : keys) {
			if (this.getSurface(tile) == type) {
				bySurface.add(tile);
			}
		}

		List<HexTile> byUnit = new ArrayList<>();
		for (HexTile tile : bySurface) {
			if (this.getUnit(tile) == unit) {
				byUnit.add(tile);
			}
		}

		List<HexTile> byBuilding = new ArrayList<>();
		for (HexTile tile : byUnit) {
			if (this.getBuilding(tile) == building) {
				byBuilding.add(tile);
			}
		}

		List<HexTile> byOwner = new ArrayList<>();
		for (HexTile tile : byBuilding) {
			if (Objects.equals(this.getOwner(tile), owner)) {
				byOwner.add(tile);
			}
		}

		return byOwner;
	}

	/**
	 * Does nothing if the id has no tile or the tile has no data.
	 */
	public final void logTile(int tileId) {
		HexTile tile = this.grid.getTile(tileId);
		if (tile != null) {
			TileData data = this.tiles.get(tile);
			if (data != null) {
				PlayerState owner = data.getOwner();
				GameApp.LOG.info("tile " + tile + " | " + tile.getCubeQ() + "y1/" + tile.getCubeR() + "y2/" + tile.getCubeS() + "x | id " + tileId + " | type " + data.getSurface() + " | unit " + data.getUnit() + " | building " + data.getBuilding() + " | climate " + data.getClimate() + " | resource " + data.getResource() + " | owner " + (owner != null ? owner.getName() : null) + " | collectible " + data.getCollectible());
			}
		}
	}

	public final void setBuilding(HexTile tile, TileData.Building building) {
		Objects.requireNonNull(this.tiles.get(tile)).setBuilding(building);
	}

	public final void setCollectible(HexTile tile, TileData.Collectible collectible) {
		Objects.requireNonNull(this.tiles.get(tile)).setCollectible(collectible);
	}

	public final void setUnit(HexTile tile, TileData.UnitType unit) {
		Objects.requireNonNull(this.tiles.get(tile)).setUnit(unit);
	}

	public final void setOwner(HexTile tile, PlayerState owner) {
		Objects.requireNonNull(this.tiles.get(tile)).setOwner(owner);
	}

	/**
	 * Changes made to this map's tiles after the call are visible through the returned MapData,
	 * since both share one map.
	 */
	public final TileMap.MapData snapshot() {
		return new TileMap.MapData(this.width, this.height, this.tiles);
	}

	public final TileData.Climate getClimate(HexTile tile) {
		return Objects.requireNonNull(this.tiles.get(tile)).getClimate();
	}

	public final TileData.Resource getResource(HexTile tile) {
		return Objects.requireNonNull(this.tiles.get(tile)).getResource();
	}

	public final TileData.Terrain getTerrain(HexTile tile) {
		return Objects.requireNonNull(this.tiles.get(tile)).getTerrain();
	}

	public final TileData.UnitType getUnit(HexTile tile) {
		return Objects.requireNonNull(this.tiles.get(tile)).getUnit();
	}

	public final TileData.Collectible getCollectible(HexTile tile) {
		return Objects.requireNonNull(this.tiles.get(tile)).getCollectible();
	}

	public final TileData.Building getBuilding(HexTile tile) {
		return Objects.requireNonNull(this.tiles.get(tile)).getBuilding();
	}

	public final PlayerState getOwner(HexTile tile) {
		return Objects.requireNonNull(this.tiles.get(tile)).getOwner();
	}

	/**
	 * A null argument generates a new 18 by 42 map; otherwise the width and height of the MapData
	 * define a new diamond grid.
	 */
	public TileMap(MapData mapData) {
		if (mapData == null) {
			this.width = 18;
			this.height = 42;
			this.tiles = new HashMap<>();
			this.grid = new HexMap(this.width, this.height, HexMap.Shape.Diamond);
			this.generate();
		} else {
			this.width = mapData.getWidth();
			this.height = mapData.getHeight();
			this.grid = new HexMap(this.width, this.height, HexMap.Shape.Diamond);
			this.tiles = new HashMap<>();

			// Stored tiles are matched to this grid's tiles by id.
			for (Map.Entry<HexTile, TileData> entry : mapData.getTiles().entrySet()) {
				// Throws if a stored tile id has no tile in the rebuilt grid.
				HexTile tile = Objects.requireNonNull(this.grid.getTile(entry.getKey().getTileId()));
				this.tiles.put(tile, entry.getValue());
			}

			int tileCount = this.grid.getTileCount();
			// Each tile's owner value is set from its surface again; getSurface throws if a grid
			// tile has no stored data.
			for (int i = 0; i < tileCount; i++) {
				HexTile tile = this.grid.getTile(i);
				if (tile != null) {
					tile.setOwner(this.getSurface(tile).getIndex());
				}
			}
		}
	}
}
