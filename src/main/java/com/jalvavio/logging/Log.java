package com.jalvavio.logging;

import com.jalvavio.core.GameApp;

/**
 * The engine's logger under its older name; the same object as GameApp.LOG.
 */
public final class Log {

    public static final GameApp.Logger LOG = GameApp.LOG;

    private Log() {
    }
}
