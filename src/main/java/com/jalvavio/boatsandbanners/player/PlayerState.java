/*
 * Holds one player's match state: faction identity, wood and cloth stock, flags, score, gold,
 * researched techs and a shared vision cache. Game code can ask the can... methods before acting,
 * and the spending methods (pay, buyUnit, buyFlag, buyTech, trade) repeat those checks so a
 * rejected purchase changes nothing. Every resource write goes through private setters that clamp
 * wood, cloth and flags to 0..99 and score and gold to at least 0. Prices come from
 * Balance.ShipCost and Balance.Recipe, and the faction chosen at construction fixes the display
 * names and may add start resources.
 */
package com.jalvavio.boatsandbanners.player;

import com.badlogic.gdx.graphics.Color;
import com.jalvavio.boatsandbanners.board.objects.Balance;
import com.jalvavio.boatsandbanners.board.objects.TileMap;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class PlayerState {
    /** stores the player resources etc. */

    public enum Faction {
        /**
         * Each constant's index equals its ordinal, 0 to 7. Colors are 0..255 channel values
         * divided by 255, so BLUE's main color is about (0.16, 0.38, 1.0) with full alpha.
         */
        BLUE(0, new Color(41.0f / 255.0f, 98.0f / 255.0f, 255.0f / 255.0f, 1f), new Color(66.0f / 255.0f, 165.0f / 255.0f, 245.0f / 255.0f, 1f), "Captain Sharp", "Cpt. Sharp", "Cpt. Sharp's", FactionBonus.EXP_BONUS),
        RED(1, new Color(244.0f / 255.0f, 67.0f / 255.0f, 54.0f / 255.0f, 1f), new Color(244.0f / 255.0f, 67.0f / 255.0f, 54.0f / 255.0f, 1f), "Captain Hanno", "Cpt. Hanno", "Cpt. Hanno's", FactionBonus.EXTRA_SCOUTSHIP),
        GREEN(2, new Color(106.0f / 255.0f, 1.0f, 2.0f / 255.0f, 1f), new Color(102.0f / 255.0f, 187.0f / 255.0f, 106.0f / 255.0f, 1f), "Captain Emerald", "Cpt. Emerald", "Cpt. Emerald's", FactionBonus.EXTRA_RES),
        YELLOW(3, new Color(253.0f / 255.0f, 216.0f / 255.0f, 53.0f / 255.0f, 1f), new Color(253.0f / 255.0f, 216.0f / 255.0f, 53.0f / 255.0f, 1f), "Captain Ironside", "Cpt. Ironside", "Cpt. Ironside's", FactionBonus.HULL_BONUS),
        PURPLE(4,new Color(186.0f / 255.0f, 104.0f / 255.0f, 200.0f / 255.0f, 1f), new Color(186.0f / 255.0f, 104.0f / 255.0f, 200.0f / 255.0f, 1f), "Captain Maximus", "Cpt. Maximus", "Cpt. Maximus's", FactionBonus.ATK_BONUS),
        LIME(5,new Color(255.0f / 255.0f, 143.0f / 255.0f, 0.0f / 255.0f, 1f), new Color(255.0f / 255.0f, 143.0f / 255.0f, 0.0f / 255.0f, 1f), "Captain Sling", "Cpt. Sling", "Cpt. Sling's", FactionBonus.EXPERT_AIM),
        /** neutral */
        PIRATE(6,new Color(33.0f / 255.0f, 33.0f / 255.0f, 33.0f / 255.0f, 1f), new Color(33.0f / 255.0f, 33.0f / 255.0f, 33.0f / 255.0f, 1f), "Pirates", "Pirates", "Pirates's", FactionBonus.NONE),
        GAIA(7,new Color(1f, 1f, 1f, 1f), new Color(1f, 1f, 1f, 1f), "No-one", "No-one", "No-one's", FactionBonus.NONE);

        private final int index;
        private final Color color;
        private final Color highlight;
        private final String name;
        private final String shortName;
        private final String possessiveName;
        private final FactionBonus bonus;

        Faction(int index, Color color, Color highlight, String name, String shortName, String possessiveName, FactionBonus bonus) {
            this.index = index;
            this.color = color;
            this.highlight = highlight;
            this.name = name;
            this.shortName = shortName;
            this.possessiveName = possessiveName;
            this.bonus = bonus;
        }


        public final int getIndex() {
            return index;
        }

        public final Color getColor() {
            return color;
        }

        public final Color getHighlight() {
            return highlight;
        }

        /**
         * Returns the same Color object as getHighlight.
         */
        public final Color getTextColor() {
            return highlight;
        }

        public final String getName() {
            return name;
        }

        public final String getShortName() {
            return shortName;
        }

        public final String getPossessiveName() {
            return possessiveName;
        }

        public final FactionBonus getBonus() {
            return bonus;
        }
    }

    /**
     * Seat number; the no-argument constructor uses -1.
     */
    private final int slot;
    private final Faction faction;
    /**
     * Receives the constructor's flags argument; the live flag count in flags starts at 1
     * regardless.
     */
    private final int reserve;
    private final boolean active;
    private int wood;
    private int cloth;
    private int flags;
    private int score;
    private int gold;
    /**
     * Not set by the constructor, so it reads 0 until setMoves is called, after which it is never
     * below 1.
     */
    private int moves;
    private int ammo;
    /**
     * One entry per tech, indexed by Balance.Tech ordinal; ten slots, all false at the start.
     */
    private final Boolean[] techs;
    private final Integer[] counts;
    /**
     * Starts true and is cleared by hide; isVisible and isAlive both read it.
     */
    private boolean visible;
    /**
     * Returned by both getInventory and getVision, so the two share one object.
     */
    private final VisibilityCache inventory;

    private final String name;
    private final String shortName;
    private final String possessiveName;

    /**
     * Each faction carries one bonus; of these, only EXTRA_RES is applied inside this class, by
     * the constructor.
     */
    public enum FactionBonus {
        NONE("", ""),

        /** start with more resources */
        EXTRA_RES("", "Start with +5 Wood, +5 Cloth"),

        /** start with an extra ship */
        EXTRA_SCOUTSHIP("", "Start with an extra " + TileMap.TileData.UnitType.SCOUTSHIP.getLabel()),

        /** all units gain exp 25% faster */
        EXP_BONUS("", "All units gain EXP 25% faster"),

        /**
         * The description is built from the unit type's label when this enum is initialised.
         */
        EXPERT_AIM("", TileMap.TileData.UnitType.ARTYSHIP.getLabel() + "s never miss their shots"),

        HULL_BONUS("", "All units have +1 HP"),

        ATK_BONUS("", "All units have +1 ATK");

        private final String title;
        private final String description;

        FactionBonus(String title, String description) {
            this.title = title;
            this.description = description;
        }

        public final String getDescription() {
            return description;
        }
    }

    /**
     * Clamps at zero, so a penalty larger than the current score leaves 0 rather than a negative
     * total.
     */
    private final void setScore(int score) {
        this.score = RangesKt.coerceAtLeast(score, 0);
    }

    /**
     * Only a floor: gold has no upper cap, unlike wood and cloth.
     */
    private final void setGold(int gold) {
        this.gold = RangesKt.coerceAtLeast(gold, 0);
    }

    /**
     * Defaults are slot -1, BLUE faction, reserve 0, active, with the faction bonus enabled.
     */
    public PlayerState() {
        this(-1, Faction.BLUE, 0, true);
    }

    /**
     * Caps at 99; e.g. 97 wood plus 5 stores 99 and the extra 2 are dropped.
     */
    private final void setWood(int wood) {
        this.wood = RangesKt.coerceIn(wood, 0, 99);
    }

    private final void setCloth(int cloth) {
        this.cloth = RangesKt.coerceIn(cloth, 0, 99);
    }

    private final void setFlags(int flags) {
        this.flags = RangesKt.coerceIn(flags, 0, 99);
    }

    public PlayerState(int slot, Faction faction, int flags, boolean active) {
        this(slot, faction, flags, active, true);
    }

    /**
     * bonusEnabled false (faction bonuses switched off in the setup) leaves out the EXTRA_RES
     * start resources.
     */
    public PlayerState(int slot, Faction faction, int flags, boolean active, boolean bonusEnabled) {
        Intrinsics.checkParameterIsNotNull(faction, "faction");
        this.slot = slot;
        this.faction = faction;
        this.reserve = flags;
        this.active = active;
        // Start stock is 10 wood, 10 cloth, 1 flag, 150 gold and 25 ammo; score stays at its
        // default 0.
        this.wood = 10;
        this.cloth = 10;
        this.flags = 1;
        this.gold = 150;
        this.ammo = 25;
        this.techs = new Boolean[]{false, false, false, false, false, false, false, false, false, false};
        this.counts = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.visible = true;
        this.inventory = new VisibilityCache();
        // With EXTRA_RES this yields 15 wood and 15 cloth, well under the 99 cap.
        if (bonusEnabled && faction.getBonus() == FactionBonus.EXTRA_RES) {
            setWood(wood + 5);
            setCloth(cloth + 5);
        }

        // Names are read from the faction once here, so they stay fixed for this player.
        name = faction.getName();
        shortName = faction.getShortName();
        possessiveName = faction.getPossessiveName();
    }

    public final String getName() {
        return name;
    }

    /**
     * Values of 0 or below become 1.
     */
    public final void setMoves(int moves) {
        this.moves = RangesKt.coerceAtLeast(moves, 1);
    }

    /**
     * Wood and cloth flotsam go through addResource with the given amount, while a flag pickup
     * always adds exactly one flag and ignores amount. Other collectibles have no case and change
     * nothing.
     */
    public final void collect(TileMap.TileData.Collectible collectable, int amount) {
        Intrinsics.checkParameterIsNotNull(collectable, "collectable");
        switch(collectable) {
            case FLOTSAM_WOOD:
                addResource(TileMap.TileData.Resource.WOOD, amount);
                break;

            case FLOTSAM_CLOTH:
                addResource(TileMap.TileData.Resource.CLOTH, amount);
                break;

            case FLOTSAM_FLAG:
                setFlags(flags + 1);
                break;
        }
    }

    public final void addResource(TileMap.TileData.Resource resource, int amount) {
        Intrinsics.checkParameterIsNotNull(resource, "resource");
        // Negative amounts are ignored rather than treated as a cost; resource types other than
        // WOOD and CLOTH have no case and are skipped.
        if(amount < 0) return;
        switch(resource) {
            case WOOD:
                setWood(wood + amount);
                break;

            case CLOTH:
                setCloth(cloth + amount);
                break;
        }
    }

    public final void buyUnit(TileMap.TileData.UnitType unit) {
        Intrinsics.checkParameterIsNotNull(unit, "unit");
        // canBuyUnit checks the cost and pay checks it again, so an unaffordable unit charges
        // nothing; unit types without a case below are never charged.
        if(canBuyUnit(unit))
            switch (unit) {
                case SCOUTSHIP:
                    pay(Balance.ShipCost.SCOUTSHIP);
                    break;

                case FLAGSHIP:
                    pay(Balance.ShipCost.FLAGSHIP);
                    break;

                case RAMSHIP:
                    pay(Balance.ShipCost.RAMSHIP);
                    break;

                case ARTYSHIP:
                    pay(Balance.ShipCost.ARTYSHIP);
                    break;
            }
    }

    /**
     * Adds the action's points once; the total is floored at 0.
     */
    public final void addScore(Balance.Action action) {
        Intrinsics.checkParameterIsNotNull(action, "score");
        setScore(score + action.getPoints());
    }

    /**
     * Points are multiplied by count, e.g. an action worth 5 with count 3 adds 15; a negative
     * product can pull the score down to 0 but not below.
     */
    public final void addScore(Balance.Action action, int count) {
        Intrinsics.checkParameterIsNotNull(action, "score");
        setScore(score + action.getPoints() * count);
    }

    /**
     * Each tech can be bought only once. A second purchase, one with less than 100 gold, or one
     * whose prerequisite is not owned returns without charging.
     */
    public final void buyTech(Balance.Tech tech) {
        Intrinsics.checkParameterIsNotNull(tech, "tech");
        // researching costs 100 gold
        if(gold < 100
                || techs[tech.ordinal()].booleanValue()
                || !isTechOpen(tech))
            return;
        // Gold is charged before the tech is marked owned, and both happen only after all three
        // guards pass.
        setGold(gold - 100);
        techs[tech.ordinal()] = true;
    }

    /**
     * The tech tree's prerequisites: TECH_0 is open from the start, TECH_1 to TECH_3 need TECH_0,
     * and every later tech needs the one three places before it.
     */
    public final boolean isTechOpen(Balance.Tech tech) {
        // Example: index 5 checks techs[2], index 2 checks techs[0].
        int index = tech.ordinal();
        return index == 0 || techs[index < 4 ? 0 : index - 3];
    }

    public final boolean canAffordBuilding(TileMap.TileData.Building building) {
        /** can this player afford a building of this type? */
        Intrinsics.checkParameterIsNotNull(building, "building");
        // Only BASE, priced as STOCKADE, and DOCK, priced as DOCKLVL1, can return true; every
        // other listed building returns false.
        switch (building) {
            case NONE:
                return false;

            case BASE:
                return canAfford(Balance.ShipCost.STOCKADE);

            case TOWER:
                return false;

            case DOCK:
                return canAfford(Balance.ShipCost.DOCKLVL1);

            case NATIVE_CAMP:
                return false;

            case NATIVE_CAMP_2:
                return false;

            case NATIVE_TEMPLE:
                return false;

            // Reached only for a Building constant with no case above.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final String getShortName() {
        return shortName;
    }

    /**
     * Public way to set the score directly; still clamped at 0.
     */
    public final void setScoreValue(int score) {
        setScore(score);
    }

    public final void pay(Balance.ShipCost price) {
        Intrinsics.checkParameterIsNotNull(price, "price");
        // Both costs must be covered before either is deducted, so a partial payment never
        // happens.
        if (!canAfford(price)) {
            return;
        }
        setWood(wood - price.getPrimaryCost());
        setCloth(cloth - price.getSecondaryCost());
    }

    public final boolean trade(TileMap.TileData.Resource buyingType, Balance.Recipe rate) {
        /** buys one unit of a resource with the other one at the given rate, if the player can afford it */
        Intrinsics.checkParameterIsNotNull(buyingType, "buyingType");
        Intrinsics.checkParameterIsNotNull(rate, "rate");
        // canTrade already requires a rate entry for buyingType, so the null checks below always
        // find one.
        if(!canTrade(buyingType, rate))
            return false;

        // Example: buying WOOD at a rate that maps WOOD to 3, with 5 cloth, leaves 2 cloth and
        // adds one wood; CLOTH works the same with the two resources swapped.
        switch (buyingType) {
            case WOOD:

                // is this type of resource buyable
                if (rate.getRates().get(TileMap.TileData.Resource.WOOD) != null) {
                    // deduct the amount needed
                    int current = cloth;
                    Integer num = rate.getRates().get(TileMap.TileData.Resource.WOOD);
                    if (num == null)
                        Intrinsics.throwNpe();
                    Intrinsics.checkExpressionValueIsNotNull(num, "rate.rates[TileMap.TileData.Resource.WOOD]!!");
                    setCloth(current - num.intValue());
                }

                setWood(wood + 1);
                break;

            case CLOTH:

                // is this type of resource buyable
                if (rate.getRates().get(TileMap.TileData.Resource.CLOTH) != null) {
                    // deduct the amount needed
                    int current = wood;
                    Integer num = rate.getRates().get(TileMap.TileData.Resource.CLOTH);
                    if (num == null)
                        Intrinsics.throwNpe();
                    Intrinsics.checkExpressionValueIsNotNull(num, "rate.rates[TileMap.TileData.Resource.CLOTH]!!");
                    setWood(current - num.intValue());
                }

                setCloth(cloth + 1);
                break;

            // A resource with no case here, such as NONE, changes nothing yet still returns true
            // once canTrade has passed.
            default:
                break;
        }

        return true;
    }

    public final boolean canAfford(Balance.ShipCost price) {
        /** can this player afford buying an item given their resources? */
        Intrinsics.checkParameterIsNotNull(price, "price");
        // Wood covers the primary cost and cloth the secondary cost.
        return wood >= price.getPrimaryCost() && cloth >= price.getSecondaryCost();
    }

    public final boolean canTrade(TileMap.TileData.Resource buyingType, Balance.Recipe tradeRate) {
        Intrinsics.checkParameterIsNotNull(buyingType, "buyingType");
        Intrinsics.checkParameterIsNotNull(tradeRate, "tradeRate");
        int available;
        // The resource paid with is the opposite one: buying wood spends cloth and buying cloth
        // spends wood; NONE and anything else count as 0 available.
        switch (buyingType) {

            case NONE:
                available = 0;
                break;

            case WOOD:
                available = cloth;
                break;

            case CLOTH:
                available = wood;
                break;

            default:
                available = 0;
                break;
        }
        // True only when the rate has an entry for buyingType and the available stock is at least
        // that entry, e.g. 3 cloth against a wood rate of 3 passes.
        return tradeRate.getRates().get(buyingType) != null && Intrinsics.compare(available, tradeRate.getRates().get(buyingType).intValue()) >= 0;
    }

    public final boolean canBuyUnit(TileMap.TileData.UnitType unit) {
        /** can this player create a unit given their resources? */
        Intrinsics.checkParameterIsNotNull(unit, "unit");
        switch (unit) {
            case NONE:
                return false;

            case SCOUTSHIP:
                return canAfford(Balance.ShipCost.SCOUTSHIP);

            case FLAGSHIP:
                return canAfford(Balance.ShipCost.FLAGSHIP);

            case RAMSHIP:
                return canAfford(Balance.ShipCost.RAMSHIP);

            case ARTYSHIP:
                return canAfford(Balance.ShipCost.ARTYSHIP);

            // Any unit type without a case here throws instead of returning false.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final boolean hasTech(Balance.Tech tech) {
        Intrinsics.checkParameterIsNotNull(tech, "tech");
        // Indexed by ordinal, the same way buyTech marks ownership.
        return techs[tech.ordinal()];
    }

    public final String getPossessiveName() {
        return possessiveName;
    }

    public final int getWood() {
        return wood;
    }

    public final int getCloth() {
        return cloth;
    }

    public final int getFlags() {
        return flags;
    }

    public final int getScore() {
        return score;
    }

    public final int getGold() {
        return gold;
    }

    // Tech points are the gold pool that research is paid from.
    public final int getTechPoints() {
        return gold;
    }

    /**
     * A fixed amount from Balance, not affected by owned techs.
     */
    public final int getTechPointsPerTurn() {
        return Balance.TECH_POINTS_PER_TURN;
    }

    /**
     * Adds the per-turn amount to gold, which buyTech spends in steps of 100.
     */
    public final void addTechPoints() {
        setGold(gold + getTechPointsPerTurn());
    }

    public final int getMoves() {
        return moves;
    }

    public final int getAmmo() {
        return ammo;
    }

    public final boolean isVisible() {
        return visible;
    }

    // false once defeated.
    public final boolean isAlive() {
        return visible;
    }

    public final VisibilityCache getInventory() {
        return inventory;
    }

    public final VisibilityCache getVision() {
        return inventory;
    }

    /**
     * Increments flags before deducting the FLAG cost; all three writes happen only when
     * canAffordFlag passed.
     */
    public final boolean buyFlag() {
        /** when buying, subtract the resources and add the flag */
        if(canAffordFlag()) {
            setFlags(flags + 1);
            setWood(wood - Balance.ShipCost.FLAG.getPrimaryCost());
            setCloth(cloth - Balance.ShipCost.FLAG.getSecondaryCost());
            return true;
        }
        return false;
    }

    /**
     * Returns false and leaves flags at 0 when there is none to remove.
     */
    public final boolean removeFlag() {
        if(flags <= 0)
            return false;
        setFlags(flags - 1);
        return true;
    }

    /**
     * Checks only gold and that some tech is still unowned; buyTech still rejects a tech whose
     * prerequisite is not owned.
     */
    public final boolean canResearch() {
        return gold >= 100 && ArraysKt.contains(techs, false);
    }

    public final boolean canAffordFlag() {
        /** can this player buy a flag given their resources? */
        return wood >= Balance.ShipCost.FLAG.getPrimaryCost() && cloth >= Balance.ShipCost.FLAG.getSecondaryCost();
    }

    /**
     * One-way: nothing in this class sets visible back to true.
     */
    public final void hide() {
        visible = false;
    }

    /**
     * PIRATE and GAIA are the two non-player factions.
     */
    public final boolean isNeutral() {
        return faction == Faction.GAIA || faction == Faction.PIRATE;
    }

    public final void resetScore() {
        setScore(0);
    }
    public final int getSlot() {
        return slot;
    }
    public final Faction getFaction() {
        return faction;
    }
    public final int getReserve() {
        return reserve;
    }
    public final boolean isActive() {
        return active;
    }

    // Active players are played by the AI.
    public final boolean isAi() {
        return active;
    }
}
