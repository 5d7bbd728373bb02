package com.jalvavio.boatsandbanners.board.objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.jalvavio.boatsandbanners.player.PlayerState;

final class NotSunkFilter
extends Lambda
implements Function1 {
    public static final NotSunkFilter INSTANCE = new NotSunkFilter();

    NotSunkFilter() {
        super(1);
    }

    public final boolean isNotSunk(PlayerState playerState) {
        Intrinsics.checkParameterIsNotNull((Object)playerState, "it");
        // True for players that are not visible, since XOR with true negates isVisible.
        return playerState.isVisible() ^ true;
    }

    @Override
    public Object invoke(Object object) {
        return this.isNotSunk((PlayerState)object);
    }
}
