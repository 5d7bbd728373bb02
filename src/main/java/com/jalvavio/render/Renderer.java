/*
 * Owns the SpriteBatch, a world camera, a UI camera and six RenderLayer instances numbered 0 to 5,
 * with array positions that match their numbers, so addView and removeView index straight by layer
 * id. The constructor only builds the layers and colors. init must run once a graphics context
 * exists and before render, setClip or any camera call, because the batch and cameras are created
 * there. Every camera move goes through clampCamera, which keeps the camera centre inside the
 * world bounds and then lets each layer decide whether to refresh its widgets. Static getters and
 * the Layers holder expose the layer numbers to other classes.
 */
package com.jalvavio.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.jalvavio.core.Resources;
import com.jalvavio.scene.widget.Widget;

public final class Renderer {

    /**
     * This single holder delegates to the static getters; RenderLayer and Scene read layer numbers
     * through it.
     */
    public static final Layers layers = new Layers();

    private static int menuLayer = 5;
    private static int hudLayer = 4;
    private static int gameLayer = 3;
    private static int backLayer = 2;
    private static int overlayLayer = 1;
    private static final int groundLayer = 0;

    public static final class Layers {
        private Layers() {}

        public final int getMenuLayer() {
            return Renderer.getMenuLayer();
        }

        public final int getHudLayer() {
            return Renderer.getHudLayer();
        }

        public final int getGameLayer() {
            return Renderer.getGameLayer();
        }

        public final int getBackLayer() {
            return Renderer.getBackLayer();
        }
    }

    private final Resources resources;
    private final Color backgroundColor;
    private final Color dimColor;
    private SpriteBatch batch;
    private OrthographicCamera camera;
    private OrthographicCamera uiCamera;

    private final RenderLayer[] allLayers;
    private final int layerCount;

    private final RenderLayer menu;
    private final RenderLayer hud;
    private final RenderLayer game;
    private final RenderLayer back;
    private final RenderLayer overlay;
    private final RenderLayer ground;


    private long idCounter;

    private final Rectangle worldBounds;


    public Renderer(Resources res) {
        this.resources = res;

        backgroundColor = new Color(0.25882354f, 0.25882354f, 0.25882354f, 1f);
        dimColor = new Color(0.12941177f, 0.12941177f, 0.12941177f, 1f);

        menu = new RenderLayer(menuLayer);
        hud = new RenderLayer(hudLayer);
        game = new RenderLayer(gameLayer);
        back = new RenderLayer(backLayer);
        overlay = new RenderLayer(overlayLayer);
        ground = new RenderLayer(groundLayer);

        // Index equals layer number, from ground at 0 to menu at 5. refresh, clearLayers and
        // updateLayerCameras walk the layers in this order.
        allLayers = new RenderLayer[]{ground, overlay, back, game, hud, menu};
        layerCount = allLayers.length;

        worldBounds = new Rectangle(0, 0, 10000, 10000);
    }

    public final void init() {
        this.batch = new SpriteBatch();

        setClearColor(backgroundColor);

        camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        uiCamera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        // Integer division centres both cameras on the screen middle, so an 800 by 600 screen
        // gives (400, 300).
        camera.position.set(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2, 0);
        uiCamera.position.set(camera.position);
        camera.update();
        uiCamera.update();

    }

    public final void clearLayers() {
        for (RenderLayer layer : this.allLayers) {
            layer.clear();
        }

    }

    private final void render() {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        batch.begin();


        // Layers are drawn menu first and ground last, so within the one batch each later layer is
        // painted over the earlier ones. Changing the projection matrix mid-batch flushes what is
        // already queued; hud and game use the world camera and the rest use the UI camera.
        batch.setProjectionMatrix(uiCamera.combined);
        menu.draw(batch);

        batch.setProjectionMatrix(camera.combined);
        hud.draw(batch);

        game.draw(batch);

        batch.setProjectionMatrix(uiCamera.combined);
        back.draw(batch);

        overlay.draw(batch);

        ground.draw(batch);

        batch.end();

    }

    public final void refresh() {
        for (RenderLayer layer : this.allLayers) {
            layer.refresh();
        }
    }

    public final void invalidate() {
        refresh();
    }

    public final void addView(Widget view, int layer) {
        this.allLayers[layer].addView(view);
    }

    public final void removeView(Widget view, int layer) {
        this.allLayers[layer].removeView(view);
    }

    public final void setClearColor(Color color) {
        // The alpha of the given color is ignored, so the clear color is always opaque.
        Gdx.gl.glClearColor(color.r, color.g, color.b, 1f);
    }

    public final void setClip(Rectangle clipBounds, Rectangle scissors, boolean fixed) {
        if (fixed) {
            batch.setProjectionMatrix(uiCamera.combined);
            // Fixed clips are measured in UI-camera space and the others in world space. The
            // result is written into scissors, and the batch keeps the matching projection
            // afterwards.
            ScissorStack.calculateScissors(uiCamera, batch.getTransformMatrix(), clipBounds, scissors);
        } else {
            batch.setProjectionMatrix(camera.combined);
            ScissorStack.calculateScissors(camera, batch.getTransformMatrix(), clipBounds, scissors);
        }
    }

    public final void moveCamera(int x, int y) {
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return;
        }

        // Offsets are scaled by the zoom so a screen-space delta maps to world units; at zoom 2, a
        // 10-pixel drag moves the camera 20 units.
        camera.translate(x * camera.zoom, y * camera.zoom);
        clampCamera();
    }

    public final void setCameraPosition(int x, int y) {
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return;
        }

        // Unlike moveCamera, the position is absolute and not scaled by zoom.
        camera.position.set(x, y, 0);
        clampCamera();
    }

    public final void centerOn(int x, int y) {
        setCameraPosition(x, y);
    }

    // Keeps the camera position inside the world bounds.
    private final void clampCamera() {

        // Only the centre is clamped, so up to half the view can show beyond the bounds. With the
        // 0 to 10000 bounds, x = -50 becomes 0 and x = 10050 becomes 10000.
        if (camera.position.x < worldBounds.x) {
            camera.position.x = worldBounds.x;
        } else if (camera.position.x > (worldBounds.x + worldBounds.width)) {
            camera.position.x = worldBounds.x + worldBounds.width;
        }

        if (camera.position.y < worldBounds.y) {
            camera.position.y = worldBounds.y;
        } else if (camera.position.y > (worldBounds.y + worldBounds.height)) {
            camera.position.y = worldBounds.y + worldBounds.height;
        }
        // The matrices are recomputed before the layers read the position, and the layer update
        // then lets game and hud refresh their caches after each move.
        camera.update();

        updateLayerCameras();
    }

    private final void updateLayerCameras() {
        for (RenderLayer layer : this.allLayers) {
            layer.updateCamera(camera, this.resources);
        }
    }

    public final void renderFrame() {
        render();
    }

    public final int getLayerCount() {
        return this.layerCount;
    }

    public final Rectangle getWorldBounds() {
        return this.worldBounds;
    }

    public final float getCameraX() {
        return this.camera.position.x;
    }

    public final float getCameraY() {
        return this.camera.position.y;
    }

    public final float getCameraZoom() {
        return this.camera.zoom;
    }

    public final long nextId() {
        idCounter++;
        // This returns the value from before the increment, so ids run 0, 1, 2 and so on.
        return idCounter-1;
    }

    public final Color getBackgroundColor() {
        return this.backgroundColor;
    }

    public final Color getDimColor() {
        return this.dimColor;
    }

    public static final int getMenuLayer() {
        return menuLayer;
    }

    public static final int getHudLayer() {
        return hudLayer;
    }

    public static final int getGameLayer() {
        return gameLayer;
    }

    public static final int getBackLayer() {
        return backLayer;
    }

    /**
     * Scene ids of the screens: the board on the hud layer (its views are made non-absolute), its
     * markers on the game layer, the game's panels on the back layer, and the menu backdrop on the
     * game layer, so all but the panels follow the world camera.
     */
    public static final int boardViewport() {
        return hudLayer;
    }

    public static final int overlayViewport() {
        return gameLayer;
    }

    public static final int hudViewport() {
        return backLayer;
    }

    public static final int nextScreenId() {
        return gameLayer;
    }

}
