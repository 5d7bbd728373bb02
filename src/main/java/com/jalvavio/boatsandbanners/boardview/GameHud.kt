/*
 * Builds and drives an in-game overlay scene of pause, research and end-turn buttons, several info
 * panels, a turn list and a dimming background, all laid out in init and partly re-laid out by
 * resize. Game events come in through the GameListener callbacks and are passed on to the panels;
 * most of them act only when the given player's isActive is false, and the same flag decides
 * whether the end-turn button and the turn widgets are enabled. Touch handling checks the unit
 * info panel first, then the scene's children and the dashboard. The touchConsumed flag set on
 * touch-down keeps the drags that follow inside this layer until touch-up clears it. showProgress
 * and hidePanels share the background overlay and the two bars, so each show first hides what was
 * up.
 */
package com.jalvavio.boatsandbanners.boardview

import com.jalvavio.boatsandbanners.board.objects.Balance
import com.jalvavio.boatsandbanners.board.objects.TileMap
import com.jalvavio.boatsandbanners.config.GameListener
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building
import com.jalvavio.boatsandbanners.entities.Entity
import com.jalvavio.boatsandbanners.entities.units.Ship
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.boatsandbanners.player.PlayerState.Faction
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter
import com.jalvavio.boatsandbanners.hud.ScoutRing
import com.jalvavio.boatsandbanners.hud.TurnIndicator
import com.jalvavio.boatsandbanners.hud.WeatherPanel
import com.jalvavio.boatsandbanners.colony.ui.ColonyPanel
import com.jalvavio.boatsandbanners.colony.ui.TileInfoDialog
import com.jalvavio.boatsandbanners.ui.panel.BuildingPanel
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer
import com.jalvavio.boatsandbanners.game.ui.theme.palette.Colors
import com.jalvavio.scene.Scene
import com.jalvavio.scene.widget.ButtonActor
import com.jalvavio.scene.widget.IconActor
import com.jalvavio.ui.tween.Callback
import com.jalvavio.ui.tween.YoyoTween

class GameHud(layer: Int, parent: GamePresenter) : Scene(layer, parent), GameListener, ScreenLayer {

    private val background: IconActor
    val gameScreen: GamePresenter = parent
    private val playerPanel: WeatherPanel = WeatherPanel(resources, gameScreen.game.renderer , widgetFactory)
    private val unitInfoPanel: BuildingPanel = BuildingPanel(resources, gameScreen.game.renderer, widgetFactory,gameScreen)
    private val dashboard: ScoutRing = ScoutRing(resources, gameScreen.game.renderer, widgetFactory)
    private val playerList: TurnIndicator = TurnIndicator(resources, gameScreen.game.renderer, widgetFactory)
    private val resourceBar: TileInfoDialog = TileInfoDialog(resources, gameScreen.game.renderer, widgetFactory, this)
    private val unitBar: ColonyPanel = ColonyPanel(resources, gameScreen.game.renderer, widgetFactory, this, gameScreen)

    private val flaskButton: ButtonActor
    private val endTurnButton: ButtonActor
    private val pauseButton: ButtonActor
    /**
     * Set by onTurnStarted to the opposite of player.isActive; resetPanels and onShow read it to
     * decide whether the end-turn button is enabled.
     */
    private var myTurn: Boolean = false
    /**
     * Last faction list given to playerList; onFactionsChanged compares against it with list
     * equality, so an equal list does not reset the widget.
     */
    private var players: List<Faction>

    private var turnLabel: String = ""
    /**
     * Set by dispatchTouchDown when this layer takes a touch, read by dispatchTouchDragged and
     * cleared by dispatchTouchUp.
     */
    private var touchConsumed: Boolean = false

    /**
     * Reads the live position, which init changes after the button is first placed, so callers
     * must not cache it before init ends.
     */
    val pauseButtonX: Float
        get() = pauseButton.x

    /**
     * Hides the panels first, then shows the overlay; values below 100 go to resourceBar.showTip
     * and 100 or more to unitBar.setMode, so 42 shows a tip while 301 (sent by onUnitStats) sets a
     * unit bar mode.
     */
    fun showProgress(progress: Int) {
        hidePanels()
        background.isActive = true

        if (progress < 100) {
            resourceBar.showTip(progress)
        } else {
            unitBar.setMode(progress)
        }
    }

    override fun resize() {
        // The pause button sits 8 below the top edge less the ad banner height; the next three
        // lines place other widgets from its y, so this line must run first.
        pauseButton.y = resources.height - gameScreen.boatsAndBannersGame.scaledAdHeight - pauseButton.height - 8
        // Offset 10 (2 + 4 + 4) from pauseButton.y, the same offset init uses.
        playerPanel.y = pauseButton.y - 2 - 4 - 4
        flaskButton.setPosition(pauseButton.x, pauseButton.y - flaskButton.height - 8)
        playerList.y = pauseButton.y - playerList.height - 16
    }

    /**
     * total only reaches playerPanel; the label shows current twice, so 7 gives "7" and "7" with
     * seven spaces between, 15 gives six spaces and 23 gives five.
     */
    fun setTurnNumber(current: Int, total: Int) {
        playerPanel.setProgress(current, total)
        // the spacing shrinks as the number gains digits
        if (current >= 20)
            turnLabel =  "$current     $current"
        else if (current >= 10)
            turnLabel = "$current      $current"
        else
            turnLabel = "$current       $current"

        endTurnButton.setText(turnLabel, false)
        // Applies the same 42f offset that init sets together with the first label text.
        endTurnButton.setOffsetY(42f)
    }

    override fun build() {

    }

    /**
     * After the base show, turns off every widget that should not be up: end turn unless myTurn,
     * dashboard and playerList only while the dashboard is not shown, and the unit panel, overlay
     * and both bars in all cases.
     */
    override fun onShow() {
        super.onShow()

        if (!myTurn)
            endTurnButton.deactivate()

        unitInfoPanel.deactivate()

        if (!dashboard.isShown) {
            dashboard.deactivate()
            playerList.deactivate()
        }

        hidePanels()
        unitBar.deactivate()
        resourceBar.deactivate()
        background.deactivate()
    }

    override fun onUnitStats(unit: TileMap.TileData.UnitType,
                               health: Int,
                               maxHP: Entity.Stat,
                               actions: Int,
                               maxAP: Entity.Stat,
                               melee: Entity.Stat,
                               leveledUp: Boolean,
                               level: Int,
                               perks: List<Balance.Upgrade>,
                               tileId: Int,
                               xp: Int,
                               maxXp: Int) {

        // Stats are passed on for every call; the level-up view is added only when leveledUp is
        // true.
        unitBar.setUnitStats(unit, health, maxHP, actions, maxAP, melee, level, xp, maxXp, perks)

        if (leveledUp) {
            unitBar.showLevelUp(tileId, level, perks)
            // 301 is above 99, so this hides the panels, raises the overlay and passes 301 to
            // unitBar.setMode.
            showProgress(301)
        }
    }

    override fun onBoardEvent(currentPlayer: PlayerState,
                              type: TileMap.TileData.Surface,
                              climate: TileMap.TileData.Climate,
                              resource: TileMap.TileData.Resource,
                              terrain: TileMap.TileData.Terrain,
                              unit: TileMap.TileData.UnitType,
                              building: TileMap.TileData.Building,
                              stockade: Int?,
                              dockLevel: Int?,
                              takeoverTurns: Int?,
                              owner: PlayerState?,
                              occupant: PlayerState?,
                              tileId: Int,
                              ownShip: Boolean,
                              noActionsLeft: Boolean,
                              canRepairAnywhere: Boolean,
                              hasFlagship: Boolean,
                              collectible: TileMap.TileData.Collectible) {
        // Taken before the event is passed on, so the check below can tell whether the event
        // changed the panel's shown state.
        val wasShown = unitInfoPanel.isPanelShown

        // The same eighteen arguments go to all three panels, unit info panel first.
        unitInfoPanel.onBoardEvent(
                currentPlayer, type, climate, resource, terrain, unit, building,
                stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip,
                noActionsLeft, canRepairAnywhere, hasFlagship, collectible
        )
        resourceBar.onBoardEvent(
                currentPlayer, type, climate, resource, terrain, unit, building,
                stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip,
                noActionsLeft, canRepairAnywhere, hasFlagship, collectible
        )
        unitBar.onBoardEvent(
                currentPlayer, type, climate, resource, terrain, unit, building,
                stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip,
                noActionsLeft, canRepairAnywhere, hasFlagship, collectible
        )

        // An already active panel is deactivated and at once made active again; if isPanelShown is
        // as it was before the event, stopActions is called, so only a change of shown state
        // leaves its actions running.
        if (unitInfoPanel.isActive) {
            unitInfoPanel.deactivate()
            unitInfoPanel.isActive = true
            if (wasShown == unitInfoPanel.isPanelShown)
                unitInfoPanel.stopActions()
        } else {
            unitInfoPanel.isActive = true
        }

        // The end-turn button is disabled while the unit info panel is shown and enabled when it
        // is not.
        if (unitInfoPanel.isPanelShown)
            endTurnButton.isActive = false
        else
            endTurnButton.isActive = true
    }

    fun setOwners(buildingPlayer: PlayerState?,
                  unitPlayer: PlayerState?,
                  canBuild: Boolean,
                  tileId: Int,
                  noActionsLeft: Boolean,
                  canRepairAnywhere: Boolean) {
        // Passes the arguments straight to the unit info panel, with no change to the HUD itself.
        unitInfoPanel.setOwners(buildingPlayer, unitPlayer, canBuild, tileId, noActionsLeft, canRepairAnywhere)
    }

    override fun onBuildingPlaced(currentPlayer: PlayerState,
                                  board: TileMap,
                                  buildingObject: Building) {
        // Placing a building closes the overlay and bars, then sets end turn back to myTurn and
        // turns off the unit info panel.
        hidePanels()
        resetPanels()

        // Stats refresh only for a player whose isActive is false; the building, player, defeat
        // and score callbacks below follow the same rule.
        if (!currentPlayer.isActive)
            playerPanel.updateStats(currentPlayer)
    }

    override fun onBuildingChanged(currentPlayer: PlayerState,
                                    board: TileMap,
                                    buildingObject: Building,
                                    level: Int,
                                    unit: Ship?) {
        if (!currentPlayer.isActive)
            playerPanel.updateStats(currentPlayer)
    }

    override fun onBuildingUnitSpawned(currentPlayer: PlayerState,
                                       board: TileMap,
                                       buildingObject: Building,
                                       unit: Ship) {
        if (!currentPlayer.isActive)
            playerPanel.updateStats(currentPlayer)
    }

    override fun onPlayerChanged(currentPlayer: PlayerState) {
        if (!currentPlayer.isActive) {
            playerPanel.updateStats(currentPlayer)
        }
    }

    override fun onPlayerDefeated(currentPlayer: PlayerState) {
        if (!currentPlayer.isActive) {
            playerPanel.updateStats(currentPlayer)
        }
    }

    override fun onScoreChanged(player: PlayerState, score: Balance.Action) {
        if (!player.isActive) {
            playerPanel.updateStats(player)
        }
    }

    override fun onResourcesChanged(player: PlayerState,
                                    resBuildings: List<Building>,
                                    board: TileMap) {
        if (!player.isActive) {
            for (building in resBuildings) {
                if (building.supplies == 1) {
                }

                if (board.getResource(building.position) == TileMap.TileData.Resource.WOOD) {
                    continue
                }

                if (board.getResource(building.position) == TileMap.TileData.Resource.CLOTH) {
                    continue
                }
            }
        }
    }

    /**
     * An active player gets the dashboard and turn list; any other player gets a stats refresh, a
     * hidden dashboard and a reset list.
     */
    override fun onTurnStarted(board: TileMap, player: PlayerState, capitalTile: Int?) {
        if (player.isActive) {
            dashboard.setShown(true)
            dashboard.isActive = true

            // The first time, the list is shown; after that each active non-GAIA player moves it
            // to the next icon.
            if (!playerList.isShown) {
                playerList.isActive = true
                playerList.show()
            } else {
                if (player.faction != Faction.GAIA) {
                    playerList.isActive = true
                    playerList.nextIcon()
                }
            }

        } else {
            playerPanel.updateStats(player)
            dashboard.setShown(false)
            dashboard.isActive = false
            playerList.reset()
            playerList.isActive = false
            // setPaused gets true when the player cannot research.
            setPaused(!player.canResearch())
        }

        // All three end states come from isActive: myTurn and end turn are on when it is false,
        // and the flask button is checked when it is true.
        myTurn = !player.isActive
        endTurnButton.isActive = !player.isActive
        flaskButton.isChecked = player.isActive
    }

    fun setPaused(paused: Boolean) {
    }

    override fun onFactionsChanged(players: List<Faction>) {
        if (players != this.players) {
            playerList.setPlayers(players)
            this.players = players
        }
    }

    /**
     * The unit info panel is tested before anything else, so a touch on it goes only to its
     * children and the scene dispatch is skipped.
     */
    override fun dispatchTouchDown(x: Float, y: Float): Boolean {
        var handled = false
        if (unitInfoPanel.hitTest(x, y)) {
            unitInfoPanel.touchDownChildren(x, y)
            handled = true
            touchConsumed = true
        } else {
            handled = super.dispatchTouchDown(x, y)
            if (handled)
                touchConsumed = true

            // A shown dashboard claims any touch inside it, even if no child handled it.
            if (dashboard.hitTest(x, y) && dashboard.isShown) {
                touchConsumed = true
                handled = true
            }
        }

        return handled
    }

    override fun dispatchTouchDragged(x: Float, y: Float): Boolean {
        // A down that was handled swallows its drags, so the board below does not scroll.
        return if (touchConsumed) true else super.dispatchTouchDragged(x, y)

    }

    /**
     * Any touch-up clears touchConsumed, so the next drag is passed on to the layers below.
     */
    override fun dispatchTouchUp(x: Float, y: Float): Boolean {
        // Follows dispatchTouchDown's order; a touch-up on a shown dashboard also calls boostSpeed
        // and counts as handled.
        var handled = false
        if (unitInfoPanel.hitTest(x, y)) {
            unitInfoPanel.touchUpChildren(x, y)
            handled = true
            touchConsumed = false
        } else {
            handled = super.dispatchTouchUp(x, y)
            touchConsumed = false
            if (dashboard.hitTest(x, y) && dashboard.isShown) {
                dashboard.boostSpeed()
                touchConsumed = false
                handled = true
            }
        }

        return handled
    }

    /**
     * Sets end turn back to the myTurn state and turns off the unit info panel; other panels are
     * left as they are.
     */
    fun resetPanels() {
        endTurnButton.isActive = myTurn
        unitInfoPanel.isActive = false
    }

    /**
     * Turns off the overlay and hides both bars; hidePopups and showProgress both run this first.
     */
    fun hidePanels() {
        background.isActive = false
        resourceBar.hide()
        unitBar.hide()
    }

    // The names GamePresenter calls the three above by.
    fun showHint(hint: Int) {
        // Any hint value follows showProgress's rule, so values from 100 up go to unitBar rather
        // than to a tip.
        showProgress(hint)
    }

    fun hideInfoPanel() {
        resetPanels()
    }

    fun hidePopups() {
        hidePanels()
    }

    /**
     * Full-screen overlay whose main and deactivate tweens both run from 0f to 0.4f.
     */
    init {
        // A single-pixel icon stretched to the full screen and tinted with the overlay color, used
        // as the dimming background.
        this.background = widgetFactory.createIcon("pixel")

        background.setSize(resources.width.toFloat(), resources.height.toFloat())
        background.setTint(Colors.overlay())
        background.setPosition(0f, 0f)
        background.mainAction = YoyoTween(background, true)
        background.deactivateAction = YoyoTween(background, false)

        (background.mainAction!! as YoyoTween).setStartValue(0f)
        (background.deactivateAction!! as YoyoTween).setStartValue(0f)
        (background.mainAction!! as YoyoTween).setEndValue(0.4f)
        (background.deactivateAction!! as YoyoTween).setEndValue(0.4f)

        pauseButton = widgetFactory.createButton("ui_button_48x48_red")
        // Right edge inset by 8; the x is set again further down once playerPanel's width is
        // known.
        pauseButton.setPosition(resources.width - pauseButton.width - 8, resources.height - gameScreen.boatsAndBannersGame.scaledAdHeight - pauseButton.height - 8)
        pauseButton.setPressListener(object : Callback {
            override fun execute() {
                gameScreen.setTransitioning(true)
            }
        })
        pauseButton.setIcon("ui_button_icon_pause")

        flaskButton = widgetFactory.createButton("ui_button_48x48_red")
        flaskButton.setPosition(pauseButton.x, pauseButton.y - flaskButton.height - 8)
        flaskButton.setPressListener(object : Callback {
            override fun execute() {
                gameScreen.setTechTreeOpen(true)
            }
        })
        flaskButton.setIcon("ui_button_icon_flask")

        endTurnButton = widgetFactory.createButton("endturnbg")
        endTurnButton.y = 0f
        // Bottom-right corner, flush with the right edge.
        endTurnButton.x = resources.width - endTurnButton.width - 0
        // Same format setTurnNumber gives for turn 1, seven spaces between the two numbers.
        endTurnButton.setText("1       1", false)
        endTurnButton.setOffsetY(42f)
        endTurnButton.setPressListener(object : Callback {
            override fun execute() {
                // A press ends the turn while the button still uses the "endturnbg" asset.
                // With any other asset it locks the screen instead.
                if (endTurnButton.assetName == "endturnbg") {
                    // The flask button is checked before the presenter runs the end-of-turn
                    // actions.
                    flaskButton.isChecked = true
                    gameScreen.endTurnActions()
                } else {
                    // Opens the tech tree, the same call the flask button makes.
                    gameScreen.setTechTreeOpen(true)
                }
            }
        })

        playerPanel.setCenterX(resources.width / 2)
        playerPanel.y = pauseButton.y - 2 - 4 - 4

        // Moves the panel left if its right edge plus an 8 gap would reach the pause button.
        if (playerPanel.right + 8 > pauseButton.x) {
            playerPanel.x = pauseButton.x - 8 - playerPanel.width
        }

        if (resources.isWide) {
            playerPanel.moveX(4f)
        }

        // Final x centres the panel, an 8 gap and the pause button as one group; with width 800,
        // panel 300 and button 48 the panel starts at 222 and the button at 530.
        playerPanel.x = (resources.width - (playerPanel.width + 8 + pauseButton.width)) / 2
        pauseButton.x = playerPanel.right + 8
        flaskButton.x = pauseButton.x

        unitInfoPanel.x = resources.width - 55 - unitInfoPanel.width
        dashboard.setPosition(16f, 32f)

        // Replaces the x from setPosition and keeps the y of 32.
        dashboard.setCenterX(resources.width / 2)
        dashboard.isTouchable = true

        playerList.centerInParent()
        playerList.y = pauseButton.y - playerList.height - 16
        playerList.isTouchable = true

        addView(this.pauseButton)
        addView(this.flaskButton)
        addView(this.endTurnButton)
        addView(this.unitInfoPanel)
        addView(this.playerPanel)
        addView(this.background)
        addView(this.dashboard)
        addView(this.playerList)
        addView(this.resourceBar)
        addView(this.unitBar)

        // Starts empty, so the first onFactionsChanged with any non-empty list updates playerList.
        players = emptyList<Faction>()
    }
}
