/*
 * Keeps the board's ships, buildings and garrisons in maps keyed by tile id, along with which
 * colony each tile belongs to and, keyed by colony id, each colony's dock tile. initialize must
 * run first so that every tile has an entry; after that, the setters, clear and move calls
 * overwrite single entries. snapshot copies the state into a BoardSnapshot, and setColonyDocks and
 * setColoniesTiles load colony data and the id counter back. Once per turn, applyBaseProduction
 * heals the player's ships and pays out base income, and nextId hands out ids from a shared
 * counter.
 */
package com.jalvavio.boatsandbanners.board.objects

import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building
import com.jalvavio.boatsandbanners.entities.Entity
import com.jalvavio.boatsandbanners.entities.Garrison
import com.jalvavio.boatsandbanners.entities.units.Ship
import com.jalvavio.boatsandbanners.player.PlayerState
import com.jalvavio.core.GameApp
import com.jalvavio.hex.HexTile

class BoardObjects {
    /**
     * A null value means the tile is empty; each tile holds at most one ship, because every write
     * replaces the entry.
     */
    val unitsMap = HashMap<Int, Ship?>()
    val buildingsMap = HashMap<Int, Building?>()
    private val collectablesMap = HashMap<Int, Garrison?>()
    /**
     * Keyed by colony id, not tile id, so initialize leaves this map empty instead of seeding
     * tiles.
     */
    private val coloniesDocksMap = HashMap<Int, Int?>()
    /**
     * Maps tile id to colony id, so a tile belongs to at most one colony.
     */
    private val coloniesTilesMap = HashMap<Int, Int?>()

    /**
     * Holds the last id issued; snapshot saves it and setColonyDocks restores it.
     */
    private var idSequence = 0
    class BoardSnapshot(
        val idSequence: Int,
        val coloniesDocksMap: HashMap<Int, Int?>,
        val unitOwnerMap: HashMap<Int, Int?>,
        val buildingOwnerMap: HashMap<Int, Int?>,
        val buildingOrientationsMap: HashMap<Int, Int?>,
        val buildingDevelopmentMap: HashMap<Int, Int?>,
        val unitHpMap: HashMap<Int, Int?>,
        val unitXpMap: HashMap<Int, Int?>,
        val unitEntitledPerksMap: HashMap<Int, Int?>,
        val unitPerksMap: HashMap<Int, List<Balance.Upgrade>?>,
        val anarchyMap: HashMap<Int, Int?>,
        val collectibleAmountMap: HashMap<Int, Int?>,
        val coloniesTilesMap: HashMap<Int, Int?>
    ) {
        /**
         * An empty snapshot with the counter at zero and no entries.
         */
        constructor() : this(0, HashMap(), HashMap(), HashMap(), HashMap(), HashMap(), HashMap(), HashMap(), HashMap(), HashMap(), HashMap(), HashMap(), HashMap())
    }

    /**
     * Snapshot maps are keyed by tile id and built fresh here, coloniesDocksMap and
     * coloniesTilesMap as copies, so later changes do not show in the snapshot.
     */
    fun snapshot(): BoardSnapshot {
        return BoardSnapshot(
            idSequence,
            HashMap(coloniesDocksMap),
            unitsMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.occupant?.slot },
            buildingsMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.occupant?.slot },
            buildingsMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.level },
            buildingsMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.supplies },
            unitsMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.hull },
            unitsMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.xp },
            unitsMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.perkPoints },
            unitsMap.mapValuesTo(HashMap<Int, List<Balance.Upgrade>?>()) { it.value?.perks },
            buildingsMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.reserve },
            collectablesMap.mapValuesTo(HashMap<Int, Int?>()) { it.value?.capacity },
            HashMap(coloniesTilesMap)
        )
    }

    fun getAvailableBaseBuildings(player: PlayerState) : List<Building> {
        // These unreserved BASE buildings are the same ones that applyBaseProduction pays income
        // for.
        return buildingsMap.values.filterNotNull().filter { it.occupant == player }.filter{it.type == TileMap.TileData.Building.BASE}.filter { !it.hasReserve() }
    }

    fun initialize(board: TileMap) {
        unitsMap.clear()
        buildingsMap.clear()
        collectablesMap.clear()
        coloniesDocksMap.clear()


        coloniesTilesMap.clear()
        // Indices for which getTile returns null get no key at all, so later lookups on them
        // return null without an entry.
        for (i in 0..<board.grid.tileCount) {
            board.grid.getTile(i)?.let { tile ->
                unitsMap[tile.tileId] = null
                buildingsMap[tile.tileId] = null
                collectablesMap[tile.tileId] = null

                coloniesTilesMap[tile.tileId] = null
            }
        }
    }

    fun logAllObjects() {
        GameApp.log("ALL objs:")

        for (entry in unitsMap) {
            if (entry.value != null) {
                GameApp.log("${entry.value?.type} on tile ${entry.value?.position?.x}x|${entry.value?.position?.y}y|${entry.value?.position?.tileId}ID. Owner: ${entry.value?.occupant?.name}")
            }
        }

        for (entry in buildingsMap) {
            if (entry.value != null) {
                GameApp.log("${entry.value?.type} on tile ${entry.value?.position?.x}x|${entry.value?.position?.y}y|${entry.value?.position?.tileId}ID. Owner: ${entry.value?.occupant?.name}")
            }
        }

        for (entry in collectablesMap) {
            if (entry.value != null) {
                GameApp.log("${entry.value?.type} on tile ${entry.value?.position?.x}x|${entry.value?.position?.y}y|${entry.value?.position?.tileId}ID. Owner: ${entry.value?.occupant?.name}")
            }
        }

        GameApp.log("END")
    }

    /**
     * Replaces any ship already on the tile; the ship's own position is not updated here.
     */
    fun setUnit(tile: HexTile, unitObject: Ship) {
        unitsMap[tile.tileId] = unitObject
    }


    fun setBuilding(tile: HexTile, buildingObject: Building) {
        buildingsMap[tile.tileId] = buildingObject
    }


    fun setCollectable(tile: HexTile, collectableObject: Garrison) {
        collectablesMap[tile.tileId] = collectableObject
    }


    fun clearUnit(tile: HexTile) {
        unitsMap[tile.tileId] = null
    }

    fun clearCollectable(tile: HexTile) {
        collectablesMap[tile.tileId] = null
    }

    /**
     * Whatever ship stood on target is overwritten, and the source tile is left empty.
     */
    fun moveUnit(tile: HexTile, target: HexTile) {
        unitsMap[target.tileId] = unitsMap[tile.tileId]
        unitsMap[tile.tileId] = null
    }

    fun removePlayerObjects(player: PlayerState) {
        for ((_, unit) in unitsMap) {
            if(unit != null && unit.occupant == player) {
                unit.refillAmmo()
            }
        }

        for ((_, building) in buildingsMap) {
            if(building != null && building.occupant == player) {
                building.consumeReserve()
            }
        }

    }

    /**
     * A ship heals only if it needs repair and stands on a tile whose owner is the same player.
     */
    fun applyBaseProduction(player: PlayerState, board: TileMap) {
        for ((_, unit) in unitsMap) {
            if(unit != null && unit.occupant == player && unit.needsRepair())
                if(board.getOwner(unit.position) == player) {
                    // ships in their own territory mend one hit point per turn
                    unit.heal(1)
                }
        }

        for ((_, building) in buildingsMap) {
            if(building != null && building.occupant == player) {
                if(building.type == TileMap.TileData.Building.BASE && !building.hasReserve()) {
                    // For example, a base with no reserve pays 3, or 4 if the player has TECH_7,
                    // in the resource type of its own tile.
                    var income = 3

                    if (player.hasTech(Balance.Tech.TECH_7)) {
                        income += 1
                    }

                    player.addResource(board.getResource(building.position), income)
                }
            }
        }
    }

    fun setColonyDock(colonyId: Int, dockTileId: Int) {
        coloniesDocksMap[colonyId] = dockTileId
    }

    /**
     * Restores the id counter together with the docks, and replaces the whole dock map rather than
     * merging into it.
     */
    fun setColonyDocks(sequence: Int, coloniesDocksMap: HashMap<Int, Int?>) {
        idSequence = sequence
        this.coloniesDocksMap.clear()

        for ((colonyId, docks) in coloniesDocksMap) {
            this.coloniesDocksMap[colonyId] = docks
        }
    }

    /**
     * A missing colony and a colony whose dock is stored as null both return null.
     */
    fun getColonyDock(colonyId: Int): Int? {
        try {
            return coloniesDocksMap[colonyId]
        } catch (e: Exception) {

        }
        return null
    }

    /**
     * Scans every tile; a colony with no tiles gives an empty array.
     */
    fun getTilesOfColony(colonyId: Int): Array<Int> {
        val tileIds = mutableListOf<Int>()

        coloniesTilesMap.entries.forEach {
            if(it.value != null && it.value == colonyId)
                tileIds.add(it.key)
        }

        return tileIds.toTypedArray()
    }

    /**
     * Merges entries in: tiles that are absent from the argument keep their current colony.
     */
    fun setColoniesTiles(coloniesTilesMap: HashMap<Int, Int?>) {
        for ((tileId, colonyId) in coloniesTilesMap) {
            this.coloniesTilesMap[tileId] = colonyId
        }
    }

    /**
     * Moves the given tiles into this colony, taking them out of any colony they were in before.
     */
    fun assignTilesToColony(colonyId: Int, tileIds: Array<Int>) {
        for (tile in tileIds) {
            coloniesTilesMap[tile] = colonyId
        }
    }

    fun getBuildingOfColony(colonyId: Int): Building? {
        // Finds the first tile of the colony that holds a building; if several do, the HashMap's
        // iteration order decides which one is returned.
        val tileId = coloniesTilesMap.entries.firstOrNull { it.value == colonyId && buildingsMap[it.key] != null }?.key

        return if(tileId != null) {
            buildingsMap[tileId]
        } else
            null
    }

    /**
     * Ships come before buildings in the list, which is the order that getPlayerCapitalTile relies
     * on.
     */
    fun getPlayerObjects(player: PlayerState): List<Entity> {
        val list = mutableListOf<Entity>()

        list.addAll(getUnits(player))

        list.addAll(getBuildings(player))

        return list
    }

    fun getUnits(player: PlayerState): List<Ship> {
        return unitsMap.values.filterNotNull().filter { it.occupant == player }
    }

    fun getBuildings(player: PlayerState): List<Building> {
        return buildingsMap.values.filterNotNull().filter { it.occupant == player }
    }

    fun getUnit(tile: HexTile): Ship? {
        return unitsMap[tile.tileId]
    }

    fun getUnitAt(tile: HexTile): Ship? {
        return getUnit(tile)
    }

    fun getCollectable(tile: HexTile): Garrison? {
        return collectablesMap[tile.tileId]
    }

    fun getBuilding(tile: HexTile): Building? {
        return buildingsMap[tile.tileId]
    }

    /**
     * Picks the flagship's tile first, then any ship's tile, then any building's tile; returns
     * null if the player owns none of these.
     */
    fun getPlayerCapitalTile(player: PlayerState): Int? {
        val playerObjects = getPlayerObjects(player)

        playerObjects.forEach {
            if(it is Ship && it.type == TileMap.TileData.UnitType.FLAGSHIP) {
                return it.position.tileId
            }
        }

        playerObjects.forEach {
            if(it is Ship) {
                return it.position.tileId
            }
        }

        playerObjects.forEach {
            if(it is Building) {
                return it.position.tileId
            }
        }

        return null
    }


    /**
     * Pre-increments, so after a fresh start with the counter at 0 the first id is 1.
     */
    fun nextId(): Int {
        return ++idSequence
    }
}
