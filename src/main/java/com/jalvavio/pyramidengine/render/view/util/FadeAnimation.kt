package com.jalvavio.pyramidengine.render.view.util

/**
 * The fade tween under its older name; widgets' main and deactivate actions are YoyoTweens.
 */
typealias FadeAnimation = com.jalvavio.ui.tween.YoyoTween
