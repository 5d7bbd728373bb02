/*
 * Manages one screen built from stacked Scene layers, with one slot per renderer layer indexed by
 * scene id, and routes input and updates through them. setNextScene installs a scene in its slot
 * with onEnter and refreshViews. It also records every installed scene in pendingLayouts so that
 * dispose or clearLayouts can release it later. updateScreen updates all layers and, once
 * beginTransition has started a timed transition, tears the layers down and reflectively
 * constructs the next screen type. Input events go to layers in ascending slot order and stop at
 * the first layer that consumes them.
 */
package com.jalvavio.ui.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Disposable;
import com.jalvavio.core.GameApp;
import com.jalvavio.scene.Scene;

import java.util.ArrayList;
import java.util.Objects;

public abstract class LayeredScreen implements Disposable {

    /**
     * The size is fixed at construction from the renderer's layer count. Every scene id and
     * removeLayout id must lie in 0..count-1.
     */
    private final Scene[] layouts;
    /**
     * Holds every scene ever installed or swapped in, once each; removeLayout does not take scenes
     * out, so they are disposed only through this list.
     */
    private final ArrayList<Scene> pendingLayouts = new ArrayList<>();
    private Scene consumingLayout;
    private final Class<? extends LayeredScreen> nextScreenType;
    /**
     * Measured in 60ths of a second, so the default of 30 waits about half a second.
     */
    private int transitionThreshold = 30;
    private final GameApp game;
    private boolean transitioning;
    private float transitionTimer;

    public LayeredScreen(GameApp game, Class<? extends LayeredScreen> nextScreenType) {
        this.game = game;
        this.nextScreenType = nextScreenType;
        layouts = new Scene[this.game.getRenderer().getLayerCount()];
        game.getRenderer().clearLayers();
    }

    private void updateTransition() {
        try {
            for (Scene layout : layouts) {
                if(layout != null)
                    layout.update();
            }
            if (transitioning) {
                // Scaling delta time by 60 counts in frame units regardless of frame rate; at 30
                // fps each update adds about 2.
                transitionTimer += Gdx.graphics.getDeltaTime() * 60;
                if(transitionTimer >= transitionThreshold) {
                    setTransitioning(false);
                    clearLayouts();
                    // The next screen type must declare a constructor taking only GameApp;
                    // reflection failures are rethrown unchecked through sneakyThrow.
                    game.setScreen(nextScreenType.getDeclaredConstructor(GameApp.class).newInstance(game));
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void setTransitioning(boolean isTransitioning) {
        // Resetting the timer on every toggle makes each transition start counting from zero.
        transitionTimer = 0;
        transitioning = isTransitioning;
    }

    public final void setNextScene(Scene layout) {
        // The slot's previous occupant gets onExit before it is replaced, but it is not disposed
        // here.
        if(layouts[layout.getSceneId()] != null)
            layouts[layout.getSceneId()].onExit();

        layouts[layout.getSceneId()] = layout;
        layouts[layout.getSceneId()].onEnter();
        layouts[layout.getSceneId()].refreshViews();
        if(!pendingLayouts.contains(layout))
            pendingLayouts.add(layout);
    }

    public final void swapLayout(Scene oldLayout, Scene newLayout) {
        // Does nothing when both are equal, including both null. The slot array is not written
        // here; installing is left to oldLayout.setNextScene.
        if(!Objects.equals(oldLayout, newLayout)) {
            if (oldLayout != null)
                oldLayout.setTransitioning(true);
            if (oldLayout != null)
                oldLayout.setNextScene(newLayout);
            if (oldLayout != null)
                oldLayout.pauseViews();
            // With a null oldLayout, newLayout is only recorded for disposal and is not installed.
            if (!pendingLayouts.contains(newLayout) && newLayout != null)
                pendingLayouts.add(newLayout);
        }
    }

    public final void replaceLayout(Scene newLayout) {
        // Whatever currently sits in newLayout's slot, possibly null, becomes oldLayout, so an
        // empty slot leads to the record-only path in swapLayout.
        swapLayout(layouts[newLayout.getSceneId()], newLayout);
    }

    public final void addLayout(Scene layout) {
        setNextScene(layout);
    }

    public final void pushLayout(Scene newLayout) {
        replaceLayout(newLayout);
    }

    public boolean touchDown(float screenX, float screenY) {
        for (Scene layout : layouts) {
            if(layout != null)
                if(layout.dispatchTouchDown(screenX, screenY)) {
                    // consumingLayout records the layer that consumed the event, or null when none
                    // did.
                    consumingLayout = layout;
                    return true;
                }
        }
        consumingLayout = null;
        return false;
    }

    public boolean touchUp(float screenX, float screenY) {
        for (Scene layout : layouts) {
            if(layout != null)
                if(layout.dispatchTouchUp(screenX, screenY)) {
                    // Both paths unfocus every layer, so each touch release clears focus across
                    // all layers.
                    unfocusLayouts();
                    consumingLayout = layout;
                    return true;
                }
        }
        consumingLayout = null;
        unfocusLayouts();
        return false;
    }

    public boolean touchMoved(float screenX, float screenY) {
        for (Scene layout : layouts) {
            if(layout != null)
                if(layout.dispatchTouchDragged(screenX, screenY)) {
                    consumingLayout = layout;
                    return true;
                }
        }
        consumingLayout = null;
        return false;
    }

    public boolean keyDown(int keyCode) {
        for (Scene layout : layouts) {
            if(layout != null)
                if(layout.dispatchKeyDown(keyCode)) return true;
        }
        return false;
    }

    public boolean keyUp(int keyCode) {
        for (Scene layout : layouts) {
            if(layout != null)
                if(layout.dispatchKeyUp(keyCode)) return true;
        }
        return false;
    }

    public final void unfocusLayouts() {
        for (Scene layout : layouts) {
            if(layout != null)
                layout.unfocusViews();
        }
    }

    public abstract void onEnter();
    public abstract void onExit();

    public final void updateScreen() {
        updateTransition();
        // onEnter runs on every update after the transition step, not only once.
        onEnter();
    }

    @Override
    public void dispose() {
        for (Scene layout : pendingLayouts) {
            layout.dispose();
        }
    }

    public final void clearLayouts() {
        // Slots keep their scenes after this call; they only receive onExit, while the pending
        // list is disposed and emptied.
        for (Scene layout : layouts) {
            if(layout != null)
                layout.onExit();
        }
        for (Scene layout : pendingLayouts) {
            layout.dispose();
        }
        pendingLayouts.clear();
    }

    public final void removeLayout(int sceneId) {
        if(layouts[sceneId] != null)
            layouts[sceneId].onExit();
        // The scene is exited but stays in pendingLayouts, so it is still disposed later.
        layouts[sceneId] = null;
    }

    public final void beginTransition() {
        // Without a next screen type no transition could complete, so the call is ignored and
        // views keep running.
        if(this.nextScreenType == null)
            return;

        for (Scene layout : layouts) {
            if(layout != null)
                layout.pauseViews();
        }
        setTransitioning(true);
    }

    public final int getTransitionThreshold() {
        return transitionThreshold;
    }

    public final void setTransitionThreshold(int threshold) {
        this.transitionThreshold = threshold;
    }


    public final Scene[] getLayouts() {
        // Returns the live array, so writes to it change the screen's slots directly.
        return layouts;
    }

    public GameApp getGame() {
        return game;
    }

    // rethrows any throwable (including checked reflection exceptions) without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
