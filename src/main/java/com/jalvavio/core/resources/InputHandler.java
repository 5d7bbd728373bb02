package com.jalvavio.core.resources;

import a.a.u;
import a.d.b.i;

import com.badlogic.gdx.g;
import com.badlogic.gdx.j;
import com.badlogic.gdx.k;
import com.badlogic.gdx.math.h;
import com.jalvavio.core.GameApp;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Passes input on to GameApp with y flipped. One slot tracks the active pointer, and -1 means the
 * slot is free.
 */
public final class InputHandler extends j {

    private final GameApp game;
    private final int[] pointers;
    private final ArrayList<Integer> keysDown;
    private int lastPointer;
    private h lastTouch;

    private final boolean hasTouches() {
        return !a.a.b.a(this.pointers, -1);
    }

    public final h getLastTouch() {
        return this.lastTouch;
    }

    @Override
    public boolean a(int keycode) {
        // Keycode 4 always goes to the screen's onExit, before keysDown is checked.
        if (keycode == 4) {
            this.game.getScreen().onExit();
            return true;
        }
        // Other keys are passed on only when they are listed in keysDown.
        for (Integer i : this.keysDown) {
            if (i != null && i.intValue() == keycode) {
                this.game.keyDown(keycode);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean a(int screenX, int screenY, int pointer) {
        if (a.a.b.a(this.pointers, pointer)) {
            this.lastPointer = pointer;
            if (this.game.getDisplay().c()) {
                // The y sent on is g.b.c() minus screenY. With g.b.c() at 600, a screenY of 100
                // becomes 500.
                this.game.touchDragged((float) screenX, (float) (g.b.c() - screenY));
            } else {
                this.game.touchDragged((float) screenX, (float) (g.b.c() - screenY));
            }
            this.lastTouch.a(screenX, g.b.c() - screenY);
            return true;
        }
        return false;
    }

    @Override
    public boolean b(int keycode) {
        for (Integer i : this.keysDown) {
            if (i != null && i.intValue() == keycode) {
                this.game.keyUp(keycode);
                return true;
            }
        }
        return false;
    }

    /**
     * Frees the slot holding this pointer by writing -1. An unknown pointer returns false and
     * nothing is passed on.
     */
    @Override
    public boolean b(int screenX, int screenY, int pointer, int button) {
        int found;
        Iterator<u<Integer>> iterator = a.a.b.a(this.pointers).iterator();
        u<Integer> pair = null;
        while (iterator.hasNext()) {
            u<Integer> indexed = iterator.next();
            if (this.pointers[indexed.a()] == pointer) {
                pair = indexed;
                break;
            }
        }
        if (pair != null) {
            this.pointers[pair.a()] = -1;
            found = 1;
        } else {
            found = 0;
        }
        if (found == 0) {
            return false;
        }
        this.lastPointer = pointer;
        if (this.game.getDisplay().c()) {
            this.game.touchUp((float) screenX, (float) (g.b.c() - screenY));
        } else {
            this.game.touchUp((float) screenX, (float) (g.b.c() - screenY));
        }
        this.lastTouch.a(screenX, g.b.c() - screenY);
        return true;
    }

    @Override
    public boolean a(int screenX, int screenY, int pointer, int button) {
        if (hasTouches()) {
            return false;
        }
        // Slot 0 takes the new pointer only while it holds -1.
        if (this.pointers[0] == -1) {
            this.pointers[0] = pointer;
        }
        this.lastPointer = pointer;
        if (this.game.getDisplay().c()) {
            this.game.touchDown((float) screenX, (float) (g.b.c() - screenY));
        } else {
            this.game.touchDown((float) screenX, (float) (g.b.c() - screenY));
        }
        // lastTouch keeps the flipped coordinates of the most recent touch that was passed on.
        this.lastTouch.a(screenX, g.b.c() - screenY);
        return true;
    }

    public final void b() {
        g.d.a((k) this);
    }

    public InputHandler(GameApp base) {
        i.b(base, "base");
        this.game = base;
        // A single slot means at most one pointer is tracked at a time.
        this.pointers = new int[]{-1};
        this.keysDown = new ArrayList<>();
        this.lastTouch = new h();
    }
}
