/*
 * Base for a screen's scene. It collects widgets, puts them on the renderer layer whose number
 * equals its scene id when entered, takes them off when exited, and runs a timed transition. Each
 * update fires the widgets' actions while the scene is active, advances the transition and then
 * calls the subclass's build. When a transition ends, the screen either removes this scene's
 * layout or switches to the scene set through setNextScene. Touch events go to the topmost widget
 * that contains the point.
 */
package com.jalvavio.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Disposable;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.ui.screen.LayeredScreen;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public abstract class Scene implements Disposable {

    private final int sceneId;
    private final LayeredScreen screen;
    private final Resources resources;
    private final WidgetFactory widgetFactory;

    private ArrayList<Widget> views;
    private boolean transitioning;
    private float transitionTime;
    private int transitionDuration;
    private Scene nextScene;
    private boolean active;


    public Scene(int sceneId, LayeredScreen screen) {
        this.sceneId = sceneId;
        this.screen = screen;
        // Resources come from the game's display and are read once, at construction.
        this.resources = this.screen.getGame().getDisplay();
        this.widgetFactory = new WidgetFactory(this.screen.getGame());

        views = new ArrayList<Widget>();

        transitionDuration = 30;
    }

    public final void setNextScene(Scene nextScene) {
        this.nextScene = nextScene;
    }

    // Transition time is counted in frames at 60 fps.
    private void updateTransition() {
        if (this.transitioning) {
            // Each call adds the frames elapsed at 60 fps: a delta of 1/60 adds 1 and a delta of
            // 1/30 adds 2. The default of 30 therefore lasts about half a second at any frame
            // rate.
            transitionTime += 60 * Gdx.graphics.getDeltaTime();
            if (transitionTime >= transitionDuration) {
                // Clearing the flag first makes this branch run once per transition. Without a
                // next scene the layout is removed; otherwise control passes to the next scene.
                setTransitioning(false);
                if (nextScene == null) {
                    screen.removeLayout(sceneId);
                } else {
                    screen.setNextScene(nextScene);
                }
            }

        }
    }


    protected final Resources getResources() {
        return this.resources;
    }

    public final WidgetFactory getWidgetFactory() {
        return this.widgetFactory;
    }

    public void update() {
        updateViews();
        updateTransition();
        // build runs on every update, after the actions and the transition step.
        build();
    }

    public final void addView(Widget view) {
        this.views.add(view);
    }

    public final void pauseViews() {
        for (Widget v : views) {
            v.setActive(false);
        }
        onHide();
    }

    public final void hide() {
        pauseViews();
    }

    public final void refreshViews() {
        for (Widget v : views) {
            // Turning each widget off and then on resets its active state before onShow runs.
            v.setActive(false);
            v.setActive(true);
        }
        onShow();
    }

    public final void unfocusViews() {
        for(Widget v : views) {
            v.act();
        }
    }

    public void onEnter() {
        active = true;
        for (Widget v : views) {
            // The scene id doubles as the layer index, so it must be a renderer layer number from
            // 0 to 5. Views on the hud layer are made non-absolute so they move with the world
            // camera.
            this.screen.getGame().getRenderer().addView(v, sceneId);
            if (sceneId == Renderer.layers.getHudLayer()) {
                v.setAbsolute(false);
            }

        }
    }

    public void onExit() {
        active = false;
        for (Widget v : views) {
            this.screen.getGame().getRenderer().removeView(v, sceneId);
        }
    }

    public void onShow() {}

    public void onHide() {}

    public abstract void build();

    public final void removeView(Widget view) {
        this.views.remove(view);
    }

    public final void updateViews() {
        if (this.active) {
            try {
                // If an action changes the views list, the exception ends this round early and the
                // later views are skipped until the next update.
                for (Widget v : views) {
                    v.fireActions();
                }
            } catch (ConcurrentModificationException _ignored) { }
        }
    }

    /**
     * The argument becomes the new transitioning flag. True starts a transition and false stops
     * one, and both reset the elapsed time.
     */
    public final void setTransitioning(boolean transitioning) {
        transitionTime = 0;
        this.transitioning = transitioning;
    }

    // Views are checked from the last added (topmost) to the first.
    public boolean dispatchTouchUp(float x, float y) {
        for (int i = (views.size()-1); i >= 0; i--) {
            if (views.get(i).contains(x, y)) {
                // Only the first view that contains the point gets the event. An empty list or a
                // miss returns false so the caller can pass the event on.
                views.get(i).touchUpChildren(x, y);
                return true;
            }
        }
        return false;
    }

    public boolean dispatchTouchDown(float x, float y) {
        for (int i = (views.size()-1); i >= 0; i--) {
            if (views.get(i).contains(x, y)) {
                views.get(i).touchDownChildren(x, y);
                return true;
            }
        }
        return false;
    }

    public boolean dispatchTouchDragged(float x, float y) {
        return false;
    }

    public boolean dispatchKeyDown(int keycode) {
        return false;
    }

    public boolean dispatchKeyUp(int keycode) {
        return false;
    }

    public final boolean isActive() {
        return active;
    }

    public final int getSceneId() {
        return sceneId;
    }

    public final int viewport() {
        return sceneId;
    }

    public final LayeredScreen getScreen() {
        return this.screen;
    }

    @Override
    public void dispose() {
        for (Widget v : views) {
            // Only views that implement Disposable are disposed, and the list itself is kept.
            if (v instanceof Disposable) {
                ((Disposable)v).dispose();
            }
        }
    }

}
