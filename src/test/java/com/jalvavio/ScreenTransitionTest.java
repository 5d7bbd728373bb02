/*
 * Starts a transition on a screen and renders until the app installs another screen, checking a
 * layer icon's fade at the midpoint and at the end. The first screen is built with Screen.class,
 * and the test expects the new screen to be a Screen.
 */
package com.jalvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.jalvavio.EngineFixture.Layer;
import com.jalvavio.EngineFixture.Screen;
import com.jalvavio.core.GameApp;
import com.jalvavio.core.screens.Game;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.WidgetFactory;

import org.junit.Test;

public class ScreenTransitionTest {

    @Test
    public void transitionFadesOutAndInstallsTheNextScreen() {
        GameApp app = EngineFixture.start();
        app.setGame(new Game() {
            @Override
            public void update() {}
        });
        Screen first = new Screen(app, Screen.class);
        app.setScreen(first);
        IconActor logo = new WidgetFactory(app).createIcon("logo");
        new Layer(2, first, logo);

        first.beginTransition();
        int frames = 0;
        // The 40-frame cap ends the loop if the screen never changes.
        while (app.getScreen() == first && frames < 40) {
            app.render();
            if (++frames == 15)
                assertEquals(0.5f, logo.getAlpha(), 0.05f);
        }
        // Half a second at 60 frames a second.
        assertEquals(30, frames, 1);
        assertEquals(0f, logo.getAlpha(), 0f);
        assertNotSame(first, app.getScreen());
        assertTrue(app.getScreen() instanceof Screen);
    }
}
