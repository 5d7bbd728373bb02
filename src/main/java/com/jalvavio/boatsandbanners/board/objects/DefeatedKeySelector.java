package com.jalvavio.boatsandbanners.board.objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.jalvavio.boatsandbanners.player.PlayerState;

final class DefeatedKeySelector
extends Lambda
implements Function1 {
    public static final DefeatedKeySelector INSTANCE = new DefeatedKeySelector();

    DefeatedKeySelector() {
        super(1);
    }

    public final boolean isDefeated(PlayerState playerState) {
        Intrinsics.checkParameterIsNotNull(playerState, "it");
        // True for players that are no longer visible, so they sort after the ones still in.
        return !playerState.isVisible();
    }

    @Override
    public Object invoke(Object object) {
        return this.isDefeated((PlayerState)object);
    }
}
