package com.jalvavio.core;

import com.badlogic.gdx.Gdx;

/**
 * Display metrics. The game is laid out on a virtual screen of targetWidth by targetHeight units;
 * init reads the real screen size and picks the whole number of pixels per unit (the scale).
 * Width and height are then the real screen size in units.
 */
public final class Resources {

    private final float targetWidth;
    private final float targetHeight;
    private int scale = 2;
    private float width;
    private float height;
    private boolean wide;

    public Resources(float width, float height) {
        this.targetWidth = width;
        this.targetHeight = height;
        this.width = width;
        this.height = height;
    }

    /**
     * Must run after Gdx.graphics exists, before the renderer and the fonts are built. The scale is
     * at least 2, because FontManager scales its fonts by scale - 1.
     */
    public final void init() {
        float screenWidth = Gdx.graphics.getWidth();
        float screenHeight = Gdx.graphics.getHeight();
        this.scale = Math.max(2, (int) Math.min(screenWidth / this.targetWidth, screenHeight / this.targetHeight));
        this.width = screenWidth / this.scale;
        this.height = screenHeight / this.scale;
        // Wider than the target aspect, e.g. 9:16 on a 3:4 screen.
        this.wide = screenWidth / screenHeight > this.targetWidth / this.targetHeight;
    }

    public final int getScale() {
        return this.scale;
    }

    public final int getScaleFactor() {
        return this.scale;
    }

    public final int scale() {
        return this.scale;
    }

    public final float getWidth() {
        return this.width;
    }

    public final float getHeight() {
        return this.height;
    }

    public final float getScreenWidth() {
        return this.width;
    }

    public final float getScreenHeight() {
        return this.height;
    }

    public final float getViewWidth() {
        return this.width;
    }

    public final float getViewHeight() {
        return this.height;
    }

    public final boolean isWide() {
        return this.wide;
    }

    /**
     * Touch points are not rescaled for wide screens, so the ratio stays 1.
     */
    public final float getRatio() {
        return 1f;
    }

    /**
     * Nominal tile size in pixels.
     */
    public final float getUnitSize() {
        return 32f * this.scale;
    }
}
