package com.jalvavio.boatsandbanners.entities.units;

import com.jalvavio.boatsandbanners.board.objects.Balance;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.entities.Entity;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.hex.HexTile;

import java.util.ArrayList;

/**
 * A ship of a player. hull is its current hit points (0 = sunk) out of repairStat, ammo its action
 * points left this turn out of sailStat (one per tile sailed, one per attack or flag), meleeStat
 * its attack. Stats start at the type's Balance.ShipStats and grow with perks and bonuses.
 */
public final class Ship extends Entity {
    private final int id;
    private final TileMap.TileData.UnitType type;
    private final TileMap board;
    private final Stat repairStat;
    private final Stat sailStat;
    private final Stat meleeStat;
    private final Stat sightStat;
    private final ArrayList<Balance.Upgrade> perks = new ArrayList<>();
    private int hull;
    private int prevHull;
    private int ammo;
    private int xp;
    private int perkPoints;

    public Ship(int id, TileMap.TileData.UnitType type, PlayerState occupant, HexTile position, TileMap board) {
        super(occupant, position);
        this.id = id;
        this.type = type;
        this.board = board;
        Balance.ShipStats base = Balance.companion.shipStatsOf(type);
        this.repairStat = new Stat(base.getHitPoints());
        this.sailStat = new Stat(base.getActionPoints());
        this.meleeStat = new Stat(base.getAttack());
        this.sightStat = new Stat(base.getSight());
        this.hull = base.getHitPoints();
        this.prevHull = hull;
        this.ammo = base.getActionPoints();
    }

    @Override
    protected int sightRange() {
        return sightStat.getTotal();
    }

    @Override
    protected int maxHealth() {
        return repairStat.getTotal();
    }

    public int getId() {
        return id;
    }

    public TileMap.TileData.UnitType getType() {
        return type;
    }

    public TileMap.TileData.UnitType getUnitType() {
        return type;
    }

    public String getName() {
        return type.getLabel();
    }

    public int getHull() {
        return hull;
    }

    public int getHealth() {
        return hull;
    }

    public void setHull(int hull) {
        this.hull = hull;
        this.prevHull = hull;
    }

    public int getPrevHull() {
        return prevHull;
    }

    public int getMaxHull() {
        return repairStat.getTotal();
    }

    public Stat getRepairStat() {
        return repairStat;
    }

    public Stat getSailStat() {
        return sailStat;
    }

    public Stat getMeleeStat() {
        return meleeStat;
    }

    /**
     * Raises max hit points and hull together, as a bonus given at launch or by a perk.
     */
    public void addHull(int amount) {
        repairStat.add(amount);
        hull += amount;
        prevHull = hull;
    }

    /**
     * Hull never drops below 0; prevHull keeps the value before the hit.
     */
    public void damage(int amount) {
        prevHull = hull;
        hull = Math.max(0, hull - amount);
    }

    public void heal(int amount) {
        hull = Math.min(getMaxHull(), hull + amount);
        prevHull = hull;
    }

    public int getAmmo() {
        return ammo;
    }

    public void setAmmo(int ammo) {
        this.ammo = Math.max(0, ammo);
    }

    public void refillAmmo() {
        ammo = sailStat.getTotal();
    }

    public int getXp() {
        return xp;
    }

    public int getLevel() {
        return Balance.companion.levelForExp(xp);
    }

    /**
     * Adds experience and one perk point per level reached; returns the levels gained.
     */
    public int gainXp(int amount) {
        int level = getLevel();
        xp += amount;
        int gained = getLevel() - level;
        perkPoints += gained;
        return gained;
    }

    public void setXp(int xp) {
        this.xp = xp;
    }

    public int getPerkPoints() {
        return perkPoints;
    }

    public void setPerkPoints(int perkPoints) {
        this.perkPoints = perkPoints;
    }

    public ArrayList<Balance.Upgrade> getPerks() {
        return perks;
    }

    public ArrayList<Balance.Upgrade> getUpgrades() {
        return perks;
    }

    public boolean hasPerk(Balance.Upgrade perk) {
        return perks.contains(perk);
    }

    /**
     * Takes a perk and applies its stat change; the other perks are read where they act.
     */
    public void addPerk(Balance.Upgrade perk) {
        perks.add(perk);
        switch (perk) {
            case ATK:
            case ATK_RANGE:
                meleeStat.add(1);
                break;
            case HULL:
                addHull(1);
                break;
            case SAILS:
                sailStat.add(1);
                break;
            case CROWS_NEST:
                sightStat.add(1);
                break;
            default:
                break;
        }
    }

    public boolean needsRepair() {
        return hull < getMaxHull();
    }

    /**
     * Repairs are made in the owner's territory, or anywhere with the Tool Cabinet perk.
     */
    public boolean canRepair() {
        return hasRepair() || (getOccupant() != null && board.getOwner(getPosition()) == getOccupant());
    }

    public boolean hasRepair() {
        return hasPerk(Balance.Upgrade.REPAIR);
    }

    public boolean isMelee() {
        return type != TileMap.TileData.UnitType.ARTYSHIP;
    }

    public boolean isRanged() {
        return type == TileMap.TileData.UnitType.ARTYSHIP;
    }

    public boolean isArtillery() {
        return isRanged();
    }

    public boolean canAttack() {
        return isMelee() && ammo > 0;
    }

    public boolean canAttackRanged() {
        return isRanged() && ammo > 0;
    }

    /**
     * Flagships plant flags; scouts do once their owner has TECH_0; any other ship with the Flag
     * Raiser perk.
     */
    public boolean hasFlagColony() {
        return type == TileMap.TileData.UnitType.FLAGSHIP
                || (type == TileMap.TileData.UnitType.SCOUTSHIP && getOccupant() != null && getOccupant().hasTech(Balance.Tech.TECH_0))
                || hasPerk(Balance.Upgrade.FLAG_COLONY);
    }
}
