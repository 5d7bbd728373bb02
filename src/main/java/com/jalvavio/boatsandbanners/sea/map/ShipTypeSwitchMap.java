/*
 * Maps each TileMap.TileData.UnitType constant to a case number from 1 to 5 by its ordinal, with
 * NONE as 1 and ARTYSHIP as 5, so that switches over unit types can branch on an int. Both tables
 * carry identical numbering, and any constant not assigned here stays 0.
 */
package com.jalvavio.boatsandbanners.sea.map;

import com.jalvavio.boatsandbanners.board.objects.TileMap;

public final class ShipTypeSwitchMap {
    /**
     * The table is sized by values().length and filled through ordinal(), so reordering UnitType
     * does not shift the case numbers; RAMSHIP stays 4.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[TileMap.TileData.UnitType.values().length];
    public static final int[] $EnumSwitchMapping$1;

    static {
        $EnumSwitchMapping$0[TileMap.TileData.UnitType.NONE.ordinal()] = 1;
        $EnumSwitchMapping$0[TileMap.TileData.UnitType.SCOUTSHIP.ordinal()] = 2;
        $EnumSwitchMapping$0[TileMap.TileData.UnitType.FLAGSHIP.ordinal()] = 3;
        $EnumSwitchMapping$0[TileMap.TileData.UnitType.RAMSHIP.ordinal()] = 4;
        $EnumSwitchMapping$0[TileMap.TileData.UnitType.ARTYSHIP.ordinal()] = 5;
        $EnumSwitchMapping$1 = new int[TileMap.TileData.UnitType.values().length];
        $EnumSwitchMapping$1[TileMap.TileData.UnitType.NONE.ordinal()] = 1;
        $EnumSwitchMapping$1[TileMap.TileData.UnitType.SCOUTSHIP.ordinal()] = 2;
        $EnumSwitchMapping$1[TileMap.TileData.UnitType.FLAGSHIP.ordinal()] = 3;
        $EnumSwitchMapping$1[TileMap.TileData.UnitType.RAMSHIP.ordinal()] = 4;
        $EnumSwitchMapping$1[TileMap.TileData.UnitType.ARTYSHIP.ordinal()] = 5;
    }
}
