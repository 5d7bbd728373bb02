package com.jalvavio.boatsandbanners.ai;

import java.util.HashMap;

/**
 * What an AI keeps across a save: its relations, keyed by player slot, and its stance.
 */
public final class AiData {

    public static final class AiState {
        private final HashMap<Integer, Integer> relations;
        private final AiStrategy.Stance stance;

        public AiState(HashMap<Integer, Integer> relations, AiStrategy.Stance stance) {
            this.relations = relations;
            this.stance = stance;
        }

        // For Kryo.
        public AiState() {
            this(new HashMap<Integer, Integer>(), AiStrategy.Stance.EXPLORE_AND_EXPAND);
        }

        public HashMap<Integer, Integer> getRelations() {
            return relations;
        }

        public AiStrategy.Stance getStance() {
            return stance;
        }
    }
}
