/*
 * Plays through the main menu of BoatsAndBannersGame as a player would. It launches the game, taps
 * buttons in screen pixels, drags the difficulty slider and presses back, then checks the
 * resulting screen, session, save and stored settings. The helpers render frames until a condition
 * holds, failing after 600 frames, and convert widget centres from layout units to pixels with y
 * flipped. launch sets app and menu, and the other helpers read them. The FreshStart rule clears
 * saves and seeds random numbers before each test, and the settings file is deleted once the class
 * is done.
 */
package com.jalvavio.boatsandbanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.jalvavio.EngineFixture;
import com.jalvavio.boatsandbanners.ai.AiDifficulties.Difficulty;
import com.jalvavio.boatsandbanners.app.AppState;
import com.jalvavio.boatsandbanners.board.objects.GameSession;
import com.jalvavio.boatsandbanners.config.GameListener;
import com.jalvavio.boatsandbanners.config.PlayerSetup;
import com.jalvavio.boatsandbanners.core.data.AdController;
import com.jalvavio.boatsandbanners.core.data.GameSettings;
import com.jalvavio.boatsandbanners.core.data.SaveManager;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.player.PlayerState.Faction;
import com.jalvavio.boatsandbanners.screen.base.MainMenuScreen;
import com.jalvavio.boatsandbanners.screen.credits.ArcTrail;
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter;
import com.jalvavio.engine.config.GameConfig;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.Scene;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;

/** The start as a player meets it on libGDX's headless backend: 450x800 pixels, 2 pixels a unit. */
public class MainMenuTest {
    /**
     * The path the continue test saves its game to before launching.
     */
    static final String SAVE = "saves/usr.sav";

    BoatsAndBannersGame app;
    MainMenuScreen menu;

    @Rule
    public final FreshStart fresh = new FreshStart(7);

    @AfterClass
    public static void removeSettings() {
        // Removes the stored settings the game wrote, so later runs do not start from them.
        Gdx.files.external(".prefs/com.jalvavio.boatsandbanners.settings").delete();
    }

    /** Launches the game and waits until the start panel's buttons are shown. */
    void launch(AdController ad) {
        app = new BoatsAndBannersGame(new GameConfig(), ad);
        app.create();
        // menu is reassigned only when the first screen is the main menu. A launch straight into a
        // game leaves menu as it was.
        if (app.getScreen() instanceof MainMenuScreen) {
            menu = (MainMenuScreen) app.getScreen();
            // The start panel comes up after 80 frames; its buttons two seconds later.
            open(menu.getMainPanel(), 123);
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++)
            app.render();
    }

    void until(BooleanSupplier done) {
        // Stops after 600 frames, ten seconds at 60 a second, and fails if the condition still
        // does not hold.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
            app.render();
        assertTrue(done.getAsBoolean());
    }

    /** A finger down and up on the middle of the widget, in screen pixels with y down. */
    void tap(Widget w) {
        // Multiplies layout units by 2 and flips y against the 800-pixel height, truncating to
        // whole pixels. For example, a centre at (112.5, 200.3) becomes pixel (225, 399).
        int x = (int) (w.getCenterX() * 2), y = 800 - (int) (w.getCenterY() * 2);
        app.getInput().touchDown(x, y, 0, 0);
        app.getInput().touchUp(x, y, 0, 0);
    }

    Scene panel() {
        // The panel on show is whichever scene fills the back layer.
        return menu.getLayouts()[Renderer.getBackLayer()];
    }

    /** Waits until the panel is shown and then until its widgets come up. */
    void open(Scene next, int reveal) {
        until(() -> panel() == next);
        frames(reveal);
    }

    static <T> T field(Object owner, String name) {
        try {
            // Looks only at fields declared on the owner's own class, not its superclasses. A
            // missing field becomes an AssertionError, so the test fails.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    GameSession session() {
        return (GameSession) app.getGame();
    }

    @Test
    public void createLoadsTheGameAndOpensTheMainMenu() {
        // The ad height supplier returns 0, so no banner takes space.
        launch(() -> 0);
        verify(Gdx.graphics, atLeastOnce()).setTitle(app.getStrings().localize("title"));
        // The sounds were loaded, so they play.
        assertNotEquals(-1, app.getSounds().play("select"));
        assertSame(menu.getMainPanel(), panel());
        assertTrue(menu.getLayouts()[Renderer.nextScreenId()] != null);
    }

    @Test
    public void theBannerAppearsOnceItsHeightIsKnownAndTheMenuMovesBelowIt() {
        int[] adHeight = {0};
        launch(() -> adHeight[0]);
        Widget header = field(menu.getMainPanel(), "header");
        float top = header.getTop();
        // With no banner, the header reaches the top of the 400-unit layout.
        assertEquals(400, top, 0);

        adHeight[0] = 50;
        // One frame picks up the new height: 50 pixels at 2 pixels a unit is 25 units, and the
        // header moves down by that much.
        frames(1);
        assertEquals(25, app.getScaledAdHeight());
        assertEquals(375, header.getTop(), 0);
    }

    @Test
    public void startAndEmbarkBeginANewGameOfTheChosenBannerAndDifficulty() {
        launch(() -> 0);
        tap(field(menu.getMainPanel(), "startButton"));
        open(menu.getEmbarkPanel(), 62);
        tap(field(menu.getEmbarkPanel(), "redButton"));
        // The far right of the slider is the hardest.
        Widget slider = field(menu.getEmbarkPanel(), "sliderBackground");
        int y = 800 - (int) (slider.getCenterY() * 2);
        // Presses 2 pixels inside the slider's left end, then drags and releases 40 pixels past
        // its right end.
        app.getInput().touchDown((int) (slider.getX() * 2) + 2, y, 0, 0);
        app.getInput().touchDragged((int) (slider.getRight() * 2) + 40, y, 0);
        app.getInput().touchUp((int) (slider.getRight() * 2) + 40, y, 0, 0);
        tap(field(menu.getEmbarkPanel(), "embarkButton"));

        until(() -> app.getScreen() instanceof GamePresenter);
        assertEquals(Faction.RED, app.getGameData().getFaction());
        assertEquals(Difficulty.Hard, app.getGameData().getDifficulty());
        assertEquals(Faction.RED, session().getPlayers().get(0).getFaction());
        assertEquals(1, session().getTurn());
        // A launch now reopens the game.
        assertEquals(AppState.GAME, new GameSettings().getAppState());
    }

    @Test
    public void continueOpensTheSavedGameWhereItWasAndSoDoesTheNextLaunch() {
        // Builds a yellow, easy session with no screen, ends its first turn and updates it until
        // turn 2, capped at 100000 updates, then saves it.
        GameSession saved = new GameSession(new PlayerSetup(Faction.YELLOW, Difficulty.Easy, true), null, new GameListener() {});
        saved.exportState();
        saved.resumeTurn();
        saved.endTurn();
        for (int i = 0; i < 100000 && saved.getTurn() < 2; i++)
            saved.update();
        assertTrue(new SaveManager().saveGame(saved, SAVE));
        // The order of factions in the saved game; it is compared after each reopen to show that
        // the same game came back.
        List<Faction> factions = factions(saved);

        launch(() -> 0);
        ButtonActor resume = field(menu.getMainPanel(), "continueButton");
        // With a save present, the continue button is not checked; the no-save test below expects
        // it checked.
        assertFalse(resume.isChecked());
        tap(resume);
        until(() -> app.getScreen() instanceof GamePresenter);
        assertEquals(2, session().getTurn());
        assertEquals(factions, factions(session()));

        // The app was left in the game: the next launch opens it at once.
        launch(() -> 0);
        assertTrue(app.getScreen() instanceof GamePresenter);
        assertEquals(2, session().getTurn());
        assertEquals(factions, factions(session()));
    }

    @Test
    public void backInTheGameReturnsToTheMenuWithTheGameSaved() {
        launch(() -> 0);
        tap(field(menu.getMainPanel(), "startButton"));
        open(menu.getEmbarkPanel(), 62);
        tap(field(menu.getEmbarkPanel(), "embarkButton"));
        until(() -> app.getScreen() instanceof GamePresenter);
        GameSession game = session();
        List<Faction> factions = factions(game);

        // Android's back key: the game screen keeps it and leaves to the menu.
        clearInvocations(Gdx.input);
        // Key code 4 is Android's back key.
        app.getInput().keyDown(4);
        until(() -> app.getScreen() instanceof MainMenuScreen);
        // Leaving the game stops catching the back key, and continuing must catch it again.
        verify(Gdx.input).setCatchBackKey(false);
        menu = (MainMenuScreen) app.getScreen();
        open(menu.getMainPanel(), 123);
        ButtonActor resume = field(menu.getMainPanel(), "continueButton");
        assertFalse(resume.isChecked());
        tap(resume);
        until(() -> app.getScreen() instanceof GamePresenter);
        verify(Gdx.input).setCatchBackKey(true);
        // Continuing builds a new session from the save rather than reusing the one left behind,
        // with the same factions.
        assertNotSame(game, session());
        assertEquals(factions, factions(session()));
    }

    static List<Faction> factions(GameSession game) {
        List<Faction> factions = new ArrayList<>();
        for (PlayerState p : game.getPlayers())
            factions.add(p.getFaction());
        return factions;
    }

    @Test
    public void continueWithoutASaveDoesNothing() {
        launch(() -> 0);
        ButtonActor resume = field(menu.getMainPanel(), "continueButton");
        // Without a save the continue button is checked, and tapping it changes neither the screen
        // nor the panel over 120 frames.
        assertTrue(resume.isChecked());
        tap(resume);
        frames(120);
        assertSame(menu, app.getScreen());
        assertSame(menu.getMainPanel(), panel());
    }

    @Test
    public void aboutAndReturnComeBackToTheStartPanel() {
        launch(() -> 0);
        tap(field(menu.getMainPanel(), "aboutButton"));
        open(menu.getOptionsPanel(), 1);
        tap(field(menu.getOptionsPanel(), "returnButton"));
        until(() -> panel() == menu.getMainPanel());
    }

    @Test
    public void aLockedBannerGreysEmbarkAndAnUnlockedOneDoesNot() {
        // Unlocks lime in the stored settings before launch, so only purple of the two tapped
        // below is locked.
        new GameSettings().unlockFaction(Faction.LIME);
        launch(() -> 0);
        tap(field(menu.getMainPanel(), "startButton"));
        open(menu.getEmbarkPanel(), 62);
        ButtonActor embark = field(menu.getEmbarkPanel(), "embarkButton");

        tap(field(menu.getEmbarkPanel(), "purpleButton"));
        // Purple is locked, so embark is checked and tapping it keeps the menu on screen.
        assertTrue(embark.isChecked());
        tap(embark);
        frames(120);
        assertSame(menu, app.getScreen());

        tap(field(menu.getEmbarkPanel(), "limeButton"));
        assertFalse(embark.isChecked());
    }

    @Test
    public void aFlippedTrebuchetThrowsFromItsOwnAnchor() {
        WidgetFactory factory = new WidgetFactory(EngineFixture.start());
        MaskedAnimatedSprite sprite = factory.createAnimation("anim_trebuchet", 2, 12);
        IconActor ball = factory.createIcon("anim_trebuchet_ball");
        ArcTrail trail = new ArcTrail(sprite, ball, factory.createIcon("anim_trebuchet_ball_trail"));
        trail.setStage(5);
        trail.setOffset(100, 100);
        trail.launch(0, 0, 0, 1, 1, false);
        // Updates the trail until the ball becomes active, giving up after 100 updates.
        for (int i = 0; i < 100 && !ball.isActive(); i++)
            trail.update();
        // The ball appears where its flight starts: 10 right of and 25 above the flipped sprite.
        assertEquals(sprite.getX() + 10, ball.getX(), 0);
        assertEquals(sprite.getY() + 25, ball.getY(), 0);
    }
}
