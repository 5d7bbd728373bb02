/*
 * Builds a ShipSprite on a started engine and a deep-stubbed mock BoardView, then drives it frame
 * by frame through fireActions. Each test reads back either a call the ship made on the board or
 * the state of a sprite it holds, which the fixture's field pulls out by name. JUnit makes a new
 * test instance per method, so each test gets a fresh ship, but Gdx.graphics is static and shared.
 */
package com.jalvavio.boatsandbanners.switchmaps;

import static com.jalvavio.EngineFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.EngineFixture;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.UnitType;
import com.jalvavio.boatsandbanners.boardview.BoardView;
import com.jalvavio.boatsandbanners.switchmaps.ship.ShipSprite;
import com.jalvavio.core.GameApp;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.WidgetFactory;

import java.util.List;

import org.junit.Test;

/** One ship's sprite on a board that only records what the sprite tells it. */
public class ShipSpriteTest {
    private final GameApp app = EngineFixture.start();
    private final BoardView board = mock(BoardView.class, RETURNS_DEEP_STUBS);
    private final ShipSprite ship = new ShipSprite(app.getDisplay(), app.getRenderer(), new WidgetFactory(app), UnitType.RAMSHIP, 0, board, false, 1);

    /**
     * One call to fireActions counts as one frame, so n is a frame count.
     */
    void frames(int n) {
        for (int i = 0; i < n; i++)
            ship.fireActions();
    }

    @Test
    public void aShipStoppedOnItsWayTakesTheLastTileOfItsPath() {
        // The waypoints and tile ids are paired by index: (40,0) goes with tile 7 and (80,0) with
        // tile 8.
        ship.addPath(List.of(new Vector2(40, 0), new Vector2(80, 0)), List.of(7, 8));
        frames(2);
        // The melee starts partway along the path, before the ship is known to have reached its
        // end.
        ship.startMelee(120, 0);
        // The board must be given the path's final tile, 8, and not tile 7 or wherever the ship
        // had got to.
        verify(board).placeUnitOnTile(ship, 8);
    }

    @Test
    public void aShipThatHasActedLowersItsSailsAgainAfterAHit() {
        MaskedAnimatedSprite hull = field(ship, "hullSprite");
        // Done for the turn: the sails come down.
        ship.lock();
        // Forty frames give the lowered-sail mask time to settle at 0.5 before it is read.
        frames(40);
        assertEquals(0.5f, hull.getMaskAlpha(), 0.001f);
        // The next captain's turn unlocks it, and a shot hits without sinking it.
        ship.unlock();
        ship.startAttack(false, 1, true, true);
        // Sixty frames let the hit play out, and the mask must end at the same 0.5.
        frames(60);
        assertEquals(0.5f, hull.getMaskAlpha(), 0.001f);
    }

    @Test
    public void above60FramesASecondTheFlagStillWavesOneFrameAtATime() {
        MaskedAnimatedSprite flag = field(ship, "flagshipFlag");
        // A delta of 1/120 s means two ticks per 60 Hz frame, which would tempt the flag to
        // advance on every tick.
        when(Gdx.graphics.getDeltaTime()).thenReturn(1 / 120f);
        try {
            int shown = flag.getCurrentFrame();
            int count = 0;
            boolean stepped = false;
            // 1500 ticks at 1/120 s come to 12.5 simulated seconds.
            for (int i = 0; i < 1500; i++) {
                ship.fireActions();
                boolean steps = flag.getCurrentFrame() != shown;
                // This fails if the flag's frame changed on two ticks in a row.
                assertFalse("two steps in a row at tick " + i, steps && stepped);
                count += steps ? 1 : 0;
                stepped = steps;
                shown = flag.getCurrentFrame();
            }
            // More than seven changes shows that the flag did keep moving.
            assertTrue(count > 7);
        } finally {
            // This puts back the shared 1/60 s delta so that later tests are not run at double
            // speed.
            when(Gdx.graphics.getDeltaTime()).thenReturn(1 / 60f);
        }
    }
}
