/*
 * Builds the pause overlay shown over a running game. It has a translucent full-screen backdrop, a
 * ranking of the non-neutral players, buttons to resume or leave, a version label, and two link
 * buttons beside a logo. Every widget is created and placed once in init. Vertical positions come
 * from the screen height minus the presenter's scaled ad height, and resize repeats only those
 * height-dependent placements. Button presses go back to the GamePresenter passed in, which
 * presenter() returns. Drags and releases are always reported as handled.
 */
package com.jalvavio.boatsandbanners.boardview

import com.badlogic.gdx.Gdx
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter
import com.jalvavio.boatsandbanners.colony.ui.RankingDialog
import com.jalvavio.boatsandbanners.game.ui.theme.palette.Colors
import com.jalvavio.scene.Scene
import com.jalvavio.scene.widget.ButtonActor
import com.jalvavio.scene.widget.IconActor
import com.jalvavio.scene.widget.TypewriterLabel
import com.jalvavio.ui.tween.Callback
import com.jalvavio.pyramidengine.render.view.util.FadeAnimation

class PauseScreen(layer: Int, private val parent: GamePresenter) : Scene(layer, parent), ScreenLayer {
    private val background: IconActor = widgetFactory.createIcon("pixel")
    private val continueButton: ButtonActor
    private val returnButton: ButtonActor
    private val scoreList: RankingDialog
    private val logo: IconActor
    private val twitterButton: ButtonActor
    private val instagramButton: ButtonActor

    private val twitterLabel: TypewriterLabel
    private val versionLabel: TypewriterLabel

    init {
        continueButton = widgetFactory.createButton("ui_button_128x32_red")
        returnButton = widgetFactory.createButton("ui_button_128x32_red")
        scoreList = RankingDialog(resources, parent.game.renderer, widgetFactory)

        // The backdrop is two pixels wider than the screen and sits at x = -1, so it overhangs
        // each side edge by one pixel.
        background.setSize(resources.getWidth() + 2, resources.getHeight())
        background.setTint(Colors.overlay())
        background.setPosition(-1f, 0f)
        // Both fade actions get the same 0 to 0.4 range below; only the boolean passed to
        // FadeAnimation sets them apart. The !! casts depend on the actions having just been set
        // here.
        background.setMainAction(FadeAnimation(background, true))
        background.setDeactivateAction(FadeAnimation(background, false))
        (background.getMainAction()!! as FadeAnimation).setStartValue(0f)
        (background.getDeactivateAction()!! as FadeAnimation).setStartValue(0f)
        (background.getMainAction()!! as FadeAnimation).setEndValue(0.4f)
        (background.getDeactivateAction()!! as FadeAnimation).setEndValue(0.4f)

        // Return leaves through cancelAction on the presenter, while continue calls
        // setTransitioning(false) on the same presenter.
        returnButton.setPressListener(object : Callback {
            override fun execute() {
                presenter().cancelAction()
            }
        })
        continueButton.setPressListener(object : Callback {
            override fun execute() {
                presenter().setTransitioning(false)
            }
        })
        continueButton.setText("Continue!", false)
        returnButton.setText("Return to Menu", false)

        scoreList.centerInParent()
        // The stack is placed from the top: the ranking's top edge sits 32 under the ad area,
        // continue sits 16 lower, and return 16 lower again. With height 480, ad height 50 and a
        // 200-high list, the list gets y = 198. A 32-high continue button then gets y = 150, and
        // return gets y = 102.
        scoreList.setY(resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - 32f - scoreList.getHeight())
        continueButton.centerInParent()
        returnButton.centerInParent()
        continueButton.setY(scoreList.getY() - continueButton.getHeight() - 16f)
        returnButton.setY(continueButton.getY() - returnButton.getHeight() - 16f)

        logo = widgetFactory.createIcon("logo")
        logo.setPosition(resources.getWidth() - logo.getWidth() - 6f, 2f)

        logo.setTouchable(true)

        twitterButton = widgetFactory.createButton("ui_button_twitter")
        // These first x/y settings for the link buttons are relative to the logo; the block
        // further down gives them their final spots.
        twitterButton.centerAt(logo.getCenterX(), logo.getCenterY())
        twitterButton.setX(resources.getWidth() - twitterButton.getRight())
        twitterButton.setPressListener(object : Callback {
            override fun execute() {
                Gdx.net.openURI("https://twitter.com/example_studio")
            }
        })

        twitterLabel = widgetFactory.createLabel("dev_twitter")
        twitterLabel.setCenterX(twitterButton.getCenterX())
        twitterLabel.setY(8f)
        twitterButton.setY(twitterLabel.getTop() + 8f)

        instagramButton = widgetFactory.createButton("ui_button_ig")
        instagramButton.centerAt(logo.getCenterX(), logo.getCenterY())
        instagramButton.setX(resources.getWidth() - instagramButton.getRight())
        instagramButton.setPressListener(object : Callback {
            override fun execute() {
                Gdx.net.openURI("https://instagram.com/example_studio1")
            }
        })
        instagramButton.setY(twitterButton.getY())
        instagramButton.setX(twitterButton.getRight() + 8f)

        versionLabel = widgetFactory.createLabel("version_string")
        versionLabel.centerInParent()
        versionLabel.setY(8f)
        versionLabel.setTouchable(true)
        versionLabel.setX(resources.getWidth() - versionLabel.getWidth() - 8f)
        // The version label is right-aligned 8 in from the edge, with its top 8 under the ad area;
        // resize recomputes only this y.
        versionLabel.setY(resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - versionLabel.getHeight() - 8f)

        // Final resting spots: instagramButton is centred, twitterButton sits 16 to its left, both
        // are at y = 24, and the logo is 8 in from the right edge.
        instagramButton.centerInParent()
        twitterButton.centerInParent()
        twitterButton.setX(instagramButton.getX() - twitterButton.getWidth() - 0f - 16f)
        logo.setX(resources.getWidth() - logo.getWidth() - 8f)
        instagramButton.setY(24f)
        twitterButton.setY(24f)

        addView(background)
        addView(returnButton)
        addView(scoreList)
        addView(continueButton)

        addView(versionLabel)
        addView(twitterButton)
        addView(instagramButton)
        addView(logo)

    }

    fun presenter() = parent

    /**
     * Neutral entries are filtered out before the ranking receives the list.
     */
    fun setPlayers(players: ArrayList<PlayerState>) {
        scoreList.setPlayers(players.filter { !it.isNeutral })
    }

    /**
     * Consumes every drag without calling super, while touch-ups are forwarded to super first.
     */
    override fun dispatchTouchDragged(screenX: Float, screenY: Float): Boolean {
        return true
    }

    override fun dispatchTouchUp(screenX: Float, screenY: Float): Boolean {
        // Super runs first so the buttons' press listeners still fire; true is returned whatever
        // super reports.
        super.dispatchTouchUp(screenX, screenY)
        return true
    }

    override fun build() {
    }

    /**
     * Only the height-dependent y positions from init are redone here. The logo, the link buttons
     * and the version label's x keep the values init gave them.
     */
    override fun resize() {
        scoreList.centerInParent()
        scoreList.setY(resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - 32f - scoreList.getHeight())
        continueButton.centerInParent()
        returnButton.centerInParent()
        continueButton.setY(scoreList.getY() - continueButton.getHeight() - 16f)
        returnButton.setY(continueButton.getY() - returnButton.getHeight() - 16f)
        versionLabel.setY(resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - versionLabel.getHeight() - 8f)
    }

}
