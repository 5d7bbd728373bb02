/*
 * Drives one frame per profile call: the game logic updates at most once every 1/60 second, while
 * the screen update and rendering run on every call. Both phases are timed in nanoseconds, and
 * frames are counted into a per-second rate.
 */
package com.jalvavio.engine.config;

import com.jalvavio.core.screens.Game;
import com.jalvavio.render.Renderer;
import com.jalvavio.ui.screen.LayeredScreen;

public class FrameProfiler {

    private float frameCount;
    private float fps;
    private final int historySize = 10;
    /**
     * Set at construction, so the first game update runs only after 1/60 second has passed.
     */
    private long lastTickNanos = System.nanoTime();
    private long lastFpsNanos = System.nanoTime();
    private long lastUpdateNanos;
    private long lastRenderNanos;
    private String label = "";
    private long updateNanos;
    private long renderNanos;

    // An update is due once per 1/60 of a second
    public final boolean isUpdateDue() {
        return System.nanoTime() - this.lastTickNanos > 16666666L;
    }

    public void profile(Game game, LayeredScreen screen, Renderer renderer) {
        if (this.isUpdateDue()) {
            this.updateNanos = System.nanoTime();
            game.update();
            this.updateNanos = System.nanoTime() - this.updateNanos;
            this.lastUpdateNanos = this.updateNanos;
            // Stamped after the update ends, so a 5 ms update spaces updates about 21.7 ms apart.
            this.lastTickNanos = System.nanoTime();
        }

        this.renderNanos = System.nanoTime();
        screen.updateScreen();
        renderer.renderFrame();

        this.renderNanos = System.nanoTime() - this.renderNanos;
        this.lastRenderNanos = this.renderNanos;
        ++this.frameCount;
        if (System.nanoTime() - this.lastFpsNanos > 1000000000L) {
            this.lastFpsNanos = System.nanoTime();
            // Holds the number of frames counted in the last window of just over a second.
            this.fps = this.frameCount;
            this.frameCount = 0;
        }
    }
}
