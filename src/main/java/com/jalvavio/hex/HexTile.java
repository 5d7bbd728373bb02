/*
 * A hex-grid cell stored in three cube coordinates, which finds its neighbors by asking its HexMap
 * for the tile at each offset. It also measures hex distance and holds per-tile A* state: cost so
 * far, heuristic and parent. That A* state lives on the tile itself, so one search leaves values
 * behind for the next unless resetPath runs first. Positions the map returns null for are left out
 * by the filtered neighbor lists.
 */
package com.jalvavio.hex;

import kotlin.collections.CollectionsKt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class HexTile implements Serializable, Comparable {

    public static final Companion Companion = new Companion();

    // Not saved: a loaded tile only lends its id to the rebuilt grid's tile.
    private final transient HexMap hexMap;
    private final int tileId;
    private int cubeQ;
    private int cubeR;
    private int cubeS;
    private int pathG;
    private int pathH;
    private int owner;
    /**
     * Back-link written during a search so a path can be walked back from its goal.
     */
    private HexTile parent;

    public HexTile(int tileId, HexMap hexMap){
        this.tileId=tileId;
        this.hexMap=hexMap;
        // Owner and both path costs start at -1, so getPathTotal gives -2 until setPathG and
        // setPathH are called.
        owner=-1;
        pathG=-1;
        pathH=-1;
    }
    public HexTile(){
        // Gives id 0 and a new HexMap of its own, so neighbor lookups never reach another tile's
        // map.
        this(0, new HexMap());
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setCube(int q, int r, int s){
        this.cubeQ=q;
        this.cubeR=r;
        this.cubeS=s;
    }

    // Methods to return all neighbors one by one or within a collection or neighbors not owned by other player.
    public HexTile getNeighborPlusQR(){
        return hexMap.getTile(cubeQ+1, cubeR+1, cubeS+0);
    }
    public HexTile getNeighborPlusRS(){
        return hexMap.getTile(cubeQ+0, cubeR+1, cubeS+1);
    }
    public HexTile getNeighborMinusQPlusS(){
        return hexMap.getTile(cubeQ-1, cubeR+0, cubeS+1);
    }
    public HexTile getNeighborMinusQMinusR(){
        return hexMap.getTile(cubeQ-1, cubeR-1, cubeS+0);
    }
    public HexTile getNeighborMinusRMinusS(){
        return hexMap.getTile(cubeQ+0, cubeR-1, cubeS-1);
    }
    public HexTile getNeighborPlusQMinusS(){
        return hexMap.getTile(cubeQ+1, cubeR+0, cubeS-1);
    }
    public List<HexTile> getNeighbors(){
        return CollectionsKt.listOf(new HexTile[]{getNeighborPlusQR(), getNeighborPlusRS(), getNeighborMinusQPlusS(), getNeighborMinusQMinusR(), getNeighborMinusRMinusS(), getNeighborPlusQMinusS()});
    }
    public List<HexTile> getValidNeighbors() {
        // getTile can return null for an offset, so nulls are filtered out before the list is
        // returned.
        List<HexTile> neighbors = CollectionsKt.listOf(new HexTile[]{getNeighborPlusQR(), getNeighborPlusRS(), getNeighborMinusQPlusS(), getNeighborMinusQMinusR(), getNeighborMinusRMinusS(), getNeighborPlusQMinusS()});
        Collection<HexTile> valid = new ArrayList<>();
        for (HexTile tile : neighbors) {
            if (tile != null) {
                valid.add(tile);
            }
        }
        return CollectionsKt.toList(valid);
    }
    public List<HexTile> getNeighborsNotOwnedBy(Integer ownerId){
        List<HexTile> neighbors = CollectionsKt.listOf(new HexTile[]{getNeighborPlusQR(), getNeighborPlusRS(), getNeighborMinusQPlusS(), getNeighborMinusQMinusR(), getNeighborMinusRMinusS(), getNeighborPlusQMinusS()});
        Collection<HexTile> valid = new ArrayList<>();
        for (HexTile tile : neighbors) {
            if (tile != null) {
                valid.add(tile);
            }
        }
        Collection<HexTile> notOwned = new ArrayList<>();
        for (HexTile tile : valid) {
            // The owner is boxed and compared with Objects.equals, so a null ownerId matches no
            // tile and every non-null neighbor is kept.
            if (!Objects.equals(tile != null ? Integer.valueOf(tile.owner) : null, ownerId)) {
                notOwned.add(tile);
            }
        }
        return CollectionsKt.toList(notOwned);
    }


    // distance calculation for a* and sorting comparison

    @Override
    public int compareTo(Object other) {
        // Returns the hex distance rather than a signed order, so equal coordinates give 0 and
        // every other tile gives a positive value.
        return compareDistance((HexTile) other);
    }

    public int compareDistance(HexTile tile){
        return distanceTo(tile);
    }
    public int distanceTo(HexTile tile){
        // Half the sum of the axis differences; for (0,0,0) to (2,-1,-1) that is (2+1+1)/2 = 2.
        return Objects.equals(tile, this) ? 0 : (Math.abs(cubeQ - tile.cubeQ) + Math.abs(cubeR - tile.cubeR) + Math.abs(cubeS - tile.cubeS)) / 2;
    }
    public boolean isNeighbor(HexTile tile){
        // Matching tileId excludes the tile itself, and each axis may differ by at most 1; (0,0,0)
        // against (1,0,-1) passes.
        return tileId != tile.tileId && Math.abs(cubeQ - tile.cubeQ) <= 1 && Math.abs(cubeR - tile.cubeR) <= 1 && Math.abs(cubeS - tile.cubeS) <= 1;
    }

    public boolean isAdjacent(HexTile tile){
        return isNeighbor(tile);
    }

    public int getQrSum() {
        return cubeQ + cubeR;
    }

    // The on-screen row and column.
    public int getRow() {
        return getQrSum();
    }
    public int getY() {
        return getQrSum();
    }
    public int getX() {
        return cubeS;
    }

    public String getKey() {
        // For q=1, r=2, s=-3 this gives "3y|-3x", which is also the toString text.
        return getQrSum() + "y|" + cubeS + "x";
    }

    // for a*
    public int getPathG() {
        return pathG;
    }
    public int getPathTotal() {
        return pathG + pathH;
    }
    public void setPathG(int g) {
        pathG = g;
    }
    public void setPathH(int h) {
        pathH = h;
    }
    public void setParent(HexTile parent) {
        this.parent = parent;
    }
    public HexTile getParent() {
        return parent;
    }
    public void resetPath() {
        // Brings g and h back to their starting -1 and drops the parent link, so a later search
        // does not reuse stale costs.
        pathH = -1;
        pathG = -1;
        parent = null;
    }

    // getters
    public int getCubeQ() {
        return cubeQ;
    }
    public int getCubeR() {
        return cubeR;
    }
    public int getCubeS() {
        return cubeS;
    }
    public int getOwner() {
        return owner;
    }
    public int getTileId() {
        return tileId;
    }
    public int getId() {
        return tileId;
    }

    /*MARK: Instance Methods*/
    @Override
    public String toString(){
        return getKey();
    }

    /*MARK: Types*/
    public static final class Companion {
        private Companion() {
        }
    }
}
