package com.jalvavio.boatsandbanners.game.logic.objects.buildings;

import com.jalvavio.boatsandbanners.entities.Entity;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.hex.HexTile;

/**
 * A colony (BASE), an outpost (TOWER) or a native building on a land tile. level is the dock level
 * (0 or 1), supplies the stockade (0 or 1), reserve the turns left of a running take-over, during
 * which the occupant is the claimant, and capacity the radius of the territory it claims.
 */
public final class Building extends Entity {
    private final TileMap.TileData.Building type;
    private final int capacity;
    private int level;
    private int supplies;
    private int reserve;

    public Building(TileMap.TileData.Building type, PlayerState occupant, HexTile position, int capacity) {
        super(occupant, position);
        this.type = type;
        this.capacity = capacity;
    }

    // Colonies see their neighbours, outposts one tile further.
    @Override
    protected int sightRange() {
        switch (type) {
            case BASE:
                return 1;
            case TOWER:
                return 2;
            default:
                return 0;
        }
    }

    public TileMap.TileData.Building getType() {
        return type;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSupplies() {
        return supplies;
    }

    public void setSupplies(int supplies) {
        this.supplies = supplies;
    }

    public int getReserve() {
        return reserve;
    }

    public void setReserve(int reserve) {
        this.reserve = reserve;
    }

    public boolean hasReserve() {
        return reserve > 0;
    }

    public void consumeReserve() {
        if (reserve > 0) {
            reserve--;
        }
    }
}
