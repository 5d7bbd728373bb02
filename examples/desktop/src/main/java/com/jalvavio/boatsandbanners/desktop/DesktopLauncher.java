package com.jalvavio.boatsandbanners.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.jalvavio.boatsandbanners.BoatsAndBannersGame;
import com.jalvavio.engine.config.GameConfig;

/**
 * Starts the game in a desktop window, with the GameConfig of AndroidLauncher and no ad banner.
 */
public final class DesktopLauncher {

    public static void main(String[] args) {
        GameConfig config = new GameConfig();
        config.setWidth(225.0F);
        config.setHeight(400.0F);
        config.setEngineName("boats-banners");
        config.setDebug(false);

        // Twice the game's 225x400 (9:16), so every unit is two pixels.
        Lwjgl3ApplicationConfiguration window = new Lwjgl3ApplicationConfiguration();
        window.setWindowedMode(450, 800);
        window.setResizable(false);
        new Lwjgl3Application(new BoatsAndBannersGame(config, () -> 0), window);
    }
}
