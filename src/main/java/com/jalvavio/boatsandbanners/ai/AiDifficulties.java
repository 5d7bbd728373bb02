/*
 * Declares the three AI difficulty levels as a nested enum.
 */
package com.jalvavio.boatsandbanners.ai;

public final class AiDifficulties {
    public enum Difficulty {
        Easy,
        Medium,
        Hard
    }
}
