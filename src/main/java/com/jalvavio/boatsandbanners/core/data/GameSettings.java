/*
 * Keeps the game's persistent settings in a libGDX Preferences store: sound, music and hint
 * switches, the app state to reopen in, the rating prompt counters and the PURPLE and LIME unlock
 * flags. The constructor opens the store and writes defaults only when no "appState" key exists,
 * so a first launch gets them once and later launches keep the stored values. Every setter flushes
 * right after writing, so each change reaches storage at once.
 */
package com.jalvavio.boatsandbanners.core.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.jalvavio.boatsandbanners.app.AppState;
import com.jalvavio.boatsandbanners.player.PlayerState;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class GameSettings {
    private final Preferences preferences;

    /**
     * This is the shared integer writer behind setAppState; it flushes after every single write.
     */
    private final void putInt(String key, int value) {
        this.preferences.putInteger(key, value);
        this.preferences.flush();
    }

    /**
     * Stores "appState" as the MENU code, which is the key the constructor later checks to decide
     * whether defaults were already written.
     */
    private final void resetDefaults() {
        this.preferences.putBoolean("playSound", true);
        this.preferences.putBoolean("playMusic", true);
        this.preferences.putBoolean("showHints", true);
        this.preferences.putInteger("appState", AppState.MENU.getCode());
        this.preferences.putBoolean("clickedRated", false);
        this.preferences.putInteger("gamesSinceAskedForRating", 0);
        this.preferences.putInteger("ratingAskLimit", 3);
        this.preferences.putBoolean("unlockedPurple", false);
        this.preferences.putBoolean("unlockedLime", false);
        this.preferences.flush();
    }

    public final AppState getAppState() {
        // Any stored code other than GAME's code yields MENU, so an unexpected value falls back to
        // the menu.
        return this.preferences.getInteger("appState") == AppState.GAME.getCode() ? AppState.GAME : AppState.MENU;
    }

    public final void setAppState(AppState state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        this.putInt("appState", state.getCode());
    }

    /**
     * getScreen and setScreen are aliases of the app state accessors and share the "appState" key.
     */
    public final AppState getScreen() {
        return getAppState();
    }

    public final void setScreen(AppState state) {
        setAppState(state);
    }

    /**
     * BLUE, RED, GREEN and YELLOW are always unlocked, GAIA and PIRATE never are, and PURPLE and
     * LIME read their stored flags, which stay false until unlockFaction sets them.
     */
    public final boolean isFactionUnlocked(PlayerState.Faction faction) {
        Intrinsics.checkParameterIsNotNull(faction, "faction");
        boolean unlocked;
        switch (faction) {
            case BLUE:
                unlocked = true;
                break;
            case LIME:
                unlocked = this.preferences.getBoolean("unlockedLime");
                break;
            case RED:
                unlocked = true;
                break;
            case GAIA:
                unlocked = false;
                break;
            case PIRATE:
                unlocked = false;
                break;
            case PURPLE:
                unlocked = this.preferences.getBoolean("unlockedPurple");
                break;
            case YELLOW:
                unlocked = true;
                break;
            case GREEN:
                unlocked = true;
                break;
            // Reached only for a constant not listed above; a null faction is already rejected by
            // the parameter check.
            default:
                throw new NoWhenBranchMatchedException();
        }

        return unlocked;
    }

    public final boolean areHintsEnabled() {
        return this.preferences.getBoolean("showHints");
    }

    public final void setHintsEnabled(boolean enabled) {
        this.preferences.putBoolean("showHints", enabled);
        this.preferences.flush();
    }

    /**
     * Stores the unlock of PURPLE or LIME; the other factions have no stored flag.
     */
    public final void unlockFaction(PlayerState.Faction faction) {
        if (faction == PlayerState.Faction.PURPLE) {
            this.preferences.putBoolean("unlockedPurple", true);
        } else if (faction == PlayerState.Faction.LIME) {
            this.preferences.putBoolean("unlockedLime", true);
        }
        // The flush also runs for the other factions even though nothing new was written for them.
        this.preferences.flush();
    }

    public GameSettings() {
        Preferences prefs = Gdx.app.getPreferences("com.jalvavio.boatsandbanners.settings");
        Intrinsics.checkExpressionValueIsNotNull(prefs, "Gdx.app.getPreferences(\"…oatsandbanners.settings\")");
        this.preferences = prefs;
        // The "appState" key marks the store as initialised, so resetDefaults runs only when that
        // key is missing.
        if (!this.preferences.contains("appState")) {
            this.resetDefaults();
        }

    }
}
