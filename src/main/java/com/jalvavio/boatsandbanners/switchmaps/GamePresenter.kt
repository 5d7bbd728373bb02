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

    val game2 = app as BoatsAndBannersGame


    private var selectedUnit: Ship? = null
    private val tileLayer = BoardView(Renderer.boardViewport(), this)
    private val hudLayer = GameHud(Renderer.hudViewport(), this)
    private val endScreenLayer = PauseScreen(Renderer.hudViewport(), this)
    private val playerMenuLayer = TechTreeScreen(Renderer.hudViewport(), this)
    private val messageLayer = UnitStatsOverlay(Renderer.overlayViewport(), this)

    private val gameRules: GameSession
    private var firstTurn = true
    // set by beginExitCountdown; onEnter counts frames while it is set
    private var turnTimerRunning = false
    private var turnTimerTicks = 0

    /**
     * Kotlin runs property initializers and init blocks in source order, so the layers and
     * firstTurn above already exist if startGame or startTurn2 call back into this listener during
     * construction.
     */
    init {
        gameRules = game2.startGame(this)
        gameRules.exportState()
        playerMenuLayer.setPauseButtonX(hudLayer.pauseButtonTop)
        addLayout(tileLayer)
        addLayout(hudLayer)
        addLayout(messageLayer)
        // Runs last, after the three layers are added. endScreenLayer and playerMenuLayer are not
        // added here; they are pushed later by setTransitioning and onVisibilityChanged.
        gameRules.startTurn2()
    }


    private fun markTile(tileId: Int?, iconId: Int) {
        // Null ids and a false checkSaveFlag() both skip the marker. A tile id with no view throws
        // on tile!!.
        if(tileId != null && game2.checkSaveFlag()){
            val tile = tileLayer.getTileView(tileId)
            messageLayer.showIcon(tile!!, iconId)
        }
    }

    override fun onBoardRefresh(uiAffectedTileId: Int, board: TileMap) {
        tileLayer.onBoardRefresh(uiAffectedTileId, board)
    }

    override fun onBoardCleared(board: TileMap) {
        tileLayer.onBoardCleared(board)
        game2.renderer.refresh()




        var games = gameRules.players()

        // The win sound plays only when player 0 is both inactive and visible. Every other outcome
        // plays the lose sound.
        if(!games[0].isActive && games[0].isVisible){
            game2.sounds.play("win")
        }else{
            game2.sounds.play("lose")
        }

        val battleWonLayer = VictoryScreen(hudLayer.viewport(), this)

        val visibleGames = ArrayList<PlayerState>()

        // Neutral players are left out of the victory screen list.
        for (game in games){
            if(!game.isNeutral)
                visibleGames.add(game)
        }

        battleWonLayer.showResults(visibleGames)
        pushLayout(battleWonLayer)

        game2.onGameOver()
    }

    override fun onTurnStart() {
        game2.sounds.play("levelup")
    }

    override fun onUnitClash(unit: Ship, target: Ship, isPlayersTurn: Boolean, tileAbove: Boolean) {
        this.resetUi()
        tileLayer.onUnitClash(unit, target, isPlayersTurn, tileAbove)
    }

    override fun onUnitAttack(unit: Ship, target: Building, isPlayersTurn: Boolean) {
        this.resetUi()
        tileLayer.onUnitAttack(unit, target, isPlayersTurn)
    }


    override fun onBoardChanged(board: TileMap) {
        tileLayer.onBoardChanged(board)
    }

    override fun onPlayerTileChanged(board: TileMap, player: PlayerState, flags: Int?) {
        // This local shadows the field. It turns true only on the human's first turn, so the
        // camera centering at the end of this method runs once per game.
        var firstTurn = false
        tileLayer.onPlayerTileChanged(board, player, flags)
        hudLayer.setTurnNumber(gameRules.turn(), gameRules.maxTurns())
        hudLayer.onPlayerTileChanged(board, player, flags)
        messageLayer.onPlayerTileChanged(board, player, flags)

        // Only slot 0 gets the human-turn handling (intro, turn sound, marker and camera).
        if (player.slot == 0) {
            game2.onHumanTurn()
            // this.firstTurn is the field. On the first human turn the intro plays instead of the
            // turn sound, and the field is cleared so the intro never repeats.
            if (this.firstTurn) {
                this.firstTurn = false
                tileLayer.playIntro()
            firstTurn = true
            }else{
                game2.sounds.play("turn")
            }
            // flags is passed as a tile id here. markTile ignores it when checkSaveFlag() returns
            // false.
            if(gameRules.turn() == 1 && flags != null){
                    markTile(flags, 5)
            }
            if(firstTurn){
                tileLayer.centerCamera()
                tileLayer.focusCameraOn(flags)
            }
        }
    }

    override fun onUnitsChanged(
        selectedUnitObj: Ship,
        board: TileMap,
        units: HashMap<Int, Ship>,
        buildings: HashMap<Int, Building>
    ) {
        GameApp.LOG.debug("onPlayerUnitClicked")
        // selectedUnit is assigned only here and never cleared. The action methods below act on
        // the last unit selected.
        selectedUnit = selectedUnitObj

        // Targets and move highlights are worked out only when the unit has ammo left and no perk
        // points pending. With pending perks, the block near the end clears markers and hides the
        // panel instead.
        if(selectedUnitObj.ammo > 0 && selectedUnitObj.perkPoints == 0) {

            var freeHexes = board.grid.tilesInRange(selectedUnitObj.position, selectedUnitObj.ammo.coerceAtLeast(2)).toList()
            val removeTargetHexes = ArrayList<HexTile>()
            // The unit's own tile is dropped so it never gets a marker. It is highlighted again
            // after the loop, but only when at least one move was shown.
            freeHexes.forEach { tile ->
                if(tile != selectedUnitObj.position) {
                    removeTargetHexes.add(tile)
                }
            }
            freeHexes = removeTargetHexes
            var showFlag = false
            var canMove = true


            for(freeTile in freeHexes){

                var movementBlockedMarker: UnitStatsOverlay.ButtonType? = null
                var reachable = false

                val tileSurface = board.getSurface(freeTile)
                val tileUnit = board.getUnit(freeTile)
                val tileOwner = board.getOwner(freeTile)
                val tileBase = board.getBuilding(freeTile)
                val tileResource = board.getResource(freeTile)
                val unitAttacker = units.get(freeTile.tileId)
                val buildingDefender = buildings.get(freeTile.tileId)

                // Rock tiles get no marker and are never reachable.
                if(board.getTerrain(freeTile) != TileMap.TileData.Terrain.WATER_ROCKS)  {
                    if (tileSurface == TileMap.TileData.Surface.WATER) {

                        // MOVE needs an empty tile that the occupant has explored and a path no
                        // longer than ammo. A unit with a null occupant never gets MOVE.
                        if(tileUnit == TileMap.TileData.UnitType.NONE && selectedUnitObj.occupant != null && selectedUnitObj.occupant!!.inventory.isExplored(freeTile.tileId)) {
                            if(board.grid.findPath(selectedUnitObj.position, freeTile, TileMap.TileData.Surface.LAND.index).size <= selectedUnitObj.ammo) {
                                movementBlockedMarker = UnitStatsOverlay.ButtonType.MOVE
                            }
                        }
                        // attack an adjacent unit of another owner
                        else if (tileUnit != TileMap.TileData.UnitType.NONE && selectedUnitObj.canAttack() && unitAttacker?.occupant != selectedUnitObj.occupant && freeTile.isAdjacent(selectedUnitObj.position)) {
                            movementBlockedMarker = UnitStatsOverlay.ButtonType.ATK
                        }
                        else if (tileUnit != TileMap.TileData.UnitType.NONE && selectedUnitObj.occupant != null && selectedUnitObj.occupant!!.inventory.isVisible(freeTile.tileId) && selectedUnitObj.canAttackRanged() && unitAttacker?.occupant != selectedUnitObj.occupant && freeTile.distanceTo(selectedUnitObj.position) <= 2) {
                            movementBlockedMarker = UnitStatsOverlay.ButtonType.ATK_RANGE
                        }

                        // This uses the same explored and path-length test as MOVE, but for
                        // occupied tiles. Such a tile can carry an ATK marker and still be
                        // highlighted as reachable below.
                        reachable = if(tileUnit != TileMap.TileData.UnitType.NONE && selectedUnitObj.occupant != null && selectedUnitObj.occupant!!.inventory.isExplored(freeTile.tileId) && board.grid.findPath(selectedUnitObj.position, freeTile, TileMap.TileData.Surface.LAND.index).size <= selectedUnitObj.ammo){
                            true
                        }else{
                            false
                        }
                    } else if (tileSurface == TileMap.TileData.Surface.LAND) {
                        // ranged attack on an enemy base
                        if(selectedUnitObj.type == TileMap.TileData.UnitType.ARTYSHIP && selectedUnitObj.occupant != null && selectedUnitObj.occupant!!.inventory.isVisible(freeTile.tileId) && buildingDefender != null && buildingDefender.type == TileMap.TileData.Building.BASE && buildingDefender.supplies  == 1 && buildingDefender.occupant != selectedUnitObj.occupant && freeTile.distanceTo(selectedUnitObj.position) <= 2){
                            movementBlockedMarker = UnitStatsOverlay.ButtonType.ATK_RANGE_BUILDING
                        }
                        else if (freeTile.isAdjacent(selectedUnitObj.position)) {

                            // flag an adjacent resource
                            if (tileResource != TileMap.TileData.Resource.NONE) {
                                // A unit with no occupant has no flags. FLAG needs spare flags,
                                // hasFlagColony(), and either no building or another occupant's
                                // building with supplies 0. Anything else shows FLAG_X, so every
                                // adjacent resource tile gets a marker.
                                if ((selectedUnitObj.occupant?.flags ?: 0) > 0 && selectedUnitObj.hasFlagColony() && (buildingDefender == null || (buildingDefender.occupant != selectedUnitObj.occupant && buildingDefender.supplies == 0))) {
                                    movementBlockedMarker = UnitStatsOverlay.ButtonType.FLAG
                                } else
                                    movementBlockedMarker = UnitStatsOverlay.ButtonType.FLAG_X
                            } else if (buildingDefender != null) {
                                if ((selectedUnitObj.occupant?.flags ?: 0) > 0 && selectedUnitObj.hasFlagColony() && buildingDefender.occupant != selectedUnitObj.occupant) {
                                    movementBlockedMarker = UnitStatsOverlay.ButtonType.FLAG
                                } else
                                    movementBlockedMarker = UnitStatsOverlay.ButtonType.FLAG_X
                            } else {
                                // build an outpost on adjacent empty land: TOWER where checkBuild
                                // allows it, TOWER_X (its press shows the reason) where it refuses
                                if (gameRules.checkBuild(selectedUnitObj, freeTile.tileId) == GameSession.SUCCESS) {
                                    movementBlockedMarker = UnitStatsOverlay.ButtonType.TOWER
                                } else
                                    movementBlockedMarker = UnitStatsOverlay.ButtonType.TOWER_X
                            }
                        }
                    }
                }


                if(movementBlockedMarker != null)
                    messageLayer.placeButton(movementBlockedMarker, tileLayer.getTileView(freeTile.tileId)!!)

                if(movementBlockedMarker == UnitStatsOverlay.ButtonType.MOVE || reachable){
                    // canMove makes clearHighlights run only once, before the first highlighted
                    // tile. Highlights left over from earlier selections are dropped, and the ones
                    // added in this loop accumulate.
                    if (canMove) {
                        tileLayer.clearAttackTargets()
                    }
                    canMove = false
                    tileLayer.showTileMoveIcon(freeTile.tileId)
                    showFlag = true
                }


            }
            // The unit's own tile is highlighted and the highlights are drawn only if some tile
            // was highlighted.
            if (showFlag) {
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

        if (selectedUnitObj.perkPoints > 0) {
            this.resetUi()
            hudLayer.hideInfoPanel()
        }

        game2.renderer.refresh()
    }



    override fun onUnitDestroyed(gameUnitObject: Ship) {
        val unitOcc = gameUnitObject.occupant
        // The UI is reset and the camera follows the unit only when it has an occupant that is not
        // active. Units with no occupant are ignored.
        if(unitOcc != null && !unitOcc.isActive){
            this.resetUi()
            hudLayer.hideInfoPanel()
            tileLayer.onUnitDestroyed(gameUnitObject)
        }

    }

    override fun onUnitSelected(gameUnitObject: Ship) {
        tileLayer.onUnitSelected(gameUnitObject)
        val unitOcc = gameUnitObject.occupant
        if (unitOcc != null && !unitOcc.isActive) {
        }
    }

    override fun onUnitsRemoved(list: List<Ship>) {
        tileLayer.onUnitsRemoved(list)
    }

    override fun onBuildingProduced(
        currentPlayer: PlayerState,
        board: TileMap,
        buildingObject: Building,
        tileAffectedId: Int,
        producedUnit: Ship?
    ) {
        tileLayer.onBuildingProduced(currentPlayer, board, buildingObject, tileAffectedId, producedUnit)
        hudLayer.onBuildingProduced(currentPlayer, board, buildingObject, tileAffectedId, producedUnit)
        hudLayer.hideInfoPanel()
        messageLayer.hideInfo()

        // The build sound needs a human player in the session, a BASE or TOWER building, and an
        // occupant that is not active.
        if(gameRules.hasHumanPlayer() && (buildingObject.type == TileMap.TileData.Building.BASE || buildingObject.type == TileMap.TileData.Building.TOWER)){
            val buildingOcc = buildingObject.occupant
            if(buildingOcc != null && !buildingOcc.isActive){
                game2.sounds.play("build")
            }
        }
    }

    override fun onBuildingPlaced(currentPlayer: PlayerState, board: TileMap, buildingObject: Building) {
        tileLayer.onBuildingPlaced(currentPlayer, board, buildingObject)
        hudLayer.onBuildingPlaced(currentPlayer, board, buildingObject)

        if(gameRules.hasHumanPlayer()){
            val buildingOcc = buildingObject.occupant
            if(buildingOcc != null && !buildingOcc.isActive){
                game2.sounds.play("build")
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
        if(gameRules.hasHumanPlayer()){
            val buildingOcc = buildingObject.occupant
            if(buildingOcc != null && !buildingOcc.isActive){
                game2.sounds.play("success")
            }
        }
    }

    override fun onUnitPathChosen(currentPlayer: PlayerState, board: TileMap, unitObject: Ship, path: List<Int>) {
        tileLayer.onUnitPathChosen(currentPlayer, board, unitObject, path)
        if(gameRules.hasHumanPlayer()){
            val unitOcc = unitObject.occupant
            if(unitOcc != null && !unitOcc.isActive){
                if(MathUtils.randomBoolean()){
                    game2.sounds.play("shipmove1")
                }else{
                    game2.sounds.play("shipmove2")
                }
            }
        }
    }

    override fun onUnitPlaced(currentPlayer: PlayerState, board: TileMap, unitObject: Ship) {
        tileLayer.onUnitPlaced(currentPlayer, board, unitObject)
        if(gameRules.hasHumanPlayer()){
            val unitOcc = unitObject.occupant
            if(unitOcc != null && !unitOcc.isActive){
                game2.sounds.play("build")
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

    override fun onVisibilityChanged(updateHud: Boolean, board: TileMap, player: PlayerState) {
        tileLayer.setPreviewMode(updateHud, board)
        // true clears the selection and opens the tech tree for this player. false returns to the
        // HUD, with the research hint shown when the player cannot research.
        if (updateHud) {
            endSelection(null)
            playerMenuLayer.setPlayer(player)
            pushLayout(playerMenuLayer)
        }else {
            hudLayer.setPaused(!player.canResearch())
            pushLayout(hudLayer)
        }
    }

    override fun onUnitCreated(
        unit: TileMap.TileData.UnitType,
        swordStrength: Int,
        maxHP: Entity.Stat,
        tilesTotal: Int,
        maxAP: Entity.Stat,
        melee: Entity.Stat,
        pirate: Boolean,
        flags: Int,
        perks: List<Balance.Upgrade>,
        wood: Int,
        food: Int,
        gold: Int
    ) {
        hudLayer.onUnitCreated(unit, swordStrength, maxHP, tilesTotal, maxAP, melee, pirate, flags, perks, wood, food, gold)
    }

    override fun onEnter(){
        // The exit fires on exactly the 60th call. The counter keeps rising after that, so
        // exitToMenu is not called again.
        if(turnTimerRunning){
            turnTimerTicks += 1
            if(turnTimerTicks == 60){
                game2.exitToMenu()
            }
        }
    }

    override fun onExit(){
        // Leaving this screen always quits the running session through cancelAction.
        cancelAction()
    }

    override fun onBoardEvent(
        currentPlayer: PlayerState,
        type: TileMap.TileData.Surface,
        climate: TileMap.TileData.Climate,
        resource: TileMap.TileData.Resource,
        terrain: TileMap.TileData.Terrain,
        unit: TileMap.TileData.UnitType,
        building: TileMap.TileData.Building,
        s1: Int?,
        s2: Int?,
        s3: Int?,
        targetUnitPlayer: PlayerState?,
        targetBuildingPlayer: PlayerState?,
        tileId: Int,
        canMoveUnit: Boolean,
        canFlagResource: Boolean,
        canBuildBuilding: Boolean,
        unitMercenary: Boolean,
        collectible: TileMap.TileData.Collectible
    ) {
        // A tile is selected only when the current player is not active and a unit stands on it.
        // In every other case the selection is cleared.
        if (!currentPlayer.isActive && unit != TileMap.TileData.UnitType.NONE) {
            tileLayer.selectUnitTile(tileId)
        }else
        {
            tileLayer.deselectTile()
        }

        when(type) {
            TileMap.TileData.Surface.WATER -> {
                // The select sound plays only for a unit on a tile whose building player is not
                // active. Every other water click picks one of two sounds at random.
                if (unit != TileMap.TileData.UnitType.NONE && targetBuildingPlayer != null && !targetBuildingPlayer.isActive) {
                    game2.sounds.play("select")
                }else{
                    if (MathUtils.randomBoolean()) {
                        game2.sounds.play("clickwater1")
                    } else {
                        game2.sounds.play("clickwater2")
                    }
                }
            }
            TileMap.TileData.Surface.LAND -> {
                game2.sounds.play("clickemptyland")
            }
            else -> {
            }
        }

        // Tile info is skipped only when there is a human player and the current player is active.
        if(!gameRules.hasHumanPlayer() || !currentPlayer.isActive){
            hudLayer.onBoardEvent(
                currentPlayer,
                type,
                climate,
                resource,
                terrain,
                unit,
                building,
                s1,
                s2,
                s3,
                targetUnitPlayer,
                targetBuildingPlayer,
                tileId,
                canMoveUnit,
                canFlagResource,
                canBuildBuilding,
                unitMercenary,
                collectible
            )

            // The unit info overlay is hidden only for tiles without a unit. For tiles with a unit
            // it stays as it was.
            if(unit == TileMap.TileData.UnitType.NONE)
                messageLayer.hideInfo()
        }


    }

    fun setTransitioning(transitioning: Boolean) {
        if (transitioning) {
            tileLayer.deselectTile()
            endScreenLayer.setPlayers(gameRules.players())
            this.resetUi()
            messageLayer.hideInfo()
            pushLayout(endScreenLayer)

        } else {
            pushLayout(hudLayer)
        }
    }

    override fun keyDown(keycode: Int): Boolean {
        return tileLayer.dispatchKeyDown(keycode)
    }

    override fun keyUp(keycode: Int): Boolean {
        return tileLayer.dispatchKeyUp(keycode)
    }

    fun onTrade(buyingType: TileMap.TileData.Resource, rate: Balance.Recipe) {
        gameRules.trade(buyingType, rate)
        if(gameRules.hasHumanPlayer()) {
            game2.sounds.play("trade")
        }
    }

    fun gainPerk(unitId: Int, perk: Balance.Upgrade) {
        tileLayer.onUnitLevelUpFinished(unitId)
        val u = tileLayer.getTileView(unitId)
        messageLayer.showTimedText("gained Perk!", u!!, 20)
        gameRules.applyPerk(unitId, perk)
    }

    fun applyDiscount(itemId: Int){
        gameRules.applyDiscount(itemId)
    }

    fun applyBonus(itemId: Int){
        gameRules.applyBonus(itemId)
    }

    fun applyPenalty(itemId: Int){
        gameRules.applyPenalty(itemId)
    }

    fun onUnitTargetCleared(unit: ShipSprite, gameUnitObject: Ship) {
        messageLayer.animateUnitStats(unit, gameUnitObject)
    }

    fun selectUnitTarget(unit: ShipSprite, obj: Ship) {
        messageLayer.showUnitStats(unit, obj)
    }

    fun cancelUnitTarget(unit: ShipSprite, obj: Ship) {
        messageLayer.refreshUnitStats(unit, obj)
    }

    fun endSelection(uiAffectedTileId: Int?) {
        this.resetUi()
        hudLayer.hidePopups()

        if (uiAffectedTileId == null) {
            hudLayer.hideInfoPanel()
            messageLayer.hideInfo()
            tileLayer.deselectTile()
        } else {
            gameRules.selectTile(uiAffectedTileId)
        }
    }

    private fun resetUi() {
        messageLayer.hideStats()
        tileLayer.clearAttackTargets()
    }


    fun endTurnActions() {
        gameRules.endTurn()
        hudLayer.hideInfoPanel()
        hudLayer.hidePopups()
        this.resetUi()
        tileLayer.deselectTile()
        messageLayer.hideInfo()
    }

    fun buildUnit(tileId: Int, unit: TileMap.TileData.UnitType) {
        val res = gameRules.spawnUnit(tileId, unit)
        // The id must start at index 13: the 12-character phrase plus one separator at the start
        // of the result, e.g. "dock is full 42" gives 42. Any other layout makes toInt throw
        // NumberFormatException.
        if(res.contains("dock is full")){
            val tileid = res.substring(13, res.length)
            val dockId = tileid.toInt()

            game2.sounds.play("clickerror")
            messageLayer.showIcon(tileLayer.getTileView(dockId)!!, 15)
        }

        // Any result other than "success" shows the full-dock text or the reason, and logs it.
        if(res == "success"){
            val u = tileLayer.getTileView(tileId)!!
            showMessageWithValue("Ship built!", u, 20)
        }else{
            val u = tileLayer.getTileView(tileId)!!
            showMessageWithValue(if(res.contains("dock is full")) "Dock is full!" else res, u, 20)
            GameApp.LOG.warn("spawnunit failed, reason: $res")
        }

        hudLayer.hidePopups()
    }

    fun onUnitClicked(unit: ShipSprite) {
        messageLayer.positionBars(unit)
    }



    fun buildTower(tileId: Int) {
        // These actions use the selected unit's tile as the source and do nothing when no unit has
        // been selected.
        if (selectedUnit != null) {
            val u = selectedUnit!!.position
            val res = gameRules.buildTower(u.tileId, tileId)
            GameApp.LOG.debug("built tower: $res")
        }
    }

    fun moveSelected(tileId: Int) {
        if (selectedUnit != null) {

            val u = selectedUnit!!.position
            gameRules.moveUnit(u.tileId, tileId)
        }
    }

    fun onEnterFlag2() {
        gameRules.tradeAll()

        hudLayer.hidePopups()

        if(gameRules.hasHumanPlayer()) {
            game2.sounds.play("trade")
        }
    }

    fun logResourceFlagged(tileId: Int) {
        if (selectedUnit != null) {
            val u = selectedUnit!!.position
            val res = gameRules.flagResource(u.tileId, tileId)
            GameApp.LOG.debug("flagged res: $res")
        }
    }

    fun resumeGame() {
        pushLayout(hudLayer)
        pushLayout(messageLayer)
        gameRules.resume()
        game2.onResume()
    }

    fun demolishSelected(tileId: Int) {
        if (selectedUnit != null) {

            val u = selectedUnit!!.position
            gameRules.demolish(u.tileId, tileId)
        }
    }

    fun upgradeSelected(tileId: Int) {
        if (selectedUnit != null) {

            val u = selectedUnit!!.position
            gameRules.upgrade(u.tileId, tileId)
        }
    }

    fun repairUnit(tileId: Int) {

        gameRules.repairUnit(tileId)
        // The tile must have a view, or u!! throws before the message and sound.
        var u = tileLayer.getTileView(tileId)!!
        showMessage("Repairing..", u)
        game2.sounds.play("build")

        hudLayer.hideInfoPanel()
        this.resetUi()
        messageLayer.hideInfo()
    }

    fun repairSelected(tileId: Int) {
        if (selectedUnit != null) {

            val u = selectedUnit!!.position
            gameRules.repair(u.tileId, tileId)
        }
    }

    fun beginExitCountdown() {
        // Every layout is hidden before the countdown starts, and null entries are skipped.
        // Resetting ticks to 0 lets a repeated call restart the count.
        for (layout in layouts) {
            layout?.hide()
        }
        turnTimerRunning = true
        turnTimerTicks = 0
    }

    fun showFlagHint(type: Int) {
        setHudMode(type)
        hudLayer.hideInfoPanel()
    }

    fun setHudMode(type: Int) {
        hudLayer.showHint(type)
    }

    fun buildTowerBlock(tileId: Int) {
        val res = gameRules.checkBuild(selectedUnit, tileId)

        // Results not listed here show no hint.
        when (res) {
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

    fun cancelAction(){

        gameRules.quit()
        game2.onQuit()
    }

    /**
     * hudLayer and endScreenLayer are refreshed even when they are not in layouts. Null layouts
     * and layouts that are not a ScreenLayer are skipped.
     */
    override fun resize(){
        hudLayer.resize()
        endScreenLayer.resize()
        layouts.forEach { if (it!=null&&it is ScreenLayer) it.resize() }
    }

    fun getBoardGame(): GameApp {
        return game
    }

    fun setLocked(boolean: Boolean) {
        gameRules.setLocked(boolean)
    }

    fun showMoveBlockReason(tileId: Int) {
        val res = gameRules.checkFlag(selectedUnit, tileId)

        // Results not listed here show no hint.
        when (res) {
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

    fun showMessageWithValue(msg: String, view: BoardTile, value: Int) {
        messageLayer.showTimedText(msg, view, value)
    }

    override fun onScoreChanged(player: PlayerState, score: Balance.Action) {
        hudLayer.onScoreChanged(player, score)
    }

    override fun onCollectibleCollected(collectible: Garrison, board: TileMap) {
        tileLayer.onCollectibleCollected(collectible, board)
    }

    override fun onFactionsChanged(players: List<PlayerState.Faction>) {
        hudLayer.onFactionsChanged(players)
    }


}
