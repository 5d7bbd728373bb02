package com.jalvavio.boatsandbanners.board.objects;

import a.d.a.b;
import a.d.b.i;
import a.d.b.j;

import com.jalvavio.boatsandbanners.player.PlayerState;

final class DescendingKeySelector
extends j
implements b {
    public static final DescendingKeySelector INSTANCE = new DescendingKeySelector();

    DescendingKeySelector() {
        super(1);
    }

    public final int keyOf(PlayerState playerState) {
        i.b((Object)playerState, "it");
        // Negated so sorting by this key ascending puts higher scores first: scores 5 and 9 give
        // -5 and -9, so 9 leads.
        return -playerState.getScore();
    }

    @Override
    public Object a(Object object) {
        return this.keyOf((PlayerState)object);
    }
}
