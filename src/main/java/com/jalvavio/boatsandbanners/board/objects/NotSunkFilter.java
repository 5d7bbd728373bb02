package com.jalvavio.boatsandbanners.board.objects;

import a.d.a.b;
import a.d.b.i;
import a.d.b.j;

import com.jalvavio.boatsandbanners.player.PlayerState;

final class NotSunkFilter
extends j
implements b {
    public static final NotSunkFilter INSTANCE = new NotSunkFilter();

    NotSunkFilter() {
        super(1);
    }

    public final boolean isNotSunk(PlayerState playerState) {
        i.b((Object)playerState, "it");
        // True for players that are not visible, since XOR with true negates isVisible.
        return playerState.isVisible() ^ true;
    }

    @Override
    public Object a(Object object) {
        return this.isNotSunk((PlayerState)object);
    }
}
