package com.jalvavio.ui.tween;

/**
 * Single no-argument action with no result, so it can be written as a lambda.
 */
public interface Callback {

    /**
     * Executes this callback.
     */
    void execute();
}
