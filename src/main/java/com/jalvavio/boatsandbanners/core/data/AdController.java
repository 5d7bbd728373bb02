package com.jalvavio.boatsandbanners.core.data;

/**
 * Reports an integer version. What the number means is left to implementations.
 */
public interface AdController {
    int getVersion();
}
