package com.jalvavio.boatsandbanners.boardview;

import static com.jalvavio.EngineFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.jalvavio.boatsandbanners.BoatsAndBannersGame;
import com.jalvavio.boatsandbanners.FreshStart;
import com.jalvavio.boatsandbanners.ai.AiDifficulties.Difficulty;
import com.jalvavio.boatsandbanners.app.AppState;
import com.jalvavio.boatsandbanners.board.objects.GameSession;
import com.jalvavio.boatsandbanners.board.objects.BoardObjects;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Resource;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Surface;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Terrain;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.UnitType;
import com.jalvavio.boatsandbanners.config.PlayerSetup;
import com.jalvavio.boatsandbanners.core.data.GameSettings;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter;
import com.jalvavio.engine.config.GameConfig;
import com.jalvavio.hex.HexTile;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.Scene;
import com.jalvavio.scene.widget.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game screen as the app opens it on the headless backend (450x800 pixels, 2 a unit), with a
 * new game of the stored setup, and every sound that plays recorded by name. A rule: the game
 * opens before each test.
 */
class HudFixture extends FreshStart {
    final List<String> played = new ArrayList<>();
    BoatsAndBannersGame app;

    HudFixture() {
        super(5);
    }

    @Override
    protected void before() {
        super.before();
        Audio audio = mock(Audio.class);
        when(audio.newSound(any())).thenAnswer(call -> {
            String key = ((FileHandle) call.getArgument(0)).nameWithoutExtension();
            Sound sound = mock(Sound.class);
            when(sound.play(anyFloat())).thenAnswer(play -> played.add(key) ? 1L : 0L);
            return sound;
        });
        Gdx.audio = audio;
        new GameSettings().setAppState(AppState.GAME);
        app = new BoatsAndBannersGame(new GameConfig(), () -> 0);
        app.setGameData(new PlayerSetup(PlayerState.Faction.BLUE, Difficulty.Easy, false));
        app.create();
        frames(60);
    }

    GamePresenter screen() {
        return (GamePresenter) app.getScreen();
    }

    GameSession session() {
        return (GameSession) app.getGame();
    }

    PlayerState human() {
        return session().getPlayers().get(0);
    }

    TileMap board() {
        return field(session(), "board");
    }

    GameHud hud() {
        return field(screen(), "hudLayer");
    }

    /** The scene in the HUD's slot: the HUD or what replaced it (pause, tech tree, results). */
    Scene hudSlot() {
        return screen().getLayouts()[hud().getSceneId()];
    }

    BoardObjects objects() {
        return field(session(), "objects");
    }

    Ship ship(UnitType type) {
        for (Ship s : objects().getUnits(human()))
            if (s.getType() == type)
                return s;
        return null;
    }

    /** Puts the ship on the water tile at once, as if it had sailed there and looked around. */
    void moveShip(Ship ship, HexTile to) {
        objects().moveUnit(ship.getPosition(), to);
        board().setUnit(ship.getPosition(), UnitType.NONE);
        board().setUnit(to, ship.getType());
        ship.setPosition(to);
        human().getInventory().markPath(ship, List.of(to), objects(), board());
        screen().onBoardChanged(board());
    }

    /** A new ship of the human's on the free water tile; it sails from next turn. */
    Ship launch(UnitType type, int tileId) {
        assertEquals(GameSession.SUCCESS, session().spawnUnit(type, tileId, human()));
        frames(2);
        return objects().getUnit(board().getGrid().getTile(tileId));
    }

    /**
     * The flagship goes next to free land with a resource and room for a dock beside the ship, and
     * plants the human's flag on it, which founds a colony there; returns the colony's tile.
     */
    int foundColony() {
        TileMap b = board();
        Ship flagship = ship(UnitType.FLAGSHIP);
        for (int id = 0; id < b.getGrid().getTileCount(); id++) {
            HexTile land = b.getGrid().getTile(id);
            if (b.getSurface(land) != Surface.LAND || b.getResource(land) == Resource.NONE || b.getOwner(land) != null || objects().getBuilding(land) != null)
                continue;
            List<HexTile> seas = new ArrayList<>();
            for (HexTile sea : land.getValidNeighbors())
                if (b.getSurface(sea) == Surface.WATER && b.getTerrain(sea) == Terrain.NONE && b.getUnit(sea) == UnitType.NONE)
                    seas.add(sea);
            if (seas.size() < 2)
                continue;
            moveShip(flagship, seas.get(seas.size() - 1));
            flagship.setAmmo(2);
            assertEquals(GameSession.SUCCESS, session().flagResource(flagship.getPosition().getTileId(), id));
            frames(40);
            return id;
        }
        throw new AssertionError("no free land with a resource");
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            app.render();
    }

    /** Frames with a game tick each, so the captains' turns play out at frame speed. */
    void until(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            session().update();
            app.render();
        }
        assertTrue("on " + app.getScreen() + ", sounds " + played, done.getAsBoolean());
    }

    /** A finger down and up on the middle of the widget; world widgets go through the camera. */
    void tap(Widget w) {
        Renderer r = app.getRenderer();
        float scale = app.getDisplay().getScale();
        float x = w.getCenterX() * scale, y = w.getCenterY() * scale;
        if (!w.isAbsolute()) {
            x = (x - r.getCameraX()) / r.getCameraZoom() + 225;
            y = (y - r.getCameraY()) / r.getCameraZoom() + 400;
        }
        app.getInput().touchDown((int) x, 800 - (int) y, 0, 0);
        app.getInput().touchUp((int) x, 800 - (int) y, 0, 0);
    }

    /** Scrolls the tile to the middle of the screen and taps it. */
    void tapTile(int tileId) {
        BoardView board = field(screen(), "tileLayer");
        Widget tile = board.getTileView(tileId);
        int scale = app.getDisplay().getScale();
        app.getRenderer().setCameraPosition((int) (tile.getCenterX() * scale), (int) (tile.getCenterY() * scale));
        tap(tile);
    }
}
