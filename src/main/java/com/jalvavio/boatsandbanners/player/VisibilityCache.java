/*
 * Keeps one player's fog-of-war record of a hex board, keyed by tile id. Each tile has a visible
 * and an explored flag, plus a remembered snapshot of its owner, faction, unit, occupant,
 * building, level, supplies and collectible. reset must run first so every tile id has entries.
 * updateVisibility then recomputes the flags from entities' sight ranges, and the snapshot methods
 * copy live state from TileMap and BoardObjects into the maps. The getters return that remembered
 * state, so a fogged tile keeps showing what was last seen there.
 */
package com.jalvavio.boatsandbanners.player;

import com.jalvavio.boatsandbanners.board.objects.BoardObjects;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.entities.Entity;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.hex.HexTile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class VisibilityCache {

    /**
     * When false, isVisible and isExplored report true for every tile id, which turns fog off
     * without clearing any map.
     */
    private boolean enabled;

    /**
     * Visible flags are recomputed on each updateVisibility call, while explored flags only ever
     * go from false to true outside reset, restore and hideEnemy-free paths.
     */
    private final HashMap<Integer, Boolean> visible = new HashMap<>();
    private final HashMap<Integer, Boolean> explored = new HashMap<>();

    /**
     * Snapshot maps; a null value means no owner, faction, occupant, level or supplies was seen on
     * that tile.
     */
    private final HashMap<Integer, Integer> ownerSlots = new HashMap<>();
    private final HashMap<Integer, TileMap.TileData.UnitType> units = new HashMap<>();

    private final HashMap<Integer, Integer> occupantSlots = new HashMap<>();
    private final HashMap<Integer, Integer> factionIndexes = new HashMap<>();
    private final HashMap<Integer, TileMap.TileData.Building> buildings = new HashMap<>();
    private final HashMap<Integer, Integer> buildingLevels = new HashMap<>();
    private final HashMap<Integer, Integer> buildingSupplies = new HashMap<>();
    private final HashMap<Integer, TileMap.TileData.Collectible> collectibles = new HashMap<>();

    // Making a tile visible also marks it as explored.
    private void setVisible(int tileId, boolean value) {
        // Exploring before storing means any tile ever made visible is also explored; setting
        // visible to false leaves explored untouched.
        if (value && !isExplored(tileId)) setExplored(tileId, true);
        visible.put(tileId, value);
    }
    private void setExplored(int tileId, boolean value) {
        explored.put(tileId, value);
    }

    /**
     * Copies the current live state of one tile into every snapshot map with no visibility check,
     * so callers choose when this runs. Owner and faction come from the TileMap, level and
     * supplies from the BoardObjects building, and the occupant slot from the ship standing on the
     * tile.
     */
    private void snapshotTile(HexTile tile, BoardObjects objects, TileMap map) {
        PlayerState owner = map.getOwner(tile);
        ownerSlots.put(tile.getTileId(), owner != null ? owner.getSlot() : null);
        owner = map.getOwner(tile);
        PlayerState.Faction faction;
        factionIndexes.put(tile.getTileId(),
                owner != null && (faction = owner.getFaction()) != null
                        ? faction.getIndex()
                        : null
        );
        units.put(tile.getTileId(), map.getUnit(tile));
        buildings.put(tile.getTileId(), map.getBuilding(tile));

        Building building = objects.getBuilding(tile);
        buildingLevels.put(tile.getTileId(), building != null ? building.getLevel() : null);
        buildingSupplies.put(tile.getTileId(), building != null ? building.getSupplies() : null);

        Ship ship = objects.getUnit(tile);
        PlayerState occupant;
        occupantSlots.put(tile.getTileId(),
                ship != null && (occupant = ship.getOccupant()) != null
                        ? occupant.getSlot()
                        : null
        );

        collectibles.put(tile.getTileId(), map.getCollectible(tile));
    }

    /**
     * Counts only entries whose value is true, so tiles seeded false by reset are not counted; for
     * example {1:true, 2:false, 3:true} gives 2.
     */
    public final int getExploredCount() {
        Map<Integer, Boolean> exploredTiles = new LinkedHashMap<>();
        for (Map.Entry<Integer, Boolean> entry : explored.entrySet()) {
            if (entry.getValue()) {
                exploredTiles.put(entry.getKey(), entry.getValue());
            }
        }
        return exploredTiles.size();
    }

    public final void setSupplies(int tileId, int supplies) {
        // A fogged tile keeps its old supplies number until it is shown again.
        if (isShown(tileId)) {
            buildingSupplies.put(tileId, supplies);
        }

    }

    /**
     * Makes the enemy's tile explored and visible regardless of any sight range, then records its
     * live state.
     */
    public final void revealEnemy(HexTile enemyUnitPos, BoardObjects objects, TileMap board) {
        setExplored(enemyUnitPos.getTileId(), true);
        setVisible(enemyUnitPos.getTileId(), true);
        snapshotTile(enemyUnitPos, objects, board);
    }

    /**
     * Refreshes the building's own tile if shown, then, for a building with sight, the tiles
     * getValidNeighbors returns rather than a getTilesWithin area of its sight range. Units on
     * those tiles are not refreshed here.
     */
    public final void snapshotBuilding(Building building, TileMap board, BoardObjects objects) {
        if (this.isShown(building.getPosition().getTileId())) {
            this.buildings.put(building.getPosition().getTileId(), building.getType());
            this.buildingLevels.put(building.getPosition().getTileId(), building.getLevel());
            this.buildingSupplies.put(building.getPosition().getTileId(), building.getSupplies());
            // The owner is looked up by resolving the position's tile id back through the board
            // grid.
            PlayerState owner = board.getOwner(board.getGrid().getTile(building.getPosition().getTileId()));
            this.ownerSlots.put(building.getPosition().getTileId(), owner != null ? owner.getSlot() : null);
            owner = board.getOwner(board.getGrid().getTile(building.getPosition().getTileId()));
            PlayerState.Faction faction;
            this.factionIndexes.put(building.getPosition().getTileId(), owner != null && (faction = owner.getFaction()) != null ? faction.getIndex() : null);
        }

        // Neighbouring tiles are only refreshed when the building can see.
        if (building.getStat().getSightRange() > 0) {
            for (HexTile neighbour : building.getPosition().getValidNeighbors()) {
                // Each neighbour is checked on its own, so fogged neighbours keep their remembered
                // data.
                if (this.isShown(neighbour.getTileId())) {
                    PlayerState owner = board.getOwner(board.getGrid().getTile(neighbour.getTileId()));
                    ownerSlots.put(neighbour.getTileId(), owner != null ? owner.getSlot() : null);
                    owner = board.getOwner(board.getGrid().getTile(neighbour.getTileId()));
                    PlayerState.Faction faction;
                    factionIndexes.put(neighbour.getTileId(), owner != null && (faction = owner.getFaction()) != null ? faction.getIndex() : null);
                    Building neighbourBuilding = objects.getBuilding(board.getGrid().getTile(neighbour.getTileId()));
                    // The building type comes from the TileMap, while level and supplies come from
                    // the BoardObjects building on that tile.
                    buildings.put(neighbour.getTileId(), board.getBuilding(board.getGrid().getTile(neighbour.getTileId())));
                    buildingLevels.put(neighbour.getTileId(), neighbourBuilding != null ? neighbourBuilding.getLevel() : null);
                    buildingSupplies.put(neighbour.getTileId(), neighbourBuilding != null ? neighbourBuilding.getSupplies() : null);
                }
            }
        }
    }

    public final void snapshotShip(Ship ship) {
        // Only the occupant slot and unit type of the ship's current tile are written, and only
        // while that tile is shown.
        if (this.isShown(ship.getPosition().getTileId())) {
            PlayerState occupant = ship.getOccupant();
            this.occupantSlots.put(ship.getPosition().getTileId(), occupant != null ? occupant.getSlot() : null);
            this.units.put(ship.getPosition().getTileId(), ship.getType());
        }
    }

    /**
     * For each tile along the path, every tile within the ship's sight range is marked explored
     * and snapshotted. Visible flags are not changed. Areas overlap, so a tile can be snapshotted
     * several times. For example, a three-tile path with sight range 1 walks three radius-1 areas.
     */
    public final void markPath(Ship ship, List<HexTile> path, BoardObjects objects, TileMap board) {
        Iterator<HexTile> pathIterator = path.iterator();

        while (pathIterator.hasNext()) {
            HexTile tile = pathIterator.next();
            Iterator<HexTile> areaIterator = board.getGrid().getTilesWithin(tile, ship.getStat().getSightRange()).iterator();

            while (areaIterator.hasNext()) {
                HexTile areaTile = areaIterator.next();
                setExplored(areaTile.getTileId(), true);
                snapshotTile(areaTile, objects, board);
            }
        }

    }

    public final void revealAll(TileMap board, BoardObjects objects) {
        // Only ids already present in the flag maps are set true; no new ids are added, and
        // enabled is left as it was.
        Iterator<Map.Entry<Integer, Boolean>> entries = explored.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry<Integer, Boolean> entry = entries.next();
            entry.setValue(true);
        }

        entries = visible.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry<Integer, Boolean> entry = entries.next();
            entry.setValue(true);
        }

        // Tiles are read by grid index from 0 to size minus one, and null slots are skipped.
        int count = board.getGrid().size();

        for (int index = 0; index < count; ++index) {
            HexTile tile = board.getGrid().getTile(index);
            if (tile != null) {
                snapshotTile(tile, objects, board);
            }
        }

    }

    /**
     * With vision on every tile starts hidden and unexplored; with vision off every tile starts
     * visible and explored. Unit, building and collectible are seeded with NONE so their non-null
     * getters do not throw, while the numeric and slot fields start null.
     */
    public final void reset(TileMap board, boolean visionOn) {
        enabled = visionOn;
        visible.clear();
        explored.clear();
        ownerSlots.clear();
        factionIndexes.clear();
        occupantSlots.clear();
        units.clear();
        buildings.clear();
        buildingSupplies.clear();
        buildingLevels.clear();
        collectibles.clear();
        int count = board.getGrid().size();

        for (int index = 0; index < count; ++index) {
            HexTile tile = board.getGrid().getTile(index);
            if (tile != null) {
                visible.put(tile.getTileId(), !visionOn);
                explored.put(tile.getTileId(), !visionOn);
                ownerSlots.put(tile.getTileId(), null);
                factionIndexes.put(tile.getTileId(), null);
                occupantSlots.put(tile.getTileId(), null);
                units.put(tile.getTileId(), TileMap.TileData.UnitType.NONE);
                buildings.put(tile.getTileId(), TileMap.TileData.Building.NONE);
                buildingSupplies.put(tile.getTileId(), null);
                buildingLevels.put(tile.getTileId(), null);
                collectibles.put(tile.getTileId(), TileMap.TileData.Collectible.NONE);
            }
        }

    }

    /**
     * Clears every visible flag first, so only tiles within some entity's current sight range end
     * up visible. No snapshot is taken here; snapshotFogged can then refresh what is shown and
     * blank units in the fog.
     */
    public final void updateVisibility(List<? extends Entity> entities, TileMap board) {
        Iterator<Map.Entry<Integer, Boolean>> entries = visible.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry<Integer, Boolean> entry = entries.next();
            entry.setValue(false);
        }

        Iterator<? extends Entity> entityIterator = entities.iterator();

        while (entityIterator.hasNext()) {
            Entity entity = entityIterator.next();
            Iterator<HexTile> areaIterator = board.getGrid().getTilesWithin(entity.getPosition(), entity.getStat().getSightRange()).iterator();

            while (areaIterator.hasNext()) {
                HexTile areaTile = areaIterator.next();
                setVisible(areaTile.getTileId(), true);
            }

            areaIterator = board.getGrid().getTilesWithin(entity.getPosition(), entity.getStat().getSightRange()).iterator();

            while (areaIterator.hasNext()) {
                HexTile areaTile = areaIterator.next();
                setExplored(areaTile.getTileId(), true);
            }
        }

    }

    public final boolean isVisible(int tileId) {
        // With fog on, the stored Boolean is unboxed, so the id must have been seeded by reset or
        // restore, or a NullPointerException results.
        return !enabled || visible.get(tileId);
    }

    /**
     * Clears only the visible flag, so the tile stays explored, then records its live state at the
     * moment it is hidden.
     */
    public final void hideEnemy(HexTile enemyUnitPos, BoardObjects objects, TileMap board) {
        setVisible(enemyUnitPos.getTileId(), false);
        snapshotTile(enemyUnitPos, objects, board);
    }

    /**
     * Writes the building occupant's slot and faction index to the building tile and to every tile
     * within a radius equal to its capacity, with no isShown check. For example, capacity 1 covers
     * the getTilesWithin radius-1 area around the position.
     */
    public final void snapshotBuildingArea(Building buildingObject, TileMap board, BoardObjects objects) {
        PlayerState player = buildingObject.getOccupant();
        Integer slot = player != null ? player.getSlot() : null;
        player = buildingObject.getOccupant();
        PlayerState.Faction faction;
        Integer factionIndex = (player != null && (faction = player.getFaction()) != null) ? faction.getIndex() : null;
        List<HexTile> capturingRadius = board.getGrid().getTilesWithin(buildingObject.getPosition(), buildingObject.getCapacity());
        // The building tile is written before the loop and written again if the radius list
        // includes it, with the same values.
        ownerSlots.put(buildingObject.getPosition().getTileId(), slot);
        factionIndexes.put(buildingObject.getPosition().getTileId(), factionIndex);

        Iterator<HexTile> areaIterator = capturingRadius.iterator();

        while (areaIterator.hasNext()) {
            HexTile areaTile = areaIterator.next();
            ownerSlots.put(areaTile.getTileId(), slot);
            factionIndexes.put(areaTile.getTileId(), factionIndex);
        }

    }

    /**
     * Shown tiles get a full live snapshot. Other tiles keep their remembered owner, building and
     * collectible, but have unit and occupant cleared, so ships are not remembered in the fog.
     */
    public final void snapshotFogged(TileMap board, BoardObjects objects) {
        int count = board.getGrid().size();

        for (int index = 0; index < count; ++index) {
            HexTile tile = board.getGrid().getTile(index);
            if (tile != null) {
                if (isShown(tile.getTileId())) {
                    snapshotTile(tile, objects, board);
                } else {
                    units.put(tile.getTileId(), TileMap.TileData.UnitType.NONE);
                    occupantSlots.put(tile.getTileId(), null);
                }
            }
        }

    }

    // Re-keys the stored fog state by the ids of the given board's tiles.
    public final void restore(TileMap board, boolean visionOn) {
        // Only the two flag maps are re-keyed; the snapshot maps keep their existing keys.
        enabled = visionOn;
        // Copies are taken because the live maps are cleared and refilled from them.
        HashMap<Integer, Boolean> storedVisible = new HashMap<>(visible);
        HashMap<Integer, Boolean> storedExplored = new HashMap<>(explored);

        visible.clear();
        explored.clear();

        Iterator<Map.Entry<Integer, Boolean>> entries = storedVisible.entrySet().iterator();

        Map.Entry<Integer, Boolean> entry;
        while (entries.hasNext()) {
            entry = entries.next();
            // Each stored key is passed to getTile and must resolve to a non-null tile on this
            // board.
            visible.put(board.getGrid().getTile(entry.getKey()).getTileId(), entry.getValue());
        }

        entries = storedExplored.entrySet().iterator();

        while (entries.hasNext()) {
            entry = entries.next();
            explored.put(board.getGrid().getTile(entry.getKey()).getTileId(), entry.getValue());
        }

    }

    public final boolean isExplored(int tileId) {
        // The same unboxing rule as isVisible applies to ids never seeded.
        return !enabled || explored.get(tileId);
    }

    public final boolean isShown(int tileId) {
        // With fog off this is always true; with fog on it needs both flags, and since setVisible
        // also explores, a visible tile normally counts as shown.
        return this.isExplored(tileId) && this.isVisible(tileId);
    }

    public final Integer getOwnerSlot(int tileId) {
        // Returns null both for a tile with no owner and for an id never stored.
        return ownerSlots.get(tileId);
    }

    public final Integer getFactionIndex(int tileId) {
        return factionIndexes.get(tileId);
    }

    // The names the board's tile views read the faction index and the building level by.
    public final Integer getOwnerIndex(int tileId) {
        return getFactionIndex(tileId);
    }

    public final Integer getLevel(int tileId) {
        return getBuildingLevel(tileId);
    }

    public final Integer getOccupantSlot(int tileId) {
        return occupantSlots.get(tileId);
    }

    public final TileMap.TileData.UnitType getUnitType(int tileId) {
        // requireNonNull throws for an id that reset never seeded, instead of returning null.
        return Objects.requireNonNull(units.get(tileId));
    }

    public final TileMap.TileData.Building getBuildingType(int tileId) {
        return Objects.requireNonNull(buildings.get(tileId));
    }

    public final TileMap.TileData.Collectible getCollectible(int tileId) {
        return Objects.requireNonNull(collectibles.get(tileId));
    }

    public final Integer getBuildingLevel(int tileId) {
        // Null for an empty tile or one whose building was never seen.
        return buildingLevels.get(tileId);
    }

    public final Integer getBuildingSupplies(int tileId) {
        // Holds the last supplies seen on the tile, which setSupplies only updates while the tile
        // is shown.
        return buildingSupplies.get(tileId);
    }
}
