/*
 * Holds the game's fixed balance numbers as enums and constants: build costs, base ship stats,
 * combat and tech constants, upgrade perks, point values for rewards and actions, tech titles and
 * resource recipes. The nested Companion is reached through the static companion field. It turns a
 * raw experience total into level, progress and next-threshold figures by scanning the
 * expThresholds table from the top down. It also maps a unit type or ship to its cost, stats,
 * action or reward constant. availableUpgrades filters the Upgrade constants against a ship's
 * type, its held perks and its owner's faction bonus, then draws a random offer of up to four.
 */
package com.jalvavio.boatsandbanners.board.objects;

import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.player.PlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.NoWhenBranchMatchedException;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class Balance {


    /**
     * The one shared instance; the private constructor leaves this field as the way to reach the
     * experience and lookup helpers.
     */
    public static final Companion companion = new Companion();
    /**
     * The index is the level: a total at or above entry i and below entry i+1 is level i, so 30
     * exp lies between 26 and 42 and is level 3. The table must stay ascending, since the
     * Companion scans it from the end and stops at the first entry not above the total.
     */
    private static final Integer[] expThresholds = {-1,0,12,26,42,60,81,105,132,162};

    /**
     * Returns the shared table itself, not a copy; every Companion lookup reads it through this
     * getter.
     */
    public static final Integer[] getExpThresholds() {
        return expThresholds;
    }

    public enum ShipCost {

        /**
         * Each constant pairs a primary and a secondary cost; the STOCKADE, DOCKLVL1 and TOWER
         * entries have a secondary cost of 0.
         */
        FLAG(3,5), SCOUTSHIP(5,5), FLAGSHIP(5,10), RAMSHIP(15,15), ARTYSHIP(15,15), STOCKADE(15,0), DOCKLVL1(10,0), TOWER(5,0);

        public int getPrimaryCost() {
            return primaryCost;
        }

        private final int primaryCost;

        public int getSecondaryCost() {
            return secondaryCost;
        }

        private final int secondaryCost;

        private ShipCost(int primaryCost, int secondaryCost){
            this.primaryCost = primaryCost;
            this.secondaryCost = secondaryCost;
        }
    }

    /**
     * Base hit points, action points, attack and sight range of each ship type, before perks,
     * techs and faction bonuses. Scouts are cheap, fast and weak; the flagship is balanced; the
     * ramship is slow but strong in melee; the artillery ship shoots from up to RANGED_RANGE tiles
     * away and cannot ram.
     */
    public enum ShipStats {
        /**
         * Arguments run hit points, action points, attack, sight, so SCOUTSHIP has 3 HP, 4 AP, 1
         * attack and sight 3.
         */
        SCOUTSHIP(3, 4, 1, 3), FLAGSHIP(5, 3, 2, 2), RAMSHIP(7, 2, 3, 2), ARTYSHIP(4, 2, 2, 2);

        private final int hitPoints;
        private final int actionPoints;
        private final int attack;
        private final int sight;

        private ShipStats(int hitPoints, int actionPoints, int attack, int sight) {
            this.hitPoints = hitPoints;
            this.actionPoints = actionPoints;
            this.attack = attack;
            this.sight = sight;
        }

        public int getHitPoints() {
            return hitPoints;
        }

        public int getActionPoints() {
            return actionPoints;
        }

        public int getAttack() {
            return attack;
        }

        public int getSight() {
            return sight;
        }
    }

    /** Ranged attacks reach this far. */
    public static final int RANGED_RANGE = 2;
    /** Chance to hit with a ranged attack; each Target Practice perk adds HIT_CHANCE_BONUS. */
    public static final float BASE_HIT_CHANCE = 0.5f;
    /**
     * By the rule above, one Target Practice perk gives 0.5 + 0.33 = 0.83; availableUpgrades
     * offers that level-1 perk at most once.
     */
    public static final float HIT_CHANCE_BONUS = 0.33f;
    /** Turns a take-over of a flagged building lasts. */
    public static final int TAKEOVER_TURNS = 3;
    /** Tech points every captain gains per turn; a tech costs 100. */
    public static final int TECH_POINTS_PER_TURN = 10;

    // level -1 means the upgrade can be taken any number of times;
    // unitTypes lists the ship types that cannot take the upgrade
    public enum Upgrade {
        /**
         * ATK and ATK_RANGE both add attack but bar complementary types: ATK is barred only for
         * ARTYSHIP and ATK_RANGE for the other three, so each of the four ship types is offered
         * exactly one of them.
         */
        ATK(-1,"Pointier Swords","+1 ATK",new TileData.UnitType[]{TileData.UnitType.ARTYSHIP}),
        ATK_RANGE(-1,"Sharper Rocks","+1 ATK",new TileData.UnitType[]{TileData.UnitType.SCOUTSHIP,TileData.UnitType.RAMSHIP,TileData.UnitType.FLAGSHIP}),
        /**
         * An empty unitTypes array bars no ship type.
         */
        FAST_LEARNING(1,"Record Keeping","+25% EXP gain",new TileData.UnitType[]{}),
        CROWS_NEST(1,"Crow's Nest","+1 Vision range",new TileData.UnitType[]{TileData.UnitType.SCOUTSHIP}),
        HULL(-1,"Reinforced Hull","+1 Max HP",new TileData.UnitType[]{}),
        SAILS(1,"Smooth Sails","+1 Max AP",new TileData.UnitType[]{}),
        REPAIR(1,"Tool Cabinet","Repair anywhere",new TileData.UnitType[]{}),
        FLAG_COLONY(1,"Flag Raiser","Can flag Buildings",new TileData.UnitType[]{TileData.UnitType.RAMSHIP,TileData.UnitType.ARTYSHIP}),
        /**
         * availableUpgrades also withholds this perk from ships whose owner's faction has the
         * EXPERT_AIM bonus.
         */
        ATK_HIT_CHANCE(1,"Target Practice","+33% chance to hit",new TileData.UnitType[]{TileData.UnitType.SCOUTSHIP,TileData.UnitType.RAMSHIP,TileData.UnitType.FLAGSHIP}),
        PERFECT_AIM(1,"Perfect Aim","Never miss a shot",new TileData.UnitType[]{TileData.UnitType.SCOUTSHIP,TileData.UnitType.RAMSHIP,TileData.UnitType.FLAGSHIP,TileData.UnitType.ARTYSHIP}),;

        private Upgrade(int level, String name, String description, TileData.UnitType[] unitTypes){
            this.level = level;
            this.name = name;
            this.description = description;
            this.unitTypes = unitTypes;
        }

        private final int level;

        public int getLevel() {
            return level;
        }

        public String getName() {
            return name;
        }

        /**
         * Gives the same display name as getName.
         */
        public String getLabel() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        private final String name;
        private final String description;

        public TileData.UnitType[] getUnitTypes() {
            return unitTypes;
        }

        private final TileData.UnitType[] unitTypes;


    }

    public enum Reward {
        /**
         * These are the values rewardFor picks per ship type; NULL, worth 0, goes to NONE.
         */
        NULL(0), FLAG(5), COLLECT(5), KILL_SCOUT(5), KILL_FLAGUNIT(8), KILL_RAMSHIP(10), KILL_ARTYSHIP(10), TREB_BASE(10);

        private Reward(int points){
            this.points = points;
        }

        public int getPoints() {
            return points;
        }

        private final int points;
    }

    public enum Action {
        /**
         * SCOUT, FLAGUNIT, MELEEUNIT and ARTYUNIT are the values actionFor picks per ship type;
         * NULL goes to NONE, and the remaining constants are not chosen anywhere in this class.
         */
        NULL(0), SCOUT(10), FLAGUNIT(20), MELEEUNIT(30), ARTYUNIT(30), UPGRADE_STOCKADE(20), UPGRADE_DOCK(20), PLANT_FLAG(10), REVEAL(1), COLLECT_FLOTSAM(5);

        private Action(int points){
            this.points = points;
        }

        public int getPoints() {
            return points;
        }

        private final int points;
    }

    /**
     * Titles and descriptions only; no effect of a tech is applied in this class.
     */
    public enum Tech {
        TECH_0 ("Flag Scouts","All Scout Ships can Flag tiles"),
        TECH_1 ("Cargo Collector","Bonus Resources from Cargo"),
        TECH_2 ("Tower Raising","Unlocks the Outpost building"),
        TECH_3 ("Craftsmen","Unlocks advanced Colony buildings"),
        TECH_4 ("Master Builders","-25% Building cost"),
        TECH_5 ("Architect","Unlocks Outpost upgrades"),
        TECH_6 ("Extra Crew","All new Ships gain +1 Hitpoints"),
        TECH_7 ("Iron Tools","+1 Resource production"),
        TECH_8 ("Lookout Crew","+1 Outpost range"),
        TECH_9 ("Warrior Training","All new Ships gain +1 Attack");

        private Tech(String title,String description){
            this.title = title;
            this.description = description;
        }

        public String getTitle() {
            return title;
        }

        private final String title;

        public String getDescription() {
            return description;
        }

        private final String description;
    }

    public enum Recipe {
        /**
         * NONE holds an empty map and lists no resources. Each other recipe maps a resource to an
         * amount; for example, DEFAULT maps WOOD and CLOTH to 4 each.
         */
        NONE(new HashMap<TileData.Resource,Integer>()),
        DEFAULT(MapsKt.hashMapOf(TuplesKt.to(TileData.Resource.WOOD, 4), TuplesKt.to(TileData.Resource.CLOTH, 4))),
        NATIVE_TEMPLE(MapsKt.hashMapOf(TuplesKt.to(TileData.Resource.WOOD, 3), TuplesKt.to(TileData.Resource.CLOTH, 3))),
        NATIVE_CAMP(MapsKt.hashMapOf(TuplesKt.to(TileData.Resource.CLOTH, 2))),
        NATIVE_LOGGER(MapsKt.hashMapOf(TuplesKt.to(TileData.Resource.WOOD, 2)));

        private Recipe(HashMap<TileData.Resource,Integer> costs){
            this.costs = costs;
        }

        private final HashMap<TileData.Resource,Integer> costs;

        /**
         * Returns the constant's own map, so a change made by a caller stays on that constant for
         * every later reader.
         */
        public HashMap<TileData.Resource,Integer> getRates() {
            return costs;
        }

    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Subtracts the highest threshold not above currentExp, so 30 gives 30 − 26 = 4 and 170
         * gives 170 − 162 = 8. A value below −1 matches no entry and comes back unchanged.
         */
        public final int expRemainder(int currentExp) {
            for(int i = Balance.getExpThresholds().length-1; i>=0; i--){
                if(currentExp >= Balance.getExpThresholds()[i]){
                    return currentExp - Balance.getExpThresholds()[i];
                }
            }
            return currentExp;
        }

        /**
         * Only totals below the top threshold of 162 get an answer, and 30 returns 42. The loop
         * starts at the second-last index so that i + 1 stays in bounds. At or above 162, or below
         * −1, the result is −1.
         */
        public final int nextLevelExp(int currentExp) {
            if(currentExp < Balance.getExpThresholds()[Balance.getExpThresholds().length-1]) {
                for (int i = (Balance.getExpThresholds().length - 2); i >= 0; i--) {
                    if (currentExp >= Balance.getExpThresholds()[i]) {
                        return Balance.getExpThresholds()[i + 1];
                    }
                }
            }
            return -1;
        }

        /**
         * Gives the width of the current level's band rather than what is left of it: 30 sits
         * between 26 and 42, so the result is 16, not 12. The −1 cases are the same as in
         * nextLevelExp.
         */
        public final int expToNextLevel(int currentExp) {
            if(currentExp < Balance.getExpThresholds()[Balance.getExpThresholds().length-1]) {
                for (int i = (Balance.getExpThresholds().length - 2); i >= 0; i--) {
                    if (currentExp >= Balance.getExpThresholds()[i]) {
                        return Balance.getExpThresholds()[i + 1] - Balance.getExpThresholds()[i];
                    }
                }
            }
            return -1;
        }

        // The names the unit stat bars read these two by: progress inside the level over its span.
        public final int xpProgress(int currentExp) {
            return expRemainder(currentExp);
        }

        public final int xpThreshold(int currentExp) {
            return expToNextLevel(currentExp);
        }

        /**
         * Returns the index of the highest threshold reached: 30 gives 3, 0 gives 1, exactly −1
         * gives 0, and 162 or more gives 9. A total below −1 matches nothing and falls through to
         * 1.
         */
        public final int levelForExp(int currentExp) {
            for(int i = Balance.getExpThresholds().length-1; i>=0; i--){
                if(currentExp >= Balance.getExpThresholds()[i]){
                    return i;
                }
            }
            return 1;
        }

        /**
         * Builds the pool in declaration order, then shuffles it and keeps at most four. The offer
         * and its order can therefore change between calls, and it is shorter, or empty, when few
         * perks qualify.
         */
        public final List<Upgrade> availableUpgrades(Ship ship) {
            ArrayList<Upgrade> perks = ship.getUpgrades();
            ArrayList<Upgrade> available = new ArrayList<>();
            for (Upgrade upgrade: Upgrade.values()
                 ) {
                // Drops any perk whose barred list contains this ship's type.
                if(!ArraysKt.contains(upgrade.getUnitTypes(), ship.getUnitType())) {
                    // A level of −1 is always eligible. Otherwise the perk stays only while the
                    // ship holds fewer copies than its level, so a level-1 perk already owned once
                    // drops out.
                    if(upgrade.getLevel() == -1 || upgrade.getLevel() > perks.stream().filter((x)->x == upgrade).collect(Collectors.toList()).size()) {
                        // A null owner skips the faction check, so a ship without an owner can
                        // still be offered ATK_HIT_CHANCE.
                        if (!(upgrade == Upgrade.ATK_HIT_CHANCE && ship.getOwner() != null && ship.getOwner().getFaction().getBonus() == PlayerState.FactionBonus.EXPERT_AIM)) {
                            available.add(upgrade);
                        }
                    }
                }
            }
            return CollectionsKt.take(CollectionsKt.shuffled(available), 4);
        }

        /**
         * NONE falls back to the SCOUTSHIP cost. Any UnitType constant not listed throws
         * NoWhenBranchMatchedException.
         */
        public final ShipCost shipClassOf(TileData.UnitType unit){
            ShipCost cost = null;
            switch (unit) {
                case NONE:
                    cost = ShipCost.SCOUTSHIP;
                    break;
                case SCOUTSHIP:
                    cost = ShipCost.SCOUTSHIP;
                    break;
                case FLAGSHIP:
                    cost = ShipCost.FLAGSHIP;
                    break;
                case RAMSHIP:
                    cost = ShipCost.RAMSHIP;
                    break;
                case ARTYSHIP:
                    cost = ShipCost.ARTYSHIP;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            return (cost);
        }

        /**
         * NONE has no stats and throws, like any type not listed here.
         */
        public final ShipStats shipStatsOf(TileData.UnitType unit) {
            switch (unit) {
                case SCOUTSHIP:
                    return ShipStats.SCOUTSHIP;
                case FLAGSHIP:
                    return ShipStats.FLAGSHIP;
                case RAMSHIP:
                    return ShipStats.RAMSHIP;
                case ARTYSHIP:
                    return ShipStats.ARTYSHIP;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        /**
         * Unlike shipStatsOf, this accepts NONE and gives Action.NULL; unlisted types throw.
         */
        public final Action actionFor(Ship ship) {
            Action action = null;
            switch (ship.getUnitType()) {
                case NONE:
                    action = Action.NULL;
                    break;
                case SCOUTSHIP:
                    action = Action.SCOUT;
                    break;
                case FLAGSHIP:
                    action = Action.FLAGUNIT;
                    break;
                case RAMSHIP:
                    action = Action.MELEEUNIT;
                    break;
                case ARTYSHIP:
                    action = Action.ARTYUNIT;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            return (action);
        }

        /**
         * NONE gives Reward.NULL with 0 points. Each ship type maps to its KILL_ constant; for
         * example, RAMSHIP maps to KILL_RAMSHIP, worth 10.
         */
        public final Reward rewardFor(Ship ship) {
            Reward reward = null;
            switch (ship.getUnitType()) {
                case NONE:
                    reward = Reward.NULL;
                    break;
                case SCOUTSHIP:
                    reward = Reward.KILL_SCOUT;
                    break;
                case ARTYSHIP:
                    reward = Reward.KILL_ARTYSHIP;
                    break;
                case FLAGSHIP:
                    reward = Reward.KILL_FLAGUNIT;
                    break;
                case RAMSHIP:
                    reward = Reward.KILL_RAMSHIP;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            return (reward);
        }

    }
}
