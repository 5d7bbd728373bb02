/*
 * Draws a per-unit layer over the game board. It has tappable action buttons placed on tiles, and
 * a stats panel with hull, ammo and XP bars plus a level icon. A second copy of that panel shrinks
 * its hull bar from the previous hull value to the current one. It also has a floating text label
 * and a sliding move marker. Buttons are created per ButtonType and kept in active and inactive
 * lists indexed by the type's ordinal; placeButton, acquireButton and clearButtons move them
 * between those lists. A pressed button looks up its recorded tile index and calls the
 * GamePresenter. The timed effects are armed by animateUnitStats and showTimedMessage and then
 * advanced once per build call. Touch dispatch measures drag distance so a long drag does not end
 * in a press.
 */
package com.jalvavio.boatsandbanners.boardview

import com.badlogic.gdx.Gdx
import com.jalvavio.boatsandbanners.board.objects.TileMap
import com.jalvavio.boatsandbanners.config.GameListener
import com.jalvavio.boatsandbanners.entities.units.Ship
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.boatsandbanners.board.objects.Balance
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter
import com.jalvavio.boatsandbanners.ui.boat.anim.SwayAnimation
import com.jalvavio.boatsandbanners.switchmaps.ship.BoardTile
import com.jalvavio.boatsandbanners.switchmaps.ship.ClickableTile
import com.jalvavio.boatsandbanners.switchmaps.ship.ShipSprite
import com.jalvavio.core.GameApp
import com.jalvavio.scene.Scene
import com.jalvavio.scene.widget.IconActor
import com.jalvavio.scene.widget.MaskedAnimatedSprite
import com.jalvavio.scene.widget.TypewriterLabel
import com.jalvavio.ui.tween.Callback
import com.jalvavio.pyramidengine.render.view.util.FadeAnimation
import kotlin.math.abs

class UnitStatsOverlay(
    layer: Int,
    val parent: GamePresenter
) : Scene(layer, parent), GameListener {

    /**
     * Current button on each board tile. placeButton reads it to decide whether a tile needs a new
     * button, and clearButtons empties it.
     */
    private val tileButtons = HashMap<BoardTile, ClickableTile>()
    /**
     * Tile index for each placed button, read when the button is pressed. placeButton must record
     * it before the button is shown, because every branch except HINT applies !! to it.
     */
    private val buttonTiles = HashMap<ClickableTile, Int>()
    /**
     * Hint value for each HINT button. showIcon writes it, and pressing the button reads it and
     * then resets it to -1. clearButtons does not clear this map.
     */
    private val buttonHints = HashMap<ClickableTile, Int>()

    /**
     * Static stats panel. Its four siblings below are positioned relative to it by positionBars.
     */
    private val statsBg: IconActor = widgetFactory.createIcon("ui_unitstats_bg")
    private val healthBar: IconActor = widgetFactory.createIcon("pixel")

    private val apBar: IconActor = widgetFactory.createIcon("pixel")
    private val xpBar: IconActor = widgetFactory.createIcon("pixel")
    private val lvlSprite: MaskedAnimatedSprite = widgetFactory.createAnimation("icons_unitlevels_fullshadow", 1, 9)

    /**
     * Second panel used only by animateUnitStats and build. It can be shown over the static one
     * while the hull bar shrinks.
     */
    private val animStatsBg: IconActor = widgetFactory.createIcon("ui_unitstats_bg")
    private val animHealthBar: IconActor = widgetFactory.createIcon("pixel")
    private val animApBar: IconActor = widgetFactory.createIcon("pixel")
    private val animXpBar: IconActor = widgetFactory.createIcon("pixel")
    private val animLvlSprite: MaskedAnimatedSprite = widgetFactory.createAnimation("icons_unitlevels_fullshadow", 1, 9)

    /**
     * Floating label driven by showTimedMessage and the text counters in build.
     */
    private val textSprite: TypewriterLabel = widgetFactory.createLabel("", false)

    /**
     * Marker that build slides right while pulseActive is set. Its two actions are cast to
     * FadeAnimation so their cycle counts can be set to 5 and 15.
     */
    private val moveVisual: IconActor = widgetFactory.createIcon("ui_action_anim_move").apply {
        (this.mainAction as FadeAnimation).setCycleCount(5)
        (this.deactivateAction as FadeAnimation).setCycleCount(15)
    }
    /**
     * Buttons in use, one list per ButtonType ordinal. There must be exactly as many lists as enum
     * entries, or indexing by ordinal fails.
     */
    private val activeButtons = listOf(ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>())
    /**
     * Buttons that have been released, with the same ordinal indexing. acquireButton reuses these
     * before creating new ones.
     */
    private val inactiveButtons = listOf(ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>(), ArrayList<ClickableTile>())
    /**
     * Holds the shown ShipSprite's unitId, used as the key that refreshUnitStats compares
     * against.
     */
    private var selectedUnitId = -1
    /**
     * Drag state. It is set only when a touch-down was consumed by a child, and dragDistance is
     * summed in unscaled units.
     */
    private var isDragging = false
    private var dragDistance = 0f
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Text state. textTarget is the build-call delay before the label appears, and textFrame
     * counts build calls.
     */
    private var textActive = false
    private var textTarget = 0
    private var textFrame = 0
    private var textTimer = 0f

    /**
     * Shrink-animation state. animHealthTarget is the width in units that animHealthBar steps down
     * to, and animSettleSteps counts the steps spent at that width.
     */
    private var animActive = false

    private var animFrame = 0
    private var animHealthTarget = 0
    private var animTimer = 0f
    private var animSettleSteps = 0

    /**
     * Marker slide state. pulseElapsed accumulates about one unit per frame at 60 fps.
     */
    private var pulseActive = false
    private var pulseElapsed = 0f

    init {
        // The loop runs once, creating one button per type. createButton only puts each button in
        // activeButtons, so the loop below adds them to the scene.
        for (i in 0 until 1) {
            this.createButton(ButtonType.HINT)
            this.createButton(ButtonType.MOVE)
            this.createButton(ButtonType.FLAG)
            this.createButton(ButtonType.FLAG_X)
            this.createButton(ButtonType.ATK)
            this.createButton(ButtonType.TOWER)
            this.createButton(ButtonType.TOWER_X)
            this.createButton(ButtonType.ATK_RANGE)
            this.createButton(ButtonType.ATK_RANGE_BUILDING)
        }

        for (btnList in this.activeButtons) {
            for (btn in btnList) {
                this.addView(btn)
            }
        }

        // Each static bar and its animated copy get the same tint so the two panels match.
        this.healthBar.setTint(0.4f, 0.73333335f, 0.3137255f)
        this.apBar.setTint(0.0f, 0.7372549f, 0.83137256f)
        this.animHealthBar.setTint(0.4f, 0.73333335f, 0.3137255f)

        this.animApBar.setTint(0.0f, 0.7372549f, 0.83137256f)
        this.xpBar.setTint(0.9843137f, 0.7529412f, 0.1764706f)
        this.animXpBar.setTint(0.9843137f, 0.7529412f, 0.1764706f)

        // The stat views are added after the buttons so they draw above them. acquireButton
        // restores this order whenever it adds a button.
        this.addView(moveVisual)
        this.addView(statsBg)
        this.addView(healthBar)
        this.addView(apBar)
        this.addView(xpBar)
        this.addView(lvlSprite)
        this.addView(animStatsBg)
        this.addView(animHealthBar)
        this.addView(animApBar)
        this.addView(animXpBar)
        this.addView(animLvlSprite)
        this.addView(textSprite)
        // Moves every pre-created button into the inactive pools at once, so the overlay starts
        // with no buttons in use.
        this.clearButtons(true)
    }

    /**
     * Builds a button for one type and puts it in that type's active list without adding it to the
     * scene; the caller does that. Its icon name is type.label, which placeButton later compares.
     */
    private fun createButton(type: ButtonType): ClickableTile {
        val btn = ClickableTile(
            "ui_button_48x48_null",
            this.parent.boatsAndBannersGame.textures,
            this.parent.boatsAndBannersGame.sounds,
            this.parent.boatsAndBannersGame.fonts,
            this.parent.boatsAndBannersGame.strings,
            this.resources,
            this.parent.boatsAndBannersGame.renderer
        )
        // Starts far off screen until placeButton moves it onto a tile.
        btn.setPosition(-9999.0f, -9999.0f)
        btn.setIcon(type.label)
        when (type) {
            ButtonType.HINT -> {
                btn.setPressAction(SwayAnimation(btn))
            }
            ButtonType.MOVE -> {
                btn.setSoundEnabled(false)
            }
            ButtonType.FLAG -> {
                btn.setPressAction(SwayAnimation(btn))
            }
            ButtonType.ATK -> {
                btn.setSoundEnabled(false)
                btn.setPressAction(SwayAnimation(btn))
            }
            ButtonType.TOWER -> {
                btn.setPressAction(SwayAnimation(btn))
            }
            ButtonType.ATK_RANGE -> {
                btn.setSoundEnabled(false)
                btn.setPressAction(SwayAnimation(btn))
            }
            ButtonType.ATK_RANGE_BUILDING -> {
                btn.setSoundEnabled(false)
                btn.setPressAction(SwayAnimation(btn))
            }
            else -> {
            }
        }

        // The listener reads the tile index when pressed, not when created, so a pooled button
        // acts on whichever tile it was last placed on.
        btn.setPressListener(object : Callback {
            override fun execute() {
                val tileIndex = buttonTiles[btn]
                when (type) {
                    ButtonType.MOVE -> {
                        // MOVE, FLAG and TOWER release all buttons before calling the presenter.
                        // The other types leave the buttons in place.
                        this@UnitStatsOverlay.hideStats()
                        this@UnitStatsOverlay.parent.moveSelected(tileIndex!!)
                    }
                    ButtonType.FLAG -> {
                        this@UnitStatsOverlay.hideStats()
                        this@UnitStatsOverlay.parent.flagResource(tileIndex!!)
                    }
                    ButtonType.FLAG_X -> {
                        this@UnitStatsOverlay.parent.showMoveBlockReason(tileIndex!!)
                    }
                    ButtonType.ATK -> {
                        this@UnitStatsOverlay.parent.upgradeSelected(tileIndex!!)
                    }
                    ButtonType.HINT -> {
                        // A hint button fires once. Its stored hint is consumed and reset to -1,
                        // and the button hides itself; a missing entry sends -1.
                        this@UnitStatsOverlay.parent.showFlagHint(buttonHints[btn] ?: -1)
                        buttonHints[btn] = -1
                        btn.setActive(false)
                    }
                    ButtonType.TOWER -> {
                        this@UnitStatsOverlay.hideStats()
                        this@UnitStatsOverlay.parent.buildTower(tileIndex!!)
                    }
                    ButtonType.TOWER_X -> {
                        this@UnitStatsOverlay.parent.buildTowerBlock(tileIndex!!)
                    }
                    ButtonType.ATK_RANGE -> {
                        this@UnitStatsOverlay.parent.demolishSelected(tileIndex!!)
                    }
                    ButtonType.ATK_RANGE_BUILDING -> {
                        this@UnitStatsOverlay.parent.repairSelected(tileIndex!!)
                    }
                    else -> return
                }
            }
        })
        btn.setAbsolute(false)
        // Starts hidden. Buttons are shown only through placeButton's setActive(true).
        btn.deactivate()
        this.activeButtons[type.ordinal].add(btn)
        return btn
    }

    /**
     * Returns a button of the given type that is already in the active list. It reuses the first
     * inactive one if any exist; otherwise it creates one and adds it to the scene.
     */
    private fun acquireButton(type: ButtonType): ClickableTile {
        return if (this.inactiveButtons[type.ordinal].isEmpty()) {
            val newBtn = this.createButton(type)
            this.addView(newBtn)
            // re-add the stat views so they stay drawn above the new button
            this.removeView(this.moveVisual)
            this.removeView(this.statsBg)
            this.removeView(this.healthBar)
            this.removeView(this.apBar)
            this.removeView(this.xpBar)
            this.removeView(this.lvlSprite)
            this.removeView(this.animStatsBg)
            this.removeView(this.animHealthBar)
            this.removeView(this.animApBar)
            this.removeView(this.animXpBar)
            this.removeView(this.animLvlSprite)
            this.addView(this.moveVisual)
            this.addView(this.statsBg)
            this.addView(this.healthBar)
            this.addView(this.apBar)
            this.addView(this.xpBar)
            this.addView(this.lvlSprite)
            this.addView(this.animStatsBg)
            this.addView(this.animHealthBar)
            this.addView(this.animApBar)
            this.addView(this.animXpBar)
            this.addView(this.animLvlSprite)
            // While the scene is active, its exit and enter hooks are run once after the new view
            // is added, and the renderer is invalidated.
            if (this.isActive) {
                this.onExit()
                this.onEnter()
            }
            this.parent.game.renderer.invalidate()
            newBtn
        } else {
            val btn = this.inactiveButtons[type.ordinal].first()
            this.inactiveButtons[type.ordinal].remove(btn)
            this.activeButtons[type.ordinal].add(btn)
            btn
        }
    }

    /**
     * With true, all five static panel views get deactivate(), the call clearButtons uses when
     * immediate is true. With false, they get setActive(false), the call its other path uses.
     */
    private fun setBarsVisible(visible: Boolean) {
        if (visible) {
            this.statsBg.deactivate()
            this.healthBar.deactivate()
            this.apBar.deactivate()
            this.xpBar.deactivate()
            this.lvlSprite.deactivate()
        } else {
            this.statsBg.setActive(false)
            this.healthBar.setActive(false)
            this.apBar.setActive(false)
            this.xpBar.setActive(false)
            this.lvlSprite.setActive(false)
        }
    }

    /**
     * Same split as setBarsVisible, applied to the five animated panel views.
     */
    private fun setAnimBarsVisible(visible: Boolean) {
        if (visible) {
            this.animStatsBg.deactivate()
            this.animHealthBar.deactivate()
            this.animApBar.deactivate()
            this.animXpBar.deactivate()
            this.animLvlSprite.deactivate()
        } else {
            this.animStatsBg.setActive(false)
            this.animHealthBar.setActive(false)
            this.animApBar.setActive(false)
            this.animXpBar.setActive(false)
            this.animLvlSprite.setActive(false)
        }
    }

    private fun hideAnimBars() {
        this.setAnimBarsVisible(false)
    }

    /**
     * Puts a button of the given type on a tile and returns it. It returns null when the tile
     * already has a button whose icon name equals type.label. ATK_RANGE and ATK_RANGE_BUILDING
     * share a label, so placing one over the other keeps the existing button and its press action.
     */
    fun placeButton(type: ButtonType, tile: BoardTile): ClickableTile? {
        if (this.tileButtons[tile] == null || this.tileButtons[tile]!!.getIconName() != type.label) {
            // The replaced button is hidden and returned to the pool of whichever active list
            // holds it, which need not be the pool of the new type.
            this.tileButtons[tile]?.ensureActive(false)
            if (this.tileButtons[tile] != null) {
                // The pool index is that of the active list holding the current button.
                val typeIndex = this.activeButtons.indexOfFirst { it.contains(this.tileButtons[tile]!!) }
                this.activeButtons[typeIndex].remove(this.tileButtons[tile]!!)
                this.inactiveButtons[typeIndex].add(this.tileButtons[tile]!!)
            }
            val btn = this.acquireButton(type)
            btn.setPosition(tile.x, tile.y)
            this.buttonTiles[btn] = tile.getTileIndex()
            this.tileButtons[tile] = btn
            btn.setActive(true)
            return btn
        }
        return null
    }

    fun showIcon(tile: BoardTile, hint: Int) {
        val hintBtn = this.placeButton(ButtonType.HINT, tile)
        // The hint is only stored when a new hint button was placed; a null result leaves the
        // earlier value.
        if (hintBtn != null) {
            this.buttonHints[hintBtn] = hint
        }
        // Invalidated even when no new button was placed.
        this.parent.game.renderer.invalidate()
    }

    /**
     * Lays the static panel's top edge at the unit's top and centres it horizontally on the unit.
     * The bars start 4 units in, at heights 8, 6 and 4 above the panel's y. The level icon is
     * centred 2 left of the right edge and 1 below the top.
     */
    fun positionBars(unit: ShipSprite) {
        this.statsBg.setY(unit.top)
        this.statsBg.setCenterX(unit.centerX)

        this.healthBar.setPosition(this.statsBg.x + 4.0f, this.statsBg.y + 8.0f)
        this.apBar.setPosition(this.statsBg.x + 4.0f, this.statsBg.y + 6.0f)
        this.xpBar.setPosition(this.statsBg.x + 4.0f, this.statsBg.y + 4.0f)
        this.lvlSprite.centerAt(this.statsBg.right - 2.0f, this.statsBg.top - 1.0f)
    }

    /**
     * Shows the animated panel sized from the ship's previous hull, then arms build to shrink the
     * hull bar to the current hull. For example, prevHull 15 and hull 10 with a repair total of 20
     * start the bar at 15 wide with a target of 10.
     */
    fun animateUnitStats(unit: ShipSprite, ship: Ship) {
        val texSize = 20.0f
        val hpWidth = (texSize * (ship.prevHull.toFloat() / ship.repairStat.getTotal().toFloat()) ).toInt()
        this.animHealthBar.setSize(hpWidth.toFloat(), 2.0f)
        this.animApBar.setSize((texSize * (ship.ammo.toFloat() / ship.sailStat.getTotal().toFloat())).toInt().toFloat(), 1.0f)
        // An xpThreshold of -1 draws the XP bar full at 20 wide. Otherwise the width is 20 times
        // progress over threshold.
        if (Balance.companion.xpThreshold(ship.xp) == -1) {
            this.animXpBar.setSize(texSize, 1.0f)
        } else {
            this.animXpBar.setSize(Balance.companion.xpProgress(ship.xp).toFloat() / Balance.companion.xpThreshold(
                ship.xp
            ).toFloat() * texSize, 1.0f)
        }

        // Level 1 selects frame 0.
        this.animLvlSprite.setFrame(ship.level - 1)
        this.animStatsBg.setY(unit.top)
        this.animStatsBg.setCenterX(unit.centerX)

        this.animHealthBar.setPosition(this.animStatsBg.x + 4.0f, this.animStatsBg.y + 8.0f)
        this.animApBar.setPosition(this.animStatsBg.x + 4.0f, this.animStatsBg.y + 6.0f)
        this.animXpBar.setPosition(this.animStatsBg.x + 4.0f, this.animStatsBg.y + 4.0f)
        this.animLvlSprite.centerAt(this.animStatsBg.right - 2.0f, this.animStatsBg.top - 1.0f)
        this.animActive = true
        this.animFrame = 0
        this.animTimer = 0.0f
        this.animSettleSteps = 0

        // width the health bar shrinks down to
        this.animHealthTarget = (20.0f * (ship.hull.toFloat() / ship.repairStat.getTotal().toFloat())).toInt()
        if (ship.hull == 0) {
            this.animHealthTarget = 0
        }

        this.animStatsBg.setActive(true)
        this.animHealthBar.setActive(true)
        this.animApBar.setActive(true)
        this.animXpBar.setActive(true)
        this.animLvlSprite.setActive(true)
    }

    fun showMessage(msg: String, view: BoardTile) {
        this.showTimedMessage(msg, view, 0, false)
    }

    fun showTimedText(msg: String, view: BoardTile, value: Int) {
        this.showTimedMessage(msg, view, value, true)
    }

    /**
     * Arms the floating label; it is not shown yet. The duration is raised to at least 1, so
     * showMessage's 0 gives a one-build delay. The hasValue argument is not read.
     */
    fun showTimedMessage(msg: String, view: BoardTile, duration: Int, hasValue: Boolean) {
        textTarget = duration.coerceAtLeast(1)
        textSprite.setText(msg, false)
        textSprite.centerAt(view.centerX, view.centerY)
        textFrame = 0
        textTimer = 0F
        textActive = true
    }

    /**
     * Hides every active button, through deactivate() when immediate and setActive(false)
     * otherwise. Each button goes into the inactive list with the same index, and both tile maps
     * are emptied. Pressing a released button afterwards finds no tile index.
     */
    fun clearButtons(immediate: Boolean) {
        for (btnList in this.activeButtons.withIndex()) {
            val btns = btnList.value
            for (btn in btns) {
                if (immediate) btn.deactivate() else btn.setActive(false)
                this.inactiveButtons[btnList.index].add(btn)
            }
            btns.clear()
        }

        this.buttonTiles.clear()
        this.tileButtons.clear()

        for (entry in this.activeButtons.withIndex()) {
        }

        for (entry in this.inactiveButtons.withIndex()) {
        }
    }

    /**
     * Releases every placed button through clearButtons' non-immediate path. The stat panels are
     * left as they are.
     */
    fun hideStats() {
        this.clearButtons(false)
    }

    /**
     * Calls setActive(false) on the five static panel views. The animated panel and the buttons
     * are untouched.
     */
    fun hideInfo() {
        this.setBarsVisible(false)
    }

    /**
     * Records the unit's id for refreshUnitStats, sizes the static bars, positions the panel and
     * shows it. For example, hull 12 with a repair total of 16 gives 20 × 0.75 = 15 units, and
     * ammo 3 with a sail total of 4 also gives 15. Widths are truncated to whole units.
     */
    fun showUnitStats(unit: ShipSprite, ship: Ship) {
        GameApp.LOG.log("showUnitStats " + ship.name + " " + unit.x + "x " + unit.y + "y")
        this.selectedUnitId = unit.unitId

        this.healthBar.setSize((20.0f * (ship.hull.toFloat() / ship.repairStat.getTotal().toFloat())).toInt().toFloat(), 2.0f)
        this.apBar.setSize((20.0f * (ship.ammo.toFloat() / ship.sailStat.getTotal().toFloat())).toInt().toFloat(), 1.0f)
        if (Balance.companion.xpThreshold(ship.xp) == -1) {
            this.xpBar.setSize(20.0f, 1.0f)
        } else {
            this.xpBar.setSize(Balance.companion.xpProgress(ship.xp).toFloat() / Balance.companion.xpThreshold(
                ship.xp
            ).toFloat() * 20.0f, 1.0f)
        }

        this.lvlSprite.setFrame(ship.level - 1)
        this.positionBars(unit)
        this.statsBg.setActive(true)
        this.healthBar.setActive(true)
        this.apBar.setActive(true)
        this.xpBar.setActive(true)
        this.lvlSprite.setActive(true)
    }

    fun refreshUnitStats(unit: ShipSprite, ship: Ship) {
        // Redraws only while the bars are showing and the same unit (by unitId) is selected.
        if (this.statsBg.isActive() && unit.unitId == this.selectedUnitId) {
            this.showUnitStats(unit, ship)
        }
    }

    /**
     * On each turn start, the buttons are released unless the turn's player is active. The stat
     * panels stay as they are.
     */
    override fun onTurnStarted(board: TileMap, player: PlayerState, capitalTile: Int?) {
        if (!player.isActive()) {
            this.hideStats()
        }
    }

    /**
     * Drag tracking starts only when a child consumed the press. A touch that misses every button
     * is never measured.
     */
    override fun dispatchTouchDown(x: Float, y: Float): Boolean {
        val result = super.dispatchTouchDown(x, y)
        if (result) {
            this.isDragging = true
            this.lastX = x
            this.lastY = y
            this.dragDistance = 0.0f
        }

        return result
    }

    /**
     * Adds the x and y movement separately, divided by the resources scale. For example, at scale
     * 2 a move of 30 px across and 20 px down adds 15 + 10 = 25 units.
     */
    override fun dispatchTouchDragged(x: Float, y: Float): Boolean {
        if (this.isDragging) {
            this.dragDistance += abs((this.lastX - x)) / this.resources.scale()
            this.dragDistance += abs((this.lastY - y)) / this.resources.scale()
            this.lastX = x
            this.lastY = y
        }
        return super.dispatchTouchDragged(x, y)
    }

    /**
     * With the 25 units above, the release still reaches the children because only more than 25 is
     * swallowed.
     */
    override fun dispatchTouchUp(x: Float, y: Float): Boolean {
        if (this.isDragging) {
            // The release ends the tracking that the press started.
            this.isDragging = false
            // Past the limit the release is consumed and not passed to the children.
            if (this.dragDistance > 25.0f) {
                return true
            }
        }
        return super.dispatchTouchUp(x, y)
    }

    /**
     * Resets the overlay each time it is shown. Buttons are released immediately, and both panels,
     * the pooled buttons, the label and the move marker all get deactivate(). Pending text and
     * marker animations are stopped. animActive is left as it was.
     */
    override fun onShow() {
        super.onShow()
        this.clearButtons(true)
        this.setAnimBarsVisible(true)
        this.setBarsVisible(true)
        for (pool in inactiveButtons) {
            for (button in pool) {
                button.deactivate()
            }
        }
        this.textSprite.deactivate()
        this.pulseActive = false
        this.moveVisual.deactivate()
    }

    /**
     * Advances the three timed effects once per call. Every count below is in build calls, not
     * seconds.
     */
    override fun build() {
        if (this.animActive) {
            // animFrame counts build calls; animTimer accumulates here but the shrink steps go by the
            // frame count.
            this.animTimer += (Gdx.graphics.deltaTime * 60).coerceAtLeast(0.001f)

            this.animFrame++
            if (this.animFrame > 60 && this.animFrame % 3 == 0) {
                if (animHealthBar.width.toInt() == this.animHealthTarget) {
                    this.animSettleSteps++
                    if (this.animSettleSteps == 6) {
                        this.animActive = false
                        this.hideAnimBars()
                    }
                } else {
                    // Width is clamped at 0. The bar is repositioned after each resize so it stays
                    // anchored to the panel.
                    if (this.animHealthBar.width - 1 <= 0) {
                        this.animHealthBar.setSize(0.0f, 2.0f)
                    } else {
                        this.animHealthBar.setSize(animHealthBar.width - 1, 2.0f)
                    }
                    animHealthBar.setPosition(this.animStatsBg.x + 4.0f, this.animStatsBg.y + 8.0f)
                }
            }
        }
        // The label appears on the call where textFrame reaches textTarget, and both counters drop
        // to 0. On each later call it rises 0.2 units. It gets setActive(false) on the 20th call
        // after appearing, and the effect ends on the 60th, after 12 units of total rise.
        if (this.textActive) {
            this.textTimer += (Gdx.graphics.deltaTime * 60).coerceAtLeast(0.001f)
            this.textFrame++
            if (this.textFrame == this.textTarget) {
                this.textSprite.setActive(true)
                this.textSprite.stopActions()
                this.textTarget = 0
                this.textFrame = 0
                this.textTimer = 0.0f
            }
            if (this.textFrame > this.textTarget) {
                textSprite.moveY(0.2f)
                if (this.textFrame == 20) {
                    this.textSprite.setActive(false)
                }
                if (this.textFrame == 60) {
                    this.textActive = false
                }
            }
        }
        if (this.pulseActive) {
            // The time is scaled by 60 and raised to at least 0.001, so the counter always
            // advances. The marker moves 2 units right per call until more than 30 units of time
            // have passed, then it is hidden.
            this.pulseElapsed += (Gdx.graphics.deltaTime * 60).coerceAtLeast(0.001f)
            if (this.pulseElapsed > 30.0f) {
                this.pulseActive = false
                this.moveVisual.setActive(false)
            } else {
                this.moveVisual.moveX(2.0f)
            }
        }
    }

    /**
     * Each type's label is the icon set on its buttons and the name placeButton compares. Its
     * ordinal indexes activeButtons and inactiveButtons, so adding a type needs a ninth-plus list
     * in both and a branch in createButton.
     */
    enum class ButtonType(val label: String) {
        HINT("ui_action_icon_hint"),
        MOVE("ui_button_48x48_null"),
        FLAG("ui_action_icon_flag"),
        FLAG_X("ui_action_icon_flag_xout"),
        TOWER("ui_action_icon_tower"),
        TOWER_X("ui_action_icon_tower_xout"),
        ATK("ui_action_icon_attack"),
        ATK_RANGE("ui_action_icon_range_attack"),
        ATK_RANGE_BUILDING("ui_action_icon_range_attack")
    }
}
