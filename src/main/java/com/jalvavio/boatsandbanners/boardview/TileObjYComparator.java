/*
 * Orders building views by ascending y, so tileObjects can be added to the scene in that order;
 * each element must be a BuildingTile, or the cast fails.
 */
package com.jalvavio.boatsandbanners.boardview;

import com.jalvavio.boatsandbanners.switchmaps.ship.BuildingTile;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class TileObjYComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(Float.valueOf(((BuildingTile) first).getY()), Float.valueOf(((BuildingTile) second).getY()));
    }
}
