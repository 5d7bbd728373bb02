package com.jalvavio;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.jalvavio.core.GameApp;
import com.jalvavio.engine.config.GameConfig;
import com.jalvavio.scene.Scene;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.ui.screen.LayeredScreen;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.List;

/** Headless libGDX with mocked GL and input, a 450x800 screen at 60 fps, and one app built on it. */
public final class EngineFixture {

    private static GameApp app;

    /** Starts libGDX once; the returned app has run create and loaded the shipped atlas and strings. */
    public static synchronized GameApp start() {
        if (app == null) {
            HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            config.updatesPerSecond = -1; // the tests drive the frames themselves
            new HeadlessApplication(new ApplicationAdapter() {}, config);
            GL20 gl = mock(GL20.class);
            when(gl.glCreateShader(anyInt())).thenReturn(1);
            when(gl.glCreateProgram()).thenReturn(1);
            doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), anyInt(), any());
            doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, (int) call.getArgument(1) == GL20.GL_LINK_STATUS ? 1 : 0))
                    .when(gl).glGetProgramiv(anyInt(), anyInt(), any());
            Gdx.gl = Gdx.gl20 = gl;
            Graphics graphics = mock(Graphics.class);
            when(graphics.getWidth()).thenReturn(450);
            when(graphics.getHeight()).thenReturn(800);
            when(graphics.getDeltaTime()).thenReturn(1 / 60f);
            when(graphics.getFramesPerSecond()).thenReturn(60);
            Gdx.graphics = graphics;
            Gdx.input = mock(Input.class);
            app = new GameApp(new GameConfig());
            app.create();
            app.getTextures().loadAtlas(Gdx.files.internal("texture/all.atlas"));
            app.getStrings().load(Gdx.files.internal(app.getStrings().getLoadPath()));
        }
        return app;
    }

    /** Forgets the game's settings and its saved game. */
    public static void forgetSaves() {
        start();
        Gdx.app.getPreferences("com.jalvavio.boatsandbanners.settings").clear();
        Gdx.app.getPreferences("com.jalvavio.boatsandbanners.settings").flush();
        Gdx.files.local("saves").deleteDirectory();
    }

    /** Reads a field of the owner or of one of its superclasses. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A screen with no next screen, or one that switches to a new Screen. */
    public static class Screen extends LayeredScreen {
        public Screen(GameApp app) {
            this(app, null);
        }

        public Screen(GameApp app, Class<? extends LayeredScreen> next) {
            super(app, next);
        }

        @Override
        public void onEnter() {}

        @Override
        public void onExit() {}
    }

    public static class Layer extends Scene {
        public Layer(int id, LayeredScreen screen, Widget... views) {
            super(id, screen);
            for (Widget v : views)
                addView(v);
            screen.setNextScene(this);
        }

        @Override
        public void build() {}
    }

    /** Records itself in a list each time it is drawn. */
    public static class Probe extends Widget {
        private final List<Probe> drawn;

        public Probe(GameApp app, List<Probe> drawn) {
            super(app.getDisplay(), app.getRenderer());
            this.drawn = drawn;
        }

        @Override
        public void draw(SpriteBatch batch) {
            drawn.add(this);
        }
    }
}
