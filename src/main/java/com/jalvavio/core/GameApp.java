/*
 * Wires the engine's managers into the libGDX application lifecycle and hands input on to the
 * current screen. The constructor builds the managers from a GameConfig and sets the static debug
 * flag and log tag that Logger reads. create() sets up display and renderer, builds fonts from the
 * display scale and registers the InputHandler. Each render() gives the game, screen and renderer
 * to the FrameProfiler, and dispose() releases sounds, textures and fonts in that order. setGame
 * and setScreen must run before the first frame, because render() reads both through getters that
 * throw when they are unset.
 */
package com.jalvavio.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.jalvavio.engine.config.FrameProfiler;
import com.jalvavio.engine.config.GameConfig;
import com.jalvavio.render.Renderer;
import com.jalvavio.ui.screen.LayeredScreen;
import com.jalvavio.core.resources.FontManager;
import com.jalvavio.core.resources.InputHandler;
import com.jalvavio.core.resources.LocalizedStrings;
import com.jalvavio.core.resources.SoundManager;
import com.jalvavio.core.resources.TextureCache;
import com.jalvavio.core.screens.Game;

public class GameApp extends ApplicationAdapter {

    /**
     * Static, so it is shared by every GameApp. The constructor overwrites it, so the last
     * instance built decides whether Logger prints anything.
     */
    private static boolean debugMode;
    /**
     * Stays empty until a GameApp is constructed, then holds the config's engine name, which is
     * used as the tag on every log line.
     */
    private static String logTag = "";

    public static final Logger LOG = new Logger();

    private final TextureCache textures = new TextureCache();
    private final LocalizedStrings strings = new LocalizedStrings();
    private final SoundManager sounds;
    private final FontManager fonts;
    private final InputHandler input;
    private final Resources display;
    private final Renderer renderer;
    private final FrameProfiler profiler;

    public Game game;
    public LayeredScreen screen;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static void log(String message) {
        LOG.info(message);
    }

    public static void logError(String message, Exception e) {
        LOG.error(message, e);
    }

    /**
     * Each method does nothing unless debug mode is on. debug writes through Gdx.app.error, warn
     * routes to debug, and log routes to info.
     */
    public static final class Logger {

        public final void info(String message) {
            if (isEnabled())
                Gdx.app.log(GameApp.getLogTag(), message);
        }

        public final void error(String message, Exception e) {
            if (isEnabled())
                Gdx.app.log(GameApp.getLogTag(), message, e);
        }

        public final boolean isEnabled() {
            return GameApp.isDebugMode();
        }

        public final void debug(String message) {
            if (isEnabled())
                Gdx.app.error(GameApp.getLogTag(), message);
        }

        public final void log(String message) {
            info(message);
        }

        public final void warn(String message) {
            debug(message);
        }
    }

    public final TextureCache getTextures() {
        return this.textures;
    }

    public final LocalizedStrings getStrings() {
        return this.strings;
    }

    public final SoundManager getSounds() {
        return this.sounds;
    }

    public final FontManager getFonts() {
        return this.fonts;
    }

    /**
     * Returns the same FontManager as getFonts.
     */
    public final FontManager getFont() {
        return this.fonts;
    }

    public final InputHandler getInput() {
        return this.input;
    }

    public final Resources getDisplay() {
        return this.display;
    }

    public final Renderer getRenderer() {
        return this.renderer;
    }

    /**
     * Throws IllegalStateException instead of returning null. render() calls this every frame, so
     * the first frame fails unless setGame has already run.
     */
    public final Game getGame() {
        if (this.game == null)
            throw new IllegalStateException("lateinit property game has not been initialized");
        return this.game;
    }

    public final LayeredScreen getScreen() {
        if (this.screen == null)
            throw new IllegalStateException("lateinit property screen has not been initialized");
        return this.screen;
    }

    public final void setGame(Game game) {
        this.game = game;
    }

    public final void setScreen(LayeredScreen screen) {
        this.screen = screen;
    }

    /**
     * Fonts are built here from the value of display.getScale(). getFont and the font dispose in
     * dispose() both depend on this having run.
     */
    @Override
    public void create() {
        this.display.init();
        this.renderer.init();
        // set the size of the font
        this.fonts.setSize(this.display.getScale());
        // used to allow the game to use touch input
        this.input.setAsInputProcessor();
    }

    @Override
    public void render() {
        // getGame and getScreen are evaluated before profile is called, so a missing game or
        // screen throws here every frame.
        this.profiler.profile(getGame(), getScreen(), renderer);
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        super.dispose();
        // disposes everything like images and sounds
        LOG.info("dispose");
        this.sounds.dispose();
        this.textures.dispose();
        // Calling fonts.dispose() needs the font array that create() builds through setSize.
        this.fonts.dispose();
    }

    /**
     * InputHandler gets this object before display is assigned. Its constructor only stores the
     * reference, so nothing reads display that early.
     */
    public GameApp(GameConfig config) {
        this.sounds = new SoundManager();
        this.fonts = new FontManager(config.getAppName());

        this.input = new InputHandler(this);
        this.display = new Resources(config.getWidth(), config.getHeight());
        this.renderer = new Renderer(this.display);
        debugMode = config.isDebug();
        logTag = config.getEngineName();
        this.profiler = new FrameProfiler();
    }

    /**
     * Reads the screen field directly rather than through getScreen, so an unset screen gives a
     * NullPointerException, not the IllegalStateException. InputHandler ignores the returned
     * value.
     */
    public boolean touchDown(float x, float y) {
        return this.screen.touchDown(x, y);
    }

    public boolean keyDown(int keycode) {
        return this.screen.keyDown(keycode);
    }

    public boolean touchUp(float x, float y) {
        return this.screen.touchUp(x, y);
    }

    public boolean keyUp(int keycode) {
        return this.screen.keyUp(keycode);
    }

    /**
     * A drag reaches the screen as touchMoved.
     */
    public boolean touchDragged(float x, float y) {
        return this.screen.touchMoved(x, y);
    }

}
