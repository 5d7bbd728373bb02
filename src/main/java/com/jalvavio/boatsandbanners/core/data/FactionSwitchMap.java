/*
 * Maps each PlayerState.Faction constant to a fixed case number from 1 to 8, indexed by the
 * constant's ordinal, so that a switch over factions can branch on a plain int. Both tables use
 * the same numbering, and any Faction constant not assigned here keeps the array default of 0.
 */
package com.jalvavio.boatsandbanners.core.data;

import com.jalvavio.boatsandbanners.player.PlayerState;

public final class FactionSwitchMap {
    /**
     * The table is sized by values().length and filled through ordinal(), so it matches the enum
     * even if its constants are reordered; for example, PIRATE always lands on 7.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[PlayerState.Faction.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[PlayerState.Faction.BLUE.ordinal()] = 1;
        $EnumSwitchMapping$0[PlayerState.Faction.RED.ordinal()] = 2;
        $EnumSwitchMapping$0[PlayerState.Faction.GREEN.ordinal()] = 3;
        $EnumSwitchMapping$0[PlayerState.Faction.YELLOW.ordinal()] = 4;
        $EnumSwitchMapping$0[PlayerState.Faction.PURPLE.ordinal()] = 5;
        $EnumSwitchMapping$0[PlayerState.Faction.LIME.ordinal()] = 6;
        $EnumSwitchMapping$0[PlayerState.Faction.PIRATE.ordinal()] = 7;
        $EnumSwitchMapping$0[PlayerState.Faction.GAIA.ordinal()] = 8;
        // The second table is built inside the static block after the first one and gets identical
        // entries, so either table gives the same case number for a faction.
        $EnumSwitchMapping$1 = new int[PlayerState.Faction.values().length];
        $EnumSwitchMapping$1[PlayerState.Faction.BLUE.ordinal()] = 1;
        $EnumSwitchMapping$1[PlayerState.Faction.RED.ordinal()] = 2;
        $EnumSwitchMapping$1[PlayerState.Faction.GREEN.ordinal()] = 3;
        $EnumSwitchMapping$1[PlayerState.Faction.YELLOW.ordinal()] = 4;
        $EnumSwitchMapping$1[PlayerState.Faction.PURPLE.ordinal()] = 5;
        $EnumSwitchMapping$1[PlayerState.Faction.LIME.ordinal()] = 6;
        $EnumSwitchMapping$1[PlayerState.Faction.PIRATE.ordinal()] = 7;
        $EnumSwitchMapping$1[PlayerState.Faction.GAIA.ordinal()] = 8;
    }
}
