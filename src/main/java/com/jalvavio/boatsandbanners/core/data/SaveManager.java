/*
 * Saves and loads one GameSession to local files with Kryo, and owns the single GameSettings
 * instance. saveGame writes game.createSaveState() to the given path. loadGame reads a
 * GameSession.GameState back and wraps it in a new GameSession with the supplied listener, which
 * getGame then returns. On any exception both methods print the trace, close their stream quietly
 * and return false; a failed load also sets the current game to null.
 */
package com.jalvavio.boatsandbanners.core.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.StreamUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.jalvavio.boatsandbanners.board.objects.GameSession;
import com.jalvavio.boatsandbanners.config.GameListener;

import java.io.InputStream;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SaveManager {
    private final Kryo kryo = new Kryo();

    {
        // Kryo 5 starts with registration required and references off. The save is a graph of
        // the game's own classes in which tile owners are the same PlayerStates as the player
        // list, so classes are written by name and shared objects by reference.
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
    }
    /**
     * Creating the settings opens the libGDX preferences, so a SaveManager can be built only after
     * Gdx.app exists.
     */
    private final GameSettings settings = new GameSettings();
    private GameSession game;
    public static final SaveManager.Companion COMPANION = new SaveManager.Companion((DefaultConstructorMarker)null);

    public final GameSession getGame() {
        return this.game;
    }

    public final boolean saveGame(GameSession game, String loc) {
        Output output = null;
        Intrinsics.checkParameterIsNotNull(game, "game");
        Intrinsics.checkParameterIsNotNull(loc, "loc");
        boolean saved = true;

        try {
            FileHandle file = Gdx.files.local(loc);
            // Calling write(false) truncates rather than appends, so each save replaces the file's
            // earlier contents.
            output = new Output(file.write(false));
            this.kryo.writeObject(output, game.createSaveState());
            // Closing the Output pushes its buffered bytes to the file; the save counts as
            // successful only once this returns.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            StreamUtils.closeQuietly(output);
            saved = false;
        }

        return saved;
    }

    public final boolean exists(String loc) {
        Intrinsics.checkParameterIsNotNull(loc, "loc");
        FileHandle file = Gdx.files.local(loc);
        return file.exists();
    }

    public final boolean loadGame(String loc, GameListener listener) {
        Intrinsics.checkParameterIsNotNull(loc, "loc");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        boolean loaded = true;
        Input input = null;

        try {
            InputStream stream = Gdx.files.local(loc).read();
            input = new Input(stream);
            // readObjectOrNull can return null. In that case the check on the next line throws,
            // and the catch turns that into a false result with no game.
            GameSession.GameState save = this.kryo.readObjectOrNull(input, GameSession.GameState.class);
            Intrinsics.checkExpressionValueIsNotNull(save, "save");
            this.game = new GameSession(save, listener);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            StreamUtils.closeQuietly(input);
            // Clearing the game on failure means getGame does not keep returning an earlier
            // session after a load has failed.
            this.game = null;
            loaded = false;
        }

        return loaded;
    }

    public final GameSettings getSettings() {
        return this.settings;
    }

    public final void delete(String loc) {
        Intrinsics.checkParameterIsNotNull(loc, "loc");
        FileHandle file = Gdx.files.local(loc);
        // Deleting a missing file does nothing; there is no error and no return value.
        if (file.exists()) {
            file.delete();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
