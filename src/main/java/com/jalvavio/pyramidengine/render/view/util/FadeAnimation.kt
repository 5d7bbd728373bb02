package com.jalvavio.pyramidengine.render.view.util

/**
 * The fade tween under its older name; widgets' main and hover actions are YoyoTweens.
 */
typealias FadeAnimation = com.jalvavio.ui.tween.YoyoTween
