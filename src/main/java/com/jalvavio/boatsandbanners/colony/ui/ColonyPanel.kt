/*
 * Shows a modal dialog over the board for colony actions: trading resources, producing flags,
 * building ships, building or removing a stockade, upgrading a dock, viewing a ship's stats and
 * picking a level-up perk. onBoardEvent caches data about the selected tile in fields. A later
 * setMode call chooses the texts, buttons, background and header icon for a numeric mode, then
 * calls show, which attaches the needed children, enables touch and restarts the message
 * animation. Button presses are routed by the current mode to GamePresenter calls that use the
 * cached tile id, and the affordability checks use the cached player. On each frame, fireActions
 * advances the message text and, in the perk mode, pulses the highlight.
 */
package com.jalvavio.boatsandbanners.colony.ui

import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Building
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Climate
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Collectible
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Resource
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Surface
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Terrain
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.UnitType
import com.jalvavio.boatsandbanners.board.objects.Balance.Recipe
import com.jalvavio.boatsandbanners.board.objects.Balance.ShipCost
import com.jalvavio.boatsandbanners.board.objects.Balance.Upgrade
import com.jalvavio.boatsandbanners.entities.Entity.Stat
import com.jalvavio.boatsandbanners.config.BoardEventListener
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter
import com.jalvavio.boatsandbanners.boardview.GameHud
import com.jalvavio.core.GameApp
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
 * Simple window that allows various options in the GamePresenter
 * @param presenter  The presenter to delegate button event messages to
 */
class ColonyPanel(res: Resources, render: Renderer, factory: WidgetFactory, hud: GameHud, val presenter: GamePresenter): Widget(res, render), BoardEventListener{

    companion object {
    }

    /**
     * Owner of the selected tile, taken from onBoardEvent's owner argument rather than
     * currentPlayer; the dialog builders skip their texts and affordability checks while it is
     * null.
     */
    private var player: PlayerState? = null
    /**
     * Occupant of the selected tile, stored by onBoardEvent.
     */
    private var otherPlayer: PlayerState? = null
    /**
     * Target tile for build, stockade, dock and perk calls; onBoardEvent sets it and showLevelUp
     * sets it again.
     */
    private var tileId: Int = 0
    /**
     * Index into perks of the highlighted choice, 0 or 1; showLevelUp resets it to 0 and the
     * decline button reads it in mode 301.
     */
    private var selectedIndex: Int = 0
    /**
     * Numeric dialog kind set by setMode: 100–112 and 200–220 are colony actions, 300 is the ship
     * description and 301 is the perk choice; draw, setPosition and every press listener branch on
     * it.
     */
    private var mode = 0

    /**
     * Highlight pulse state for mode 301: alpha is clamped to 0..1, step to -0.1..0.1, and pulseUp
     * gives the direction; fireActions drives all three.
     */
    private var pulseAlpha = 0f
    private var pulseStep = 0f
    private var pulseUp = false

    /**
     * Set by setMode and read by show, to attach the children, and by draw, to render them;
     * setMode clears all three first, so each mode starts with none.
     */
    private var showButton1 = false
    private var showButton2 = false
    private var showDescription = false

    /**
     * Copies of the last onBoardEvent; building chooses the trade offer in showTradeDialog, and
     * unit names the ship in showShipDescription.
     */
    private var biome = Surface.WATER
    private var climate = Climate.TEMPERATE
    private var resource = Resource.NONE
    private var unit = UnitType.SCOUTSHIP
    private var building = Building.NONE
    /**
     * Receives the nullable stockade value from onBoardEvent.
     */
    private var amount : Int? = 0
    /**
     * Perk choices from showLevelUp; the perk listeners and the decline button index 0 and 1, so
     * at least two entries are required.
     */
    private var perks: List<Upgrade> = listOf()

    private val messageBox: DialogText
    private val title: TypewriterLabel
    private val description: TypewriterLabel
    private val primaryButton: ButtonActor
    private val secondaryButton: ButtonActor
    private val declineButton: ButtonActor
    private val perkHighlight: IconActor
    private val perkOneBackground: IconActor
    private val perkTwoBackground: IconActor

    private val perkButtonOne: ButtonActor
    private val perkButtonTwo: ButtonActor
    /**
     * Two alternative backgrounds; dialogFrame points to one of them, and setMode swaps it, which
     * changes the panel size, the alpha target, the layout anchor and what draw renders first.
     */
    private val largeDialogBg: IconActor
    private val dialogBg: IconActor
    private var dialogFrame: IconActor
    private val headerIcon: IconActor
    private val statsPanel: IconActor

    /**
     * Stat labels drawn only in mode 300 and filled by setUnitStats.
     */
    private val healthLabel: TypewriterLabel
    private val apLabel: TypewriterLabel
    private val meleeLabel: TypewriterLabel
    private val levelLabel: TypewriterLabel
    private val expLabel: TypewriterLabel

    /**
     * Turns every space into a line break so a perk name stacks on the small button, e.g. "A B C"
     * becomes "A\nB\nC"; the HULL label gets a fixed hyphenated split instead, and an empty label
     * gives an empty string.
     */
    private fun wrapText(label: String): String {
        //breaks perk names into lines at the spaces
        if (label == Upgrade.HULL.label){
            return "Reinfor-\nced Hull"
        }else {
            var text = ""
            val chars = label.toCharArray()
            for (i in 0 until label.length) {
                // Consecutive spaces give blank lines, because each space adds its own newline.
                if(chars[i] == ' ') text = "$text\n"
                else text += chars[i]
            }
            return text
        }
    }

    /**
     * Maps a perk to its button icon asset; ATK_HIT_CHANCE and PERFECT_AIM share one icon, and any
     * other perk leaves the button's current icon in place (init sets icon_perk_learn).
     */
    private fun setPerkIcon(button: ButtonActor, perk: Upgrade){
        when (perk) {
            Upgrade.ATK -> button.setIcon("icon_perk_atk")
            Upgrade.FAST_LEARNING -> button.setIcon("icon_perk_learn")
            Upgrade.CROWS_NEST -> button.setIcon("icon_perk_crowsnest")
            Upgrade.HULL -> button.setIcon("icon_perk_hp")
            Upgrade.SAILS -> button.setIcon("icon_perk_ap")
            Upgrade.REPAIR -> button.setIcon("icon_perk_repair")
            Upgrade.FLAG_COLONY -> button.setIcon("icon_perk_flag")
            Upgrade.ATK_RANGE -> button.setIcon("icon_perk_range_atk")
            Upgrade.ATK_HIT_CHANCE -> button.setIcon("icon_perk_acc")
            Upgrade.PERFECT_AIM -> button.setIcon("icon_perk_acc")
            else -> {}
        }
    }

    private fun showPerkDescription(perk: Upgrade){
        // Two lines, the name and then the effect, wrapped to 148 wide, the same width messageBox
        // is limited to in init.
        description.setText("Perk:   ${perk.label}\nEffect: ${perk.description}", false)
        description.wrapToWidth(148)
    }

    private fun setPulseAlpha(alpha: Float) {
        // The clamp keeps the highlight alpha valid even when fireActions overshoots the 0.9
        // turning point.
        pulseAlpha = alpha.coerceIn(0f, 1f)
    }

    private fun setPulseStep(step: Float) {
        // With the ±0.005 changes made in fireActions, reaching the ±0.1 cap from zero takes 20
        // calls.
        pulseStep = step.coerceIn(-0.1f, 0.1f)
    }

    /**
     * Chooses the trade offer from the cached building: BASE and NATIVE_TEMPLE fill both buttons,
     * the two camps fill only the secondary button, and any other building changes only the
     * decline text. Each button's checked state is set to the negation of the player's canTrade
     * result for the matching recipe.
     */
    private fun showTradeDialog(){
        declineButton.setText("No thanks. (return)", false)
        if (player != null) {
            if (building == Building.BASE) {
                messageBox.setText("The *2Trader*c will trade any 4 of one *1Resource*c for the other.")
                title.setText("Colony (Trader)", false)
                primaryButton.setText("Buy 1 Wood\n(spend 4 Cloth)", false)
                secondaryButton.setText("Buy 1 Cloth\n(spend 4 Wood)", false)
                try {
                    primaryButton.setChecked(!player!!.canTrade(Resource.WOOD, Recipe.DEFAULT))
                    secondaryButton.setChecked(!player!!.canTrade(Resource.CLOTH, Recipe.DEFAULT))
                } catch (e: NullPointerException) {
                    GameApp.logError("player is null", e)
                }
            } else if (building == Building.NATIVE_TEMPLE) {
                messageBox.setText("The *2Priests*c here run a side business! They will trade any 3 of one *1Resource*c for the other.")
                title.setText("Ancient Temple, Ltd.", false)
                primaryButton.setText("Buy 1 Wood\n(spend 3 Cloth)", false)
                secondaryButton.setText("Buy 1 Cloth\n(spend 3 Wood)", false)
                try {
                    primaryButton.setChecked(!player!!.canTrade(Resource.WOOD, Recipe.NATIVE_TEMPLE))
                    secondaryButton.setChecked(!player!!.canTrade(Resource.CLOTH,  Recipe.NATIVE_TEMPLE))
                } catch (e: NullPointerException) {
                    GameApp.logError("player is null", e)
                }
            }else if (building == Building.NATIVE_CAMP) { //camp that sells cloth
                // random() picks one intro line each time the dialog opens; actionInput has a
                // single entry, so its sentence is always the same.
                val dialogInput = arrayOf("The *2Natives*c that live here lack *1Wood*c.", "The *2Natives*c that live here have plenty of *1Cloth*c.")
                val actionInput = arrayOf("They will sell their *1Cloth*c for *1Wood*c!")
                messageBox.setText("${dialogInput.random()} ${actionInput.random()}")
                title.setText("Native Camp", false)
                secondaryButton.setText("Buy 1 Cloth\n(spend 2 Wood)", false)
                try {
                    secondaryButton.setChecked(!player!!.canTrade(Resource.CLOTH, Recipe.NATIVE_CAMP))
                } catch (e: NullPointerException) {
                    GameApp.logError("player is null", e)
                }
            }else if (building == Building.NATIVE_CAMP_2) { //camp that sells wood
                val dialogInput = arrayOf("The *2Loggers*c always need more *1Cloth*c for lumberjack shirt production.", "The *2Loggers*c here chop down trees all day.")
                val actionInput = arrayOf("They will sell their *1Wood*c for *1Cloth*c!")
                messageBox.setText("${dialogInput.random()} ${actionInput.random()}")
                title.setText("Logging Camp", false)
                secondaryButton.setText("Buy 1 Wood\n(spend 2 Cloth)", false)
                try {
                    secondaryButton.setChecked(!player!!.canTrade(Resource.WOOD, Recipe.NATIVE_LOGGER))
                } catch (e: NullPointerException) {
                    GameApp.logError("player is null", e)
                }
            }
        }
    }

    private fun showFlagmakerOptions(){
        declineButton.setText("No thanks. (return)", false)
        // Costs are read from ShipCost.FLAG, so the button text and the message follow the balance
        // values.
        secondaryButton.setText("""Produce Flag
(costs ${ShipCost.FLAG.primaryCost} Wood, ${ShipCost.FLAG.secondaryCost} Cloth)""", false)
        if (player != null) {
            messageBox.setText("You need *1Flags*c to claim more tiles and establish *2Colonies*c! Making a *1Flag*c costs *1${ShipCost.FLAG.primaryCost} Wood*c and *1${ShipCost.FLAG.secondaryCost} Cloth*c. ")
            title.setText("Colony (Flagmaker)", false)
            try {
                // Checked when canAffordFlag returns false; the secondary listener repeats this
                // check after each purchase.
                secondaryButton.setChecked(!player!!.canAffordFlag())

            } catch (e: NullPointerException) {
                GameApp.logError("player is null", e)
            }
        }
    }

    private fun showScoutshipOptions(){
        // The button label is filled even when player is null; only the message, the title and the
        // check need the player.
        declineButton.setText("No thanks. (return)", false)
        secondaryButton.setText("""Build ${UnitType.SCOUTSHIP.label}
(costs ${ShipCost.SCOUTSHIP.primaryCost} Wood, ${ShipCost.SCOUTSHIP.secondaryCost} Cloth)""", false)
        if (player != null) {
            messageBox.setText("*3${UnitType.SCOUTSHIP.label}s*c are great for exploring the world, but weak in combat. They cost *1${ShipCost.SCOUTSHIP.primaryCost} Wood*c and *1${ShipCost.SCOUTSHIP.secondaryCost} Cloth*c to build. ")
            title.setText("Colony (Dock)", false)
            try {
                // After a build, the mode 102 press listener does not recompute this check, so the
                // state set here stays until setMode runs again.
                secondaryButton.setChecked(!player!!.canBuyUnit(UnitType.SCOUTSHIP))
            } catch (e: NullPointerException) {
                GameApp.logError("player is null", e)
            }
        }
    }

    private fun showFlagshipOptions(){
        declineButton.setText("No thanks. (return)", false)
        secondaryButton.setText("""Build ${UnitType.FLAGSHIP.label}
(costs ${ShipCost.FLAGSHIP.primaryCost} Wood, ${ShipCost.FLAGSHIP.secondaryCost} Cloth)""", false)
        if (player != null) {
            messageBox.setText("Your *3${UnitType.FLAGSHIP.label}*c was lost, but you can rebuild it for only *1${ShipCost.FLAGSHIP.primaryCost} Wood*c and *1${ShipCost.FLAGSHIP.secondaryCost} Cloth*c!"
            )
            title.setText("Colony (Dock)", false)
            try {
                secondaryButton.setChecked(!player!!.canBuyUnit(UnitType.FLAGSHIP))
            } catch (e: NullPointerException) {
                GameApp.logError("player is null", e)
            }
        }
    }

    private fun showRamshipOptions(){
        declineButton.setText("No thanks. (return)", false)
        // Unlike the other ship dialogs, the line break comes after "costs" rather than before it.
        secondaryButton.setText("Build "+UnitType.RAMSHIP.label+" (costs \n${ShipCost.RAMSHIP.primaryCost} Wood, ${ShipCost.RAMSHIP.secondaryCost} Cloth)", false)
        if (player != null) {
            messageBox.setText("""*3${UnitType.RAMSHIP.label}s*c are specially outfitted for ramming other ships. they are slow, but excellent in melee combat. They cost *1${ShipCost.RAMSHIP.primaryCost} Wood*c and *1${ShipCost.RAMSHIP.secondaryCost} Cloth*c to build.""")
            title.setText("Colony (Dock)", false)
            try {
                secondaryButton.setChecked(!player!!.canBuyUnit(UnitType.RAMSHIP))
            } catch (e: NullPointerException) {
                GameApp.logError("player is null", e)
            }
        }
    }
    private fun showArtyshipOptions(){
        val name = UnitType.ARTYSHIP.label
        declineButton.setText("No thanks. (return)", false)
        secondaryButton.setText(
            """Build $name
(costs ${ShipCost.ARTYSHIP.primaryCost} Wood, ${ShipCost.ARTYSHIP.secondaryCost} Cloth)""", false
        )
        if (player != null) {
            // Costs are converted with toString and concatenated rather than interpolated; the
            // resulting text has the same form as the other ship dialogs.
            messageBox.setText("*3" + name+ "s*c can knock down a *2Stockade*c from a distance! They cost *1"+ShipCost.ARTYSHIP.primaryCost.toString()+" Wood*c and *1"+ShipCost.ARTYSHIP.secondaryCost.toString()+" Cloth*c to build."
            )
            title.setText("Colony (Dock)", false)
            try {
                secondaryButton.setChecked(!player!!.canBuyUnit(UnitType.ARTYSHIP))
            } catch (e: NullPointerException) {
                GameApp.logError("player is null", e)
            }
        }
    }

    /**
     * Shows only the primary (wood) cost of DOCKLVL1, and affordability is asked of
     * canAffordBuilding(Building.DOCK).
     */
    private fun showDockUpgradeOptions(){
        if (player != null) {
            declineButton.setText("No thanks. (return)", false)
            title.setText("Colony (Dock)", false)
            messageBox.setText("Upgrading your *2Dock*c allows you to build more advanced ships! All units will also repair more quickly in this *2Dock*c.")
            secondaryButton.setText("""Upgrade Dock..
(costs ${ShipCost.DOCKLVL1.primaryCost} Wood)""", false)
            try {
                secondaryButton.setChecked(!player!!.canAffordBuilding(Building.DOCK))
            } catch (e: NullPointerException) {
                GameApp.logError("player is null", e)
            }
        }
    }

    /**
     * The affordability check passes Building.BASE to canAffordBuilding, and the label shows
     * STOCKADE's primary cost.
     */
    private fun showStockadeOptions(){
        if (player != null) {
            declineButton.setText("No thanks. (return)", false)
            title.setText("Colony", false)
            messageBox.setText("Building a *2Stockade*c will prevent this *2Colony*c from being flagged by the enemy. However, it can get knocked down by an *3${UnitType.ARTYSHIP.label}!*c"
            )
            secondaryButton.setText("""Build Stockade..
(costs ${ShipCost.STOCKADE.primaryCost} Wood)""", false)
            try {
                secondaryButton.setChecked(!player!!.canAffordBuilding(Building.BASE))
            } catch (e: NullPointerException) {
                GameApp.logError("player is null", e)
            }
        }
    }

    /**
     * Removal is shown as free, so no affordability check or checked state is set here.
     */
    private fun showRemoveStockadeOptions(){
        if (player != null) {
            declineButton.setText("No thanks. (return)", false)
            title.setText("Colony", false)
            messageBox.setText("Removing the *2Stockade*c will allow this *2Colony*c to be flagged by the enemy. "
            )
            secondaryButton.setText("Remove Stockade..\n"+"(Free)", false)
        }
    }

    /**
     * Called for mode 300; the title is set even for NONE, which clears the message, and any
     * unlisted unit type leaves the previous message.
     */
    private fun showShipDescription(){
        title.setText(unit.label.toString(), false)
        val name = unit.label
        when(unit){
            UnitType.NONE-> messageBox.setText("")
            UnitType.SCOUTSHIP-> messageBox.setText("*3"+name+"s*c are great for exploring to find new *1Resources*c. Weak in combat.")
            UnitType.FLAGSHIP-> messageBox.setText("The *3"+name+"*c is a balanced ship, useful for building & defending an early *2Colony*c!")
            UnitType.RAMSHIP-> messageBox.setText("The *3"+name+"*c is outfitted with a powerful ram! It's pretty slow, though.")
            UnitType.ARTYSHIP-> messageBox.setText("The *3"+name+"*c carries a trebuchet which can knock down *2Stockades*c!")
            else -> {}
        }

    }

    /**
     * Forwards the fade to each drawn child; only the frame currently in dialogFrame receives it,
     * not the other background.
     */
    override fun setAlpha(alpha: Float) {
        super.setAlpha(alpha)
        dialogFrame.alpha = alpha
        messageBox.alpha = alpha
        title.alpha = alpha
        primaryButton.alpha = alpha
        secondaryButton.alpha = alpha
        declineButton.alpha = alpha
        headerIcon.alpha = alpha
        statsPanel.alpha = alpha
        healthLabel.alpha = alpha
        apLabel.alpha = alpha
        meleeLabel.alpha = alpha
        levelLabel.alpha = alpha
        expLabel.alpha = alpha

        perkButtonOne.alpha = alpha
        perkButtonTwo.alpha = alpha
        perkOneBackground.alpha = alpha
        perkTwoBackground.alpha = alpha
        perkHighlight.alpha = alpha
        description.alpha = alpha
    }

    /**
     * Lays out every child relative to the panel's new origin; setMode can swap dialogFrame and
     * the size, so this has to run again after a mode change.
     */
    override fun setPosition(x: Float, y: Float) {
        super.setPosition(x, y)

        dialogFrame.setPosition(x, y)

        title.setCenterX(centerX)
        // The title sits 10 below the frame top, and messageBox hangs 32 below the panel top.
        title.y = dialogFrame.top - title.height - 10
        messageBox.x = this.x+7
        messageBox.y = top - 32 - messageBox.height + 1
        // Buttons stack upward with a 4 gap: with y=100 and button height h, decline spans
        // 107..107+h, secondary starts at 111+h and primary at 115+2h.
        declineButton.setPosition(this.x+16, this.y+7)
        secondaryButton.setPosition(this.x+16, declineButton.top+4)
        primaryButton.setPosition(this.x+16, secondaryButton.top+4)

        // The header icon is vertically centred on the title and pinned 11 from the left edge.
        headerIcon.setCenterY(title.centerY-0)
        headerIcon.x = this.x + 11

        // The stats panel sits 69 below the top; the three labels are first placed in rows 32, 18
        // and 4 above its bottom, then re-centred on x+32 so values of different widths line up.
        statsPanel.setPosition(this.x+6, top-69-statsPanel.height)
        healthLabel.setPosition(statsPanel.x+14, statsPanel.y+32)
        apLabel.setPosition(statsPanel.x+14, statsPanel.y+18)
        meleeLabel.setPosition(statsPanel.x+14, statsPanel.y+4)

        healthLabel.setCenterX(statsPanel.x+14+18)
        apLabel.setCenterX(statsPanel.x+14+18)
        meleeLabel.setCenterX(statsPanel.x+14+18)

        levelLabel.setPosition(statsPanel.x+114, healthLabel.y)
        expLabel.setPosition(statsPanel.x+59, meleeLabel.y+2)

        // Perk buttons sit 24 below the bottom of messageBox, the second 4 to the right of the
        // first, with backgrounds under both.
        perkButtonOne.setPosition(this.x+6, messageBox.y-perkButtonOne.height-8-16)
        perkButtonTwo.setPosition(perkButtonOne.right+4, perkButtonOne.y)

        perkOneBackground.setPosition(perkButtonOne.x, perkButtonOne.y)
        perkTwoBackground.setPosition(perkButtonTwo.x, perkButtonTwo.y)

        // Each layout pass puts the highlight over button one; the perk press listeners move it
        // afterwards.
        perkHighlight.setPosition(perkButtonOne.x, perkButtonOne.y)

        // In mode 301 the description sits just above the decline button; in other modes it hangs
        // 5 below the stats panel.
        if(mode == 301) //skilltree menu
            description.setPosition(perkButtonOne.x, declineButton.top+6)
        else
            description.setPosition(perkButtonOne.x, statsPanel.y-description.height-5)
    }

    /**
     * The order matters: reset the buttons and flags, choose the frame and size, set the header
     * icon, fill the content for the mode, then show(). The optional children are removed here so
     * show can re-attach only the ones the new mode needs.
     */
    fun setMode(newMode: Int){
        mode = newMode
        messageBox.skip()
        declineButton.setText("Ok!", false)
        removeChild(primaryButton)
        removeChild(secondaryButton)
        removeChild(description)
        showButton1 = false
        showButton2 = false
        showDescription = false
        // The large background is used for 100, 104, 200, 300 and 301; setSize must come before
        // show, because show's centring uses the height.
        dialogFrame = if(newMode == 301 || newMode == 104 || newMode == 200 || newMode == 100 || newMode == 300) largeDialogBg else dialogBg
        setSize(dialogFrame.width, dialogFrame.height)
        // Header icon: 100, 101 and 200 get the coin; 300 and 301 get the hint; every other mode
        // above 101 gets the build icon, e.g. 210 → build, 104 → build.
        if(newMode > 101 && newMode != 200){
            if(newMode == 300){
                headerIcon.setAsset("ui_dialogheader_icon_hint")
            }
            else if(newMode == 301){
                headerIcon.setAsset("ui_dialogheader_icon_hint")
            }
            else {
                headerIcon.setAsset("ui_dialogheader_icon_build")
            }
        }
        else{
            headerIcon.setAsset("ui_dialogheader_icon_coin")
        }
        when(newMode) {
            //trader
            100, 200 -> {
                showTradeDialog()
                showButton1 = true
                showButton2 = true
            }
            //flagmaker
            101 -> {
                showFlagmakerOptions()
                showButton2 = true
            }
            //dock: scoutship
            102 -> {
                showScoutshipOptions()
                showButton2 = true
            }
            //dock: flagship
            103 -> {
                showFlagshipOptions()
                showButton2 = true
            }
            //dock: ramship
            104 -> {
                showRamshipOptions()
                showButton2 = true
            }
            //dock: artyship
            105 -> {
                showArtyshipOptions()
                showButton2 = true
            }
            //stockade
            110 -> {
                showStockadeOptions()
                showButton2 = true
            }
            //remove stockade
            111 -> {
                showRemoveStockadeOptions()
                showButton2 = true
            }
            //upgrade dock
            112 -> {
                showDockUpgradeOptions()
                showButton2 = true
            }
            //native camp (wood -> cloth)
            210 -> {
                showTradeDialog()
                showButton2 = true
            }
            //native camp 2 (cloth -> wood)
            220 -> {
                showTradeDialog()
                showButton2 = true
            }

            //description
            300 -> {
                showShipDescription()
                showDescription = true
            }

            //levelup
            301 -> {
                // Mode 301 has no content method; the texts come from showLevelUp, and the decline
                // button then commits the selected perk.
                declineButton.setText("Upgrade!", false)
                showDescription = true
            }

            else -> {
            }
        }
        // An unknown mode still shows the frame, the message and an "Ok!" decline button.
        show()
    }

    /**
     * Fills the content for mode 301 without changing the mode. perks.first() throws on an empty
     * list and perks[1] needs a second entry, so callers must pass at least two.
     */
    fun showLevelUp(tileId: Int, level: Int, perks: List<Upgrade>){
        title.setText("Level UP!", false)
        messageBox.setText("This unit has reached Lvl $level! Choose a new Perk:")
        this.perks = perks
        this.tileId = tileId
        selectedIndex = 0
        // The first perk's description shows by default, matching selectedIndex 0.
        showPerkDescription(perks.first())
        perkButtonOne.setText(wrapText(perks[0].label), false)
        perkButtonTwo.setText(wrapText(perks[1].label), false)
        setPerkIcon(perkButtonOne, perks[0])
        setPerkIcon(perkButtonTwo, perks[1])
    }

    /**
     * Draws children explicitly instead of through the child list, so the order sets the stacking:
     * frame at the bottom, then text and buttons, mode-only parts, and finally the decline button,
     * title and header icon on top.
     */
    override fun draw(batch: SpriteBatch) {
        dialogFrame.drawIfVisible(batch)
        messageBox.drawIfVisible(batch)
        if(showDescription)
            description.drawIfVisible(batch)
        if(showButton1)
            primaryButton.drawIfVisible(batch)
        if(showButton2)
            secondaryButton.drawIfVisible(batch)
        // Stats and perk widgets are attached in every mode but appear only when the mode matches.
        if(mode == 300){ //display ship stats
            statsPanel.drawIfVisible(batch)
            healthLabel.drawIfVisible(batch)
            apLabel.drawIfVisible(batch)
            meleeLabel.drawIfVisible(batch)
            levelLabel.drawIfVisible(batch)
            expLabel.drawIfVisible(batch)
        }
        else if(mode == 301){ //level-up perks
            perkOneBackground.drawIfVisible(batch)
            perkTwoBackground.drawIfVisible(batch)
            perkButtonOne.drawIfVisible(batch)
            perkButtonTwo.drawIfVisible(batch)
            perkHighlight.drawIfVisible(batch)
        }

        declineButton.drawIfVisible(batch)

        title.drawIfVisible(batch)
        headerIcon.drawIfVisible(batch)
    }

    /**
     * Fills the mode 300 stat labels and the perk summary in description.
     */
    fun setUnitStats(unit: UnitType,
                     hp: Int,
                     maxHP: Stat,
                     ap: Int,
                     maxAP: Stat,
                     melee: Stat,
                     level: Int,
                     currentExp: Int,
                     nextExp: Int,
                     perks: List<Upgrade>){
        healthLabel.setText("${hp}/${maxHP.total}", false)
        apLabel.setText("${ap}/${maxAP.total}", false)
        meleeLabel.setText("${melee.total}", false)
        levelLabel.setText("${level}", false)
        // A nextExp of -1 marks the maximum level; otherwise the remaining amount is shown, e.g.
        // currentExp 30 and nextExp 50 give "20 EXP needed".
        expLabel.setText(if(nextExp == -1 ) "Max level\nreached!" else "${nextExp-currentExp} EXP needed\nfor next Lvl!", false)
        if(perks.isEmpty())
            description.setText("Perks: None", false)
        else {
            var perkString = "Perks:"
            val perkList = perks.toList()
            perkList.withIndex().forEach {
                // Counts are taken over the whole list, so a repeated perk is listed at each
                // occurrence with the same count: [A, A, B] gives "Perks: A (2), A (2), B".
                val perkCount = perks.filter { p -> p == it.value }.count()
                val stackCount = if (perkCount == 1) "" else " ($perkCount)"
                // Only the last entry omits the trailing comma.
                perkString = if (it.index == perkList.count() - 1)
                    "${perkString} ${it.value.label}${stackCount}"
                else
                    "${perkString} ${it.value.label}${stackCount},"

            }
            description.setText(perkString, false)
            // Same 148 wrap width as the perk description, so long perk lists stay inside the
            // frame.
            description.wrapToWidth(148)
        }
    }

    /**
     * Stores only the fields the dialogs need; the current player, terrain, dock level, takeover
     * turns and the flag arguments are ignored. The tile's owner becomes player, so trade and
     * build checks use the owner's resources.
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
        this.biome = type
        this.climate = climate
        this.resource = resource
        this.unit = unit
        this.building = building
        this.player = owner
        this.otherPlayer = occupant
        this.amount = stockade
        this.tileId = tileId
    }

    /**
     * Steps the message animation every frame, and in an active mode 301 runs a ping-pong pulse on
     * the highlight.
     */
    override fun fireActions() {
        super.fireActions()
        messageBox.advance()
        if(mode == 301 && isActive){
            // The step ramps by 0.005 per call, and alpha moves by step/4. From a reset alpha of
            // 0, the first call flips pulseUp to true; alpha then rises by up to 0.025 per call
            // once the step caps at 0.1. After alpha reaches 0.9, the step shrinks but stays
            // positive for about 20 more calls, so alpha overshoots toward the clamp of 1 before
            // falling back to 0.5.
            if(pulseUp){
                setPulseStep(pulseStep + 0.005f)
                if(pulseAlpha >= 0.9f)
                    pulseUp = false
            }
            else{
                setPulseStep(pulseStep - 0.005f)
                if(pulseAlpha <= 0.5f)
                    pulseUp = true
            }
            setPulseAlpha(pulseAlpha + pulseStep/4)
            perkHighlight.alpha = pulseAlpha
        }
    }

    /**
     * Deactivates the panel and stops touch on all buttons without detaching children; show
     * re-enables them.
     */
    fun hide(){
        isActive = false
        secondaryButton.setTouchable(false)
        declineButton.setTouchable(false)
        primaryButton.setTouchable(false)
        messageBox.isActive = false
        description.isActive = false
        perkButtonOne.setTouchable(false)
        perkButtonTwo.setTouchable(false)
    }

    /**
     * Re-attaches only the optional children flagged by setMode, enables their touch, resets the
     * pulse and restarts the message animation.
     */
    fun show(){

        centerInParent()
        // Centres the panel vertically in the band between 122 from the bottom and 48 from the
        // top; for a screen height of 400, the band centre is (400−170)/2+122 = 237, so y = 237 −
        // height/2.
        y = (res.screenHeight - 48f - 122f) / 2 + 122f - height / 2

        if (showButton1) {
            primaryButton.setTouchable(true)
            addChild(primaryButton)
        }

        if (showButton2) {
            secondaryButton.setTouchable(true)
            addChild(secondaryButton)
        }

        if(showDescription) {
            addChild(description)
            // The description appears at once instead of typing in, unlike messageBox, which is
            // restarted below.
            description.skipAnimation()
        }

        if(mode == 301) { //level-up perks
            perkButtonOne.setTouchable(true)
            perkButtonTwo.setTouchable(true)
        }

        // Starts the highlight fully transparent; fireActions then fades it in.
        setPulseAlpha(0f)

        declineButton.setTouchable(true)
        isActive = true
        refreshLayout()
        messageBox.restart()
    }

    /**
     * A hit on any button claims the touch without skipping; a hit elsewhere on the panel body
     * skips the message animation to its end and claims the touch; anything else passes through.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if(!primaryButton.hitTest(x,y)) {
            if (!secondaryButton.hitTest(x, y)) {
                if (!declineButton.hitTest(x, y)) {
                    if (!perkButtonOne.hitTest(x, y)) {
                        if (!perkButtonTwo.hitTest(x, y)) {
                            return if (super.hitTest(x, y)) {
                                messageBox.skip()
                                true
                            } else {
                                false
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    init {
        // Children are built before the listeners and the layout, because setPosition and the
        // listeners reference them.
        messageBox = DialogText(res, render, hud.gameScreen.game.fonts)
        title = factory.createLabel("", false)
        description = factory.createLabel("", false)

        primaryButton = factory.createButton("ui_button_128x32_green")
        secondaryButton = factory.createButton("ui_button_128x32_green")
        declineButton = factory.createButton("ui_button_128x32_green")
        perkHighlight = factory.createIcon("ui_button_unitupgrade_highlight")
        perkOneBackground = factory.createIcon("ui_button_unitupgrade_bg")
        perkTwoBackground = factory.createIcon("ui_button_unitupgrade_bg")

        perkButtonOne = factory.createButton("ui_button_unitupgrade")
        perkButtonTwo = factory.createButton("ui_button_unitupgrade")

        largeDialogBg = factory.createIcon("ui_dialog_bg_large")
        dialogBg = factory.createIcon("ui_dialog_bg_176")
        dialogFrame = dialogBg

        headerIcon = factory.createIcon("ui_dialogheader_icon_hint")
        statsPanel = factory.createIcon("ui_statsdesc_bg")

        healthLabel = factory.createLabel("--", false)
        apLabel = factory.createLabel("--", false)
        meleeLabel = factory.createLabel("--", false)
        levelLabel = factory.createLabel("--", false)
        expLabel = factory.createLabel("--", false)

        primaryButton.setText("Ok!", false)
        // Mode 100 and 200 buy wood. After the presenter trades, both buttons are re-checked,
        // because the player's resources have changed; other modes do nothing.
        primaryButton.setPressListener(object : Callback {
            override fun execute() {
                when(mode){
                    100->{
                        presenter.onTrade(Resource.WOOD, Recipe.DEFAULT)
                        try {
                            primaryButton.setChecked(!player!!.canTrade(Resource.WOOD, Recipe.DEFAULT))
                            secondaryButton.setChecked(!player!!.canTrade(Resource.CLOTH, Recipe.DEFAULT))
                        } catch (e: NullPointerException) {
                            GameApp.logError("player is null", e)
                        }
                    }
                    200->{
                        presenter.onTrade(Resource.WOOD, Recipe.NATIVE_TEMPLE)
                        try {
                            primaryButton.setChecked(!player!!.canTrade(Resource.WOOD, Recipe.NATIVE_TEMPLE))
                            secondaryButton.setChecked(!player!!.canTrade(Resource.CLOTH, Recipe.NATIVE_TEMPLE))
                        } catch (e: NullPointerException) {
                            GameApp.logError("player is null", e)
                        }
                    }
                    else->{}
                }
            }
        })
        secondaryButton.setText("Ok!", false)
        // Reads mode at press time, so the same listener serves every dialog that setMode
        // configures.
        secondaryButton.setPressListener(object : Callback {
            override fun execute() {
                when(mode){
                    // Mode-to-action map: 100/200/210/220 trade, 101 produces a flag, 102–105
                    // build the matching ship, and 110/111/112 call
                    // buildStockade/removeStockade/upgradeDock with the stored tile id.
                    100->{
                        // After a trade, the affordability state of both buttons is recomputed.
                        presenter.onTrade(Resource.CLOTH, Recipe.DEFAULT)
                        try {
                            primaryButton.setChecked(!player!!.canTrade(Resource.WOOD, Recipe.DEFAULT))
                            secondaryButton.setChecked(!player!!.canTrade(Resource.CLOTH, Recipe.DEFAULT))
                        } catch (e: NullPointerException) {
                            GameApp.logError("player is null", e)
                        }
                    }
                    200->{
                        presenter.onTrade(Resource.CLOTH, Recipe.NATIVE_TEMPLE)
                        try {
                            primaryButton.setChecked(!player!!.canTrade(Resource.WOOD, Recipe.NATIVE_TEMPLE))
                            secondaryButton.setChecked(!player!!.canTrade(Resource.CLOTH, Recipe.NATIVE_TEMPLE))
                        } catch (e: NullPointerException) {
                            GameApp.logError("player is null", e)
                        }
                    }
                    210->{
                        presenter.onTrade(Resource.CLOTH, Recipe.NATIVE_CAMP)
                        try {
                            secondaryButton.setChecked(!player!!.canTrade(Resource.CLOTH, Recipe.NATIVE_CAMP))
                        } catch (e: NullPointerException) {
                            GameApp.logError("player is null", e)
                        }
                    }
                    220->{
                        presenter.onTrade(Resource.WOOD, Recipe.NATIVE_LOGGER)
                        try {
                            secondaryButton.setChecked(!player!!.canTrade(Resource.WOOD, Recipe.NATIVE_LOGGER))
                        } catch (e: NullPointerException) {
                            GameApp.logError("player is null", e)
                        }
                    }
                    101->{
                        presenter.buyFlag()
                        try {
                            secondaryButton.setChecked(!player!!.canAffordFlag())
                        } catch (e: NullPointerException) {
                            GameApp.logError("player is null", e)
                        }
                    }
                    102->{
                        // Builds, stockades and dock upgrades use the tileId cached by
                        // onBoardEvent and do not refresh the button state.
                        presenter.buildUnit(tileId, UnitType.SCOUTSHIP)
                    }
                    103->{
                        presenter.buildUnit(tileId, UnitType.FLAGSHIP)
                    }
                    104->{
                        presenter.buildUnit(tileId, UnitType.RAMSHIP)
                    }
                    105->{
                        presenter.buildUnit(tileId, UnitType.ARTYSHIP)
                    }
                    110 ->{
                        presenter.buildStockade(tileId)
                    }
                    111 ->{
                        presenter.removeStockade(tileId)
                    }
                    112 ->{
                        presenter.upgradeDock(tileId)
                    }

                    else->{}
                }
            }
        })
        declineButton.setText("Ok!", false)
        // In mode 301 the highlighted perk is sent to the presenter first; in every mode the hud
        // then closes all panels.
        declineButton.setPressListener(object : Callback {
            override fun execute() {
                if(mode==301){
                    presenter.gainPerk(tileId, perks[selectedIndex])
                }
                hud.hidePanels()
            }
        })

        // Both perk buttons select their index, move the highlight over themselves, play the
        // select sound and show their description.
        perkButtonOne.setPressListener(object : Callback {
            override fun execute() {
                selectedIndex = 0
                perkHighlight.setPosition(perkButtonOne.x, perkButtonOne.y)
                presenter.boatsAndBannersGame.sounds.play("select")
                showPerkDescription(perks[0])
            }
        })
        perkButtonTwo.setPressListener(object : Callback {
            override fun execute() {
                selectedIndex = 1
                perkHighlight.setPosition(perkButtonTwo.x, perkButtonTwo.y)
                presenter.boatsAndBannersGame.sounds.play("select")
                showPerkDescription(perks[1])
            }
        })

        // Limits the message width to 148, the same width used to wrap description.
        messageBox.setMaxWidth(148f)

        perkButtonOne.setIcon("icon_perk_learn")
        perkButtonTwo.setIcon("icon_perk_learn")

        // Both perk buttons use the same icon and label offsets, so their content lines up side by
        // side.
        perkButtonOne.isLabelReady = true
        perkButtonTwo.isLabelReady = true

        perkButtonOne.iconOffset = 6f
        perkButtonTwo.iconOffset = 6f

        perkButtonOne.offsetX = 26f
        perkButtonTwo.offsetX = 26f

        // The same tween type drives both the main and deactivate actions; the flag selects between
        // them.
        setMainAction(YoyoTween(this, true))
        setDeactivateAction(YoyoTween(this, false))

        // Lets the panel receive touches, so hitTest can skip the message animation when the body
        // is tapped.
        setTouchable(true)

        //makes all the child elements part of this component
        addChild(dialogFrame)
        addChild(messageBox)
        addChild(description)
        addChild(primaryButton)
        addChild(secondaryButton)
        addChild(declineButton)
        addChild(title)

        addChild(headerIcon)
        addChild(statsPanel)
        addChild(healthLabel)
        addChild(apLabel)
        addChild(meleeLabel)
        addChild(levelLabel)
        addChild(expLabel)

        // Perk children come last in the child list, with the highlight after the buttons.
        addChild(perkOneBackground)
        addChild(perkTwoBackground)
        addChild(perkButtonOne)
        addChild(perkButtonTwo)
        addChild(perkHighlight)


        // The initial size comes from the small background that dialogFrame starts with; setMode
        // resizes later.
        setSize(dialogFrame.getWidth(), dialogFrame.getHeight())


        refreshLayout()
    }
}
