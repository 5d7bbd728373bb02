/*
 * Holds an unowned collectible of fixed type and capacity at a hex position. Both are set once in
 * the constructor and never change, so getAmount and getCapacity always report the same value.
 */
package com.jalvavio.boatsandbanners.entities;

import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.hex.HexTile;

/**
 * Cargo floating on a water tile; the ship that reaches it collects its amount.
 */
public final class Garrison extends Entity {
    private final TileMap.TileData.Collectible type;
    private final int capacity;

    public Garrison(TileMap.TileData.Collectible type, int capacity, HexTile position) {
        // The null occupant means the garrison belongs to no player.
        super(null, position);
        this.type = type;
        this.capacity = capacity;
    }

    @Override
    protected int sightRange() {
        return 0;
    }

    public TileMap.TileData.Collectible getType() {
        return type;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getAmount() {
        return capacity;
    }
}
