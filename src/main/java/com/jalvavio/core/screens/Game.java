package com.jalvavio.core.screens;

/**
 * Subclasses supply update. GameApp hands its instance to the profiler in render().
 */
public abstract class Game {

    public abstract void update();

}
