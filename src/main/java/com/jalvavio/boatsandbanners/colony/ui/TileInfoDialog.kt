/*
 * Shows a hint panel. onBoardEvent caches the parts of the latest tile, and showTip(id) writes a
 * heading and a body into a typewriter title and a DialogText, then brings the panel up.
 * setPosition places every child relative to the frame. fireActions moves the message text on each
 * tick, and a press on the panel body skips it to the end. onBoardEvent must run before
 * showTip(14), or describeTile reads the field defaults.
 */
package com.jalvavio.boatsandbanners.colony.ui

import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.jalvavio.boatsandbanners.board.objects.Balance.ShipCost
import com.jalvavio.boatsandbanners.board.objects.Balance.Tech
import com.jalvavio.boatsandbanners.board.objects.Balance.Upgrade
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Building
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Climate
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Collectible
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Resource
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Surface
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Terrain
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.UnitType
import com.jalvavio.boatsandbanners.boardview.GameHud
import com.jalvavio.boatsandbanners.config.BoardEventListener
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.core.Resources
import com.jalvavio.render.Renderer
import com.jalvavio.scene.widget.ButtonActor
import com.jalvavio.scene.widget.DialogText
import com.jalvavio.scene.widget.IconActor
import com.jalvavio.scene.widget.TypewriterLabel
import com.jalvavio.scene.widget.Widget
import com.jalvavio.scene.widget.WidgetFactory
import com.jalvavio.ui.tween.Callback
import com.jalvavio.ui.tween.YoyoTween

/**
 * Hint window for the tip ids below 100 that the presenter sends: the first-turn pointer (5), the
 * tile under the info panel's picture (14), a full dock (15), a refused repair (16, 17), a refused
 * flag (20-26) and a refused outpost (30-33). "Ok!" closes it through the HUD.
 */
class TileInfoDialog(res: Resources, render: Renderer, factory: WidgetFactory, hud: GameHud): Widget(res, render), BoardEventListener {

    // The tile of the last board event, described by tip 14.
    private var surface = Surface.WATER
    /**
     * With these defaults, tip 14 sent before any board event falls through every check to the
     * open-sea text.
     */
    private var resource = Resource.NONE
    private var terrain = Terrain.NONE
    private var building = Building.NONE
    private var collectible = Collectible.NONE

    private val dialogFrame: IconActor = factory.createIcon("ui_dialog_bg_176")
    private val headerIcon: IconActor = factory.createIcon("ui_dialogheader_icon_hint")
    private val title: TypewriterLabel = factory.createLabel("", false)
    private val messageBox: DialogText = DialogText(res, render, hud.gameScreen.game.fonts)
    private val okButton: ButtonActor = factory.createButton("ui_button_128x32_green")

    fun showTip(id: Int) {
        // This is read once for every call but used only by tip 22.
        val artyship = UnitType.ARTYSHIP.label
        // An id not listed gives an empty heading and body, yet show still runs and the panel
        // appears blank.
        when (id) {
            // The *1, *2, *3 … *c markers are passed to DialogText unchanged.
            5 -> tip("Ahoy, Captain!", "This is your *3${UnitType.FLAGSHIP.label}*c! Tap it to see where it can sail. Plant *1Flags*c on *1Resources*c next to it to found *2Colonies*c.")
            14 -> describeTile()
            15 -> tip("Dock is full!", "A ship is already waiting in this *2Dock*c. Sail it out before building the next one.")
            16 -> tip("Repair", "Ships can only be repaired inside your own territory, unless they have the *1${Upgrade.REPAIR.label}*c perk.")
            17 -> tip("Repair", "This ship has no actions left this turn. Repairing takes a ship's whole turn.")
            20 -> tip("No Flags!", "You have no *1Flags*c left! A *2Colony*c can produce more.")
            21 -> tip("No Resource", "*2Colonies*c can only be founded on *1Wood*c or *1Cloth*c.")
            22 -> tip("Stockade", "A *2Stockade*c protects this *2Colony*c! An *3$artyship*c can knock it down.")
            23 -> tip("Flags", "Only the *3${UnitType.FLAGSHIP.label}*c can plant *1Flags*c, until *1${Tech.TECH_0.title}*c is researched or a ship takes the *1${Upgrade.FLAG_COLONY.label}*c perk.")
            24 -> tip("Flags", "You already own this tile.")
            25 -> tip("No Flags!", "Taking over a *2Colony*c costs a *1Flag*c, and you have none left!")
            26 -> tip("No Flags!", "Claiming the *2Temple*c costs a *1Flag*c, and you have none left!")
            30 -> tip("Outpost", "Research *1${Tech.TECH_2.title}*c to raise *2Outposts*c with ships that can plant *1Flags*c.")
            31 -> tip("No Flags!", "Raising an *2Outpost*c costs a *1Flag*c, and you have none left!")
            32 -> tip("Outpost", "*2Outposts*c cannot stand on or next to *1Resources*c or buildings.")
            // The cost is put into the text at call time, so it follows the current ShipCost
            // value.
            33 -> tip("Not enough Wood!", "Raising an *2Outpost*c costs *1${ShipCost.TOWER.primaryCost} Wood*c.")
            else -> tip("", "")
        }
        // show runs after both texts are set, so messageBox.restart plays the new message from its
        // start.
        show()
    }

    // Tip 14 names what the picture shows: cargo, then the building, then the ground.
    private fun describeTile() {
        // The first match wins. Cargo floating on water gives "Cargo", and a Colony on Wood land
        // gives "Colony", not "Land".
        if (collectible != Collectible.NONE) {
            tip("Cargo", "Floating *1Cargo*c! Sail a ship onto it to pick it up.")
        } else if (building == Building.BASE) {
            tip("Colony", "A *2Colony*c gathers *1Resources*c every turn. Trade, make *1Flags*c and build ships here.")
        } else if (building == Building.TOWER) {
            tip("Outpost", "An *2Outpost*c claims the tiles around it.")
        } else if (building != Building.NONE) {
            tip("Natives", "Plant a *1Flag*c here to win the *2Natives*c over and trade with them.")
        } else if (terrain == Terrain.WATER_ROCKS) {
            tip("Rocks", "No ship can sail through *2Rocks*c.")
        } else if (surface == Surface.WATER) {
            tip("Water", "Open sea. Ships sail here.")
        } else if (resource != Resource.NONE) {
            // Any resource other than WOOD is named Cloth here.
            tip("Land", "This land has *1${if (resource == Resource.WOOD) "Wood" else "Cloth"}*c! Plant a *1Flag*c on it from a ship next to it to found a *2Colony*c.")
        } else {
            tip("Land", "Nothing grows here worth a *2Colony*c.")
        }
    }

    /**
     * This only sets the text; showTip calls show afterwards.
     */
    private fun tip(heading: String, text: String) {
        title.setText(heading, false)
        messageBox.setText(text)
    }

    /**
     * The alpha is passed to each child, so the YoyoTween fade covers the whole panel.
     */
    override fun setAlpha(alpha: Float) {
        super.setAlpha(alpha)
        dialogFrame.alpha = alpha
        headerIcon.alpha = alpha
        title.alpha = alpha
        messageBox.alpha = alpha
        okButton.alpha = alpha
    }

    /**
     * The frame is moved first because the title's y is taken from dialogFrame.top.
     */
    override fun setPosition(x: Float, y: Float) {
        super.setPosition(x, y)
        dialogFrame.setPosition(x, y)
        title.setCenterX(centerX)
        title.y = dialogFrame.top - title.height - 10
        headerIcon.setCenterY(title.centerY)
        headerIcon.x = this.x + 11
        messageBox.x = this.x + 7
        // The message box hangs from 32 below the panel top. For example, top 300 and height 100
        // give y = 169.
        messageBox.y = top - 32 - messageBox.height + 1
        okButton.setPosition(this.x + 16, this.y + 7)
    }

    /**
     * Children are drawn back to front, so the header icon ends up above the title and frame.
     */
    override fun draw(batch: SpriteBatch) {
        dialogFrame.drawIfVisible(batch)
        messageBox.drawIfVisible(batch)
        okButton.drawIfVisible(batch)
        title.drawIfVisible(batch)
        headerIcon.drawIfVisible(batch)
    }

    /**
     * Only the parts tip 14 describes are kept.
     */
    override fun onBoardEvent(
        currentPlayer: PlayerState,
        type: Surface,
        climate: Climate,
        resource: Resource,
        terrain: Terrain,
        unit: UnitType,
        building: Building,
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
        collectible: Collectible
    ) {
        // The surface parameter is named type here.
        this.surface = type
        this.resource = resource
        this.terrain = terrain
        this.building = building
        this.collectible = collectible
    }

    /**
     * The typewriter text moves on only while the widget's actions are fired.
     */
    override fun fireActions() {
        super.fireActions()
        messageBox.advance()
    }

    /**
     * This clears the active flag and the button's touch. The title and message stay as they were.
     */
    fun hide() {
        isActive = false
        okButton.setTouchable(false)
    }

    private fun show() {
        setSize(dialogFrame.width, dialogFrame.height)
        // centerInParent sets x, and y is then replaced. For example, a screen height of 800 and a
        // height of 176 give y = 315 + 122 - 88 = 349.
        centerInParent()
        // The same band as the colony panel: between 122 from the bottom and 48 from the top.
        y = (res.screenHeight - 48f - 122f) / 2 + 122f - height / 2
        // The button takes touches only while the panel is shown, and hide turns them off again.
        okButton.setTouchable(true)
        isActive = true
        messageBox.restart()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // A press on the panel body outside the button shows the whole text at once.
        if (okButton.hitTest(x, y)) {
            // A press on the button is claimed without skipping the text, so the button's own
            // listener handles it.
            return true
        }
        // super.hitTest covers the panel's bounds, which show sets to the frame's size.
        if (super.hitTest(x, y)) {
            messageBox.skip()
            return true
        }
        return false
    }

    init {
        okButton.setText("Ok!", false)
        okButton.setPressListener(object : Callback {
            override fun execute() {
                // Closing goes through the HUD rather than calling hide here.
                hud.hidePanels()
            }
        })
        // Message text wraps at 148 pixels.
        messageBox.setMaxWidth(148f)

        // Tweens with true and false are set as the show and deactivate actions.
        setMainAction(YoyoTween(this, true))
        setDeactivateAction(YoyoTween(this, false))
        setTouchable(true)

        // Children are added in the same order that draw uses.
        addChild(dialogFrame)
        addChild(messageBox)
        addChild(okButton)
        addChild(title)
        addChild(headerIcon)

        // The size is set before refreshLayout so the first layout uses the frame's size.
        setSize(dialogFrame.width, dialogFrame.height)
        refreshLayout()
    }
}
