package com.jalvavio.hex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The hex grid. A Diamond of width w and height h holds the tiles q in 0..w-1 and r in 0..h-1,
 * with s = r - q so that q - r + s = 0 as every HexTile neighbour offset keeps it. Tile ids run
 * 0..w*h-1 in creation order (id = r * w + q), so an id is also the tile's index.
 * On screen (x from s, y from q + r) the grid is a diamond: (0,0) is its lowest point, (w-1,0) the
 * left one, (0,h-1) the right one and (w-1,h-1) the highest. The corner names below follow the map
 * generator instead: top and bottom are the corners whose rows (q + r) bound the middle climate
 * band, left and right the two others.
 */
public final class HexMap {

    public enum Shape {
        Diamond
    }

    private final int width;
    private final int height;
    private final ArrayList<HexTile> tiles = new ArrayList<>();

    /**
     * An empty grid without tiles.
     */
    public HexMap() {
        this(0, 0, Shape.Diamond);
    }

    public HexMap(int width, int height, Shape shape) {
        this.width = width;
        this.height = height;
        for (int r = 0; r < height; r++) {
            for (int q = 0; q < width; q++) {
                HexTile tile = new HexTile(tiles.size(), this);
                tile.setCube(q, r, r - q);
                tiles.add(tile);
            }
        }
    }

    /**
     * Null for an id outside the grid.
     */
    public HexTile getTile(int id) {
        return id >= 0 && id < tiles.size() ? tiles.get(id) : null;
    }

    public HexTile get(int id) {
        return getTile(id);
    }

    /**
     * Null outside the grid or for coordinates that break q - r + s = 0.
     */
    public HexTile getTile(int q, int r, int s) {
        if (q < 0 || q >= width || r < 0 || r >= height || q - r + s != 0) {
            return null;
        }
        return tiles.get(r * width + q);
    }

    public int getTileCount() {
        return tiles.size();
    }

    public int size() {
        return tiles.size();
    }

    public HexTile getMiddle() {
        return getTile(width / 2, height / 2, height / 2 - width / 2);
    }

    public HexTile getCenterTile() {
        return getMiddle();
    }

    // The top corner is on row w-1 and the bottom one on row h-1; rows outside them are taiga.
    public HexTile getTopCorner() {
        return getTile(width - 1, 0, 1 - width);
    }

    public HexTile getBottomCorner() {
        return getTile(0, height - 1, height - 1);
    }

    public HexTile getLeftCorner() {
        return getTile(0, 0, 0);
    }

    public HexTile getRightCorner() {
        return getTile(width - 1, height - 1, height - width);
    }

    /**
     * Every tile within the radius, the centre included.
     */
    public List<HexTile> getTilesInRange(HexTile center, int radius) {
        List<HexTile> result = new ArrayList<>();
        for (HexTile tile : tiles) {
            if (tile.distanceTo(center) <= radius) {
                result.add(tile);
            }
        }
        return result;
    }

    public List<HexTile> getTilesWithin(HexTile center, int radius) {
        return getTilesInRange(center, radius);
    }

    public List<HexTile> tilesInRange(HexTile center, int radius) {
        return getTilesInRange(center, radius);
    }

    public List<HexTile> findPath(int fromId, int toId, Integer blockedOwner) {
        return findPath(getTile(fromId), getTile(toId), blockedOwner);
    }

    public List<HexTile> getPath(HexTile from, HexTile to, int blockedOwner) {
        return findPath(from, to, blockedOwner);
    }

    /**
     * A* from one tile to another over tiles whose owner is not blockedOwner; the goal itself may
     * be blocked. The steps after from up to and including to, or an empty list when there is no
     * way. The open set is ordered by path cost, not by HexTile.compareTo, which compares
     * distances.
     */
    public List<HexTile> findPath(HexTile from, HexTile to, Integer blockedOwner) {
        List<HexTile> path = new ArrayList<>();
        if (from == null || to == null || from == to) {
            return path;
        }
        for (HexTile tile : tiles) {
            tile.resetPath();
        }
        // Entries hold the path total at the time they were queued, so a later cheaper entry for
        // the same tile does not disturb the queue order; stale entries are skipped as closed.
        PriorityQueue<Map.Entry<Integer, HexTile>> open = new PriorityQueue<>(Map.Entry.comparingByKey());
        Set<HexTile> closed = new HashSet<>();
        from.setPathG(0);
        from.setPathH(from.distanceTo(to));
        open.add(new AbstractMap.SimpleEntry<>(from.getPathTotal(), from));
        while (!open.isEmpty()) {
            HexTile current = open.poll().getValue();
            if (current == to) {
                for (HexTile step = to; step != from; step = step.getParent()) {
                    path.add(step);
                }
                Collections.reverse(path);
                return path;
            }
            if (!closed.add(current)) {
                continue;
            }
            List<HexTile> next = new ArrayList<>(current.getNeighborsNotOwnedBy(blockedOwner));
            if (current.isNeighbor(to) && !next.contains(to)) {
                next.add(to);
            }
            for (HexTile neighbour : next) {
                int g = current.getPathG() + 1;
                if (closed.contains(neighbour) || (neighbour.getPathG() >= 0 && neighbour.getPathG() <= g)) {
                    continue;
                }
                neighbour.setPathG(g);
                neighbour.setPathH(neighbour.distanceTo(to));
                neighbour.setParent(current);
                open.add(new AbstractMap.SimpleEntry<>(neighbour.getPathTotal(), neighbour));
            }
        }
        return path;
    }
}
