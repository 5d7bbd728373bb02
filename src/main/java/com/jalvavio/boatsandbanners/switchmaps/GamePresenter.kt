/*
 * Runs one board game session as a stack of screen layers. It creates the session with itself as
 * the listener and passes each session event on to the board, HUD and overlay layers, often with a
 * sound. Player input comes back through its public methods, which hand the selected ship's tile
 * and a target tile to the session, or turn the session's refusal string into a hint or message.
 * State shared across calls is the selected ship recorded by onUnitsChanged, a flag for the first
 * human turn, and an exit countdown that onEnter advances.
 */
package com.jalvavio.boatsandbanners.switchmaps

import com.badlogic.gdx.math.MathUtils
import com.jalvavio.boatsandbanners.BoatsAndBannersGame
import com.jalvavio.boatsandbanners.board.objects.Balance
import com.jalvavio.boatsandbanners.board.objects.GameSession
import com.jalvavio.boatsandbanners.board.objects.TileMap
import com.jalvavio.boatsandbanners.config.GameListener
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building
import com.jalvavio.boatsandbanners.entities.Entity
import com.jalvavio.boatsandbanners.entities.Garrison
import com.jalvavio.boatsandbanners.entities.units.Ship
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.boatsandbanners.player.VisibilityCache
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer
import com.jalvavio.boatsandbanners.switchmaps.ship.BoardTile
import com.jalvavio.boatsandbanners.switchmaps.ship.ShipSprite
import com.jalvavio.boatsandbanners.boardview.BoardView
import com.jalvavio.boatsandbanners.boardview.GameHud
import com.jalvavio.boatsandbanners.boardview.PauseScreen
import com.jalvavio.boatsandbanners.boardview.TechTreeScreen
import com.jalvavio.boatsandbanners.boardview.UnitStatsOverlay
import com.jalvavio.boatsandbanners.ui.victory.VictoryScreen
import com.jalvavio.boatsandbanners.screen.base.MainMenuScreen
import com.jalvavio.core.GameApp
import com.jalvavio.render.Renderer
import com.jalvavio.ui.screen.LayeredScreen
import com.jalvavio.hex.HexTile

class GamePresenter(app: GameApp) : LayeredScreen(app, MainMenuScreen::class.java), GameListener, ScreenLayer {

    /**
     * The cast throws ClassCastException during construction unless app is a BoatsAndBannersGame.
     */
    val boatsAndBannersGame = app as BoatsAndBannersGame


    /**
     * The last ship reported by onUnitsChanged, and null until then. buildTower, moveSelected,
     * flagResource, demolishSelected, upgradeSelected and repairSelected do nothing while it is
     * null, but buildTowerBlock and showMoveBlockReason pass it on even when it is null.
     */
    private var selectedUnit: Ship? = null
    /**
     * The board layer uses the board viewport, the HUD, pause and tech tree layers share the HUD
     * viewport, and the stats overlay uses its own overlay viewport.
     */
    private val tileLayer = BoardView(Renderer.boardViewport(), this)
    private val hudLayer = GameHud(Renderer.hudViewport(), this)
    private val pauseLayer = PauseScreen(Renderer.hudViewport(), this)
    private val techTreeLayer = TechTreeScreen(Renderer.hudViewport(), this)
    private val messageLayer = UnitStatsOverlay(Renderer.overlayViewport(), this)

    /**
     * Assigned once in init from startGame, and every player action below goes through it.
     */
    private val session: GameSession
    private var firstTurn = true
    // set by beginExitCountdown; onEnter counts frames while it is set
    private var exitCountdownRunning = false
    /**
     * beginExitCountdown resets this to 0, and onEnter adds one per call.
     */
    private var exitCountdownTicks = 0

    /**
     * Kotlin runs property initializers and init blocks in source order, so the layers and
     * firstTurn above already exist if startGame or resumeTurn call back into this listener during
     * construction.
     */
    init {
        session = boatsAndBannersGame.startGame(this)
        session.exportState()
        // Gives the tech tree's pause button the same x as the HUD's.
        techTreeLayer.setPauseButtonX(hudLayer.pauseButtonX)
        addLayout(tileLayer)
        addLayout(hudLayer)
        addLayout(messageLayer)
        // Runs last, after the three layers are added. pauseLayer and techTreeLayer are not
        // added here; they are pushed later by setTransitioning and onVisibilityChanged.
        session.resumeTurn()
    }


    /**
     * Shows icon iconId over the tile's view, but only for a non-null tile id while
     * checkSaveFlag() is true. The tile must have a view, or the !! throws.
     */
    private fun markTile(tileId: Int?, iconId: Int) {
        if(tileId != null && boatsAndBannersGame.checkSaveFlag()){
            val tile = tileLayer.getTileView(tileId)
            messageLayer.showIcon(tile!!, iconId)
        }
    }

    override fun onBoardRefresh(uiAffectedTileId: Int, board: TileMap) {
        tileLayer.onBoardRefresh(uiAffectedTileId, board)
    }

    /**
     * Refreshes the board and the renderer, plays a result sound, then pushes a VictoryScreen
     * listing the non-neutral players. onGameOver is called after that.
     */
    override fun onGameEnded(board: TileMap) {
        tileLayer.onGameEnded(board)
        boatsAndBannersGame.renderer.refresh()




        val players = session.players()

        // The win sound plays only when the player at index 0 is both not active and visible.
        // Every other state, including an active first player, plays the lose sound.
        if(!players[0].isActive && players[0].isVisible){
            boatsAndBannersGame.sounds.play("win")
        }else{
            boatsAndBannersGame.sounds.play("lose")
        }

        val victoryLayer = VictoryScreen(hudLayer.viewport(), this)

        // Neutral players are left out, and the remaining players keep the order that
        // session.players() gives.
        val rankedPlayers = ArrayList<PlayerState>()

        for (player in players){
            if(!player.isNeutral)
                rankedPlayers.add(player)
        }

        victoryLayer.showResults(rankedPlayers)
        pushLayout(victoryLayer)

        boatsAndBannersGame.onGameOver()
    }

    override fun onUnitLeveledUp() {
        boatsAndBannersGame.sounds.play("levelup")
    }

    /**
     * resetUi runs before the board animates the clash, so old stats and attack highlights are
     * gone first.
     */
    override fun onUnitClash(unit: Ship, target: Ship, melee: Boolean, missed: Boolean) {
        this.resetUi()
        tileLayer.onUnitClash(unit, target, melee, missed)
    }

    override fun onUnitAttack(unit: Ship, target: Building, missed: Boolean) {
        this.resetUi()
        tileLayer.onUnitAttack(unit, target, missed)
    }


    override fun onBoardChanged(board: TileMap) {
        tileLayer.onBoardChanged(board)
    }

    override fun onTurnStarted(board: TileMap, player: PlayerState, capitalTile: Int?) {
        // Turns true only on the human's first turn, so the camera centering at the end of this
        // method runs once per game.
        var centerCamera = false
        tileLayer.onTurnStarted(board, player, capitalTile)
        hudLayer.setTurnNumber(session.turn(), session.maxTurns())
        hudLayer.onTurnStarted(board, player, capitalTile)
        messageLayer.onTurnStarted(board, player, capitalTile)

        // Only slot 0 gets onHumanTurn, the intro or turn sound, the capital marker and the camera
        // move.
        if (player.slot == 0) {
            boatsAndBannersGame.onHumanTurn()
            // On the first human turn the intro plays instead of the turn sound, and firstTurn is
            // cleared so the intro never repeats.
            if (this.firstTurn) {
                this.firstTurn = false
                tileLayer.playIntro()
            centerCamera = true
            }else{
                boatsAndBannersGame.sounds.play("turn")
            }
            // markTile ignores the capital tile when checkSaveFlag() returns false.
            if(session.turn() == 1 && capitalTile != null){
                    markTile(capitalTile, 5)
            }
            if(centerCamera){
                tileLayer.centerCamera()
                // focusCameraOn gets capitalTile even when it is null.
                tileLayer.focusCameraOn(capitalTile)
            }
        }
    }

    /**
     * Records the selected ship. When the ship has ammo left and no unspent perk points, it scans
     * the tiles around it, puts an action button on each tile it can act on and highlights move
     * targets. The board and the HUD are updated afterwards in every case.
     */
    override fun onUnitsChanged(
        selectedUnitObj: Ship,
        board: TileMap,
        units: HashMap<Int, Ship>,
        buildings: HashMap<Int, Building>
    ) {
        GameApp.LOG.debug("onPlayerUnitClicked")
        selectedUnit = selectedUnitObj

        if(selectedUnitObj.ammo > 0 && selectedUnitObj.perkPoints == 0) {

            // The scan radius is ammo but at least 2, so targets at distance 2 are found even with
            // 1 ammo. For example, ammo 1 scans radius 2, while MOVE still needs a path of at most
            // 1. The ship's own tile is filtered out next.
            var hexesInRange = board.grid.tilesInRange(selectedUnitObj.position, selectedUnitObj.ammo.coerceAtLeast(2)).toList()
            val otherHexes = ArrayList<HexTile>()
            hexesInRange.forEach { tile ->
                if(tile != selectedUnitObj.position) {
                    otherHexes.add(tile)
                }
            }
            hexesInRange = otherHexes
            // anyHighlighted decides whether the ship's own tile and the borders are redrawn after
            // the loop. firstHighlight limits clearAttackTargets to a single call.
            var anyHighlighted = false
            var firstHighlight = true


            for(freeTile in hexesInRange){

                // marker is the button for this tile, or null for none. reachable flags occupied
                // tiles that a path within ammo reaches, so they are highlighted as well.
                var marker: UnitStatsOverlay.ButtonType? = null
                var reachable = false

                val tileSurface = board.getSurface(freeTile)
                val tileUnit = board.getUnit(freeTile)
                val tileOwner = board.getOwner(freeTile)
                val tileBase = board.getBuilding(freeTile)
                val tileResource = board.getResource(freeTile)
                val tileShip = units.get(freeTile.tileId)
                val tileBuilding = buildings.get(freeTile.tileId)

                // Water-rock tiles get neither a marker nor a highlight.
                if(board.getTerrain(freeTile) != TileMap.TileData.Terrain.WATER_ROCKS)  {
                    if (tileSurface == TileMap.TileData.Surface.WATER) {

                        // An empty water tile is a move target only if the ship's occupant has
                        // explored it and findPath's length is at most ammo. An empty tile that
                        // fails these checks gets no marker, because both later branches need a
                        // unit on the tile.
                        if(tileUnit == TileMap.TileData.UnitType.NONE && selectedUnitObj.occupant != null && selectedUnitObj.occupant!!.inventory.isExplored(freeTile.tileId)) {
                            if(board.grid.findPath(selectedUnitObj.position, freeTile, TileMap.TileData.Surface.LAND.index).size <= selectedUnitObj.ammo) {
                                marker = UnitStatsOverlay.ButtonType.MOVE
                            }
                        }
                        // attack an adjacent unit of another owner
                        else if (tileUnit != TileMap.TileData.UnitType.NONE && selectedUnitObj.canAttack() && tileShip?.occupant != selectedUnitObj.occupant && freeTile.isAdjacent(selectedUnitObj.position)) {
                            marker = UnitStatsOverlay.ButtonType.ATK
                        }
                        else if (tileUnit != TileMap.TileData.UnitType.NONE && selectedUnitObj.occupant != null && selectedUnitObj.occupant!!.inventory.isVisible(freeTile.tileId) && selectedUnitObj.canAttackRanged() && tileShip?.occupant != selectedUnitObj.occupant && freeTile.distanceTo(selectedUnitObj.position) <= 2) {
                            marker = UnitStatsOverlay.ButtonType.ATK_RANGE
                        }

                        // This is worked out apart from marker, so an occupied tile within reach
                        // is highlighted even when it already shows an attack button.
                        reachable = tileUnit != TileMap.TileData.UnitType.NONE && selectedUnitObj.occupant != null && selectedUnitObj.occupant!!.inventory.isExplored(freeTile.tileId) && board.grid.findPath(selectedUnitObj.position, freeTile, TileMap.TileData.Surface.LAND.index).size <= selectedUnitObj.ammo
                    } else if (tileSurface == TileMap.TileData.Surface.LAND) {
                        // ranged attack on an enemy base
                        if(selectedUnitObj.type == TileMap.TileData.UnitType.ARTYSHIP && selectedUnitObj.occupant != null && selectedUnitObj.occupant!!.inventory.isVisible(freeTile.tileId) && tileBuilding != null && tileBuilding.type == TileMap.TileData.Building.BASE && tileBuilding.supplies  == 1 && tileBuilding.occupant != selectedUnitObj.occupant && freeTile.distanceTo(selectedUnitObj.position) <= 2){
                            // Only an ARTYSHIP gets this, and only for a visible BASE with
                            // supplies exactly 1, owned by another occupant, within distance 2. It
                            // is tested before adjacency, so such a base never shows a FLAG
                            // button.
                            marker = UnitStatsOverlay.ButtonType.ATK_RANGE_BUILDING
                        }
                        else if (freeTile.isAdjacent(selectedUnitObj.position)) {

                            // flag an adjacent resource
                            if (tileResource != TileMap.TileData.Resource.NONE) {
                                // A unit with no occupant has no flags. FLAG needs spare flags,
                                // hasFlagColony(), and either no building or another occupant's
                                // building with supplies 0. Anything else shows FLAG_X, so every
                                // adjacent resource tile gets a marker.
                                if ((selectedUnitObj.occupant?.flags ?: 0) > 0 && selectedUnitObj.hasFlagColony() && (tileBuilding == null || (tileBuilding.occupant != selectedUnitObj.occupant && tileBuilding.supplies == 0))) {
                                    marker = UnitStatsOverlay.ButtonType.FLAG
                                } else
                                    marker = UnitStatsOverlay.ButtonType.FLAG_X
                            } else if (tileBuilding != null) {
                                // A building on a tile with no resource only needs another
                                // occupant. Its supplies are not checked here.
                                if ((selectedUnitObj.occupant?.flags ?: 0) > 0 && selectedUnitObj.hasFlagColony() && tileBuilding.occupant != selectedUnitObj.occupant) {
                                    marker = UnitStatsOverlay.ButtonType.FLAG
                                } else
                                    marker = UnitStatsOverlay.ButtonType.FLAG_X
                            } else {
                                // build an outpost on adjacent empty land: TOWER where checkBuild
                                // allows it, TOWER_X (its press shows the reason) where it refuses
                                if (session.checkBuild(selectedUnitObj, freeTile.tileId) == GameSession.SUCCESS) {
                                    marker = UnitStatsOverlay.ButtonType.TOWER
                                } else
                                    marker = UnitStatsOverlay.ButtonType.TOWER_X
                            }
                        }
                    }
                }


                // Every scanned tile that gets a button must have a view, or the !! throws.
                if(marker != null)
                    messageLayer.placeButton(marker, tileLayer.getTileView(freeTile.tileId)!!)

                if(marker == UnitStatsOverlay.ButtonType.MOVE || reachable){
                    // firstHighlight makes clearAttackTargets run only once, before the first
                    // highlighted tile. Highlights left over from earlier selections are dropped,
                    // and the ones added in this loop accumulate.
                    if (firstHighlight) {
                        tileLayer.clearAttackTargets()
                    }
                    firstHighlight = false
                    tileLayer.showTileMoveIcon(freeTile.tileId)
                    anyHighlighted = true
                }


            }
            // The ship's own tile is highlighted and the borders are redrawn only if at least one
            // target was highlighted.
            if (anyHighlighted) {
                tileLayer.showTileMoveIcon(selectedUnitObj.position.tileId)
                tileLayer.updateTileBorders(board)
            }

        }


        tileLayer.onUnitsChanged(selectedUnitObj, board, units, buildings)
        hudLayer.setOwners(
            selectedUnitObj.occupant,
            board.getOwner(selectedUnitObj.position),
            selectedUnitObj.isArtillery,
            selectedUnitObj.position.tileId,
            selectedUnitObj.ammo == 0,
            selectedUnitObj.hasRepair()
        )

        // The scan above was skipped for a ship with perk points. This also drops the stats and
        // highlights left from earlier and hides the info panel.
        if (selectedUnitObj.perkPoints > 0) {
            this.resetUi()
            hudLayer.hideInfoPanel()
        }

        boatsAndBannersGame.renderer.refresh()
    }



    /**
     * Only a ship whose occupant exists and is not active triggers the reset and the board's act
     * handling. Any other ship is ignored.
     */
    override fun onUnitActed(ship: Ship) {
        val owner = ship.occupant
        if(owner != null && !owner.isActive){
            this.resetUi()
            hudLayer.hideInfoPanel()
            tileLayer.onUnitActed(ship)
        }

    }

    override fun onUnitSelected(ship: Ship) {
        tileLayer.onUnitSelected(ship)
        val owner = ship.occupant
        if (owner != null && !owner.isActive) {
        }
    }

    override fun onShipsAfloat(list: List<Ship>) {
        tileLayer.onShipsAfloat(list)
    }

    /**
     * Both layers are updated, and the info panel and overlay info hidden, on every building
     * change. The build sound plays only for BASE or TOWER when a human player exists and the
     * owner is not active.
     */
    override fun onBuildingChanged(
        currentPlayer: PlayerState,
        board: TileMap,
        buildingObject: Building,
        level: Int,
        producedUnit: Ship?
    ) {
        tileLayer.onBuildingChanged(currentPlayer, board, buildingObject, level, producedUnit)
        hudLayer.onBuildingChanged(currentPlayer, board, buildingObject, level, producedUnit)
        hudLayer.hideInfoPanel()
        messageLayer.hideInfo()

        if(session.hasHumanPlayer() && (buildingObject.type == TileMap.TileData.Building.BASE || buildingObject.type == TileMap.TileData.Building.TOWER)){
            val owner = buildingObject.occupant
            if(owner != null && !owner.isActive){
                boatsAndBannersGame.sounds.play("build")
            }
        }
    }

    /**
     * Unlike onBuildingChanged, this plays the build sound for any building type and leaves the
     * info panel open.
     */
    override fun onBuildingPlaced(currentPlayer: PlayerState, board: TileMap, buildingObject: Building) {
        tileLayer.onBuildingPlaced(currentPlayer, board, buildingObject)
        hudLayer.onBuildingPlaced(currentPlayer, board, buildingObject)

        if(session.hasHumanPlayer()){
            val owner = buildingObject.occupant
            if(owner != null && !owner.isActive){
                boatsAndBannersGame.sounds.play("build")
            }
        }
    }

    override fun onResourcesChanged(player: PlayerState, resBuildings: List<Building>, board: TileMap) {
        hudLayer.onResourcesChanged(player, resBuildings, board)
    }

    override fun onBuildingUnitSpawned(
        currentPlayer: PlayerState,
        board: TileMap,
        buildingObject: Building,
        unit: Ship
    ) {
        tileLayer.onBuildingUnitSpawned(currentPlayer, board, buildingObject, unit)
        hudLayer.onBuildingUnitSpawned(currentPlayer, board, buildingObject, unit)
        hudLayer.hideInfoPanel()
        messageLayer.hideInfo()
        if(session.hasHumanPlayer()){
            val owner = buildingObject.occupant
            if(owner != null && !owner.isActive){
                boatsAndBannersGame.sounds.play("success")
            }
        }
    }

    /**
     * One of two move sounds is picked at random. It uses the same human-player and inactive-owner
     * check as the build sounds.
     */
    override fun onUnitPathChosen(currentPlayer: PlayerState, board: TileMap, unitObject: Ship, path: List<Int>) {
        tileLayer.onUnitPathChosen(currentPlayer, board, unitObject, path)
        if(session.hasHumanPlayer()){
            val owner = unitObject.occupant
            if(owner != null && !owner.isActive){
                if(MathUtils.randomBoolean()){
                    boatsAndBannersGame.sounds.play("shipmove1")
                }else{
                    boatsAndBannersGame.sounds.play("shipmove2")
                }
            }
        }
    }

    override fun onUnitPlaced(currentPlayer: PlayerState, board: TileMap, unitObject: Ship) {
        tileLayer.onUnitPlaced(currentPlayer, board, unitObject)
        if(session.hasHumanPlayer()){
            val owner = unitObject.occupant
            if(owner != null && !owner.isActive){
                boatsAndBannersGame.sounds.play("build")
            }
        }
    }

    override fun onPlayerChanged(currentPlayer: PlayerState) {
        hudLayer.onPlayerChanged(currentPlayer)
    }

    override fun onPlayerDefeated(currentPlayer: PlayerState) {
        hudLayer.onPlayerDefeated(currentPlayer)
    }

    override fun onPerspectiveChanged(perspective: VisibilityCache, board: TileMap) {
        tileLayer.onPerspectiveChanged(perspective, board)
        hudLayer.onPerspectiveChanged(perspective, board)
    }

    /**
     * Opening calls endSelection(null) first, which clears the stats, popups, info and selected
     * tile, and then pushes the tech tree. Closing pushes the HUD back, paused when the player
     * cannot research.
     */
    override fun onVisibilityChanged(techTreeOpen: Boolean, board: TileMap, player: PlayerState) {
        tileLayer.setPreviewMode(techTreeOpen, board)
        if (techTreeOpen) {
            endSelection(null)
            techTreeLayer.setPlayer(player)
            pushLayout(techTreeLayer)
        }else {
            hudLayer.setPaused(!player.canResearch())
            pushLayout(hudLayer)
        }
    }

    override fun onUnitStats(
        unit: TileMap.TileData.UnitType,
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
        maxXp: Int
    ) {
        hudLayer.onUnitStats(unit, health, maxHP, actions, maxAP, melee, leveledUp, level, perks, tileId, xp, maxXp)
    }

    /**
     * Does nothing unless a countdown is running. Reaching exactly 60 calls exitToMenu. Nothing
     * here clears exitCountdownRunning, so later calls count past 60 without calling it again.
     */
    override fun onEnter(){
        if(exitCountdownRunning){
            exitCountdownTicks += 1
            if(exitCountdownTicks == 60){
                boatsAndBannersGame.exitToMenu()
            }
        }
    }

    /**
     * Leaving the screen quits the session through cancelAction.
     */
    override fun onExit(){
        cancelAction()
    }

    /**
     * Handles a tile click: it selects or clears the tile, plays a sound by surface and gives the
     * tile's data to the HUD.
     */
    override fun onBoardEvent(
        currentPlayer: PlayerState,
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
        collectible: TileMap.TileData.Collectible
    ) {
        // The tile stays selected only when it holds a unit and currentPlayer is not active. Every
        // other click deselects.
        if (!currentPlayer.isActive && unit != TileMap.TileData.UnitType.NONE) {
            tileLayer.selectUnitTile(tileId)
        }else
        {
            tileLayer.deselectTile()
        }

        when(type) {
            TileMap.TileData.Surface.WATER -> {
                // The select sound plays only for a unit whose owner is not active. Every other
                // water click picks one of two sounds at random.
                if (unit != TileMap.TileData.UnitType.NONE && occupant != null && !occupant.isActive) {
                    boatsAndBannersGame.sounds.play("select")
                }else{
                    if (MathUtils.randomBoolean()) {
                        boatsAndBannersGame.sounds.play("clickwater1")
                    } else {
                        boatsAndBannersGame.sounds.play("clickwater2")
                    }
                }
            }
            // Every LAND click plays the same sound. Other surfaces fall through to the silent
            // else branch.
            TileMap.TileData.Surface.LAND -> {
                boatsAndBannersGame.sounds.play("clickemptyland")
            }
            else -> {
            }
        }

        // The HUD gets the click only when there is no human player or currentPlayer is not
        // active. Otherwise the HUD and the overlay info stay as they were.
        if(!session.hasHumanPlayer() || !currentPlayer.isActive){
            hudLayer.onBoardEvent(
                currentPlayer,
                type,
                climate,
                resource,
                terrain,
                unit,
                building,
                stockade,
                dockLevel,
                takeoverTurns,
                owner,
                occupant,
                tileId,
                ownShip,
                noActionsLeft,
                canRepairAnywhere,
                hasFlagship,
                collectible
            )

            // A click on a tile with no unit also hides the overlay info.
            if(unit == TileMap.TileData.UnitType.NONE)
                messageLayer.hideInfo()
        }


    }

    /**
     * true clears the board selection, stats, highlights and overlay info, then pushes the pause
     * layer with the current player list. false pushes the HUD back.
     */
    fun setTransitioning(transitioning: Boolean) {
        if (transitioning) {
            tileLayer.deselectTile()
            pauseLayer.setPlayers(session.players())
            this.resetUi()
            messageLayer.hideInfo()
            pushLayout(pauseLayer)

        } else {
            pushLayout(hudLayer)
        }
    }

    /**
     * Keys go to the board layer, and its Boolean result is returned unchanged.
     */
    override fun keyDown(keycode: Int): Boolean {
        return tileLayer.dispatchKeyDown(keycode)
    }

    override fun keyUp(keycode: Int): Boolean {
        return tileLayer.dispatchKeyUp(keycode)
    }

    /**
     * The trade sound plays whenever a human player exists, whatever trade did.
     */
    fun onTrade(buyingType: TileMap.TileData.Resource, rate: Balance.Recipe) {
        session.trade(buyingType, rate)
        if(session.hasHumanPlayer()) {
            boatsAndBannersGame.sounds.play("trade")
        }
    }

    /**
     * Finishes the level-up on the board and shows the text before applyPerk runs. getTileView is
     * called with unitId, and the !! throws if it returns null.
     */
    fun gainPerk(unitId: Int, perk: Balance.Upgrade) {
        tileLayer.onUnitLevelUpFinished(unitId)
        messageLayer.showTimedText("gained Perk!", tileLayer.getTileView(unitId)!!, 20)
        session.applyPerk(unitId, perk)
    }

    fun buildStockade(itemId: Int){
        session.buildStockade(itemId)
    }

    fun upgradeDock(itemId: Int){
        session.upgradeDock(itemId)
    }

    fun removeStockade(itemId: Int){
        session.removeStockade(itemId)
    }

    fun onUnitTargetCleared(unit: ShipSprite, ship: Ship) {
        messageLayer.animateUnitStats(unit, ship)
    }

    fun selectUnitTarget(unit: ShipSprite, ship: Ship) {
        messageLayer.showUnitStats(unit, ship)
    }

    fun cancelUnitTarget(unit: ShipSprite, ship: Ship) {
        messageLayer.refreshUnitStats(unit, ship)
    }

    /**
     * null means a full clear: stats, highlights, popups, info panel, overlay info and the board
     * selection. A tile id instead asks the session to select that tile, after the stats,
     * highlights and popups are cleared.
     */
    fun endSelection(uiAffectedTileId: Int?) {
        this.resetUi()
        hudLayer.hidePopups()

        if (uiAffectedTileId == null) {
            hudLayer.hideInfoPanel()
            messageLayer.hideInfo()
            tileLayer.deselectTile()
        } else {
            session.selectTile(uiAffectedTileId)
        }
    }

    /**
     * The shared reset used by most handlers. It hides unit stats and clears attack highlights but
     * leaves the info panel and popups alone.
     */
    private fun resetUi() {
        messageLayer.hideStats()
        tileLayer.clearAttackTargets()
    }


    /**
     * The session ends the turn first. The HUD panel, popups, stats, highlights, selection and
     * overlay info are cleared after endTurn returns.
     */
    fun endTurnActions() {
        session.endTurn()
        hudLayer.hideInfoPanel()
        hudLayer.hidePopups()
        this.resetUi()
        tileLayer.deselectTile()
        messageLayer.hideInfo()
    }

    /**
     * Asks the session to spawn a ship and reports the outcome as timed text over the building's
     * tile. Popups close in every case.
     */
    fun buildUnit(tileId: Int, unit: TileMap.TileData.UnitType) {
        val result = session.spawnUnit(tileId, unit)
        if(result.contains("dock is full")){
            // The dock tile id is read from index 13 on. For example, "dock is full 42" gives
            // "42". That remainder must parse as an Int, or toInt throws NumberFormatException.
            val dockId = result.substring(13, result.length).toInt()

            boatsAndBannersGame.sounds.play("clickerror")
            messageLayer.showIcon(tileLayer.getTileView(dockId)!!, 15)
        }

        // Any result other than "success" shows the full-dock text or the reason, and logs it.
        if(result == "success"){
            showMessageWithValue("Ship built!", tileLayer.getTileView(tileId)!!, 20)
        }else{
            val tileView = tileLayer.getTileView(tileId)!!
            // A full dock shows a fixed text instead of the raw result string.
            showMessageWithValue(if(result.contains("dock is full")) "Dock is full!" else result, tileView, 20)
            GameApp.LOG.warn("spawnunit failed, reason: $result")
        }

        hudLayer.hidePopups()
    }

    fun onUnitClicked(unit: ShipSprite) {
        messageLayer.positionBars(unit)
    }



    /**
     * The selected ship's current tile is the source. The result string is only logged.
     */
    fun buildTower(tileId: Int) {
        if (selectedUnit != null) {
            val result = session.buildTower(selectedUnit!!.position.tileId, tileId)
            GameApp.LOG.debug("built tower: $result")
        }
    }

    /**
     * Moves from the selected ship's tile to tileId.
     */
    fun moveSelected(tileId: Int) {
        if (selectedUnit != null) {

            session.moveUnit(selectedUnit!!.position.tileId, tileId)
        }
    }

    /**
     * Popups close, and the trade sound plays when a human player exists, whatever buyFlag did.
     */
    fun buyFlag() {
        session.buyFlag()

        hudLayer.hidePopups()

        if(session.hasHumanPlayer()) {
            boatsAndBannersGame.sounds.play("trade")
        }
    }

    fun flagResource(tileId: Int) {
        if (selectedUnit != null) {
            val result = session.flagResource(selectedUnit!!.position.tileId, tileId)
            GameApp.LOG.debug("flagged res: $result")
        }
    }

    /**
     * The HUD and the overlay are pushed before the session resumes.
     */
    fun resumeGame() {
        pushLayout(hudLayer)
        pushLayout(messageLayer)
        session.resume()
        boatsAndBannersGame.onResume()
    }

    /**
     * Sends a ranged attack from the selected ship's tile to tileId.
     */
    fun demolishSelected(tileId: Int) {
        if (selectedUnit != null) {

            session.rangedAttack(selectedUnit!!.position.tileId, tileId)
        }
    }

    fun upgradeSelected(tileId: Int) {
        if (selectedUnit != null) {

            session.meleeAttack(selectedUnit!!.position.tileId, tileId)
        }
    }

    /**
     * The repair is requested first. The message and sound follow whatever the session did, then
     * the info panel, stats, highlights and overlay info are cleared.
     */
    fun repairUnit(tileId: Int) {

        session.repairUnit(tileId)
        // The tile must have a view, or getTileView(tileId)!! throws before the message and sound.
        showMessage("Repairing..", tileLayer.getTileView(tileId)!!)
        boatsAndBannersGame.sounds.play("build")

        hudLayer.hideInfoPanel()
        this.resetUi()
        messageLayer.hideInfo()
    }

    fun repairSelected(tileId: Int) {
        if (selectedUnit != null) {

            session.bombardStockade(selectedUnit!!.position.tileId, tileId)
        }
    }

    /**
     * Hides every non-null layout and starts the count at 0. onEnter then calls exitToMenu on the
     * 60th tick.
     */
    fun beginExitCountdown() {
        for (layout in layouts) {
            layout?.hide()
        }
        exitCountdownRunning = true
        exitCountdownTicks = 0
    }

    /**
     * Shows hint type and then hides the info panel. setHudMode alone leaves the panel open.
     */
    fun showFlagHint(type: Int) {
        setHudMode(type)
        hudLayer.hideInfoPanel()
    }

    fun setHudMode(type: Int) {
        hudLayer.showHint(type)
    }

    /**
     * Maps each refusal string from checkBuild to its own hint id. Any other result, success
     * included, shows no hint.
     */
    fun buildTowerBlock(tileId: Int) {
        val result = session.checkBuild(selectedUnit, tileId)

        when (result) {
            "flags <= 0" -> {
                hudLayer.showHint(31)
            }
            "unit cant build" -> {
                hudLayer.showHint(30)
            }
            "adj to res/building" -> {
                hudLayer.showHint(32)
            }
            "not enough wood" -> {
                hudLayer.showHint(33)
            }
        }


    }

    /**
     * Quits the session before notifying the game. onExit also reaches this.
     */
    fun cancelAction(){

        session.quit()
        boatsAndBannersGame.onQuit()
    }

    /**
     * hudLayer and pauseLayer are refreshed even when they are not in layouts. Null layouts
     * and layouts that are not a ScreenLayer are skipped.
     */
    override fun resize(){
        // hudLayer and pauseLayer are resized a second time when they are also in layouts.
        hudLayer.resize()
        pauseLayer.resize()
        layouts.forEach { if (it!=null&&it is ScreenLayer) it.resize() }
    }

    /**
     * Returns the inherited game property, typed as GameApp.
     */
    fun getBoardGame(): GameApp {
        return game
    }

    fun setTechTreeOpen(techTreeOpen: Boolean) {
        session.setTechTreeOpen(techTreeOpen)
    }

    /**
     * Maps each refusal string from checkFlag to its own hint id. Results not listed show nothing.
     */
    fun showMoveBlockReason(tileId: Int) {
        val result = session.checkFlag(selectedUnit, tileId)

        when (result) {
            "flags <= 0 base" -> {
                hudLayer.showHint(25)
            }
            "flags <= 0" -> {
                hudLayer.showHint(20)
            }
            "flags <= 0 temple" -> {
                hudLayer.showHint(26)
            }
            "building dev >0" -> {
                hudLayer.showHint(22)
            }
            "already owner" -> {
                hudLayer.showHint(24)
            }
            "unit cant flag" -> {
                hudLayer.showHint(23)
            }
            "tileresource is null" -> {
                hudLayer.showHint(21)
            }
        }
    }

    /**
     * Chooses one of two hint ids depending on success.
     */
    fun showFlagFeedback(success: Boolean) {

        if(success){
            hudLayer.showHint(17)
        }else{
            hudLayer.showHint(16)
        }
    }

    fun showMessage(msg: String, view: BoardTile) {
        messageLayer.showMessage(msg, view)
    }

    /**
     * value goes straight to showTimedText. Every call to this method in this class passes 20.
     */
    fun showMessageWithValue(msg: String, view: BoardTile, value: Int) {
        messageLayer.showTimedText(msg, view, value)
    }

    override fun onScoreChanged(player: PlayerState, score: Balance.Action) {
        hudLayer.onScoreChanged(player, score)
    }

    override fun onCargoPlaced(collectible: Garrison, board: TileMap) {
        tileLayer.onCargoPlaced(collectible, board)
    }

    override fun onFactionsChanged(players: List<PlayerState.Faction>) {
        hudLayer.onFactionsChanged(players)
    }


}
