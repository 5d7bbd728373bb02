/*
 * Shows the end-of-game result over the board. It has a dimming backdrop, a banner with a Victory
 * or Defeat title, up to four score rows, a message, sixteen fireworks, and buttons routed to the
 * GamePresenter. showResults fills the rows and message, launches fireworks on a win, lays
 * everything out, and resets the reveal counters. build then runs each frame, showing the
 * deactivated rows one at a time and sliding each into place. onShow finishes leftover fireworks
 * and hides the rows, onHide halts the reveal, and resize re-lays the screen and restarts the
 * reveal.
 */
package com.jalvavio.boatsandbanners.ui.victory

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.MathUtils
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter
import com.jalvavio.boatsandbanners.hud.Firework
import com.jalvavio.boatsandbanners.game.ui.theme.palette.Colors
import com.jalvavio.core.resources.FontManager
import com.jalvavio.scene.Scene
import com.jalvavio.scene.widget.ButtonActor
import com.jalvavio.scene.widget.IconActor
import com.jalvavio.scene.widget.TypewriterLabel
import com.jalvavio.ui.tween.Callback
import com.jalvavio.pyramidengine.render.view.util.FadeAnimation

class VictoryScreen(id: Int, private val parent: GamePresenter) : Scene(id, parent), ScreenLayer {
    private val background: IconActor = widgetFactory.createIcon("pixel")
    private val backButton: ButtonActor = widgetFactory.createButton("ui_button_48x48_red")
    /**
     * Sixteen fireworks are added in init, and showResults launches every one of them when the
     * result is a win.
     */
    private val rows: ArrayList<Firework> = ArrayList()
    /**
     * There are exactly four labels. showResults, build and layoutLabels index them directly, so
     * more than four players would run past the end of this list.
     */
    private val scoreLabels: ArrayList<TypewriterLabel> = ArrayList()
    private val messageLabel: TypewriterLabel = widgetFactory.createLabel("", false)
    private val resultLabel: TypewriterLabel = widgetFactory.createLabel(FontManager.DEFAULT.getDefaultFont(), "", false)
    private val banner: IconActor = widgetFactory.createIcon("ui_victory_banner")
    private val newGameButton: ButtonActor = widgetFactory.createButton("ui_button_80x32_red")
    private val mainMenuButton: ButtonActor = widgetFactory.createButton("ui_button_80x32_red")
    private val continueButton: ButtonActor = widgetFactory.createButton("ui_button_128x32_red")
    private val logo: IconActor
    private val twitterButton: ButtonActor
    private val twitterLabel: TypewriterLabel
    private val instagramButton: ButtonActor
    private val versionLabel: TypewriterLabel
    /**
     * Holds the next row to reveal: 0 to 3 while rows appear, 4 while the last row slides, 5 when
     * finished, and 99 after onHide so that build does nothing.
     */
    private var revealIndex = 0
    /**
     * Counts frames since the last reveal step; it resets to 0 each time a row is shown.
     */
    private var revealTimer = 0

    init {
        background.setSize(resources.getWidth() + 2, resources.getHeight())
        background.setTint(Colors.overlay())
        background.setPosition(-1f, 0f)
        background.setMainAction(FadeAnimation(background, true))
        background.setDeactivateAction(FadeAnimation(background, false))
        (background.getMainAction()!! as FadeAnimation).setStartValue(0f)
        (background.getDeactivateAction()!! as FadeAnimation).setStartValue(0f)
        (background.getMainAction()!! as FadeAnimation).setEndValue(0.4f)
        (background.getDeactivateAction()!! as FadeAnimation).setEndValue(0.4f)

        logo = widgetFactory.createIcon("logo")
        logo.setPosition(resources.getWidth() - logo.getWidth() - 6f, 2f)

        logo.setTouchable(true)

        twitterButton = widgetFactory.createButton("ui_button_twitter")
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
        versionLabel.setY(resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - versionLabel.getHeight() - 8f)

        instagramButton.centerInParent()
        twitterButton.centerInParent()
        twitterButton.setX(instagramButton.getX() - twitterButton.getWidth() - 0f - 16f)
        logo.setX(resources.getWidth() - logo.getWidth() - 8f)
        instagramButton.setY(24f)
        twitterButton.setY(24f)

        // The back button sits in the top-right corner, 8 in from the right edge and 8 under the
        // ad area. Its press starts the exit countdown, the same call newGameButton makes.
        backButton.setPosition(resources.getWidth() - backButton.getWidth() - 8, resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - backButton.getHeight() - 8)
        backButton.setPressListener(object : Callback {
            override fun execute() {
                presenter().beginExitCountdown()
            }

        })
        backButton.setIcon("ui_button_icon_back")
        for (i in 0..15) {
            rows.add(Firework(resources, parent.game.renderer, parent.game.getSounds(), widgetFactory))
        }
        for (i in 0..3) {
            scoreLabels.add(widgetFactory.createLabel("", false))
        }
        Color(Color(0.4745098f, 0.33333334f, 0.28235295f, 1f))
        Color(Color(0.42745098f, 0.29803923f, 0.25490198f, 1f))
        Color(Color(0.3647059f, 0.2509804f, 0.21568628f, 1f))

        newGameButton.setText("New Game", false)
        mainMenuButton.setText("Main Menu", false)
        continueButton.setText("Continue Game?", false)

        newGameButton.setPressListener(object : Callback {
            override fun execute() {
                presenter().beginExitCountdown()
            }
        })
        mainMenuButton.setPressListener(object : Callback {
            override fun execute() {
                presenter().cancelAction()
            }
        })
        continueButton.setPressListener(object : Callback {
            override fun execute() {
                presenter().resumeGame()
            }
        })
        // The fireworks and score labels are added after the buttons in the loops at the end.
        addView(background)
        addView(banner)
        addView(resultLabel)

        addView(versionLabel)
        addView(twitterButton)
        addView(instagramButton)
        addView(logo)

        addView(messageLabel)

        addView(newGameButton)
        addView(mainMenuButton)
        addView(continueButton)
        for (label in scoreLabels) addView(label)
        for (firework in rows) addView(firework)
    }

    fun presenter() = parent

    fun showResults(players: List<PlayerState>) {
        // The win test looks only at players[0]: it counts as a win when that player is inactive
        // yet visible. The same entry supplies the name and score in the message below.
        val win = !players[0].isActive && players[0].isVisible
        if (win) {
            for ((index, firework) in rows.withIndex()) {
                // Each firework gets a random x across the width and a start delay of index * 30,
                // so the sixteen launches are staggered at 0, 30, … 450.
                firework.launch(MathUtils.random(0f, resources.getWidth()), index * 30)
                firework.delayOneFrame()
                firework.setLooping(true)
                firework.setRepeats(4)
            }
        }
        // Every label is cleared first, so slots without a player keep empty text and still take
        // part in the padding below.
        for (label in scoreLabels) label.setText("", false)
        val winner = players.sortedWith(Comparator { a, b -> compareValues(a.score, b.score) }).last()

        val playerScores = ArrayList<String>()
        for ((index, playerState) in players.withIndex()) {
            playerScores.add(playerState.score.toString())
            // The row text starts as "moves) name"; the padded score is appended once all widths
            // are known.
            scoreLabels[index].setText(playerState.moves.toString() + ") " + playerState.name, false)
        }

        // This is the widest row after the names are set. Every label, empty ones included, gets
        // trailing spaces until it reaches this width, so the score columns start together.
        val maxWidthLabel = scoreLabels.sortedWith(Comparator { a, b -> compareValues(a.getWidth(), b.getWidth()) }).last()
        val longestScore = playerScores.sortedWith(Comparator { a, b -> compareValues(a.length, b.length) }).last()
        // Left-pads every score with zeros up to three characters past the longest score
        for ((index, score) in playerScores.withIndex()) {
            var appendedZeros = ""
            while (appendedZeros.length + score.length - 3 < longestScore.length) appendedZeros += "0"
            playerScores[index] = appendedZeros + score
        }
        for (label in scoreLabels) while (label.getWidth() < maxWidthLabel.getWidth())
            label.setText(label.text + " ", false)
        for ((index, player) in players.withIndex()) {
            // A fixed run of twelve spaces separates the name column from the score, and run 0 is
            // tinted with the player's faction color.
            scoreLabels[index].setText(scoreLabels[index].text + "            " + playerScores[index] + " pts", false)
            scoreLabels[index].setRunColor(0, player.faction.color)
        }
        // These positions are provisional, because layoutLabels at the end of this method places
        // the rows again.
        scoreLabels[0].centerInParent()
        scoreLabels[0].setY(backButton.getY() - scoreLabels[0].getHeight() - 32)
        for ((index, label) in scoreLabels.withIndex()) if (index > 0) {
            label.centerInParent()
            label.setY(scoreLabels[index - 1].getY() - label.getHeight() - 24f)
        }
        // The default text names players[0]. A win replaces it outright, while a loss appends a
        // consolation line to it.
        messageLabel.setText(players[0].name + " wins with " + players[0].score + " points!", false)
        if (win) {
            messageLabel.setText("You win with " + players[0].score + " points! Congratulations!", false)
            resultLabel.setText("Victory!", false)
        } else {
            messageLabel.setText(messageLabel.text + " Better luck next time!", false)
            resultLabel.setText("Defeat!", false)
        }
        messageLabel.setAnimated(true)
        messageLabel.wrapToWidth(140)
        layoutLabels()
        // Resetting both counters makes build start the reveal again from row 0.
        revealIndex = 0
        revealTimer = 0
    }

    override fun onShow() {
        super.onShow()
        // Fireworks still running from an earlier launch are finished, and their actions are
        // stopped.
        for (firework in rows) {
            if (firework.isRunning) {
                firework.finish()
                firework.stopActions()
            }
        }
        // The rows start hidden here, and build then activates them one every 60 frames.
        for (label in scoreLabels) label.deactivate()
        messageLabel.deactivate()
    }

    override fun onHide() {
        super.onHide()
        // At 99, neither branch in build is taken, so both the reveal and the slide stop.
        revealIndex = 99
    }

    // Reveals one score row every 60 frames and slides the latest revealed row upwards
    override fun build() {
        // Trace: after 60 calls, row 0 is activated and revealIndex becomes 1. The slide branch
        // then moves row 0 in that same frame and the next 59, which is 60 moves of 0.5, or 30
        // units, before row 1 appears at frame 120.
        if (revealIndex < 4) {
            revealTimer++
            if (revealTimer == 60) {
                scoreLabels[revealIndex].setActive(true)
                revealIndex++
                revealTimer = 0
            }
        }
        if (revealIndex > 0 && revealIndex < 5) {
            scoreLabels[revealIndex - 1].moveY(0.5f)
            // After row 3 is shown, the first branch no longer runs, so the timer is advanced here
            // instead. Row 3 slides for 60 frames, and then revealIndex reaches 5.
            if (revealIndex == 4) {
                revealTimer++
                if (revealTimer == 60)
                    revealIndex++
            }
        }
    }

    /**
     * Rows are re-placed and hidden again, and the reveal restarts from row 0; the fireworks are
     * not touched.
     */
    override fun resize() {
        layoutLabels()
        for (label in scoreLabels) label.deactivate()
        revealIndex = 0
        revealTimer = 0
        versionLabel.setY(resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - versionLabel.getHeight() - 8f)
    }

    /**
     * Places the buttons, banner, title, score rows and message from the current screen size and
     * ad height. It reads the logo's top, so the logo must already be positioned.
     */
    private fun layoutLabels() {
        newGameButton.centerInParent()
        mainMenuButton.centerInParent()
        newGameButton.setY(logo.getTop() + 8f)
        mainMenuButton.setY(newGameButton.getY())
        continueButton.centerInParent()
        continueButton.setY(newGameButton.getTop() + 8f)
        // Each button is shifted from the centre by its half-width plus 8. With equal widths, this
        // leaves a 16-unit gap between newGameButton and mainMenuButton.
        newGameButton.moveX(-(newGameButton.getHalfWidth() + 8))
        mainMenuButton.moveX(mainMenuButton.getHalfWidth() + 8)
        backButton.setPosition(resources.getWidth() - backButton.getWidth() - 8, resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - backButton.getHeight() - 8)

        banner.centerInParent()
        banner.setY(resources.getHeight() - parent.boatsAndBannersGame.scaledAdHeight - banner.getHeight() - 8)
        resultLabel.centerAt(banner.getCenterX(), banner.getCenterY())
        resultLabel.setY(banner.getTop() - resultLabel.getHeight() - 12)
        scoreLabels[0].centerInParent()
        // The block height is the four row heights plus 72, which is three 24-unit gaps between
        // rows.
        val blockHeight = scoreLabels[0].getHeight() + scoreLabels[1].getHeight() + scoreLabels[2].getHeight() + scoreLabels[3].getHeight() + 72
        val blockSpan = banner.getY() - continueButton.getTop()
        // Half of the spare height goes above the block, centring it between the banner's bottom
        // and continueButton's top. With rows 20 high (block 152) and a span of 300, the margin is
        // 74.
        val margin = (blockSpan - blockHeight) / 2
        scoreLabels[0].setY(banner.getY() - scoreLabels[0].getHeight() - margin)
        for ((index, label) in scoreLabels.withIndex()) if (index > 0) {
            label.centerInParent()
            label.setY(scoreLabels[index - 1].getY() - label.getHeight() - 24)
        }
        // This -30 shift matches the slide in build (60 frames × 0.5), so each row finishes at the
        // slot computed above.
        for (label in scoreLabels) label.moveY(-30f)

        messageLabel.centerInParent()
        // The message sits 24 under the last score row.
        messageLabel.setY(scoreLabels[scoreLabels.size - 1].getY() - messageLabel.getHeight() - 24)
    }
}
