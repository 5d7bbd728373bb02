/*
 * Checks that a game saved to a file loads back into an equal session that can keep playing, that
 * GameSettings writes its values to libGDX preferences and reads them back, that a board snapshot
 * restores colony docks, and that a failed load does not keep the file open. A headless libGDX
 * application is started once for the class, so Gdx.app and Gdx.files work in every test. The save
 * test plays a few steps through GameSessionTest, saves, loads with a fresh Recorder, and compares
 * the board, players, ships and AI state of the two sessions.
 */
package com.jalvavio.boatsandbanners.board.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.boatsandbanners.ai.AiData;
import com.jalvavio.boatsandbanners.ai.AiDifficulties.Difficulty;
import com.jalvavio.boatsandbanners.app.AppState;
import com.jalvavio.boatsandbanners.config.PlayerSetup;
import com.jalvavio.boatsandbanners.core.data.GameSettings;
import com.jalvavio.boatsandbanners.core.data.SaveManager;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.player.PlayerState.Faction;
import com.jalvavio.hex.HexTile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Save files and settings, on libGDX's headless backend. */
public class PersistenceTest {
    static final String SETTINGS = "com.jalvavio.boatsandbanners.settings";
    static final String SAVE = "target/test-saves/usr.sav";
    static HeadlessApplicationConfiguration config;

    @BeforeClass
    public static void startGdx() {
        config = new HeadlessApplicationConfiguration();
        // A negative update rate keeps the headless loop from calling render, so the empty
        // ApplicationAdapter only provides Gdx.app, Gdx.files and preferences.
        config.updatesPerSecond = -1;
        config.preferencesDirectory = ".prefs-boatsandbanners-test/";
        new HeadlessApplication(new ApplicationAdapter() {}, config);
        // Clears the settings preferences before any test runs, so settingsPersistInPreferences
        // starts from GameSettings's defaults.
        Gdx.app.getPreferences(SETTINGS).clear();
    }

    @AfterClass
    public static void stopGdx() {
        // The directory is resolved as an external path, the same way HeadlessPreferences places
        // its files, so this removes the preferences written by the tests.
        Gdx.files.external(config.preferencesDirectory).deleteDirectory();
        Gdx.app.exit();
    }

    // What a ship on a tile is: type, hit points, experience, perks, action points.
    static Map<Integer, String> ships(GameSessionTest.Recorder rec) {
        Map<Integer, String> ships = new HashMap<>();
        // Each recorded onUnitPlaced call carries the ship as its third argument.
        for (Object[] e : rec.of("onUnitPlaced")) {
            Ship s = (Ship) e[2];
            // Ships with no hull left are skipped, and a later placement on the same tile replaces
            // an earlier one, so the map keeps the last live ship seen on each tile.
            if (s.getHull() > 0) ships.put(s.getPosition().getTileId(), s.getType() + "/" + s.getHull() + "/" + s.getMaxHull() + "/" + s.getXp() + "/" + s.getPerks() + "/" + s.getAmmo() + "/" + s.getOccupant().getSlot());
        }
        return ships;
    }

    @Test
    public void aSavedGameLoadsAndContinuesWhereItWas() {
        // A fixed seed makes map generation and AI choices repeat, so the state compared below is
        // the same on every run.
        MathUtils.random.setSeed(5);
        GameSessionTest play = new GameSessionTest();
        GameSession game = play.start(Faction.YELLOW, Difficulty.Hard, true);
        play.foundColony(play.human);
        play.endRound();
        Ship flagship = play.ships(play.human).get(0);
        flagship.damage(2);
        flagship.gainXp(20);
        flagship.addPerk(Balance.Upgrade.SAILS);
        play.human.buyTech(Balance.Tech.TECH_0);

        SaveManager save = new SaveManager();
        assertTrue(save.saveGame(game, SAVE));
        assertTrue(save.exists(SAVE));
        GameSessionTest.Recorder rec = new GameSessionTest.Recorder();
        assertTrue(save.loadGame(SAVE, rec.listener));
        GameSession loaded = save.getGame();
        // Both states are exported before resumeTurn, so the AI data is compared as saved and not
        // after the loaded session starts a turn.
        GameSession.GameState before = game.exportState();
        GameSession.GameState after = loaded.exportState();
        loaded.resumeTurn();

        assertEquals(game.turn(), loaded.turn());
        // The loaded board is taken from the first onPerspectiveChanged event, its second
        // argument.
        TileMap board = (TileMap) rec.of("onPerspectiveChanged").get(0)[1];
        List<PlayerState> players = loaded.getPlayers();
        for (int id = 0; id < board.getGrid().getTileCount(); id++) {
            HexTile was = play.board.getGrid().getTile(id);
            HexTile is = board.getGrid().getTile(id);
            assertEquals(play.board.snapshot().getTiles().get(was).toString(), board.snapshot().getTiles().get(is).toString());
            PlayerState owner = board.getOwner(is);
            // An owned tile must point at the loaded session's player object for that slot, not at
            // a player from the saved session.
            assertTrue(owner == null || owner == players.get(owner.getSlot()));
        }
        for (int slot = 0; slot < players.size(); slot++) {
            PlayerState was = game.getPlayers().get(slot);
            PlayerState is = players.get(slot);
            assertEquals(was.getFaction(), is.getFaction());
            // Joining the values into one string shows every differing field in a single failure
            // message.
            assertEquals(was.getWood() + "/" + was.getCloth() + "/" + was.getFlags() + "/" + was.getScore() + "/" + was.getTechPoints() + "/" + was.getInventory().getExploredCount(),
                    is.getWood() + "/" + is.getCloth() + "/" + is.getFlags() + "/" + is.getScore() + "/" + is.getTechPoints() + "/" + is.getInventory().getExploredCount());
        }
        assertTrue(players.get(0).hasTech(Balance.Tech.TECH_0));
        // Ships recorded while playing are compared with those placed during the load, keyed by
        // tile id.
        assertEquals(ships(play.rec), ships(rec));
        assertEquals(before.ais.keySet(), after.ais.keySet());
        for (Map.Entry<Integer, AiData.AiState> ai : before.ais.entrySet()) {
            assertEquals(ai.getValue().getRelations(), after.ais.get(ai.getKey()).getRelations());
            assertEquals(ai.getValue().getStance(), after.ais.get(ai.getKey()).getStance());
        }
        // resumeTurn must have started the human's turn, slot 0, in the loaded session.
        assertSame(players.get(0), rec.last("onTurnStarted")[1]);
        assertEquals(GameSession.SUCCESS, loaded.endTurn());

        // A missing or broken file is reported, not thrown.
        assertFalse(save.loadGame("target/test-saves/missing.sav", rec.listener));
        // After a failed load no session is left from the earlier successful one.
        assertNull(save.getGame());
        // Passing false overwrites any earlier file, so the content is always the text written
        // here.
        Gdx.files.local("target/test-saves/broken.sav").writeString("not a saved game", false);
        assertFalse(save.loadGame("target/test-saves/broken.sav", rec.listener));
        save.delete(SAVE);
        assertFalse(save.exists(SAVE));
    }

    @Test
    public void settingsPersistInPreferences() {
        GameSettings settings = new GameSettings();
        assertEquals(AppState.MENU, settings.getAppState());
        assertTrue(settings.areHintsEnabled());
        assertTrue(settings.isFactionUnlocked(Faction.YELLOW));
        assertFalse(settings.isFactionUnlocked(Faction.PURPLE));
        assertFalse(settings.isFactionUnlocked(Faction.PIRATE));

        settings.setAppState(AppState.GAME);
        settings.setHintsEnabled(false);
        settings.unlockFaction(Faction.PURPLE);
        // A fresh HeadlessPreferences reads the file on disk, so these checks prove the setters
        // flushed their values and did not only change a cached object.
        Preferences stored = new HeadlessPreferences(SETTINGS, config.preferencesDirectory);
        assertEquals(AppState.GAME.getCode(), stored.getInteger("appState"));
        assertFalse(stored.getBoolean("showHints"));
        assertTrue(stored.getBoolean("unlockedPurple"));

        // A second GameSettings must read back the values the first one stored.
        GameSettings again = new GameSettings();
        assertEquals(AppState.GAME, again.getAppState());
        assertFalse(again.areHintsEnabled());
        assertTrue(again.isFactionUnlocked(Faction.PURPLE));
        assertFalse(again.isFactionUnlocked(Faction.LIME));
    }

    @Test
    public void aRestoredSnapshotKeepsTheColonyDocks() {
        BoardObjects objects = new BoardObjects();
        // Tile 40 gets the dock on tile 41.
        objects.setColonyDock(40, 41);
        BoardObjects.BoardSnapshot snapshot = objects.snapshot();
        // Restoring takes both the id sequence and the dock map from the snapshot, and the dock
        // must still be found afterwards.
        objects.setColonyDocks(snapshot.getIdSequence(), snapshot.getColoniesDocksMap());
        assertEquals(Integer.valueOf(41), objects.getColonyDock(40));
    }

    @Test
    public void aFailedLoadLetsGoOfTheFile() throws IOException {
        FileHandle broken = Gdx.files.local("target/test-saves/broken.sav");
        broken.writeString("not a saved game", false);
        assertFalse(new SaveManager().loadGame(broken.path(), new GameSessionTest.Recorder().listener));
        // The canonical path is needed because the descriptor links below resolve to absolute,
        // real paths.
        Path file = broken.file().getCanonicalFile().toPath();
        // Each entry under /proc/self/fd, which exists on Linux, is a symbolic link to whatever
        // that descriptor of this process has open.
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    // A descriptor that closes between listing and reading, or cannot be read,
                    // counts as not matching.
                    return false;
                }
            }));
        }
    }
}
