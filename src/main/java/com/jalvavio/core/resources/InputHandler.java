/*
 * Takes raw libGDX input once setAsInputProcessor registers it and passes events to GameApp, which
 * hands them to the current screen. A one-slot pointer array tracks a single active touch:
 * touchDown claims the slot, touchDragged accepts only that pointer and touchUp frees it. Every
 * forwarded touch has its y flipped to count from the bottom of the screen. keysDown records held
 * keys between keyDown and keyUp. lastPointer and lastTouch keep the most recent accepted touch.
 */
package com.jalvavio.core.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.core.GameApp;

import kotlin.collections.ArraysKt;
import kotlin.collections.IndexedValue;

import java.util.ArrayList;
import java.util.Iterator;

public final class InputHandler extends InputAdapter {

    private final GameApp game;
    /**
     * −1 marks a free slot. With length 1, only one finger is tracked at a time.
     */
    private final int[] pointers;
    private final ArrayList<Integer> keysDown;
    private int lastPointer;
    private Vector2 lastTouch;

    /**
     * True when no slot holds −1, meaning the single slot is taken.
     */
    private final boolean hasTouches() {
        return !ArraysKt.contains(this.pointers, -1);
    }

    public final Vector2 getLastTouch() {
        return this.lastTouch;
    }

    @Override
    public boolean keyDown(int keycode) {
        // The back key always goes to the screen's onExit, before keysDown is checked.
        if (keycode == Input.Keys.BACK) {
            // getScreen throws if no screen has been set yet.
            this.game.getScreen().onExit();
            return true;
        }
        // Other keys are recorded in keysDown until released, and passed on.
        if (!this.keysDown.contains(keycode)) {
            this.keysDown.add(keycode);
        }
        // The key was added just above, so this loop always finds it and every non-back key
        // returns true.
        for (Integer key : this.keysDown) {
            if (key != null && key.intValue() == keycode) {
                this.game.keyDown(keycode);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Only the pointer stored by touchDown passes, so a second finger's drags return false.
        if (ArraysKt.contains(this.pointers, pointer)) {
            this.lastPointer = pointer;
            if (this.game.getDisplay().isWide()) {
                // The y sent on is the screen height minus screenY. With height 600, a screenY of 100
                // becomes 500.
                this.game.touchDragged(screenX, Gdx.graphics.getHeight() - screenY);
            } else {
                this.game.touchDragged(screenX, Gdx.graphics.getHeight() - screenY);
            }
            this.lastTouch.set(screenX, Gdx.graphics.getHeight() - screenY);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        // Removing while iterating is only possible because the method returns right after the
        // removal. Keys never recorded by keyDown are not forwarded.
        for (Integer key : this.keysDown) {
            if (key != null && key.intValue() == keycode) {
                // key is an Integer, so this removes by value, not by index.
                this.keysDown.remove(key);
                this.game.keyUp(keycode);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        int found;
        // Looks for the slot holding this pointer and resets it to −1 so the next touchDown is
        // accepted. An unknown pointer returns false without forwarding.
        Iterator<IndexedValue<Integer>> iterator = ArraysKt.withIndex(this.pointers).iterator();
        IndexedValue<Integer> pair = null;
        while (iterator.hasNext()) {
            IndexedValue<Integer> indexed = iterator.next();
            if (this.pointers[indexed.getIndex()] == pointer) {
                pair = indexed;
                break;
            }
        }
        if (pair != null) {
            this.pointers[pair.getIndex()] = -1;
            found = 1;
        } else {
            found = 0;
        }
        if (found == 0) {
            return false;
        }
        this.lastPointer = pointer;
        if (this.game.getDisplay().isWide()) {
            this.game.touchUp(screenX, Gdx.graphics.getHeight() - screenY);
        } else {
            this.game.touchUp(screenX, Gdx.graphics.getHeight() - screenY);
        }
        this.lastTouch.set(screenX, Gdx.graphics.getHeight() - screenY);
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // While the slot is held, every further touchDown is rejected until touchUp frees it.
        if (hasTouches()) {
            return false;
        }
        // Always true when reached, since the array has one slot and hasTouches was false.
        if (this.pointers[0] == -1) {
            this.pointers[0] = pointer;
        }
        this.lastPointer = pointer;
        if (this.game.getDisplay().isWide()) {
            this.game.touchDown(screenX, Gdx.graphics.getHeight() - screenY);
        } else {
            this.game.touchDown(screenX, Gdx.graphics.getHeight() - screenY);
        }
        this.lastTouch.set(screenX, Gdx.graphics.getHeight() - screenY);
        return true;
    }

    public final void setAsInputProcessor() {
        Gdx.input.setInputProcessor(this);
    }

    public InputHandler(GameApp game) {
        this.game = game;
        this.pointers = new int[]{-1};
        this.keysDown = new ArrayList<>();
        this.lastTouch = new Vector2();
    }
}
