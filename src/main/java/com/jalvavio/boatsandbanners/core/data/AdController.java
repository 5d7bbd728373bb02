package com.jalvavio.boatsandbanners.core.data;

/**
 * Reports the height of the ad banner in pixels, 0 while none is shown.
 */
public interface AdController {
    int getAdHeight();
}
