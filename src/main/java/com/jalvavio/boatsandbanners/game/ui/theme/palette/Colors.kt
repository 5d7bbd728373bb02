package com.jalvavio.boatsandbanners.game.ui.theme.palette

import com.badlogic.gdx.graphics.Color

/**
 * The screens' shared colours.
 */
object Colors {

    // Dark grey #212121, the tint of the full-screen "pixel" that dims the screen behind dialogs.
    // The callers fade its alpha themselves.
    private val overlay = Color(0.12941177f, 0.12941177f, 0.12941177f, 1f)

    fun overlay(): Color {
        return overlay
    }
}
