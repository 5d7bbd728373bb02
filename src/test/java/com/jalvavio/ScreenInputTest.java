/*
 * Feeds raw touch and key events to InputHandler and checks how a Screen routes them. A touch
 * should go to the topmost layer that consumes it, and a button should fire its press listener
 * only on release. Key presses and releases should reach the screen's overrides. Each button built
 * by the helper bumps its own slot in fired, so one array records which of the three fired.
 */
package com.jalvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.jalvavio.EngineFixture.Layer;
import com.jalvavio.EngineFixture.Screen;
import com.jalvavio.core.GameApp;
import com.jalvavio.core.resources.InputHandler;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.WidgetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScreenInputTest {

    /**
     * One press counter per button, indexed by the index passed to button().
     */
    private final int[] fired = new int[3];

    /**
     * Places a button at (x, y) in layout units, with a listener that increments fired[index].
     */
    private ButtonActor button(WidgetFactory factory, int index, float x, float y) {
        ButtonActor button = factory.createButton("ui_button_twitter");
        button.setPosition(x, y);
        button.setPressListener(() -> fired[index]++);
        return button;
    }

    @Test
    public void touchesReachTheTopmostConsumingLayerAndButtonsFireOnRelease() {
        GameApp app = EngineFixture.start();
        Screen screen = new Screen(app);
        app.setScreen(screen);
        WidgetFactory factory = new WidgetFactory(app);
        // Layer 0 is on top. Two buttons overlap at (10, 10); a third lies alone at (100, 100).
        ButtonActor top = button(factory, 0, 10, 10);
        new Layer(0, screen, top);
        new Layer(2, screen, button(factory, 1, 10, 10), button(factory, 2, 100, 100));
        InputHandler input = app.getInput();

        // Screen pixels, y down: 2 pixels per unit on an 800 pixel high screen.
        input.touchDown(40, 760, 0, 0);
        // The top button reports state 1 on touch down, before any release.
        assertEquals(1, top.getState());
        input.touchUp(40, 760, 0, 0);
        assertArrayEquals(new int[] {1, 0, 0}, fired);

        // Pixel (220, 580) is unit (110, 110), on the lone third button. A 4 pixel drag stays on
        // it and must not fire yet.
        input.touchDown(220, 580, 0, 0);
        input.touchDragged(224, 576, 0);
        assertArrayEquals(new int[] {1, 0, 0}, fired);
        input.touchUp(224, 576, 0, 0);
        assertArrayEquals(new int[] {1, 0, 1}, fired);
    }

    @Test
    public void keysReachTheScreenOnPressAndRelease() {
        GameApp app = EngineFixture.start();
        List<String> keys = new ArrayList<>();
        app.setScreen(new Screen(app) {
            @Override
            public boolean keyDown(int keyCode) {
                return keys.add("down " + keyCode);
            }

            @Override
            public boolean keyUp(int keyCode) {
                return keys.add("up " + keyCode);
            }
        });
        InputHandler input = app.getInput();
        assertTrue(input.keyDown(Input.Keys.SPACE));
        assertTrue(input.keyUp(Input.Keys.SPACE));
        // A second release of the same key returns false: only a release that follows a press
        // counts as handled.
        assertFalse(input.keyUp(Input.Keys.SPACE));
        assertEquals(Arrays.asList("down " + Input.Keys.SPACE, "up " + Input.Keys.SPACE), keys);
    }
}
