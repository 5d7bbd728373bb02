/*
 * A Kotlin one-argument function that maps a player state to its negated score, so an ascending
 * sort by this key lists higher scores first.
 */
package com.jalvavio.boatsandbanners.board.objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.jalvavio.boatsandbanners.player.PlayerState;

final class DescendingKeySelector
extends Lambda
implements Function1 {
    public static final DescendingKeySelector INSTANCE = new DescendingKeySelector();

    DescendingKeySelector() {
        super(1);
    }

    public final int keyOf(PlayerState playerState) {
        Intrinsics.checkParameterIsNotNull(playerState, "it");
        // Scores 9 and 5 give keys -9 and -5, so 9 sorts first.
        return -playerState.getScore();
    }

    @Override
    public Object invoke(Object object) {
        return this.keyOf((PlayerState)object);
    }
}
