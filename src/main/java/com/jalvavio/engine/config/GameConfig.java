/*
 * Holds the game's logical screen size, names and debug flag. Width and height default to 225 by
 * 400 and debug to false until the setters change them.
 */
package com.jalvavio.engine.config;

import com.jalvavio.core.resources.FontManager;

public final class GameConfig {

    private float width = 225.0F;
    private float height = 400.0F;
    private String appName;
    private String engineName;
    private boolean debug;

    public final float getWidth() {
        return this.width;
    }

    public final void setWidth(float width) {
        this.width = width;
    }

    public final float getHeight() {
        return this.height;
    }

    public final void setHeight(float height) {
        this.height = height;
    }

    public final String getAppName() {
            return appName;
    }

    public final String getEngineName() {
            return engineName;
    }

    public final void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public final boolean isDebug() {
        return this.debug;
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    public GameConfig() {
        // The app name is read from FontManager.Constants once, at construction, and has no
        // setter. The engine name default holds until setEngineName replaces it.
        this.appName = FontManager.Constants.getAppName();
        this.engineName = "PyramidEngine";
    }
}
