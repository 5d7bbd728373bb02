/*
 * Checks HexMap on a 5 by 7 diamond grid: tile ids, on-grid versus all neighbours, distance, range
 * counts and findPath. The path checks build a wall of tiles owned by 1 and expect the path to
 * leave out the start and end on the goal. Each step must touch the one before and avoid owner 1,
 * with the goal itself allowed to be blocked.
 */
package com.jalvavio.hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HexMapTest {

    @Test
    public void neighboursDistanceRangeAndPathRoundBlockedTiles() {
        HexMap grid = new HexMap(5, 7, HexMap.Shape.Diamond);
        // 5 × 7 = 35 tiles.
        assertEquals(35, grid.getTileCount());
        for (int id = 0; id < grid.size(); id++) {
            assertEquals(id, grid.getTile(id).getTileId());
        }
        // Id 35 is one past the last valid id and gives null.
        assertNull(grid.getTile(35));

        HexTile middle = grid.getMiddle();
        assertEquals(6, middle.getValidNeighbors().size());
        for (HexTile n : middle.getValidNeighbors()) {
            assertEquals(1, middle.distanceTo(n));
            assertTrue(n.isNeighbor(middle));
        }
        // A corner lies on the edge: three of its six neighbours are off the grid.
        assertEquals(3, grid.getLeftCorner().getValidNeighbors().size());
        // getNeighbors keeps the three off-grid spots, while getValidNeighbors drops them.
        assertEquals(6, grid.getLeftCorner().getNeighbors().size());
        assertEquals(6, grid.getLeftCorner().distanceTo(grid.getRightCorner()));

        // Ring k holds 6k tiles, so radius 2 covers 1 + 6 + 12 = 19, counting the centre.
        assertEquals(1 + 6 + 12, grid.getTilesInRange(middle, 2).size());
        assertTrue(grid.getTilesInRange(middle, 2).contains(middle));
        // A huge radius is capped by the grid, giving all 35 tiles.
        assertEquals(35, grid.getTilesInRange(middle, 99999).size());

        // A wall of blocked tiles (owner 1) across the middle row but one: the path goes round it.
        HexTile from = grid.getTile(0, 1, 1);
        HexTile to = grid.getTile(0, 5, 5);
        for (int q = 0; q < 4; q++) {
            // For q = 0..3 this blocks (0,3,3), (1,3,2), (2,3,1) and (3,3,0), leaving (4,3,-1)
            // open as the gap.
            grid.getTile(q, 3, 3 - q).setOwner(1);
        }
        // The last argument is the owner whose tiles count as walls.
        List<HexTile> path = grid.findPath(from, to, 1);
        assertSame(to, path.get(path.size() - 1));
        assertFalse(path.contains(from));
        HexTile previous = from;
        for (HexTile step : path) {
            assertTrue(step.isNeighbor(previous));
            assertTrue(step == to || step.getOwner() != 1);
            previous = step;
        }
        // Going round the wall must take more steps than the straight distance.
        assertTrue(path.size() > from.distanceTo(to));
        assertEquals(path, grid.findPath(from.getTileId(), to.getTileId(), 1));

        // Closing the gap leaves no way; the goal itself may be blocked.
        grid.getTile(4, 3, -1).setOwner(1);
        // No route gives an empty list, not null.
        assertTrue(grid.findPath(from, to, 1).isEmpty());
        // (0,3,3) was walled at q = 0, yet as the goal it is reached in one step from its
        // neighbour (0,2,2).
        assertEquals(1, grid.findPath(grid.getTile(0, 2, 2), grid.getTile(0, 3, 3), 1).size());
    }
}
