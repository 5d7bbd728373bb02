/*
 * Builds a randomly generated hex sea of land and water tiles that covers the screen and scrolls
 * left forever, with four faction ships riding on water tiles and a flat overlay drawn over
 * everything. The constructor lays out a grid of Cell records keyed by coordinate string, seeds
 * land and caps how much there is, picks one sprite per cell and sorts the sprites by y. It then
 * chooses four spawn tiles and creates a Ship on each. Each draw call moves every tile sprite left
 * and wraps it. Each fireActions call runs Ship.update, which re-anchors every ship on its tile so
 * the ships move with the scroll.
 */
package com.jalvavio.boatsandbanners.sea.map

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.MathUtils
import com.jalvavio.boatsandbanners.board.objects.TileMap
import com.jalvavio.boatsandbanners.player.PlayerState.Faction
import com.jalvavio.core.Resources
import com.jalvavio.render.Renderer
import com.jalvavio.scene.widget.IconActor
import com.jalvavio.scene.widget.MaskedAnimatedSprite
import com.jalvavio.scene.widget.Widget
import com.jalvavio.scene.widget.WidgetFactory
import com.jalvavio.pyramidengine.render.view.util.FadeAnimation

class SeaBackdrop(res: Resources, render: Renderer,private val sprites: WidgetFactory) : Widget(res,render) {

    companion object {
        /**
         * First tint given to the overlay pixel.
         */
        val BACKGROUND_COLOR = Color(0.14901961f, 0.19607843f, 0.21960784f, 1f)
    }

    /**
     * Every cell in creation order; a cell's index equals its position in this list.
     */
    private val cells = ArrayList<Cell>()
    /**
     * Same cells keyed by Cell.key, so that getCell can find a neighbour by coordinates.
     */
    private val cellsByKey = HashMap<String, Cell>()
    /**
     * Tile sprites sorted by ascending y, which is also their draw order; draw shifts their x
     * positions every frame.
     */
    private val tiles: MutableList<IconActor>
    /**
     * Overlay sprite stretched over the whole widget and drawn after the tiles and ships.
     */
    private val pixel: IconActor = sprites.createIcon("pixel")

    /**
     * Water tiles, deep or shallow, whose asset names do not contain "rocks".
     */
    private val nonRockTiles: List<IconActor>

    /**
     * Resting scroll distance per draw call; scrollSpeed is the live value, which draw eases back
     * down to this.
     */
    private var baseScrollSpeed: Float = 0f
    private var scrollSpeed: Float = 0f

    /**
     * Distance a tile jumps right once it has scrolled off the left edge.
     */
    private var wrapWidth: Float = 0f

    private val ships = ArrayList<Ship>()

    init {

        // Scroll speed grows with screen width.
        baseScrollSpeed = (res.width / 1500).toFloat()
        scrollSpeed = baseScrollSpeed

        val tileWidth = 47f
        val tileHeight = 32f
        // cols counts tiles stacked vertically in one strip and rows counts strips side by side,
        // each with a margin. For 1280x720, cols = 22 + 2 = 24 and rows = 27 + 3 = 30.
        var cols = (res.height / tileHeight).toInt()
        var rows = (res.width / tileWidth).toInt()
        cols += 2
        rows += 3


        val tilesPre = ArrayList<IconActor>()

        // cols is forced odd and rows even, so the 1280x720 case becomes 25 x 30, giving 750
        // cells.
        if (cols % 2 == 0) ++cols

        if (rows % 2 != 0) ++rows

        var column = 0
        var row = 1

        // Each depth is one vertical strip. The local row feeds cell.column and the local column
        // feeds cell.row, and they shift alternately. Depth 0 gives (a, a), depth 1 (a, a+1),
        // depth 2 (a-1, a+1) and depth 3 (a-1, a+2). So column + row is 2a on even depths and 2a+1
        // on odd ones, which staggers the strips by half a tile.
        for (depth in 0..rows - 1) {
            if (depth % 2 == 0) {
                --row
            } else {
                ++column
            }
            for (a in 0..cols - 1) {
                val cell = Cell(cells.size)
                cells.add(cell)
                cell.setPosition(row + a, column + a, depth)
                cellsByKey[cell.key] = cell
            }
        }

        // Seeds islands. Each interior cell has a 10% chance to start one; it turns to land itself
        // half of the time. Each of its neighbours also turns to land half of the time, but only
        // if that neighbour is interior too.
        for (cell in cells) {
            if (hasAllNeighbors(cell.column, cell.row, cell.depth)) {
                if (MathUtils.randomBoolean(0.10f)) {
                    if (MathUtils.randomBoolean()) cell.state = Cell.LAND_STATE

                    for (neighbor in getNeighbors(cell.column, cell.row, cell.depth)) {
                        if (neighbor != null) {
                            if (MathUtils.randomBoolean()) {
                                if (hasAllNeighbors(neighbor.column, neighbor.row, neighbor.depth)) neighbor.state = Cell.LAND_STATE
                            }
                        }

                    }
                }
            }
        }

        // Cells are visited in random order, and the land share is recounted at each land cell.
        // Any land cell met while the share exceeds 20% reverts to water. With 750 cells and 200
        // land, reverting stops at 150, because 150/750 is not above 0.2.
        for (cell in cells.shuffled()) {
            if (cell.state == Cell.LAND_STATE) {
                val land = cells.filter{it.state == Cell.LAND_STATE}
                if(land.size.toFloat() / cells.size > 0.2f) cell.state = Cell.WATER_STATE
            }
            if (cell.state == Cell.LAND_STATE && !hasAllNeighbors(cell.column, cell.row, cell.depth)) {
                cell.state = Cell.WATER_STATE
            }
        }

        // Offsets that centre the grid on screen, with the extra 15 and 22 pixels counted as part
        // of the grid's span.
        val shiftX = ((res.width - (rows*tileWidth + 15)) / 2.0f).toInt()
        val shiftY = ((res.height - (cols*tileHeight + 22)) / 2.0f).toInt()


        var highestY: Float
        var lowestY: Float
        highestY = -99999f

        lowestY = 999999f

        for (cell in cells) {
            val c = cell.column
            val r = cell.row

            if (cell.state == Cell.LAND_STATE) {
                val vers = arrayOf("", "_v2", "_v3")

                // Land biome follows the unshifted y, banded by screen height. For 720 pixels, y
                // below 144 gives taiga, below 288 temperate, below 432 tropical, below 576
                // temperate, and the rest taiga.
                val pos = 16f * (r + c)

                // randomBoolean(1.0f) is always true. So every land cell on a depth divisible by 3
                // whose column or row is divisible by 3 becomes a rock tile instead of land.
                if(MathUtils.randomBoolean( 1.0f) && cell.depth%3==0 && ( c % 3 == 0 || r %3==0) )
                    tilesPre += sprites.createIcon("tile_water_rocks" + arrayOf("_v1", "_v2", "_v3").random())
                else if (pos < res.height * 0.2) tilesPre += sprites.createIcon  ("tile_land_taiga" + vers.random())
                else if (pos < res.height * 0.4) tilesPre += sprites.createIcon  ("tile_land_temperate" + vers.random())
                else if (pos < res.height * 0.6) tilesPre += sprites.createIcon  ("tile_land_tropical" + vers.random())
                else if (pos < res.height * 0.8) tilesPre += sprites.createIcon  ("tile_land_temperate" + vers.random())
                else tilesPre += sprites.createIcon  ("tile_land_taiga" + vers.random())
            } else {

                val pos = (r + c) * 16f

                // deep water only where no neighbouring cell is land
                var deep = true

                // These six offsets are the same ones getNeighbors uses; a neighbour outside the
                // grid does not stop the tile from being deep.
                var item: Cell?
                item = getCell(c + 1, r + 1, cell.depth + 0)
                if (item != null) {
                    if (item.state == Cell.LAND_STATE) {
                        deep = false
                    }
                }
                item = getCell(c + 0, r + 1, cell.depth + 1)
                if (item != null) {
                    if (item.state == Cell.LAND_STATE) {
                        deep = false
                    }
                }
                item = getCell(c - 1, r + 0, cell.depth + 1)
                if (item != null) {
                    if (item.state == Cell.LAND_STATE) {
                        deep = false
                    }
                }
                item = getCell(c - 1, r - 1, cell.depth + 0)
                if (item != null) {
                    if (item.state == Cell.LAND_STATE) {
                        deep = false
                    }
                }
                item = getCell(c + 0, r - 1, cell.depth - 1)
                if (item != null) {
                    if (item.state == Cell.LAND_STATE) {
                        deep = false
                    }
                }
                item = getCell(c + 1, r + 0, cell.depth - 1)
                if (item != null) {
                    if (item.state == Cell.LAND_STATE) {
                        deep = false
                    }
                }

                if(deep)
                    tilesPre += sprites.createIcon("tile_water_deep")
                else tilesPre += sprites.createIcon  ("tile_water" + arrayOf("_v1", "_v2", "_v3").random())
            }

            val tile = tilesPre.last()
            // Each depth step moves the sprite right by its width minus 15. The y comes from
            // column + row times 16, so the odd strips sit half a tile lower.
            tile.setPosition(shiftX + (tilesPre.last().getWidth() - 15 + 0) * cell.depth.toFloat(), (r + c) * 16f + shiftY)

            lowestY = if (tilesPre.last().getY() < lowestY) tilesPre.last().getY() else lowestY
            highestY = if (tilesPre.last().getY() > highestY) tilesPre.last().getY() else highestY
        }

        // Sorting by y fixes the painting order, so lower rows are drawn over the rows above them.
        tiles = ArrayList(tilesPre.sortedBy { it.y })


        // The first ten characters are compared to "tile_water", which matches deep, shallow and
        // rock water tiles alike.
        val tiles4spawn = tiles.filter{it.assetName.substring(0,10)=="tile_water"}
        nonRockTiles = tiles4spawn.filter { !it.assetName.contains("rocks") }
        // Ships may only spawn on water tiles that lie inside a vertical band, away from the top
        // and bottom edges.
        val nonRockTiles4spawn = nonRockTiles.filter{ it.y>tileHeight/2 && it.y<res.height-48f }
        val spawnCandidates:List<IconActor> = nonRockTiles4spawn.sortedBy { it.x }

        // Picks four tiles spread from left to right. With 100 candidates the indices are 0, 33,
        // 66 and 99. first() throws if no tile qualified.
        val shipTiles = listOf(
            spawnCandidates.first(),
            spawnCandidates[(spawnCandidates.size*0.33).toInt()],
            spawnCandidates[(spawnCandidates.size*0.66).toInt()],
            spawnCandidates.last()
        )

        // Shuffled factions other than GAIA; the four ship lines below need at least four of them.
        val factions = Faction.values().toList().filter { it != Faction.GAIA }.shuffled()

        ships.add(Ship(sprites, TileMap.TileData.UnitType.SCOUTSHIP,shipTiles[0],  factions[0], 0))
        ships.add(Ship(sprites, TileMap.TileData.UnitType.SCOUTSHIP,shipTiles[1], factions[1], 0))
        ships.add(Ship(sprites, TileMap.TileData.UnitType.RAMSHIP,shipTiles[2], factions[2], 0))
        // Only the flagship starts at stage 4, so it is drawn with its other hull frame and with
        // its flag and cannon flipped.
        ships.add(Ship(sprites, TileMap.TileData.UnitType.FLAGSHIP,shipTiles[3], factions[3], 4))


        // Both actions fade this widget, from startValue 0 to endValue 1.
        mainAction = FadeAnimation(this, false)
        deactivateAction = FadeAnimation(this, true)

        (mainAction!! as FadeAnimation).startValue=0f
        (deactivateAction!! as FadeAnimation).startValue=0f

        (mainAction!! as FadeAnimation).endValue=1f
        (deactivateAction!! as FadeAnimation).endValue=1f
        setSize(res.width, res.height)
        // Equals the strip count times the 47-pixel tile width.
        wrapWidth = rows * (tileWidth + 0)
        // Four pixels wider than the screen.
        pixel.setSize(res.width+4, res.height)
        pixel.centerInParent()

        pixel.setTint(BACKGROUND_COLOR.r,BACKGROUND_COLOR.g,BACKGROUND_COLOR.b)
        pixel.setTint(21f/255f,21f/255f,21f/255f)
    }

    /**
     * Builds the same string format as Cell.key and returns null for coordinates outside the grid.
     */
    private fun getCell(column: Int, row: Int, depth: Int): Cell? {
        var c: Cell?
        try {
            c = cellsByKey["${column}r|${row}g|${depth}b"]
        } catch (e: IndexOutOfBoundsException) {
            c = null
        }

        return c
    }

    /**
     * True only for interior cells; any cell on the grid border has at least one null neighbour.
     */
    private fun hasAllNeighbors(column: Int, row: Int, depth: Int): Boolean {
        return !getNeighbors(column, row, depth).contains(null)
    }

    // the six neighbours of a hex cell, null where outside the grid
    private fun getNeighbors(column: Int, row: Int, depth: Int): List<Cell?> {
        return listOf(getCell(column + 1, row + 1, depth + 0),
                getCell(column + 0, row + 1, depth + 1),
                getCell(column - 1, row + 0, depth + 1),
                getCell(column - 1, row - 1, depth + 0),
                getCell(column + 0, row - 1, depth - 1),
                getCell(column + 1, row + 0, depth - 1))
    }

    /**
     * The overlay's alpha stays at 0.2, whatever alpha is passed to the widget.
     */
    override fun setAlpha(alpha: Float) {
        super.setAlpha(alpha)
        pixel.setAlpha(0.2f)
    }

    /**
     * Per frame, each tile is drawn first and then moved, so movement shows on the next frame.
     * Ships are drawn after the tiles and the overlay is drawn last, so it tints everything.
     */
    override fun draw(batch: SpriteBatch) {
        for (tile in tiles) {
            tile.drawIfVisible(batch)

            tile.moveX(-scrollSpeed)

            // A tile more than 64 pixels past the left edge moves right by wrapWidth and re-enters
            // from the right.
            if (tile.x < -64) tile.moveX(wrapWidth)

        }
        for(ship in ships)
            ship.draw(batch)
        pixel.drawIfVisible(batch)


        // A speed above base decays by 5% per frame and then clamps. For example, base 1 and speed
        // 2 give 1.9, 1.805 and so on, until it reaches 1.
        if (scrollSpeed > baseScrollSpeed) {
            scrollSpeed *= 0.95f

            if (scrollSpeed <= baseScrollSpeed) {
                scrollSpeed = baseScrollSpeed
            }
        }
    }


    /**
     * Ships animate once per fireActions call, after the widget's own actions have run.
     */
    override fun fireActions() {
        super.fireActions()
        for (ship in ships) ship.update()
    }

    /**
     * One grid position. Its coordinates only make sense together with the strip layout built in
     * the constructor.
     */
    private class Cell(private val index: Int) {

        var column: Int = 0
            private set
        var row: Int = 0
            private set
        var depth: Int = 0
            private set

        /**
         * Each cell starts as water (1); land is 0.
         */
        var state: Int = WATER_STATE

        fun setPosition(column: Int, row: Int, depth: Int) {
            this.column = column
            this.row = row
            this.depth = depth
        }

        /**
         * Must use the same format as getCell, or neighbour lookups will miss.
         */
        val key: String
            get() = "${column}r|${row}g|${depth}b"

        companion object {

            val LAND_STATE = 0
            val WATER_STATE = 1
        }

    }


    /**
     * A decorative ship built from a hull sprite, a faction-tinted flag sprite and, for some
     * types, a tinted cannon sprite. It is pinned to the centre of one tile and updated once per
     * tick.
     */
    private class Ship internal constructor(factory: WidgetFactory, private val type: TileMap.TileData.UnitType, private val spawnTile: IconActor, private var faction: Faction, stage: Int) {

        private val hullSprite: MaskedAnimatedSprite
        private val flagSprite: MaskedAnimatedSprite
        private val cannonSprite: MaskedAnimatedSprite?

        private var posX = 0f
        private var posY = 0f

        private var flagFrame = 0
        private var cannonFrame = 0

        private var hasFlag: Boolean = false
        private var flagOffsetX = 0f
        private var flagOffsetY = 0f
        private var cannonOffsetX = 0f
        private var cannonOffsetY = 0f

        private var elapsed = 0
        private var flagTimer = 0
        private var flagInterval = 0
        private var cannonTimer = 0
        private var cannonInterval = 0
        private var period = 0
        private var bobOffset = 0

        private var tile: IconActor
        private var visible = false

        init {
            tile = spawnTile
            // Scout ships also get a flag in the branch below, so only NONE and ARTYSHIP stay
            // flagless.
            hasFlag = type == TileMap.TileData.UnitType.FLAGSHIP || type == TileMap.TileData.UnitType.RAMSHIP
            // A negative timer delays the first flag cycle. random(200, 300) / 2 uses integer
            // division, giving a start between -150 and -100 ticks.
            flagTimer = -MathUtils.random(200, 300) / 2
            flagInterval = MathUtils.random(10, 15)
            cannonTimer = -MathUtils.random(200, 300) / 2
            cannonInterval = MathUtils.random(10, 15)
            period = MathUtils.random(60, 180)
            // For scout, flagship and ramship, the flag and cannon x offsets set here are
            // overwritten by the setStage call at the end of init.
            val assetName: String = when (type) {
                TileMap.TileData.UnitType.NONE -> {
                    cannonSprite = null
                    "unit_scout"
                }
                TileMap.TileData.UnitType.SCOUTSHIP -> {
                    hasFlag = true
                    flagOffsetX = 3f

                    flagOffsetY = 7f
                    cannonSprite = null
                    "unit_scout"
                }
                TileMap.TileData.UnitType.FLAGSHIP -> {
                    flagOffsetX = -2f
                    flagOffsetY = 11f
                    cannonOffsetY = 19f
                    cannonSprite = factory.createAnimation("unit_scout_flag",1, 8)
                    "unit_flagship"
                }
                TileMap.TileData.UnitType.RAMSHIP -> {
                    flagOffsetX = -1f
                    flagOffsetY = 7f
                    cannonOffsetY = 18f
                    cannonSprite = factory.createAnimation("unit_scout_flag",1, 8)
                    "unit_meleeship"
                }
                TileMap.TileData.UnitType.ARTYSHIP -> {
                    flagOffsetX = -1f
                    flagOffsetY = 6f
                    cannonOffsetY = 16f
                    cannonSprite = factory.createAnimation("unit_scout_flag",1, 8)
                    "unit_artyship"
                }
            }

            // Hull frame 0 faces one way and frame 1 the other; setStage chooses between them.
            hullSprite = factory.createAnimation(assetName,1, 2)
            flagSprite = factory.createAnimation(assetName + "_flag",1, 8)

            // Runs after all sprites exist, because setStage positions and flips them.
            setFaction(faction)
            setStage(stage)
        }

        /**
         * Each call advances the bob and flag cycles by one tick and then re-anchors the ship on
         * its tile. This makes the ship follow the tile as draw scrolls it.
         */
        fun update() {
            if (spawnTile.x > 100) visible = false

            ++elapsed

            // Bob cycle over two periods: the ship sits one pixel lower from tick period until
            // tick 1.5 x period, then the cycle restarts with a new period. With period 100 it is
            // lowered during ticks 100 to 149.
            if (elapsed == (period.toDouble() * 0.5).toInt()) {
                bobOffset = 0
                refreshPosition()
            }

            if (elapsed == period) {
                bobOffset = -1
                refreshPosition()
            }

            if (elapsed == (period.toDouble() * 1.5).toInt()) {
                bobOffset = 0
                refreshPosition()
            }

            if (elapsed == period * 2) {
                bobOffset = 0
                refreshPosition()
                elapsed = 0
                period = MathUtils.random(60, 180)
            }

            if (hasFlag) {
                ++flagTimer
                // Once the timer passes zero, the flag advances one frame every flagInterval
                // ticks. After frame 7 the counter resets and a new pause starts. The sprite keeps
                // showing frame 7 during the pause, and the next cycle starts at frame 1.
                if (flagTimer > 0 && flagTimer % flagInterval == 0) {
                    ++flagFrame
                    flagSprite.setFrame(flagFrame)

                    if (flagFrame == 7) {
                        flagTimer = -MathUtils.random(125, 300) / 2
                        flagInterval = MathUtils.random(10, 15)
                        flagFrame = 0
                    }
                }

                // The cannon counter only advances for ships that have a flag.
                ++cannonTimer
                if (cannonTimer > 0 && cannonTimer % cannonInterval == 0) {
                    ++cannonFrame
                    cannonSprite?.setFrame(cannonFrame)

                    if (cannonFrame == 7) {
                        cannonTimer = -MathUtils.random(125, 300) / 2
                        cannonInterval = MathUtils.random(10, 15)
                        cannonFrame = 0
                    }
                }
            }

            // The tile keeps moving, so this re-reads its centre every tick.
            setTile(tile)
        }

        /**
         * Stores the unbobbed base position, so refreshPosition can reapply it after bobOffset or
         * the offsets change.
         */
        fun setPosition(x: Float, y: Float) {
            posX = x
            posY = y

            hullSprite.setPosition(x, y + bobOffset)
            flagSprite.setPosition(x + flagOffsetX, y + flagOffsetY + bobOffset)
            if (cannonSprite != null)
                cannonSprite.setPosition(x + cannonOffsetX, y + cannonOffsetY + bobOffset)
        }

        /**
         * Stage 4 and above selects the second hull frame and flips the flag and cannon. Stage
         * below 4 uses frame 0 unflipped.
         */
        fun setStage(stage: Int) {
            if (stage < 4) {
                hullSprite.setFrame(0)

                flagSprite.setFlip(false, false)
                flagSprite.setFrame(flagFrame)

                if (cannonSprite != null) {
                    cannonSprite.setFlip(false, false)
                    cannonSprite.setFrame(cannonFrame)
                }
            } else {
                flagSprite.setFlip(true, false)
                flagSprite.setFrame(flagFrame)

                if (cannonSprite != null) {
                    cannonSprite.setFlip(true, false)
                    cannonSprite.setFrame(cannonFrame)
                }

                hullSprite.setFrame(1)
            }

            // The flag and cannon offsets mirror with the facing. A flagship below stage 4 gets
            // flag -2 and cannon 9; at stage 4 and above it gets flag 26 and cannon 15.
            when (this.type) {
                TileMap.TileData.UnitType.SCOUTSHIP -> if (stage < 4)
                    flagOffsetX = 4f
                else
                    flagOffsetX = 7f
                TileMap.TileData.UnitType.FLAGSHIP -> if (stage < 4) {
                    flagOffsetX = -2f
                    cannonOffsetX = flagOffsetX + 11
                } else {
                    flagOffsetX = 26f
                    cannonOffsetX = flagOffsetX - 11
                }
                TileMap.TileData.UnitType.RAMSHIP -> if (stage < 4) {
                    flagOffsetX = -1f
                    cannonOffsetX = flagOffsetX + 9
                } else {
                    flagOffsetX = 33f
                    cannonOffsetX = flagOffsetX - 9
                }
                else -> {
                }
            }

            refreshPosition()
        }

        fun draw(batch: SpriteBatch) {
            hullSprite.drawIfVisible(batch)
            flagSprite.drawIfVisible(batch)
            if (cannonSprite != null) {
                cannonSprite.drawIfVisible(batch)
            }
        }

        /**
         * Centres the hull horizontally on the tile, with its bottom at the tile's centre y.
         */
        fun setTile(tile: IconActor) {
            this.tile = tile
            setPosition(tile.centerX - hullSprite.halfWidth, tile.getCenterY())
        }

        /**
         * The flag and cannon take the faction colour; the hull is left untinted.
         */
        fun setFaction(faction: Faction) {
            this.faction = faction
            flagSprite.setTint(faction.color)

            if (cannonSprite != null) {
                cannonSprite.setTint(faction.color)
            }
        }

        /**
         * Reapplies the stored base position so that a new bob or offset takes effect right away.
         */
        fun refreshPosition() {
            setPosition(posX, posY)
        }
    }
}
