/*
 * Contract for a computer player's brain. The game starts a turn with update, then calls
 * checkTurnEnd after moves until isTurnFinished turns true. Diplomacy, stance and player events
 * are pushed in from outside, and exportState returns relations and stance for saving.
 */
package com.jalvavio.boatsandbanners.ai;

import com.jalvavio.boatsandbanners.player.PlayerState;

import java.util.HashMap;

public interface AiStrategy {
    enum Stance {
        EXPLORE_AND_EXPAND,
        EXPLOIT,
        EXTERMINATE
    }

    void update();

    void onPlayerMet(PlayerState player);
    void onPlayerUpdated(PlayerState player, boolean setDiplo);
    void setDiplomacy(HashMap<Integer, Integer> diplo, Stance stance);

    void checkTurnEnd();
    void onPlayerLost(PlayerState player);

    boolean isTurnFinished();

    boolean isTurnStarted();

    AiData.AiState exportState();
}
