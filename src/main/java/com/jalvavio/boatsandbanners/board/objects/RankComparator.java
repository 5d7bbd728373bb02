/*
 * Orders player states by move count, fewest first. Each argument is cast to PlayerState, so other
 * types throw ClassCastException.
 */
package com.jalvavio.boatsandbanners.board.objects;

import com.jalvavio.boatsandbanners.player.PlayerState;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class RankComparator<T> implements Comparator<T> {
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(Integer.valueOf(((PlayerState) first).getMoves()), Integer.valueOf(((PlayerState) second).getMoves()));
    }
}
