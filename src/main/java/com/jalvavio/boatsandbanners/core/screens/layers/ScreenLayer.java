package com.jalvavio.boatsandbanners.core.screens.layers;

/**
 * One layer of a screen, advanced through the no-argument update().
 */
public interface ScreenLayer {

    void update();

}
