/*
 * Holds the widgets drawn on one renderer layer and keeps two cached lists: the widgets now
 * visible and those near the view. Renderer makes one per layer, forwards add and remove calls,
 * calls updateCamera after each camera move and calls draw once per frame. Whether a layer reacts
 * to camera moves is fixed at construction from its layer number.
 */
package com.jalvavio.render;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.core.Resources;
import com.jalvavio.scene.widget.Widget;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The widgets of one renderer layer, keyed by creation id in insertion order. visible and nearView
 * are caches rebuilt by refresh.
 */
public final class RenderLayer {

    private final int layer;
    private final boolean usesUiCamera;

    private final LinkedHashMap<Long, Widget> widgetsById;

    private Vector2 lastRefreshPosition;
    private Vector2 lastNearViewPosition;
    private final ArrayList<Widget> nearView;
    private final ArrayList<Widget> visible;
    
    public RenderLayer(int layer) {
        this.layer = layer;
        // With Renderer's numbering this is true for ground, overlay, back and menu, so only game
        // and hud follow the world camera.
        usesUiCamera = (this.layer <= Renderer.layers.getBackLayer()) || (this.layer == Renderer.layers.getMenuLayer());

        widgetsById = new LinkedHashMap<Long, Widget>();


        nearView = new ArrayList<Widget>();
        visible = new ArrayList<Widget>();

        lastRefreshPosition = new Vector2(9999, 9999);
        lastNearViewPosition = new Vector2(9999, 9999);
    }

    // Layers drawn with the world camera refresh their widgets when the camera has moved far enough.
    public final void updateCamera(OrthographicCamera cam, Resources res) {
        if (!usesUiCamera) {
            // There are two thresholds. Moving more than half a unit since the last full refresh
            // rebuilds both caches, while moving more than an eighth of a unit only rechecks
            // nearView. With a unit size of 64, a 40-pixel move refreshes, a 10-pixel move
            // rechecks and a 5-pixel move does nothing.
            if (Vector2.dst(cam.position.x, cam.position.y, lastRefreshPosition.x, lastRefreshPosition.y) > (res.getUnitSize()/2)) {
                lastRefreshPosition.set(cam.position.x, cam.position.y);
                refresh();
            } else if (Vector2.dst(cam.position.x, cam.position.y, lastNearViewPosition.x, lastNearViewPosition.y) > (res.getUnitSize()/8)) {
                lastNearViewPosition.set(cam.position.x, cam.position.y);
                for (Widget w : nearView) {
                    w.updateVisibility();
                    if (w.isVisible() && !visible.contains(w)) {
                        visible.add(w);
                    }
                }
            }
        }
    }

    public final void refresh() {
        // Both caches are rebuilt in the map's insertion order, so widgets draw in the order they
        // were added.
        visible.clear();
        nearView.clear();
        for (Map.Entry<Long, Widget> e : widgetsById.entrySet()) {
            e.getValue().updateVisibility();
            e.getValue().updateNearView();
            if (e.getValue().isVisible()) {
                visible.add(e.getValue());
            }
            if (e.getValue().isNearView()) {
                nearView.add(e.getValue());
            }
        }

    }

    public final void addView(Widget view) {
        // A second widget with the same creation id replaces the first in the map. Only visibility
        // is computed here, so the widget joins nearView at the next refresh.
        widgetsById.put(view.getCreatedAt(), view);
        view.updateVisibility();
        if (view.isVisible()) {
            visible.add(view);
        }
    }

    public final void removeView(Widget widget) {
        widgetsById.remove(widget.getCreatedAt());
        // The nearView list is left as is until the next refresh or clear.
        visible.remove(widget);
    }

    public final void clear() {
        widgetsById.clear();
        visible.clear();
        nearView.clear();
    }

    public final void draw(SpriteBatch batch) {
        try {
            // If the visible list changes during the loop, the exception ends drawing for this
            // frame and the remaining widgets are skipped.
            for (Widget w : visible) {
                w.drawIfVisible(batch);
            }
        } catch (ConcurrentModificationException ignored) { }
    }

}
