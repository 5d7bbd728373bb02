/*
 * Runs the application: create loads the texture atlas, strings and sounds, sets the click sounds,
 * builds the save manager, reads the ad height and opens the menu or the game screen according to
 * the screen stored in the save settings. The game screen then calls startGame, which loads
 * saves/usr.sav when hasSave is set and otherwise starts a fresh session from gameData. The hooks
 * at the end keep hasSave, currentScreen and save.settings.screen in step: a human turn saves,
 * game over deletes the save, and leaving or quitting switches screens. Every method that touches
 * save needs create to have run first.
 */
package com.jalvavio.boatsandbanners

import com.badlogic.gdx.Gdx
import com.jalvavio.boatsandbanners.board.objects.GameSession
import com.jalvavio.boatsandbanners.config.GameListener
import com.jalvavio.boatsandbanners.config.PlayerSetup
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter
import com.jalvavio.boatsandbanners.switchmaps.ship.ClickableTile
import com.jalvavio.boatsandbanners.screen.base.MainMenuScreen
import com.jalvavio.boatsandbanners.core.data.AdController
import com.jalvavio.boatsandbanners.core.data.SaveManager
import com.jalvavio.boatsandbanners.app.AppState
import com.jalvavio.core.GameApp
import com.jalvavio.engine.config.GameConfig
import com.jalvavio.core.screens.Game
import com.jalvavio.scene.widget.ButtonActor
import com.jalvavio.scene.widget.ClickableButton

/**
 * Holds the save manager and which screen to reopen; the screen is kept in save.settings and restored
 * on create.
 */
class BoatsAndBannersGame(config: GameConfig, private val ad: AdController) : GameApp(config) {

    /**
     * Settings for a new game; startNewGame passes them to GameSession, while a loaded game does
     * not use them.
     */
    var gameData: PlayerSetup = PlayerSetup()
    private lateinit var save: SaveManager
    /**
     * adHeight divided by display.scale with integer division, e.g. an ad height of 151 at scale 2
     * gives 75.
     */
    var scaledAdHeight: Int = 0
        private set
    /**
     * Zero means the ad height is not known yet; render keeps polling the ad controller while it
     * stays zero.
     */
    private var adHeight = 0
    /**
     * Decides in startGame whether to load or start fresh; refreshed from the file's existence in
     * create and when leaving the game screen.
     */
    private var hasSave: Boolean = false
    private var currentScreen: AppState = AppState.MENU

    val hasSaveFile: Boolean
        get() = hasSave

    fun setHasSave(hasSave: Boolean) {
        this.hasSave = hasSave
    }

    /**
     * save is lateinit, so calling this before create throws.
     */
    fun isFactionUnlocked(faction: PlayerState.Faction): Boolean {
        return save.settings.isFactionUnlocked(faction)
    }

    override fun create() {
        super.create()
        LOG.info("create")

        // Load assets.
        textures.loadAtlas(Gdx.files.internal("texture/all.atlas"))
        // Strings must be loaded before the title is localized below.
        strings.load(Gdx.files.internal(strings.loadPath))

        // Setup.
        Gdx.graphics.setTitle(strings.localize("title"))
        sounds.load("uiclick")
        sounds.load("clickerror")
        sounds.load("attackimpact1")
        sounds.load("attackimpact2")
        sounds.load("attackmelee")
        sounds.load("clickemptyland")
        sounds.load("shipsink")
        sounds.load("shipsink2")
        sounds.load("build")
        sounds.load("clickwater1")
        sounds.load("clickwater2")
        sounds.load("lose")
        sounds.load("shipmove1")
        sounds.load("shipmove2")
        sounds.load("success")
        sounds.load("trade")
        sounds.load("win")
        sounds.load("levelup")
        sounds.load("select")
        sounds.load("turn")
        sounds.load("firew1")
        sounds.load("firew2")
        sounds.load("firew3")
        sounds.load("firew4")
        sounds.load("firew_start")
        sounds.load("treb_atk")
        sounds.load("treb_impact")
        // These names must be among the sounds loaded above.
        ClickableButton.setClickSound("uiclick")
        ButtonActor.setClickSound("uiclick")
        ClickableTile.setClickSound("uiclick")
        ClickableButton.setDisabledSound("clickerror")
        ButtonActor.setDisabledSound("clickerror")
        ClickableTile.setGreyedOutSound("clickerror")
        sounds.setVolume(0.3f)
        sounds.setEnabled(true)

        // Create game data.
        save = SaveManager()
        // A Game whose update does nothing stands as the current game until startGame sets a
        // session.
        setGame(object : Game() {
            override fun update() {

            }
        })

        // Resize.
        adHeight = ad.adHeight
        scaledAdHeight = adHeight / display.scale
        LOG.info("adheight " + adHeight + ", scaled " + scaledAdHeight)

        // Create start screen.
        currentScreen = save.settings.screen
        // Only the file's existence is checked here; whether it actually loads is found out in
        // startGame.
        hasSave = save.exists("saves/usr.sav")
        when (currentScreen) {
            AppState.MENU -> setScreen(MainMenuScreen(this))
            AppState.GAME -> setScreen(GamePresenter(this))
        }
    }

    private fun startNewGame(listener: GameListener): GameSession {
        setGame(GameSession(gameData, null, listener))
        return game as GameSession
    }

    /**
     * When loading leaves save.game null, the current game is left as it was and null is returned.
     */
    private fun loadGame(listener: GameListener): GameSession? {
        save.loadGame("saves/usr.sav", listener)
        if (save.game != null) {
            setGame(save.game!!)
        }
        return save.game
    }

    fun startGame(listener: GameListener): GameSession {
        // The game screen keeps Android's back key, which InputHandler sends to its onExit; the
        // menu hands it back to the system.
        Gdx.input.setCatchBackKey(true)
        val result: GameSession
        if (!hasSave) {
            // Start new game.
            result = startNewGame(listener)
        } else {
            // A save file that yields no session falls back to a new game.
            result = loadGame(listener) ?: startNewGame(listener)
        }
        return result
    }

    override fun render() {
        super.render()

        // Pick up the ad height once it becomes known while none is stored yet.
        if (adHeight == 0 && ad.adHeight != adHeight) {
            adHeight = ad.adHeight
            scaledAdHeight = adHeight / display.scale
            LOG.info("render | adheight " + adHeight + ", scaled " + scaledAdHeight)
            try {
                if (screen is MainMenuScreen) {
                    (screen as MainMenuScreen).resize()
                } else if (screen is GamePresenter) {
                    (screen as GamePresenter).resize()
                }
            } catch (err: Exception) {
                LOG.error("cant do ad size change", err)
                // Resetting to 0 makes the next frame retry the size change.
                adHeight = 0
                scaledAdHeight = 0
            }
        }
    }

    override fun resume() {
        LOG.info("resume")
    }

    /**
     * Only flips the stored target screen and starts the current screen's transition; leaving the
     * game also rechecks whether a save file is left.
     */
    fun switchScreen() {
        if (screen is MainMenuScreen) {
            currentScreen = AppState.GAME
        } else {
            currentScreen = AppState.MENU
            hasSave = save.exists("saves/usr.sav")
        }
        save.settings.screen = currentScreen
        screen.beginTransition()
    }

    /**
     * Storing MENU makes the next launch open the menu instead of the game.
     */
    fun resetSave() {
        save.delete("saves/usr.sav")
        hasSave = false
        save.settings.screen = AppState.MENU
    }

    fun saveAndResume() {
        saveGame()
        hasSave = true
        save.settings.screen = AppState.GAME
    }

    /**
     * Opens the game screen at once, without the transition that switchScreen starts.
     */
    fun openGameScreen() {
        currentScreen = AppState.GAME
        save.settings.screen = currentScreen
        setScreen(GamePresenter(this))
    }

    fun saveGame() {
        // game is cast to GameSession, so this throws if called while only the idle Game from
        // create is set, before startGame.
        save.saveGame(game as GameSession, "saves/usr.sav")
    }

    /**
     * Returns the hints setting from the save settings.
     */
    fun checkSaveFlag(): Boolean {
        return save.settings.areHintsEnabled()
    }

    // The hooks the game screen calls.

    /**
     * The finished game is not saved, so Continue can no longer load it.
     */
    fun onGameOver() {
        resetSave()
    }

    /**
     * Autosave at the start of every human turn.
     */
    fun onHumanTurn() {
        saveGame()
    }

    fun exitToMenu() {
        switchScreen()
    }

    /**
     * Back in the game after the pause or end screen: saved again and reopened on the next launch.
     */
    fun onResume() {
        saveAndResume()
    }

    fun onQuit() {
        switchScreen()
    }

    companion object
}
