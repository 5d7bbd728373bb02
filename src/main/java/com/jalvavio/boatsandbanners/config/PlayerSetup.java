/*
 * Holds one seat's game setup: faction, AI difficulty and an enabled flag. All three are fixed at
 * construction and read back through getters.
 */
package com.jalvavio.boatsandbanners.config;

import kotlin.jvm.internal.Intrinsics;

import com.jalvavio.boatsandbanners.ai.AiDifficulties;
import com.jalvavio.boatsandbanners.player.PlayerState;

public final class PlayerSetup {
    private final AiDifficulties.Difficulty difficulty;
    private final boolean enabled;
    private final PlayerState.Faction faction;

    public PlayerSetup() {
        // The no-argument constructor yields faction BLUE, difficulty Medium and enabled true.
        this(PlayerState.Faction.BLUE, AiDifficulties.Difficulty.Medium, true);
    }

    public PlayerSetup(PlayerState.Faction faction, AiDifficulties.Difficulty difficulty, boolean enabled) {
        // Faction is checked before difficulty, so if both are null the faction is reported. The
        // primitive enabled flag needs no check.
        Intrinsics.checkParameterIsNotNull(faction, "faction");
        Intrinsics.checkParameterIsNotNull(difficulty, "difficulty");
        this.faction = faction;
        this.difficulty = difficulty;
        this.enabled = enabled;
    }

    public final PlayerState.Faction getFaction() {
        return this.faction;
    }

    public final AiDifficulties.Difficulty getDifficulty() {
        return this.difficulty;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
