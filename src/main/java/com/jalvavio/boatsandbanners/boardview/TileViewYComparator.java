/*
 * Orders ground views by ascending y, so tileViews can be added to the scene in that order; each
 * element must be a BoardTile, or the cast fails.
 */
package com.jalvavio.boatsandbanners.boardview;

import com.jalvavio.boatsandbanners.switchmaps.ship.BoardTile;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class TileViewYComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(Float.valueOf(((BoardTile) first).getY()), Float.valueOf(((BoardTile) second).getY()));
    }
}
