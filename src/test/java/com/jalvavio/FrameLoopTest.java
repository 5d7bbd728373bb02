/*
 * Checks the app's frame loop on the fixture engine. Creating a GameApp should set up display
 * scale, input and fonts. After that, render calls should drive the game's update no more than
 * once per 16.67 ms frame, while every render clears the screen and draws all layers. A second
 * test checks that a widget brought into view by small camera moves is drawn once. Each test calls
 * EngineFixture.start before building app objects, and the updates counter is shared by the
 * anonymous Game and the assertions.
 */
package com.jalvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.jalvavio.EngineFixture.Layer;
import com.jalvavio.EngineFixture.Probe;
import com.jalvavio.EngineFixture.Screen;
import com.jalvavio.core.GameApp;
import com.jalvavio.core.screens.Game;
import com.jalvavio.engine.config.GameConfig;
import com.jalvavio.render.Renderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FrameLoopTest {

    /**
     * Incremented by the anonymous Game's update; the throttle assertions compare it with elapsed
     * time.
     */
    private int updates;

    @Test
    public void createSetsUpTheAppAndRenderUpdatesAtMostSixtyTimesASecond() throws Exception {
        EngineFixture.start();
        GameApp app = new GameApp(new GameConfig());
        app.create();
        // 450x800 pixels on a 225x400 layout: 2 pixels per unit.
        assertEquals(2, app.getDisplay().getScale());
        assertEquals(400f, app.getDisplay().getHeight(), 0f);
        verify(Gdx.input).setInputProcessor(app.getInput());
        assertTrue(app.getFonts().getFont(7).getData().hasGlyph('A'));

        app.setGame(new Game() {
            @Override
            public void update() {
                updates++;
            }
        });
        Screen screen = new Screen(app);
        app.setScreen(screen);
        List<Probe> drawn = new ArrayList<>();
        Probe top = new Probe(app, drawn), bottom = new Probe(app, drawn);
        new Layer(0, screen, top);
        new Layer(Renderer.getMenuLayer(), screen, bottom);
        // Drops the GL calls made during setup, so the glClear count below covers only the eleven
        // renders.
        clearInvocations(Gdx.gl);

        // Sleeping 20 ms, more than one 16.67 ms frame, makes sure an update is due on the first
        // render.
        Thread.sleep(20);
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++)
            app.render();
        long elapsed = System.nanoTime() - start;
        // Allows the first update plus at most one per full 16,666,666 ns of elapsed time. For
        // example, if the ten renders took 5 ms, elapsed / 16_666_666L is 0, so exactly one update
        // passes.
        assertTrue(updates >= 1 && updates <= 1 + elapsed / 16_666_666L);
        int before = updates;
        // Another 20 ms pause lets a full frame pass, so the single next render must update
        // exactly once.
        Thread.sleep(20);
        app.render();
        assertEquals(before + 1, updates);

        // Every frame clears the screen and draws the menu layer first, layer 0 last.
        verify(Gdx.gl, times(11)).glClear(anyInt());
        // Two probes drawn on each of 11 frames give 22 entries; the first two show the order
        // within a frame.
        assertEquals(22, drawn.size());
        assertEquals(Arrays.asList(bottom, top), drawn.subList(0, 2));
    }

    @Test
    public void aWidgetComingIntoViewIsDrawnOnceAfterSmallCameraMoves() {
        GameApp app = EngineFixture.start();
        Renderer renderer = app.getRenderer();
        Screen screen = new Screen(app);
        List<Probe> drawn = new ArrayList<>();
        Probe probe = new Probe(app, drawn);
        probe.setSize(10, 10);
        // Just right of the view and its eighth-width margin with the camera at (2000, 2000).
        probe.setPosition(1145, 1000);
        new Layer(Renderer.getHudLayer(), screen, probe);
        // The camera is set far away and then back, so the two small moves below start from (2000,
        // 2000).
        renderer.setCameraPosition(5000, 5000);
        renderer.setCameraPosition(2000, 2000);

        // Two moves of 10 pixels, each short of a full refresh; the first brings it into view.
        renderer.moveCamera(10, 0);
        renderer.moveCamera(10, 0);
        // One frame after both moves should draw the probe exactly once, not once per move.
        renderer.renderFrame();
        assertEquals(Arrays.asList(probe), drawn);
    }
}
