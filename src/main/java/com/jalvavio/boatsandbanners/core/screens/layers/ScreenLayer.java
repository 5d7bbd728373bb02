package com.jalvavio.boatsandbanners.core.screens.layers;

/**
 * One layer of a screen, laid out again through resize() when the ad banner height changes.
 */
public interface ScreenLayer {

    void resize();

}
