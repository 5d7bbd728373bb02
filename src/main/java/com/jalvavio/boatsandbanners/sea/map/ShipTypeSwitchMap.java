package com.jalvavio.boatsandbanners.sea.map;

import com.jalvavio.boatsandbanners.core.model.Units;

/**
 * Maps each ShipType ordinal to a fixed 1-based case number, so switch cases keep working if the
 * enum is reordered. A constant not listed here reads as 0.
 */
public final class ShipTypeSwitchMap {
    public static final int[] $EnumSwitchMapping$0 = new int[Units.Ship.ShipType.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[Units.Ship.ShipType.NONE.ordinal()] = 1;
        $EnumSwitchMapping$0[Units.Ship.ShipType.SCOUTSHIP.ordinal()] = 2;
        $EnumSwitchMapping$0[Units.Ship.ShipType.FLAGSHIP.ordinal()] = 3;
        $EnumSwitchMapping$0[Units.Ship.ShipType.RAMSHIP.ordinal()] = 4;
        $EnumSwitchMapping$0[Units.Ship.ShipType.ARTYSHIP.ordinal()] = 5;
        // Uses the same numbering as $EnumSwitchMapping$0, but is a separate array.
        $EnumSwitchMapping$1 = new int[Units.Ship.ShipType.values().length];
        $EnumSwitchMapping$1[Units.Ship.ShipType.NONE.ordinal()] = 1;
        $EnumSwitchMapping$1[Units.Ship.ShipType.SCOUTSHIP.ordinal()] = 2;
        $EnumSwitchMapping$1[Units.Ship.ShipType.FLAGSHIP.ordinal()] = 3;
        $EnumSwitchMapping$1[Units.Ship.ShipType.RAMSHIP.ordinal()] = 4;
        $EnumSwitchMapping$1[Units.Ship.ShipType.ARTYSHIP.ordinal()] = 5;
    }
}
