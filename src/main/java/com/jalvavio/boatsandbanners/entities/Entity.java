package com.jalvavio.boatsandbanners.entities;

import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.hex.HexTile;

/**
 * Something placed on a board tile: a ship, a building or a cargo. The occupant is the owning
 * player (null for none).
 */
public abstract class Entity {

    /**
     * One value of a piece: a base plus bonuses from perks, techs and the faction bonus.
     */
    public static final class Stat {
        private final int base;
        private int bonus;

        public Stat(int base) {
            this.base = base;
        }

        public int getTotal() {
            return base + bonus;
        }

        public void add(int amount) {
            bonus += amount;
        }
    }

    /**
     * The values other classes read through getStat() / getStats().
     */
    public final class Stats {
        public int getSightRange() {
            return sightRange();
        }

        public int getMaxHealth() {
            return maxHealth();
        }
    }

    private final Stats stats = new Stats();
    private PlayerState occupant;
    private HexTile position;

    protected Entity(PlayerState occupant, HexTile position) {
        this.occupant = occupant;
        this.position = position;
    }

    protected abstract int sightRange();

    protected int maxHealth() {
        return 0;
    }

    public final Stats getStat() {
        return stats;
    }

    public final Stats getStats() {
        return stats;
    }

    public final PlayerState getOccupant() {
        return occupant;
    }

    public final PlayerState getOwner() {
        return occupant;
    }

    public final void setOccupant(PlayerState occupant) {
        this.occupant = occupant;
    }

    public final HexTile getPosition() {
        return position;
    }

    public final HexTile getPos() {
        return position;
    }

    public final void setPosition(HexTile position) {
        this.position = position;
    }
}
