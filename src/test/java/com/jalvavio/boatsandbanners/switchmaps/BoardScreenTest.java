/*
 * Opens the real game on the headless backend and drives its board with simulated touches, with
 * every sound replaced by a mock that records its key. Helpers turn board coordinates into screen
 * pixels through the world camera, at 2 pixels a unit on a 450x800 screen with y flipped. They
 * find tiles by predicate and spawn ships through the rules engine. Each test checks the board
 * view, the overlay markers, the HUD hints and the camera against engine state read by reflection.
 * open must run first in every test, since it sets each field; calling it a second time relaunches
 * the app and loads the save.
 */
package com.jalvavio.boatsandbanners.switchmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Rectangle;
import com.jalvavio.EngineFixture;
import com.jalvavio.boatsandbanners.BoatsAndBannersGame;
import com.jalvavio.boatsandbanners.FreshStart;
import com.jalvavio.boatsandbanners.ai.AiDifficulties.Difficulty;
import com.jalvavio.boatsandbanners.board.objects.Balance;
import com.jalvavio.boatsandbanners.board.objects.BoardObjects;
import com.jalvavio.boatsandbanners.board.objects.GameSession;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.UnitType;
import com.jalvavio.boatsandbanners.boardview.BoardView;
import com.jalvavio.boatsandbanners.boardview.GameHud;
import com.jalvavio.boatsandbanners.boardview.UnitStatsOverlay;
import com.jalvavio.boatsandbanners.boardview.UnitStatsOverlay.ButtonType;
import com.jalvavio.boatsandbanners.config.PlayerSetup;
import com.jalvavio.boatsandbanners.core.data.GameSettings;
import com.jalvavio.boatsandbanners.entities.Garrison;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.switchmaps.ship.BoardTile;
import com.jalvavio.boatsandbanners.switchmaps.ship.BuildingTile;
import com.jalvavio.boatsandbanners.switchmaps.ship.ClickableTile;
import com.jalvavio.boatsandbanners.switchmaps.ship.ShipSprite;
import com.jalvavio.engine.config.GameConfig;
import com.jalvavio.hex.HexTile;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;

/**
 * The game screen's board as a player meets it: 450x800 pixels, 2 pixels a unit, the board under
 * the world camera. The rules engine answers every tap; scenes are set up through its own calls.
 */
public class BoardScreenTest {
    /**
     * The success code that spawnUnit, flagResource and buildStockade return.
     */
    static final String OK = GameSession.SUCCESS;

    BoatsAndBannersGame app;
    GamePresenter screen;
    BoardView board;
    UnitStatsOverlay overlay;
    GameHud hud;
    GameSession session;
    TileMap map;
    PlayerState human;
    PlayerState enemy;
    /**
     * Sound keys in the order the mocks were played; filled only after open swaps them in.
     */
    final List<String> played = new ArrayList<>();

    @Rule
    public final FreshStart fresh = new FreshStart(7);

    /** Launches the game and opens the game screen the way Embark does: a new game, or the save. */
    void open(boolean hints) {
        // The hint setting is stored before the app is built; with hints on, the first turn marks
        // the flagship with a HINT marker.
        new GameSettings().setHintsEnabled(hints);
        app = new BoatsAndBannersGame(new GameConfig(), () -> 0);
        app.create();
        // The sound map is reached by reflection. Each entry is replaced with a mock whose play
        // records its key and returns 1, because List.add returns true.
        Map<String, Sound> sounds = get(app.getSounds(), "sounds");
        for (String key : sounds.keySet()) {
            Sound sound = mock(Sound.class);
            when(sound.play(anyFloat())).then(call -> played.add(key) ? 1L : 0L);
            sounds.put(key, sound);
        }
        // When create() has already opened the game screen from a save, that screen is kept;
        // otherwise a new game is set up and opened. The first test uses this to reload.
        if (!(app.getScreen() instanceof GamePresenter)) {
            // Blue without its bonus, so no ship gains experience faster.
            app.setGameData(new PlayerSetup(PlayerState.Faction.BLUE, Difficulty.Medium, false));
            app.openGameScreen();
        }
        screen = (GamePresenter) app.getScreen();
        // Layouts are indexed by the Renderer's viewport constants.
        board = (BoardView) screen.getLayouts()[Renderer.boardViewport()];
        overlay = (UnitStatsOverlay) screen.getLayouts()[Renderer.overlayViewport()];
        hud = (GameHud) screen.getLayouts()[Renderer.hudViewport()];
        session = (GameSession) app.getGame();
        map = get(session, "board");
        // Seat 0 is the human, and seat 1 is the first rival.
        human = session.getPlayers().get(0);
        enemy = session.getPlayers().get(1);
        // The frames let the screen open and the camera settle.
        frames(40);
    }

    static <T> T get(Object owner, String name) {
        return EngineFixture.field(owner, name);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            app.render();
    }

    /** Frames until done; AI turns step on the real clock, so this may take a while. */
    void until(BooleanSupplier done) {
        // The limit is 120 seconds of real time, not a frame count, because AI turns step on the
        // clock; the assertion fails if done is still false.
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            app.render();
        assertTrue(done.getAsBoolean());
    }

    /**
     * A world x becomes pixels (×2), is shifted by the camera and offset by half the 450-pixel
     * width. Camera 500, x 260: 520 − 500 + 225 = 245.
     */
    int sx(float x) {
        return (int) (x * 2 - app.getRenderer().getCameraX() + 225);
    }

    int sy(float y) {
        // The same for y with half the height 400, then flipped, because touch y grows downward.
        // Camera 400, y 200: 400 − 400 + 400 = 400, and 800 − 400 = 400.
        return 800 - (int) (y * 2 - app.getRenderer().getCameraY() + 400);
    }

    /** Scrolls a board widget to the middle of the screen and taps it there. */
    void tap(Widget w) {
        // Centring the camera first keeps the widget on screen, so the press lands near 225,400.
        app.getRenderer().setCameraPosition((int) (w.getCenterX() * 2), (int) (w.getCenterY() * 2));
        press(sx(w.getCenterX()), sy(w.getCenterY()));
    }

    void tapTile(HexTile t) {
        tap(board.getTileView(t.getTileId()));
    }

    /** A HUD widget, drawn with the screen's own camera. */
    void tapUi(Widget w) {
        // HUD widgets ignore the world camera: only the ×2 scale and the y flip apply.
        press((int) (w.getCenterX() * 2), 800 - (int) (w.getCenterY() * 2));
    }

    void press(int x, int y) {
        // Down then up with no frame between them gives a tap, not a drag.
        app.getInput().touchDown(x, y, 0, 0);
        app.getInput().touchUp(x, y, 0, 0);
    }

    HexTile find(Predicate<HexTile> test) {
        for (int id = 0; id < map.getGrid().getTileCount(); id++)
            if (test.test(map.getGrid().getTile(id)))
                return map.getGrid().getTile(id);
        // fail throws, so callers never get null and need no checks.
        fail("no such tile");
        return null;
    }

    boolean free(HexTile t) {
        // Free water has no unit and no cargo; a null tile, as near returns when nothing matches,
        // counts as not free.
        return t != null && map.getSurface(t) == TileData.Surface.WATER && map.getUnit(t) == UnitType.NONE
                && map.getCollectible(t) == TileData.Collectible.NONE;
    }

    HexTile near(HexTile t, int distance, Predicate<HexTile> test) {
        // getTilesInRange also yields closer tiles, so the exact distance is checked. The first
        // match in range order wins, and null means none.
        for (HexTile o : map.getGrid().getTilesInRange(t, distance))
            if (o.distanceTo(t) == distance && test.test(o))
                return o;
        return null;
    }

    /** A ship launched by the rules engine, ready to act. */
    Ship spawn(UnitType type, HexTile at, PlayerState owner) {
        // A failed spawn stops the test here. refillAmmo gives the new ship its actions in this
        // turn.
        assertEquals(OK, session.spawnUnit(type, at.getTileId(), owner));
        Ship ship = ((BoardObjects) get(session, "objects")).getUnit(at);
        ship.refillAmmo();
        return ship;
    }

    Ship ship(PlayerState owner, UnitType type) {
        for (Ship s : ((BoardObjects) get(session, "objects")).getUnits(owner))
            if (s.getType() == type)
                return s;
        return null;
    }

    ShipSprite sprite(Ship ship) {
        // The view is matched by unit id. null means the ship has no view, which the tests use to
        // detect a sunk ship.
        for (ShipSprite s : this.<List<ShipSprite>>get(board, "unitViews"))
            if (s.getUnitId() == ship.getId())
                return s;
        return null;
    }

    BuildingTile object(HexTile t) {
        // tileObjects is indexed by tile id.
        return this.<List<BuildingTile>>get(board, "tileObjects").get(t.getTileId());
    }

    Map<BoardTile, ClickableTile> markers() {
        return get(overlay, "tileButtons");
    }

    ClickableTile marker(HexTile t) {
        // Markers are keyed by the tile's BoardTile view.
        return markers().get(board.getTileView(t.getTileId()));
    }

    ButtonType markerType(HexTile t) {
        ClickableTile m = marker(t);
        // A type is found only for an active marker whose icon name equals the type's label; with
        // no marker, an inactive marker or an unmatched icon the result is null.
        for (ButtonType type : ButtonType.values())
            if (m != null && m.isActive() && type.getLabel().equals(m.getIconName()))
                return type;
        return null;
    }

    String message() {
        TypewriterLabel text = get(overlay, "textSprite");
        return text.getText();
    }

    String hint() {
        // The hint dialog is kept in the field resourceBar. null means it is hidden.
        Widget dialog = get(hud, "resourceBar");
        return dialog.isActive() ? this.<TypewriterLabel>get(dialog, "title").getText() : null;
    }

    /** Taps the hint's "Ok!". */
    void closeHint() {
        tapUi(get(get(hud, "resourceBar"), "okButton"));
    }

    boolean barsShown() {
        // The stat bars count as shown exactly when their background is active.
        return this.<Widget>get(overlay, "statsBg").isActive();
    }

    int current() {
        // Index of the seat whose turn it is.
        return get(session, "current");
    }

    @Test
    public void theScreenOpensOnANewGameAndOnTheSaveWithTheCameraOnTheFlagship() {
        open(true);
        assertSame(board, screen.getLayouts()[Renderer.getHudLayer()]);
        assertTrue(board.isActive() && overlay.isActive() && hud.isActive());
        assertEquals(1, session.getTurn());
        assertEquals(0, current());
        // One tile view per tile, one ship view per ship.
        int tiles = map.getGrid().getTileCount();
        assertEquals(tiles, this.<List<?>>get(board, "tileViews").size());
        int ships = 0;
        for (PlayerState p : session.getPlayers())
            ships += ((BoardObjects) get(session, "objects")).getUnits(p).size();
        assertEquals(ships, this.<List<?>>get(board, "unitViews").size());
        // The first turn centres on the flagship, marks it with the first hint, plays no turn sound
        // and saves.
        Ship flagship = ship(human, UnitType.FLAGSHIP);
        BoardTile start = board.getTileView(flagship.getPosition().getTileId());
        // The camera is in pixels, so the tile centre is doubled; a tolerance of 2 allows for
        // rounding.
        assertEquals(start.getCenterX() * 2, app.getRenderer().getCameraX(), 2);
        assertEquals(start.getCenterY() * 2, app.getRenderer().getCameraY(), 2);
        assertEquals(ButtonType.HINT, markerType(flagship.getPosition()));
        assertFalse(played.contains("turn"));
        // The first turn writes the save to local storage.
        assertTrue(Gdx.files.local("saves/usr.sav").exists());
        // Tapping the flagship while it carries the HINT marker opens the first hint.
        tapTile(flagship.getPosition());
        assertEquals("Ahoy, Captain!", hint());

        // The next launch loads the save: the same ships on the same tiles.
        List<Integer> at = new ArrayList<>();
        // Tile ids are compared with containsAll both ways, so order does not count, and neither
        // do repeats.
        for (ShipSprite s : this.<List<ShipSprite>>get(board, "unitViews"))
            at.add(s.getActualTileID());
        // This time create() finds the save and opens the game screen itself.
        open(true);
        assertEquals(1, session.getTurn());
        List<Integer> loaded = new ArrayList<>();
        for (ShipSprite s : this.<List<ShipSprite>>get(board, "unitViews"))
            loaded.add(s.getActualTileID());
        assertTrue(loaded.containsAll(at) && at.containsAll(loaded));
        start = board.getTileView(ship(human, UnitType.FLAGSHIP).getPosition().getTileId());
        assertEquals(start.getCenterX() * 2, app.getRenderer().getCameraX(), 2);
    }

    @Test
    public void theBoardShowsTheSeaLandAndFogAndScrollsByDragAndGlidesToTaps() {
        open(false);
        for (int id = 0; id < map.getGrid().getTileCount(); id++) {
            HexTile t = map.getGrid().getTile(id);
            String image = this.<IconActor>get(board.getTileView(id), "tileImage").getAssetName();
            boolean coast = t.getValidNeighbors().stream().anyMatch(n -> map.getSurface(n) == TileData.Surface.LAND);
            // Water next to any land uses the coast image, other water the deep one; non-water
            // with WATER_ROCKS terrain uses rocks, and other land its climate's name. startsWith
            // allows any suffix.
            String expected = map.getSurface(t) == TileData.Surface.WATER ? (coast ? "tile_water_v" : "tile_water_deep")
                    : map.getTerrain(t) == TileData.Terrain.WATER_ROCKS ? "tile_water_rocks_v"
                    : "tile_land_" + map.getClimate(t).name().toLowerCase();
            assertTrue(image + " for " + expected, image.startsWith(expected));
            // Unexplored tiles are hidden; cargo floats where the rules put it.
            assertEquals(human.getInventory().isExplored(id), board.getTileView(id).isActive());
            assertEquals(map.getCollectible(t), object(t).getFlotsamType());
            if (human.getInventory().isExplored(id))
                assertEquals(map.getBuilding(t) != TileData.Building.NONE, object(t).getBuildingSprite() != null);
        }

        // A drag moves the camera, keeps gliding after the release and selects nothing.
        Ship flagship = ship(human, UnitType.FLAGSHIP);
        BoardTile tile = board.getTileView(flagship.getPosition().getTileId());
        app.getRenderer().setCameraPosition((int) (tile.getCenterX() * 2), (int) (tile.getCenterY() * 2));
        float x = app.getRenderer().getCameraX();
        // Down at the centre of the screen, five drags of 12 pixels to the left with a frame each,
        // so the finger moves 60 pixels; the camera moves 60 to the right.
        app.getInput().touchDown(225, 400, 0, 0);
        for (int i = 1; i <= 5; i++) {
            app.getInput().touchDragged(225 - 12 * i, 400, 0);
            frames(1);
        }
        app.getInput().touchUp(165, 400, 0, 0);
        assertEquals(x + 60, app.getRenderer().getCameraX(), 1);
        frames(30);
        // Thirty frames after the release the camera has moved more than 70, so the drag carries
        // on after the finger lifts.
        assertTrue(app.getRenderer().getCameraX() > x + 70);
        assertTrue(markers().isEmpty());
        assertFalse(barsShown());

        // A tap glides the camera to the tapped tile.
        HexTile water = near(flagship.getPosition(), 2, this::free);
        BoardTile target = board.getTileView(water.getTileId());
        // The camera is put 100 pixels right of the target before the tap.
        app.getRenderer().setCameraPosition((int) (target.getCenterX() * 2) + 100, (int) (target.getCenterY() * 2));
        press(sx(target.getCenterX()), sy(target.getCenterY()));
        frames(2);
        // Two frames later it is still more than 20 pixels away, so the camera glides rather than
        // jumps.
        assertTrue(Math.abs(app.getRenderer().getCameraX() - target.getCenterX() * 2) > 20);
        frames(60);
        assertEquals(target.getCenterX() * 2, app.getRenderer().getCameraX(), 2);
        assertTrue(played.contains("clickwater1") || played.contains("clickwater2"));
    }

    @Test
    public void tappingAnOwnShipShowsItsMarkersReachAndBarsAndTappingAwayClearsThem() {
        open(false);
        Ship scout = ship(human, UnitType.SCOUTSHIP);
        tapTile(scout.getPosition());
        assertTrue(played.contains("select"));
        assertTrue(barsShown());
        int moves = 0;
        for (int id = 0; id < map.getGrid().getTileCount(); id++) {
            HexTile t = map.getGrid().getTile(id);
            // The expected reach is explored empty water within ammo hexes, whose path around land
            // is no longer than the ammo. Each such tile, and no other, gets a MOVE marker and an
            // overlay.
            boolean reach = map.getSurface(t) == TileData.Surface.WATER && map.getUnit(t) == UnitType.NONE && human.getInventory().isExplored(id)
                    && t.distanceTo(scout.getPosition()) <= scout.getAmmo()
                    && map.getGrid().findPath(scout.getPosition(), t, TileData.Surface.LAND.getIndex()).size() <= scout.getAmmo();
            assertEquals("tile " + id, reach, markerType(t) == ButtonType.MOVE);
            if (reach) {
                moves++;
                assertNotNull(object(t).getOverlay());
            }
        }
        assertTrue(moves > 0);
        assertNotNull(object(scout.getPosition()).getOverlay());
        IconActor reachIcon = get(board, "moveIcon");
        frames(40);
        // The reach icon fades in over 40 frames, and after the clearing tap it fades back to 0.
        assertTrue(reachIcon.getAlpha() > 0.9f);

        // A tap on open water elsewhere clears them.
        tapTile(find(t -> human.getInventory().isExplored(t.getTileId()) && marker(t) == null && map.getUnit(t) == UnitType.NONE));
        assertFalse(barsShown());
        assertTrue(markers().isEmpty());
        frames(40);
        assertEquals(0, reachIcon.getAlpha(), 0.01);
    }

    @Test
    public void aMoveMarkerSailsTheShipAlongItsPathAndPicksUpTheCargo() {
        open(false);
        // A tile qualifies if some free water exactly two away reaches it by a two-step path.
        Predicate<HexTile> twoSteps = t -> near(t, 2, w -> free(w) && map.getGrid().findPath(w, t, 1).size() == 2) != null;
        HexTile cargo = find(t -> map.getCollectible(t) != TileData.Collectible.NONE && twoSteps.test(t));
        Garrison goods = ((BoardObjects) get(session, "objects")).getCollectable(cargo);
        HexTile from = near(cargo, 2, w -> free(w) && map.getGrid().findPath(w, cargo, 1).size() == 2);
        // The scout starts two steps from the cargo, so the cargo tile is in its MOVE reach.
        Ship scout = spawn(UnitType.SCOUTSHIP, from, human);
        int explored = human.getInventory().getExploredCount();
        int before = human.getWood() + human.getCloth() + human.getFlags();
        tapTile(from);
        assertEquals(ButtonType.MOVE, markerType(cargo));
        tap(marker(cargo));
        // The engine moves the ship at once; the sprite follows in an animation.
        assertSame(cargo, scout.getPosition());
        assertTrue(played.contains("shipmove1") || played.contains("shipmove2"));
        ShipSprite sprite = sprite(scout);
        BoardTile end = board.getTileView(cargo.getTileId());
        frames(200);
        // After 200 frames the sprite's left edge lies half its width left of the tile centre.
        assertEquals(end.getCenterX() - sprite.getHalfWidth(), sprite.getX(), 0.5);
        assertEquals(cargo.getTileId(), sprite.getActualTileID());
        // The message shows the cargo's amount, but a flag adds 1 to the total. Flag cargo of 3
        // shows "+3 Flag!" and raises the sum by 1.
        String kind = goods.getType() == TileData.Collectible.FLOTSAM_WOOD ? "Wood" : goods.getType() == TileData.Collectible.FLOTSAM_CLOTH ? "Cloth" : "Flag";
        int amount = goods.getType() == TileData.Collectible.FLOTSAM_FLAG ? 1 : goods.getAmount();
        assertEquals("+" + goods.getAmount() + " " + kind + "!", message());
        assertEquals(before + amount, human.getWood() + human.getCloth() + human.getFlags());
        // The floating cargo is cleared from the tile 130 frames later.
        frames(130);
        assertFalse(object(cargo).hasFlotsam());
        // The fog lifts over what the ship now sees.
        assertTrue(human.getInventory().getExploredCount() >= explored);
        for (int id = 0; id < map.getGrid().getTileCount(); id++)
            assertEquals(human.getInventory().isExplored(id), board.getTileView(id).isActive());
    }

    @Test
    public void anAttackMarkerRamsTheEnemyWhoSinksAndTheShipLevelsUp() {
        open(false);
        // More than four hexes from the flagship, so the flagship takes no part.
        HexTile a = find(t -> free(t) && near(t, 1, this::free) != null && t.distanceTo(ship(human, UnitType.FLAGSHIP).getPosition()) > 4);
        Ship ram = spawn(UnitType.RAMSHIP, a, human);
        HexTile b = near(a, 1, this::free);
        Ship prey = spawn(UnitType.SCOUTSHIP, b, enemy);
        // With 10 XP this kill raises the ram to level 2, which plays levelup.
        ram.setXp(10);
        frames(40);
        tapTile(a);
        assertEquals(ButtonType.ATK, markerType(b));
        ShipSprite attacker = sprite(ram);
        ShipSprite target = sprite(prey);
        float x = attacker.getX(), y = attacker.getY();
        tap(marker(b));
        // The engine resolves the hit at the tap; what follows is animation.
        assertEquals(0, prey.getHull());
        frames(3);
        // The sprite lunges within 3 frames and is back at its starting y after 60.
        assertTrue(attacker.getX() != x || attacker.getY() != y);
        assertTrue(played.contains("attackmelee") && played.contains("levelup"));
        frames(60);
        assertEquals(y, attacker.getY(), 0.01);
        assertEquals("-3 HP", message());
        assertTrue(played.contains("attackimpact1") || played.contains("attackimpact2"));
        frames(150);
        // After 150 more frames the sink sound has played and the prey's view is removed.
        assertTrue(played.contains("shipsink2"));
        assertNull(sprite(prey));
        assertFalse(target.isActive());

        // Level 2: the ship flashes until the perk chosen in the level-up panel applies.
        assertTrue(this.<com.jalvavio.ui.tween.Tween>get(attacker, "flashTween").isRunning());
        // The level-up panel is kept in the field unitBar.
        Widget panel = get(hud, "unitBar");
        assertTrue(panel.isActive());
        List<Balance.Upgrade> offered = get(panel, "perks");
        // Declining still grants the first perk offered, spends the perk point and stops the
        // flash.
        tapUi(get(panel, "declineButton"));
        assertTrue(ram.getPerks().contains(offered.get(0)));
        assertEquals(0, ram.getPerkPoints());
        assertFalse(this.<com.jalvavio.ui.tween.Tween>get(attacker, "flashTween").isRunning());
        assertEquals("gained Perk!", message());
    }

    @Test
    public void theArtilleryThrowsItsShotAtShipsAndKnocksDownAStockade() {
        open(false);
        // An enemy colony with a stockade, made in the enemy's turn.
        Predicate<HexTile> shore = w -> free(w) && near(w, 1, this::free) != null;
        // flagResource and buildStockade take no player, so they are called while seat 1 is
        // current.
        screen.endTurnActions();
        assertEquals(1, current());
        // The site needs free water next to it for the founder, a shore tile two away for the
        // artillery, and distance from the human's flagship.
        HexTile site = find(t -> map.getResource(t) != TileData.Resource.NONE && map.getOwner(t) == null
                && map.getBuilding(t) == TileData.Building.NONE && near(t, 1, this::free) != null && near(t, 2, shore) != null
                && t.distanceTo(ship(human, UnitType.FLAGSHIP).getPosition()) > 6);
        Ship founder = spawn(UnitType.FLAGSHIP, near(site, 1, this::free), enemy);
        assertEquals(OK, session.flagResource(founder.getPosition().getTileId(), site.getTileId()));
        // Wood for the stockade.
        enemy.addResource(TileData.Resource.WOOD, 20);
        assertEquals(OK, session.buildStockade(site.getTileId()));
        // The AI turns play out on the real clock until seat 0 is current on turn 2.
        until(() -> session.getTurn() == 2 && current() == 0);
        Building colony = ((BoardObjects) get(session, "objects")).getBuilding(site);
        // The colony starts the human's turn with one supply, which a single hit removes.
        assertEquals(1, colony.getSupplies());

        HexTile d = near(site, 2, shore);
        Ship arty = spawn(UnitType.ARTYSHIP, d, human);
        arty.addPerk(Balance.Upgrade.PERFECT_AIM);
        frames(40);
        assertNotNull(object(site).getStockade());
        tapTile(d);
        // The message reports the occupant's slot and the site's visibility when the marker is
        // missing.
        assertNotNull("no marker on the colony " + colony.getOccupant().getSlot() + " " + human.getInventory().isVisible(site.getTileId()), marker(site));
        // The icon name is compared directly, not through markerType.
        assertEquals(ButtonType.ATK_RANGE_BUILDING.getLabel(), marker(site).getIconName());
        tap(marker(site));
        // The supply is gone at the tap; the stockade sprite goes once the 200 frames have run.
        assertEquals(0, colony.getSupplies());
        assertTrue(played.contains("treb_atk"));
        frames(200);
        assertNull(object(site).getStockade());

        // At a ship the shot lands with a hit.
        HexTile e = near(d, 1, this::free);
        Ship prey = spawn(UnitType.FLAGSHIP, e, enemy);
        // The first shot spent its actions.
        arty.refillAmmo();
        frames(40);
        tapTile(d);
        assertEquals(ButtonType.ATK_RANGE.getLabel(), marker(e).getIconName());
        tap(marker(e));
        // The hull drops at once; the "-2 HP" message comes after the animation.
        assertEquals(3, prey.getHull());
        Object trail = get(sprite(arty), "trail");
        frames(20);
        // The shot's trail is running while the projectile flies.
        assertTrue(this.<Boolean>get(trail, "running"));
        frames(200);
        assertTrue(played.contains("treb_impact"));
        assertEquals("-2 HP", message());
    }

    @Test
    public void flagAndOutpostMarkersFoundAColonyRaiseAnOutpostOrShowWhyNot() {
        open(false);
        // Resource land that nobody owns, with no building and free water next to it.
        HexTile site = find(t -> map.getResource(t) != TileData.Resource.NONE && map.getOwner(t) == null
                && map.getBuilding(t) == TileData.Building.NONE && near(t, 1, this::free) != null);
        HexTile water = near(site, 1, this::free);
        Ship flagship = spawn(UnitType.FLAGSHIP, water, human);
        tapTile(water);
        assertEquals(ButtonType.FLAG, markerType(site));
        tap(marker(site));
        // The engine founds the colony at once; its base sprite and flag appear once frames have
        // run.
        assertEquals(TileData.Building.BASE, map.getBuilding(site));
        assertTrue(played.contains("build"));
        frames(40);
        assertEquals("building_base", object(site).getBuildingSprite().getAssetName());
        assertNotNull(get(object(site), "flag"));

        // With Fortification researched, bare land by a flagship takes an outpost; land next to a
        // resource refuses one and says why.
        ((Boolean[]) get(human, "techs"))[Balance.Tech.TECH_2.ordinal()] = true;
        // TECH_2 is set directly in the line above, and a flag and 10 wood are added before the
        // outpost is tried.
        human.addResource(TileData.Resource.WOOD, 10);
        human.collect(TileData.Collectible.FLOTSAM_FLAG, 1);
        // Plain land with no resource, building or owner.
        Predicate<HexTile> land = t -> map.getSurface(t) == TileData.Surface.LAND && map.getTerrain(t) == TileData.Terrain.NONE
                && map.getResource(t) == TileData.Resource.NONE
                && map.getBuilding(t) == TileData.Building.NONE && map.getOwner(t) == null;
        // Bare land also has no neighbour with a resource or a building; the refused tile is plain
        // land that fails this test.
        Predicate<HexTile> bareLand = land.and(t -> t.getValidNeighbors().stream()
                .noneMatch(n -> map.getResource(n) != TileData.Resource.NONE || map.getBuilding(n) != TileData.Building.NONE));
        // Free water next to both kinds of land, so one flagship sees both markers.
        HexTile by = find(w -> free(w) && near(w, 1, bareLand) != null && near(w, 1, land.and(bareLand.negate())) != null);
        HexTile bare = near(by, 1, bareLand);
        HexTile refused = near(by, 1, land.and(bareLand.negate()));
        spawn(UnitType.FLAGSHIP, by, human);
        tapTile(by);
        // The refused tile gets TOWER_X. Tapping it opens the "Outpost" hint, and its Ok button
        // hides it again.
        assertEquals(ButtonType.TOWER_X, markerType(refused));
        tap(marker(refused));
        assertEquals("Outpost", hint());
        closeHint();
        assertNull(hint());
        assertEquals(ButtonType.TOWER, markerType(bare));
        tap(marker(bare));
        // The outpost is set on the map at the tap; its sprite follows after 40 frames.
        assertEquals(TileData.Building.TOWER, map.getBuilding(bare));
        frames(40);
        assertEquals("building_outpost", object(bare).getBuildingSprite().getAssetName());
    }

    @Test
    public void endTurnPlaysTheCaptainsTurnsOnTheBoardAndHandsTheNextTurnBack() {
        open(false);
        Ship scout = ship(human, UnitType.SCOUTSHIP);
        // An enemy ram right next to the human's scout.
        HexTile next = near(scout.getPosition(), 1, this::free);
        Ship raider = spawn(UnitType.RAMSHIP, next, enemy);
        frames(40);
        Map<Ship, Integer> at = new HashMap<>();
        for (PlayerState p : session.getPlayers())
            for (Ship s : ((BoardObjects) get(session, "objects")).getUnits(p))
                at.put(s, s.getPosition().getTileId());
        // Cleared so that "turn" can only come from this hand-back.
        played.clear();
        Ship flagship = ship(human, UnitType.FLAGSHIP);
        BoardTile home = board.getTileView(flagship.getPosition().getTileId());
        // The camera is moved 300 pixels away to show that it returns to the flagship.
        app.getRenderer().setCameraPosition((int) (home.getCenterX() * 2) + 300, (int) (home.getCenterY() * 2) + 300);
        tapUi(get(hud, "endTurnButton"));
        // Seat 1 is current right after the tap, and until waits for seat 0.
        assertEquals(1, current());
        until(() -> current() == 0);
        frames(60);
        // Every captain sailed (the ram next to the scout may have struck), and each ship's view
        // stands on its ship's tile.
        int moved = 0;
        for (Map.Entry<Ship, Integer> e : at.entrySet()) {
            Ship s = e.getKey();
            // Counts the ships whose tile changed; a ship whose hull is 0 must have no view.
            moved += s.getPosition().getTileId() != e.getValue() ? 1 : 0;
            if (s.getHull() > 0)
                assertEquals(s.getPosition().getTileId(), sprite(s).getActualTileID());
            else
                assertNull(sprite(s));
        }
        assertTrue(moved > 0);
        // The human's second turn: its sound, the counter, the camera back on the flagship, and a
        // ship that can act again.
        assertEquals(2, session.getTurn());
        assertTrue(played.contains("turn"));
        assertEquals("2       2", this.<TypewriterLabel>get(get(hud, "endTurnButton"), "label").getText());
        // The camera is back on the flagship's tile.
        assertEquals(home.getCenterX() * 2, app.getRenderer().getCameraX(), 2);
        tapTile(flagship.getPosition());
        assertTrue(barsShown() && !markers().isEmpty());
    }

    @Test
    public void markersFollowTheShipTypeAndItsActionsLeft() {
        open(false);
        // The artillery ship shoots at enemies next to it or two away; a ram only rams the one by it.
        HexTile a = find(t -> free(t) && near(t, 1, this::free) != null && near(t, 2, this::free) != null);
        HexTile r = find(t -> free(t) && t.distanceTo(a) > 4 && near(t, 1, this::free) != null && near(t, 2, this::free) != null);
        // Enemies in order: next to a, two from a, next to r, two from r.
        HexTile[] enemies = {near(a, 1, this::free), near(a, 2, this::free), near(r, 1, this::free), near(r, 2, this::free)};
        Ship arty = spawn(UnitType.ARTYSHIP, a, human);
        Ship ram = spawn(UnitType.RAMSHIP, r, human);
        for (HexTile t : enemies)
            spawn(UnitType.SCOUTSHIP, t, enemy);
        frames(40);
        tapTile(a);
        // The artillery marks enemies both next to it and two away with the ranged icon.
        assertEquals(ButtonType.ATK_RANGE.getLabel(), marker(enemies[0]).getIconName());
        assertEquals(ButtonType.ATK_RANGE.getLabel(), marker(enemies[1]).getIconName());
        tapTile(r);
        assertEquals(ButtonType.ATK, markerType(enemies[2]));
        // The ram gets no marker at distance 2.
        assertNull(marker(enemies[3]));
        // With its actions spent, or a perk to choose, a ship shows its bars but no markers.
        arty.setAmmo(0);
        tapTile(a);
        assertTrue(barsShown() && markers().isEmpty());
        ram.setPerkPoints(1);
        tapTile(r);
        assertTrue(barsShown() && markers().isEmpty());
    }

    @Test
    public void refusedFlagsShowTheHintForTheirReason() {
        open(false);
        // A site with at least two free water neighbours, one for each ship.
        HexTile site = find(t -> map.getResource(t) != TileData.Resource.NONE && map.getOwner(t) == null
                && map.getBuilding(t) == TileData.Building.NONE && t.getValidNeighbors().stream().filter(this::free).count() >= 2);
        HexTile w1 = near(site, 1, this::free);
        spawn(UnitType.SCOUTSHIP, w1, human);
        // The scout now stands on w1, so free() excludes it and w2 is a different tile.
        HexTile w2 = near(site, 1, this::free);
        spawn(UnitType.FLAGSHIP, w2, human);
        // A scout cannot plant flags yet.
        tapTile(w1);
        // The scout gets FLAG_X, and the tap opens the "Flags" hint.
        assertEquals(ButtonType.FLAG_X, markerType(site));
        tap(marker(site));
        assertEquals("Flags", hint());
        closeHint();
        // A flagship can, but not without flags.
        while (human.getFlags() > 0)
            human.removeFlag();
        // The flagship is emptied of flags just above, and now gets FLAG_X too, with a different
        // hint.
        tapTile(w2);
        assertEquals(ButtonType.FLAG_X, markerType(site));
        tap(marker(site));
        assertEquals("No Flags!", hint());
        assertEquals(TileData.Building.NONE, map.getBuilding(site));
    }

    @Test
    public void aShipWithNoCaptainGetsItsMarkersWithoutAFlag() {
        open(false);
        Predicate<HexTile> resource = t -> map.getSurface(t) == TileData.Surface.LAND && map.getResource(t) != TileData.Resource.NONE;
        // Free water next to resource land, with free water two away for the enemy scout.
        HexTile at = find(t -> free(t) && near(t, 1, resource) != null && near(t, 2, this::free) != null);
        spawn(UnitType.SCOUTSHIP, near(at, 2, this::free), enemy);
        BoardObjects objects = get(session, "objects");
        // A ship with a null owner, never spawned, is passed straight to the screen with the
        // engine's unit and building maps.
        screen.onUnitsChanged(new Ship(999, UnitType.RAMSHIP, null, at, map), map, objects.getUnitsMap(), objects.getBuildingsMap());
        assertEquals(ButtonType.FLAG_X, markerType(near(at, 1, resource)));
    }

    @Test
    public void aRefusedShipBuildSaysWhyRatherThanThatTheDockIsFull() {
        open(false);
        HexTile site = find(t -> map.getResource(t) != TileData.Resource.NONE && map.getOwner(t) == null
                && map.getBuilding(t) == TileData.Building.NONE && near(t, 1, this::free) != null);
        Ship founder = spawn(UnitType.FLAGSHIP, near(site, 1, this::free), human);
        // The colony is founded; buildUnit then asks it for a flagship while the human already has
        // one.
        assertEquals(OK, session.flagResource(founder.getPosition().getTileId(), site.getTileId()));
        screen.buildUnit(site.getTileId(), UnitType.FLAGSHIP);
        assertEquals("flagship exists", message());
    }

    @Test
    public void theCameraCentresOnTheBoardAndGlidesToATapEasingInAndOut() {
        open(false);
        board.centerCamera();
        Rectangle bounds = app.getRenderer().getWorldBounds();
        // centerCamera puts the camera on the centre of the world bounds.
        assertEquals(bounds.x + bounds.width / 2, app.getRenderer().getCameraX(), 2);
        assertEquals(bounds.y + bounds.height / 2, app.getRenderer().getCameraY(), 2);

        // The glide starts slowly, speeds up and slows down again before it arrives.
        BoardTile target = board.getTileView(ship(human, UnitType.FLAGSHIP).getPosition().getTileId());
        // The camera starts 300 pixels right of the target.
        app.getRenderer().setCameraPosition((int) (target.getCenterX() * 2) + 300, (int) (target.getCenterY() * 2));
        press(sx(target.getCenterX()), sy(target.getCenterY()));
        List<Float> steps = new ArrayList<>();
        // Records, each frame, how far the camera moved left, for 45 frames.
        for (float x = app.getRenderer().getCameraX(); steps.size() < 45; x = app.getRenderer().getCameraX()) {
            frames(1);
            steps.add(x - app.getRenderer().getCameraX());
        }
        float fastest = steps.stream().max(Float::compare).get();
        int peak = steps.indexOf(fastest);
        // Slow start and slow end: the second step and the step 15 after the peak are below half
        // the fastest. The peak has to fall within the first 30 steps, or the index runs past the
        // list.
        assertTrue(steps.toString(), steps.get(1) < fastest / 2 && steps.get(peak + 15) < fastest / 2);
        assertEquals(target.getCenterX() * 2, app.getRenderer().getCameraX(), 2);
    }

    @Test
    public void aBuildingGoneFromAnOwnedTileTakesItsFlagAlong() {
        open(false);
        HexTile site = find(t -> map.getResource(t) != TileData.Resource.NONE && map.getOwner(t) == null
                && map.getBuilding(t) == TileData.Building.NONE && near(t, 1, this::free) != null);
        HexTile water = near(site, 1, this::free);
        spawn(UnitType.FLAGSHIP, water, human);
        assertEquals(OK, session.flagResource(water.getTileId(), site.getTileId()));
        frames(40);
        assertNotNull(get(object(site), "flag"));
        // The building is removed on the map, the human's fogged snapshot is refreshed, and only
        // then is the screen told.
        map.setBuilding(site, TileData.Building.NONE);
        human.getInventory().snapshotFogged(map, get(session, "objects"));
        screen.onBoardChanged(map);
        assertNull(object(site).getBuildingSprite());
        assertNull(get(object(site), "flag"));
    }

    @Test
    public void aHintReplacingAnOutpostMarkerKeepsTheMarkersApart() {
        open(false);
        BoardTile first = board.getTileView(0);
        BoardTile second = board.getTileView(1);
        // A TOWER marker goes on the first tile, then an icon is shown on both tiles; the second
        // tile's marker must be a HINT.
        overlay.placeButton(ButtonType.TOWER, first);
        overlay.showIcon(first, 5);
        overlay.showIcon(second, 5);
        assertEquals(ButtonType.HINT.getLabel(), markers().get(second).getIconName());
    }
}
