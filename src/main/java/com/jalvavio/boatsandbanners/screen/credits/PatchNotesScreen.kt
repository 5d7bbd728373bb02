/*
 * Shows a menu panel with Patch Notes, privacy policy and Return buttons, plus a patch-notes
 * dialog placed over them. The init block positions every widget relative to the dialog background
 * or the Return button, then adds them with addView, buttons first and the dialog parts after.
 * onShow deactivates each dialog widget, so the panel opens with only the buttons showing. The
 * Patch Notes button calls showContents and the Ok button calls hideContents, both toggling the
 * same seven dialog widgets. build calls advance on the dialog text each time it runs.
 */
package com.jalvavio.boatsandbanners.screen.credits

import com.badlogic.gdx.Gdx
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer
import com.jalvavio.boatsandbanners.screen.base.MainMenuScreen
import com.jalvavio.boatsandbanners.game.ui.theme.palette.Colors
import com.jalvavio.scene.Scene
import com.jalvavio.scene.widget.DialogText
import com.jalvavio.ui.tween.Callback
import com.jalvavio.pyramidengine.render.view.util.FadeAnimation

class PatchNotesScreen(id: Int, val parentMenu: MainMenuScreen) : Scene(id,parentMenu), ScreenLayer {
    private val privacyButton = widgetFactory.createButton("ui_button_128x32_red")
    private val returnButton = widgetFactory.createButton("ui_button_128x32_red")
    private val patchNotesButton = widgetFactory.createButton("ui_button_128x32_red")
    private val overlay = widgetFactory.createIcon("pixel")

    private val title = widgetFactory.createLabel("~ Patch Notes ~", false)
    private val notesText = DialogText(
            resources,
            parentMenu.game.renderer,
            parentMenu.game.fonts
    )

    private val dialogBackground = widgetFactory.createIcon("ui_dialog_bg_large")
    private val leftSlider = widgetFactory.createIcon("slider_item")
    private val rightSlider = widgetFactory.createIcon("slider_item")

    private val okButton = widgetFactory.createButton("ui_button_128x32_green")


    override fun resize() {}

    init {
        notesText.setMaxWidth(148f)
        notesText.setText("Here's what's new in *2Boats & Banners*c for *1Alpha v1.1.2*c:\n\n- Added the Artillery Ship\n- Added Banner bonuses\n- Flagship can now be rebuilt\n- More types of Temples")

        // full-screen dimming behind the patch notes dialog
        overlay.setSize(resources.width,resources.height)
        overlay.setTint(Colors.overlay())
        overlay.setPosition(0f,0f)
        // Both fades get the same 0 to 0.4 range below, so only the boolean argument tells the
        // activate fade from the deactivate fade.
        overlay.mainAction = FadeAnimation(overlay,true)
        overlay.deactivateAction = FadeAnimation(overlay,false)

        (overlay.mainAction!! as FadeAnimation).startValue = 0f
        (overlay.deactivateAction!! as FadeAnimation).startValue = 0f

        (overlay.mainAction!! as FadeAnimation).endValue = 0.4f
        (overlay.deactivateAction!! as FadeAnimation).endValue = 0.4f

        // Mirrors the right ornament horizontally so it faces the left one.
        rightSlider.setFlip(true,false)

        dialogBackground.centerInParent()

        title.centerX = dialogBackground.centerX
        // Puts the title's top edge 10 units below the dialog's top; for example, a top of 200 and
        // a title height of 20 give y = 170.
        title.y = dialogBackground.top - title.height - 10f

        notesText.x = dialogBackground.x + 8f
        // Uses notesText.height, which is read only after the width limit and text were set above,
        // and puts the text's top 32 units below the dialog's top.
        notesText.y = dialogBackground.top - notesText.height - 32f


        // Both ornaments share the title's vertical center and sit 6 units in from the dialog's
        // left and right edges.
        leftSlider.setCenterY(title.centerY)
        leftSlider.x = dialogBackground.x+6f
        rightSlider.setCenterY(title.centerY)
        rightSlider.x = dialogBackground.right - rightSlider.width - 6f

        okButton.setPosition(
                dialogBackground.x + 16f,
                dialogBackground.y + 7f)
        okButton.setText("Ok!", false)
        okButton.setPressListener(object: Callback {
            override fun execute() {
                // Only the dialog widgets are hidden, so the three menu buttons stay usable.
                hideContents()
            }
        })

        dialogBackground.setTouchable(true)

        patchNotesButton.setText("Patch Notes", false)
        patchNotesButton.setPressListener(object: Callback {
            override fun execute() {
                showContents()
            }
        })

        privacyButton.setText("View Privacy Policy..", false)
        privacyButton.setPressListener(object: Callback {
            override fun execute() {
                Gdx.net.openURI("https://policy.example/home");
            }
        })
        privacyButton.centerInParent()

        returnButton.setText("Return", false)
        returnButton.setPressListener(object: Callback {
            override fun execute() {
                // Swaps this screen's layout back to the parent menu's main panel.
                screen.replaceLayout(parentMenu.mainPanel)
            }
        })
        returnButton.centerInParent()
        // Stacks the buttons upward from a fixed y of 77, with 16-unit gaps. For example, with
        // 32-unit-tall buttons, Return spans 77 to 109, Privacy starts at 125, and Patch Notes
        // starts at 173, sharing Privacy's x.
        returnButton.y = 77f
        privacyButton.y = returnButton.top + 16f
        patchNotesButton.setPosition(privacyButton.x,privacyButton.top+16)

        addView(privacyButton)
        addView(returnButton)
        addView(patchNotesButton)
        addView(overlay)
        addView(dialogBackground)
        addView(title)
        addView(leftSlider)
        addView(rightSlider)
        addView(notesText)
        addView(okButton)
    }

    private fun hideContents() {
        overlay.setActive(false)
        dialogBackground.setActive(false)
        title.setActive(false)
        leftSlider.setActive(false)
        rightSlider.setActive(false)
        notesText.setActive(false)
        okButton.setActive(false)
    }

    private fun showContents() {
        overlay.setActive(true)
        dialogBackground.setActive(true)
        title.setActive(true)
        leftSlider.setActive(true)
        rightSlider.setActive(true)
        notesText.setActive(true)
        okButton.setActive(true)
        // Restarts the text after the widgets are reactivated, so each opening of the dialog
        // begins the text over.
        notesText.restart()
    }

    override fun onShow() {
        super.onShow()
        // Runs after super.onShow, so the dialog starts hidden each time the panel is shown,
        // whatever state it was left in.
        overlay.deactivate()
        dialogBackground.deactivate()
        title.deactivate()
        leftSlider.deactivate()
        rightSlider.deactivate()
        notesText.deactivate()
        okButton.deactivate()
    }

    override fun build() {
        // Each build call advances notesText; the restart in showContents resets that progress.
        notesText.advance()
    }
}
