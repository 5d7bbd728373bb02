package com.jalvavio.boatsandbanners.app;

/**
 * The screen the app reopens on launch.
 */
public enum AppState {
    MENU(0),
    GAME(1);

    private final int code;

    AppState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
