/*
 * Draws the hex board as seen by one player and animates game events on it. Each grid tile gets a
 * BoardTile ground view and a BuildingTile view, kept in two parallel lists, and each placed ship
 * gets a ShipSprite. Lookups by tile id use the id directly as an index into those lists.
 * GameListener callbacks update the views from the VisibilityCache perspective and often pan the
 * camera to the event through focusOn. onPerspectiveChanged has to run first, because it sets
 * perspective and fills the tile lists that the other methods read. build runs each frame and
 * advances the scroller, the four pulse tweens and the camera pan.
 */
package com.jalvavio.boatsandbanners.boardview;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.config.GameListener;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.entities.Garrison;
import com.jalvavio.boatsandbanners.entities.Entity;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.player.VisibilityCache;
import com.jalvavio.boatsandbanners.board.objects.Balance;
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter;
import com.jalvavio.boatsandbanners.switchmaps.ship.BoardTile;
import com.jalvavio.boatsandbanners.switchmaps.ship.BuildingTile;
import com.jalvavio.boatsandbanners.ui.screen.game.boat.effect.SparkEffect;
import com.jalvavio.boatsandbanners.switchmaps.ship.ShipSprite;
import com.jalvavio.core.GameApp;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.ui.tween.YoyoTween;
import com.jalvavio.scene.Scene;
import com.jalvavio.scene.input.FlingScroller;
import com.jalvavio.render.Renderer;
import com.jalvavio.hex.HexTile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

public final class BoardView extends Scene implements GameListener {
    /**
     * Answers explored, shown, visible, owner and building queries for the viewing player. It
     * stays null until onPerspectiveChanged assigns it, and almost every method reads it.
     */
    private VisibilityCache perspective;
    /**
     * True while a pan started by focusOn is running. updateFocusAnimation moves the camera each
     * frame until focusTimer reaches focusDuration, and stopFocus clears it.
     */
    private boolean focusing;
    /**
     * Camera distance per timer unit: the gap between camera and target at the start of a pan,
     * divided by focusDuration.
     */
    private float focusStepX;
    private float focusStepY;
    private float focusTargetX;
    private float focusTargetY;
    /**
     * Pan progress in units of one 60 fps frame, scaled by focusSpeed, so it runs from 0 to
     * focusDuration.
     */
    private float focusTimer;
    private float focusSpeed;
    /**
     * Last state passed to setMoveHighlight, so a pulse tween starts only when the state actually
     * changes.
     */
    private boolean moveHighlightOn;
    private int idleFrames;
    private float idleOffset;
    private final GamePresenter gameScreen;
    private final SparkEffect cursorView;
    /**
     * One ground view per non-null grid tile, in grid order; the element at index i pairs with the
     * element at index i of tileObjects.
     */
    private final ArrayList<BoardTile> tileViews;
    /**
     * Building, flag, flotsam and overlay view for each tile, at the same index as its ground view
     * in tileViews.
     */
    private final ArrayList<BuildingTile> tileObjects;
    /**
     * One sprite per ship. findUnitView matches sprites by unit id, and several loops match them
     * by the tile the sprite stands on.
     */
    private final ArrayList<ShipSprite> unitViews;
    private final FlingScroller scroller;
    /**
     * Length of a camera pan in timer units; the constructor sets it to 30, about half a second at
     * 60 fps with speed 1.
     */
    private int focusDuration;
    private final IconActor unitSelectedSprite;
    /**
     * selectionPulseIn and selectionPulseOut both drive unitSelectedSprite, so setMoveHighlight
     * finishes one before it starts the other.
     */
    private final YoyoTween selectionPulseIn;
    private final YoyoTween selectionPulseOut;
    private final IconActor moveIcon;
    /**
     * Six border pieces, one for each hex side; the index of each piece matches the neighbour
     * index used in updateTileBorders.
     */
    private IconActor[] moveBorderSprites;
    private final YoyoTween moveIconPulseIn;
    private final YoyoTween moveIconPulseOut;
    /**
     * Starts true in the constructor, so the setAttackHighlight(false) call in onShow runs the
     * fade-out the first time it is made.
     */
    private boolean attackHighlightOn;

    /**
     * Brings one tile's ground and building views in line with the perspective. Explored tiles are
     * active, and revealed tiles are raised and show flags and flotsam.
     */
    private final void updateTileView(BoardTile tile, TileMap board) {
        HexTile hexTile = board.getGrid().getTile(tile.getTileIndex());
        BuildingTile tileObject = this.tileObjects.get(tile.getTileIndex());
        boolean explored = this.perspective.isExplored(tile.getTileIndex());
        boolean revealed = this.perspective.isShown(tile.getTileIndex());
        tile.setActive(explored);
        tileObject.setActive(explored);
        Integer colorIndex = this.perspective.getFactionIndex(tile.getTileIndex());
        Color tileColor = new Color();
        if (colorIndex == null) {
            tileColor.set(1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            tileColor.set(PlayerState.Faction.values()[colorIndex.intValue()].getColor());
        }

        tileObject.updateBorders(hexTile, this.perspective);
        TileMap.TileData.Building building = this.perspective.getBuildingType(tile.getTileIndex());
        TileMap.TileData.Building prevBuilding = tileObject.getBuildingType();
        Integer ownerIndex = this.perspective.getOwnerIndex(tile.getTileIndex());
        Integer level = this.perspective.getLevel(tile.getTileIndex());
        // A missing level becomes state -1 and missing supplies become 0 before they are passed to
        // setBuilding.
        int buildingState = level != null ? level.intValue() : -1;
        Integer supplies = this.perspective.getBuildingSupplies(tile.getTileIndex());
        tileObject.setBuilding(ownerIndex, building, buildingState, supplies != null ? supplies.intValue() : 0);
        // setBuilding may have changed the building type. Only then are the resource and the flag
        // redrawn, and the flag only when the tile is revealed and has an owner.
        if (prevBuilding != tileObject.getBuildingType()) {
            PlayerState owner = board.getOwner(hexTile);
            tileObject.setResource(board.getResource(hexTile), board.getClimate(hexTile));
            if (owner != null && revealed) {
                Color flagColor = owner.getFaction().getColor();
                Integer flagLevel = this.perspective.getLevel(tile.getTileIndex());
                tileObject.setFlag(flagColor, tileObject.getBuildingType(), flagLevel != null ? flagLevel.intValue() : 0);
            }
        }

        // Catches a change of owner without a change of building. The flag is redrawn whenever its
        // colour differs from the current owner's faction colour.
        if (tileObject.getBuildingType() != TileMap.TileData.Building.NONE) {
            PlayerState owner = board.getOwner(hexTile);
            if (owner != null && !Intrinsics.areEqual(tileObject.getColor(), owner.getFaction().getColor())) {
                Color flagColor = owner.getFaction().getColor();
                Integer flagLevel = this.perspective.getLevel(tile.getTileIndex());
                tileObject.setFlag(flagColor, tileObject.getBuildingType(), flagLevel != null ? flagLevel.intValue() : 0);
            }
        }

        // On a revealed tile, a flotsam view is dropped when the perspective reports no
        // collectible but the view still holds a different one.
        if (revealed) {
            TileMap.TileData.Collectible collectible = this.perspective.getCollectible(tile.getTileIndex());
            if (collectible == TileMap.TileData.Collectible.NONE && collectible != tileObject.getFlotsamType()) {
                tileObject.releaseFlotsam();
            }
        }

        tile.setFaded(revealed);
        tileObject.animateRise(revealed);
    }

    /**
     * Fades the selected-unit marker in or out. Because both tweens animate the same sprite, a
     * running opposite tween is completed first.
     */
    private final void setMoveHighlight(boolean on) {
        if (on != this.moveHighlightOn) {
            if (on) {
                if (this.selectionPulseOut.isRunning()) {
                    this.selectionPulseOut.completeIfRunning();
                }

                this.selectionPulseIn.start();
            } else {
                if (this.selectionPulseIn.isRunning()) {
                    this.selectionPulseIn.completeIfRunning();
                }

                this.selectionPulseOut.start();
            }

            this.moveHighlightOn = on;
        }

    }

    /**
     * Shows a random shout above the attacker's tile when the attacker is visible. Ram ships and
     * artillery ships have their own lines, and every other type uses the general list.
     */
    private final void showAttackQuote(Ship attackingUnit) {
        ShipSprite view = this.findUnitView(attackingUnit.getId());
        if (view != null) {
            if (this.perspective.isVisible(attackingUnit.getPos().getId())) {
                String[] shouts = attackingUnit.getType() == TileMap.TileData.UnitType.RAMSHIP ? new String[]{"Ramming Speed!", "Ram them!"} : (attackingUnit.getType() == TileMap.TileData.UnitType.ARTYSHIP ? new String[]{"Fire!"} : new String[]{"Attack!", "Time to Strike!", "Get them, Lads!", "For Victory!", "To Battle!"});
                String line = ArraysKt.random(shouts, Random.Default);
                this.gameScreen.showMessage(line, this.tileViews.get(view.getActualTileID()));
            }
        }

    }

    /**
     * Same in/out pattern as setMoveHighlight, applied to moveIcon. build copies moveIcon's alpha
     * to the border sprites, so they fade along with it.
     */
    private final void setAttackHighlight(boolean on) {
        if (on != this.attackHighlightOn) {
            if (on) {
                if (this.moveIconPulseOut.isRunning()) {
                    this.moveIconPulseOut.completeIfRunning();
                }

                this.moveIconPulseIn.start();
            } else {
                if (this.moveIconPulseIn.isRunning()) {
                    this.moveIconPulseIn.completeIfRunning();
                }

                this.moveIconPulseOut.start();
            }

            this.attackHighlightOn = on;
        }

    }

    /**
     * Takes unscaled view coordinates and scales them into camera units. The camera at timer t is
     * target minus step times (duration minus t): at t = 0 that is the current camera, and at t =
     * duration it is the target. For example, with the camera at 100, the target at 400 and a
     * duration of 30, the step is 10, and at t = 15 the camera is at 250. Calling it during a pan
     * restarts the pan from wherever the camera is now.
     */
    private final void focusOn(float x, float y) {
        GameApp.LOG.info("focus on " + x + " " + y);
        this.focusing = true;
        this.focusTimer = 0.0F;
        this.focusTargetX = this.getResources().getScale() * x;
        this.focusTargetY = this.getResources().getScale() * y;
        this.focusSpeed = 0.2F;
        this.focusStepX = (this.focusTargetX - this.gameScreen.getGame().getRenderer().getCameraX()) / this.focusDuration;
        this.focusStepY = (this.focusTargetY - this.gameScreen.getGame().getRenderer().getCameraY()) / this.focusDuration;
    }

    /**
     * Re-reads every tile from the perspective, then shows or hides the ship sprites to match.
     */
    private final void refreshTiles(TileMap board) {
        for (IndexedValue<BoardTile> indexed : CollectionsKt.withIndex(this.tileViews)) {
            this.updateTileView(indexed.getValue(), board);
        }

        this.recalcUnits();
    }

    /**
     * Linear search by unit id; returns null when no sprite has that id.
     */
    private final ShipSprite findUnitView(int unitId) {
        Iterator<ShipSprite> iterator = this.unitViews.iterator();

        ShipSprite view;
        while (iterator.hasNext()) {
            view = iterator.next();
            if (view.getUnitId() == unitId) {
                return view;
            }
        }

        return null;
    }

    /**
     * Shows the sprites whose tile is visible to the perspective and hides the others.
     */
    private final void recalcUnits() {
        GameApp.LOG.info("recalcUnits");
        for (ShipSprite view : this.unitViews) {
            if (this.perspective.isVisible(view.getActualTileID())) {
                if (!view.isActive()) {
                    view.setActive(true);
                }
                continue;
            }

            view.setActive(false);
        }
    }

    public final void centerCamera() {
        // width and height hold the largest x and y found, not a size
        Rectangle boundingBox = new Rectangle(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
        for (BoardTile t : this.tileViews) {
            if (t.getCenterX() < boundingBox.x) {
                boundingBox.setX(t.getCenterX());
            }

            if (t.getCenterY() < boundingBox.y) {
                boundingBox.setY(t.getCenterY());
            }

            if (t.getCenterX() > boundingBox.width) {
                boundingBox.setWidth(t.getCenterX());
            }

            if (t.getCenterY() > boundingBox.height) {
                boundingBox.setHeight(t.getCenterY());
            }
        }

        // World bounds run from the smallest to the largest tile centre, scaled. For example,
        // centres spanning x 20..320 at scale 2 give x 40 and width 600.
        this.gameScreen.getBoardGame().getRenderer().getWorldBounds().set(boundingBox.x * this.getResources().getScale(), boundingBox.y * this.getResources().getScale(), (boundingBox.width - boundingBox.x) * this.getResources().getScale(), (boundingBox.height - boundingBox.y) * this.getResources().getScale());
        Renderer renderer = this.gameScreen.getBoardGame().getRenderer();
        // The camera goes to the midpoint of the centres, scaled and truncated to int; in the same
        // example that is (20 + 320) / 2 * 2 = 340.
        int cameraX = (int) ((boundingBox.x + boundingBox.width) / 2 * this.getResources().getScale());
        renderer.setCameraPosition(cameraX, (int) ((boundingBox.height + boundingBox.y) / 2 * this.getResources().getScale()));
    }

    /**
     * Eases the pan. focusSpeed rises by 0.05 each frame during the first half and falls during
     * the second, and it never goes below 0.2. The timer can step past focusDuration on the last
     * frame; stopFocus then puts the camera exactly on the target.
     */
    private final void updateFocusAnimation() {
        if (this.focusing) {
            this.focusTimer += Gdx.graphics.getDeltaTime() * 60.0F * this.focusSpeed;
            if (this.focusTimer > this.focusDuration * 0.5) {
                this.focusSpeed -= 0.05F;
            } else {
                this.focusSpeed += 0.05F;
            }

            this.focusSpeed = Math.max(this.focusSpeed, 0.2F);
            this.gameScreen.getGame().getRenderer().setCameraPosition((int) (this.focusTargetX - this.focusStepX * (this.focusDuration - this.focusTimer)), (int) (this.focusTargetY - this.focusStepY * (this.focusDuration - this.focusTimer)));
            if (this.focusTimer >= this.focusDuration) {
                this.stopFocus();
            }
        }

    }

    @Override
    public void onUnitLeveledUp() {
        GameListener.DefaultImpls.onUnitLeveledUp(this);
    }

    /**
     * Only the first sprite found on that tile is refreshed.
     */
    public final void onUnitLevelUpFinished(int tileId) {
        GameApp.LOG.info("onUnitLevelUpFinished");
        for (ShipSprite view : this.unitViews) {
            if (view.getActualTileID() == tileId) {
                view.refreshFlash();
                break;
            }
        }

    }

    @Override
    public void onBoardRefresh(int tileId, TileMap board) {
        // getTileView indexes the list directly, so an id outside it throws
        // IndexOutOfBoundsException instead of returning null.
        BoardTile tile = this.getTileView(tileId);
        if (tile != null) {
            GameApp.LOG.info("updateVisibilityOf");
            this.updateTileView(tile, board);
            this.recalcUnits();
        }

    }

    /**
     * A miss shows a message on the building's tile; a hit plays the stockade collapse on its
     * building view.
     */
    public final void showAttackResult(Building target, boolean missed) {
        BoardTile tile = this.getTileView(target.getPos().getId());
        if (tile != null) {
            if (missed) {
                this.gameScreen.showMessage("Missed!", tile);
            } else {
                this.tileObjects.get(target.getPos().getId()).startStockadeCollapse();
            }
        }

    }

    @Override
    public void onCargoPlaced(Garrison collectible, TileMap board) {
        // Flotsam is placed on the building view whether or not the tile is visible;
        // updateTileView decides later whether it stays.
        this.tileObjects.get(collectible.getPos().getId()).setFlotsam(collectible.getType(), collectible.getAmount(), this);
        this.perspective.isVisible(collectible.getPos().getId());
    }

    @Override
    public void onUnitSelected(Ship ship) {
        GameApp.LOG.info("onUnitLevelUp");
        ShipSprite view = this.findUnitView(ship.getId());
        if (view != null) {
            view.startFlash();
        }

    }

    /**
     * Plays the hit and the sinking at once, unlike onUnitClash, where ranged results wait on the
     * attacker's sprite.
     */
    public final void showUnitAttack(Ship target, int damage, boolean sunk, boolean missed) {
        ShipSprite view = this.findUnitView(target.getId());
        if (view != null) {
            if (missed) {
                this.gameScreen.showMessage("Missed!", this.getTileView(view.getActualTileID()));
            } else {
                view.startAttack(sunk, damage, true, true);
                this.gameScreen.onUnitTargetCleared(view, target);
            }
        }

    }

    /**
     * Ship against building. The trebuchet is aimed at the target tile's centre, and the cube
     * offsets give its direction: a target at q 2, r -1, s -1 seen from 0, 0, 0 gives (2, -1, -1).
     * The building's hit plays right away, while its result waits on the sprite through
     * setPendingBuilding. None of this runs unless the attacker's tile is visible.
     */
    @Override
    public void onUnitAttack(Ship unit, Building target, boolean missed) {
        ShipSprite view = this.findUnitView(unit.getId());
        if (view != null) {
            BoardTile targetTile = this.getTileView(target.getPos().getId());
            if (targetTile != null) {
                if (this.perspective.isVisible(unit.getPos().getId())) {
                    view.launchTrebuchet(targetTile.getCenterX(), targetTile.getCenterY(), target.getPos().getCubeQ() - unit.getPos().getCubeQ(), target.getPos().getCubeR() - unit.getPos().getCubeR(), target.getPos().getCubeS() - unit.getPos().getCubeS());
                    view.setPendingBuilding(target, missed);
                    this.tileObjects.get(target.getPos().getId()).playHit(missed);
                    this.gameScreen.cancelUnitTarget(view, unit);
                    this.showAttackQuote(unit);
                }

                // The camera moves to the attacker's tile whenever either the attacker or the
                // target is visible.
                if (this.perspective.isVisible(unit.getPos().getId())) {
                    this.focusOn(this.tileViews.get(view.getActualTileID()).getCenterX(), this.tileViews.get(view.getActualTileID()).getCenterY());
                } else {
                    if (this.perspective.isVisible(target.getPos().getId())) {
                        this.focusOn(this.tileViews.get(view.getActualTileID()).getCenterX(), this.tileViews.get(view.getActualTileID()).getCenterY());
                    }
                }
            }
        }

    }

    /**
     * Ship against ship. In melee the attacker rams toward the target's tile and the target's hit
     * plays at once. Otherwise the attacker launches its trebuchet, and the damage waits in
     * setPendingTarget until the view plays it.
     */
    @Override
    public void onUnitClash(Ship unit, Ship target, boolean melee, boolean missed) {
        ShipSprite view = this.findUnitView(unit.getId());
        if (view != null) {
            ShipSprite targetView = this.findUnitView(target.getId());
            if (targetView != null) {
                if (this.perspective.isVisible(unit.getPos().getId())) {
                    if (melee) {
                        // Ships stand half their width left of the tile centre and 6 below it, the
                        // same offset onUnitPathChosen uses for path points.
                        view.startMelee(this.tileViews.get(targetView.getActualTileID()).getCenterX() - view.getHalfWidth(), this.tileViews.get(targetView.getActualTileID()).getCenterY() - 6.0F);
                    } else {
                        view.launchTrebuchet(this.tileViews.get(targetView.getActualTileID()).getCenterX(), this.tileViews.get(targetView.getActualTileID()).getCenterY(), target.getPos().getCubeQ() - unit.getPos().getCubeQ(), target.getPos().getCubeR() - unit.getPos().getCubeR(), target.getPos().getCubeS() - unit.getPos().getCubeS());
                    }

                    this.gameScreen.cancelUnitTarget(view, unit);
                }

                // Damage is the hull the target is missing in total, not only this hit: a maximum
                // hull of 10 with 4 left gives 6.
                boolean sunk = target.getHull() == 0;

                int damage = target.getMaxHull() - target.getHull();
                // If the target is visible, a melee hit plays now and a ranged hit is stored on
                // the attacker's sprite. If it is hidden and sunk, its sprite is removed straight
                // away, because no animation would remove it.
                if (this.perspective.isVisible(target.getPos().getId())) {
                    if (melee) {
                        targetView.startAttack(sunk, damage, false, false);
                        this.gameScreen.onUnitTargetCleared(targetView, target);
                    } else {
                        view.setPendingTarget(target, damage, sunk, missed);
                    }
                } else if (sunk) {
                    this.removeUnitView(targetView);
                }

                unit.getOwner();
                this.showAttackQuote(unit);
                if (this.perspective.isVisible(unit.getPos().getId())) {
                    this.focusOn(this.tileViews.get(view.getActualTileID()).getCenterX(), this.tileViews.get(view.getActualTileID()).getCenterY());
                } else {
                    if (this.perspective.isVisible(target.getPos().getId())) {
                        this.focusOn(this.tileViews.get(view.getActualTileID()).getCenterX(), this.tileViews.get(view.getActualTileID()).getCenterY());
                    }
                }
            }
        }

    }

    @Override
    public void onUnitsChanged(Ship selected, TileMap board, HashMap<Integer, Ship> units, HashMap<Integer, Building> buildings) {
        ShipSprite view = this.findUnitView(selected.getId());
        if (view != null) {
            this.gameScreen.selectUnitTarget(view, selected);
        }

    }

    @Override
    public void onUnitStats(TileMap.TileData.UnitType unit, int health, Entity.Stat maxHP, int actions, Entity.Stat maxAP, Entity.Stat melee, boolean leveledUp, int level, List<? extends Balance.Upgrade> perks, int tileId, int xp, int maxXp) {
        GameListener.DefaultImpls.onUnitStats(this, unit, health, maxHP, actions, maxAP, melee, leveledUp, level, perks, tileId, xp, maxXp);
    }

    /**
     * Rebuilds all tile views for a new perspective. unitViews is kept as it is.
     */
    @Override
    public void onPerspectiveChanged(VisibilityCache perspective, TileMap board) {
        this.perspective = perspective;
        this.tileViews.clear();
        this.tileObjects.clear();
        int tileCount = board.getGrid().size();
        for (int index = 0; index < tileCount; index++) {
            HexTile tile = board.getGrid().getTile(index);
            if (tile != null) {
                BoardTile tileView = new BoardTile(this.getResources(), this.gameScreen.getBoardGame().getRenderer(), this.getWidgetFactory(), board.getSurface(tile), board.getClimate(tile), board, tile.getNeighbors(), tile.getId());
                this.tileViews.add(tileView);
                // Places tiles by cube coordinates: x = cubeS times (width - 15), and y = (cubeQ +
                // cubeR) times half the height. With width 60 and height 40, cubeS 2 and a q + r
                // of 3 give (90, 60).
                float x = tile.getCubeS() * (CollectionsKt.last(this.tileViews).getWidth() - 15 + 0);
                float row = tile.getCubeQ() + tile.getCubeR();
                tileView.setPosition(x, (CollectionsKt.last(this.tileViews).getHeight() / 2 + 0) * row);
                this.tileObjects.add(new BuildingTile(this.getResources(), this.gameScreen.getGame().getRenderer(), this.getWidgetFactory(), tile.getId()));
                // Only land tiles get a resource drawn at build time.
                if (board.getSurface(tile) == TileMap.TileData.Surface.LAND) {
                    CollectionsKt.last(this.tileObjects).setResource(board.getResource(tile), board.getClimate(tile));
                }

                CollectionsKt.last(this.tileObjects).updateEdges(tile);
                // Each building view sits 15 below the y of its ground view.
                CollectionsKt.last(this.tileObjects).setPosition(CollectionsKt.last(this.tileViews).getX(), CollectionsKt.last(this.tileViews).getY() - 15.0F);
            }
        }

        // The cursor is added first, then the ground views in ascending y, then the building views
        // in ascending y. The lists themselves keep grid order, so lookups by index still work.
        this.addView(this.cursorView);
        List<BoardTile> sortedTiles = CollectionsKt.toMutableList(CollectionsKt.sortedWith(this.tileViews, new TileViewYComparator<BoardTile>()));
        for (BoardTile t : new ArrayList<BoardTile>(sortedTiles)) {
            this.addView(t);
        }

        List<BuildingTile> sortedObjects = CollectionsKt.toMutableList(CollectionsKt.sortedWith(this.tileObjects, new TileObjYComparator<BuildingTile>()));
        for (BuildingTile tileObject : new ArrayList<BuildingTile>(sortedObjects)) {
            if (tileObject != null) {
                this.addView(tileObject);
            }
        }

        this.centerCamera();
    }

    @Override
    public void onPlayerChanged(PlayerState currentPlayer) {
        GameListener.DefaultImpls.onPlayerChanged(this, currentPlayer);
    }

    @Override
    public void onBoardEvent(PlayerState currentPlayer, TileMap.TileData.Surface type, TileMap.TileData.Climate climate, TileMap.TileData.Resource resource, TileMap.TileData.Terrain terrain, TileMap.TileData.UnitType unit, TileMap.TileData.Building building, Integer stockade, Integer dockLevel, Integer takeoverTurns, PlayerState owner, PlayerState occupant, int tileId, boolean ownShip, boolean noActionsLeft, boolean canRepairAnywhere, boolean hasFlagship, TileMap.TileData.Collectible collectible) {
        GameListener.DefaultImpls.onTileTriggered(this, currentPlayer, type, climate, resource, terrain, unit, building, stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip, noActionsLeft, canRepairAnywhere, hasFlagship, collectible);
    }

    /**
     * Updates a building view only when its tile is visible. The colour index is null for an
     * unowned building, and the pulse is restarted to draw attention to it.
     */
    @Override
    public void onBuildingPlaced(PlayerState currentPlayer, TileMap board, Building buildingObject) {
        BuildingTile tileObject = this.tileObjects.get(buildingObject.getPos().getId());
        if (this.perspective.isVisible(tileObject.getTileIndex())) {
            PlayerState owner = buildingObject.getOwner();
            PlayerState.Faction faction;
            Integer colorIndex;
            if (owner != null && (faction = owner.getFaction()) != null) {
                colorIndex = faction.getIndex();
            } else {
                colorIndex = null;
            }

            tileObject.setBuilding(colorIndex, buildingObject.getType(), buildingObject.getLevel(), buildingObject.getSupplies());
            tileObject.restartPulse();
        }

    }

    @Override
    public void onBuildingChanged(PlayerState currentPlayer, TileMap board, Building buildingObject, int level, Ship lastBuiltUnit) {
        BuildingTile tileObject = this.tileObjects.get(buildingObject.getPos().getId());
        // A ship just built next to the building is turned to face it. Its facing is the neighbour
        // index whose tile is the building's tile.
        if (lastBuiltUnit != null) {
            ShipSprite view = this.findUnitView(lastBuiltUnit.getId());
            for (IndexedValue<HexTile> side : CollectionsKt.withIndex(lastBuiltUnit.getPos().getNeighbors())) {
                if (Intrinsics.areEqual(side.getValue(), buildingObject.getPos())) {
                    if (view != null) {
                        view.setFacing(side.getIndex());
                    }

                    break;
                }
            }
        }

        if (this.perspective.isVisible(buildingObject.getPos().getId())) {
            PlayerState owner = buildingObject.getOwner();
            PlayerState.Faction faction;
            Integer colorIndex;
            if (owner != null && (faction = owner.getFaction()) != null) {
                colorIndex = faction.getIndex();
            } else {
                colorIndex = null;
            }

            // The new level passed in is used for the building, while the flag uses the building
            // object's own level.
            tileObject.setBuilding(colorIndex, buildingObject.getType(), level, buildingObject.getSupplies());
            if (buildingObject.getOwner() != null) {
                tileObject.setFlag(currentPlayer.getFaction().getColor(), buildingObject.getType(), buildingObject.getLevel());
            }

            tileObject.setResource(board.getResource(buildingObject.getPos()), board.getClimate(buildingObject.getPos()));
            // Refreshes every tile and every ship's visibility before the camera pans to the
            // building.
            this.refreshTiles(board);
            this.focusOn(this.tileViews.get(buildingObject.getPos().getId()).getCenterX(), this.tileViews.get(buildingObject.getPos().getId()).getCenterY());
        }

    }

    /**
     * Turns the spawned ship toward its building. The flag and the pan happen only when the
     * building's tile is visible, but the full refresh runs either way. Nothing happens when the
     * ship has no sprite.
     */
    @Override
    public void onBuildingUnitSpawned(PlayerState currentPlayer, TileMap board, Building buildingObject, Ship unit) {
        ShipSprite view = this.findUnitView(unit.getId());
        if (view != null) {
            for (IndexedValue<HexTile> side : CollectionsKt.withIndex(unit.getPos().getNeighbors())) {
                if (Intrinsics.areEqual(side.getValue(), buildingObject.getPos())) {
                    view.setFacing(side.getIndex());
                    break;
                }
            }

            BuildingTile tileObject = this.tileObjects.get(buildingObject.getPos().getId());
            if (this.perspective.isVisible(buildingObject.getPos().getId())) {
                if (buildingObject.getOwner() != null) {
                    tileObject.setFlag(currentPlayer.getFaction().getColor(), buildingObject.getType(), buildingObject.getLevel());
                }

                this.focusOn(this.tileViews.get(buildingObject.getPos().getId()).getCenterX(), this.tileViews.get(buildingObject.getPos().getId()).getCenterY());
            }

            this.refreshTiles(board);
        }

    }

    @Override
    public void onUnitPlaced(PlayerState currentPlayer, TileMap board, Ship unitObject) {
        PlayerState owner = unitObject.getOwner();
        // An unowned ship counts as active when its sprite is created.
        boolean ownerActive = owner != null ? owner.isActive() : true;
        ShipSprite view = new ShipSprite(this.gameScreen.getBoardGame().getDisplay(), this.gameScreen.getBoardGame().getRenderer(), this.getWidgetFactory(), unitObject.getType(), unitObject.getPos().getId(), this, ownerActive, unitObject.getId());
        view.moveToTile(this.tileViews.get(view.getActualTileID()));
        if (unitObject.getOwner() != null) {
            view.setFlagColor(unitObject.getOwner().getFaction().getColor());
        }

        this.unitViews.add(view);
        this.addView(view);
        // If the scene is already shown, it is exited and entered again, the same step
        // removeUnitView takes after removing a view.
        if (this.isActive()) {
            this.onExit();
            this.onEnter();
        }

        if (!currentPlayer.isActive()) {
            this.deselectTile();
        }

        // A ship that lands on flotsam collects it here, which triggers the sinking animation and
        // the pickup message.
        this.placeUnitOnTile(view, unitObject.getPos().getId());
        if (this.perspective.isVisible(unitObject.getPos().getId())) {
            view.setActive(true);
            this.focusOn(this.tileViews.get(view.getActualTileID()).getCenterX(), this.tileViews.get(view.getActualTileID()).getCenterY());
            this.refreshTiles(board);
        } else {
            view.setActive(false);
            view.stopActions();
        }

    }

    /**
     * Turns the path into sprite waypoints: each tile centre minus half the sprite's width, and 6
     * below the centre. Every building view on the path is pinned. The camera follows only when
     * the unit's tile is visible.
     */
    @Override
    public void onUnitPathChosen(PlayerState currentPlayer, TileMap board, Ship unitObject, List<Integer> path) {
        ShipSprite unitView = this.findUnitView(unitObject.getId());
        if (unitView != null) {
            unitView.setActualTileID(unitObject.getPos().getId());
            int startTileId = unitObject.getPos().getId();
            // collectionSizeOrDefault only pre-sizes the list; 10 is the capacity used when the
            // size is unknown.
            List<Vector2> points = new ArrayList<Vector2>(CollectionsKt.collectionSizeOrDefault(path, 10));
            for (int tileId : path) {
                points.add(new Vector2(this.tileViews.get(tileId).getCenterX() - unitView.getHalfWidth(), this.tileViews.get(tileId).getCenterY() - 6.0F));
            }

            unitView.addPath(points, path);
            for (int tileId : path) {
                this.tileObjects.get(tileId).pin();
            }

            if (this.perspective.isVisible(startTileId)) {
                if (unitObject.getOwner() != null) {
                    PlayerState owner = unitObject.getOwner();
                    if (!owner.isActive()) {
                        this.gameScreen.selectUnitTarget(unitView, unitObject);
                        this.refreshTiles(board);
                    }
                }

                this.focusOn(this.tileViews.get(unitView.getActualTileID()).getCenterX(), this.tileViews.get(unitView.getActualTileID()).getCenterY());
            }
        }

    }

    @Override
    public void onScoreChanged(PlayerState player, Balance.Action score) {
        GameListener.DefaultImpls.onScoreChanged(this, player, score);
    }

    @Override
    public void onResourcesChanged(PlayerState player, List<Building> resBuildings, TileMap board) {
        GameListener.DefaultImpls.onResourcesChanged(this, player, resBuildings, board);
    }

    @Override
    public void onBoardChanged(TileMap board) {
        this.refreshTiles(board);
    }

    /**
     * Unlocks every sprite. When the player is not active, sprites on tiles occupied by another
     * slot are raised if the tile is shown and deactivated if it is not, while the player's own
     * sprites are reactivated without actions and raised. A null or hidden focusTile leaves the
     * camera where it is.
     */
    @Override
    public void onTurnStarted(TileMap board, PlayerState player, Integer focusTile) {
        for (ShipSprite view : this.unitViews) {
            view.unlock();
        }

        if (!player.isActive()) {
            for (ShipSprite view : this.unitViews) {
                Integer ownerSlot = this.perspective.getOccupantSlot(view.getActualTileID());
                int slot = player.getSlot();
                if (ownerSlot == null || ownerSlot.intValue() != slot) {
                    if (this.perspective.isShown(view.getActualTileID())) {
                        view.setRaised(true);
                        continue;
                    }

                    view.deactivate();
                    continue;
                }

                if (!view.isActive()) {
                    view.setActive(true);
                    view.stopActions();
                }

                view.setRaised(true);
            }
        }

        this.refreshTiles(board);
        if (focusTile != null) {
            if (this.perspective.isVisible(focusTile.intValue())) {
                this.focusOn(this.tileViews.get(focusTile.intValue()).getCenterX(), this.tileViews.get(focusTile.intValue()).getCenterY());
            }
        }

    }

    /**
     * Moves the sprite far off screen before it is removed from the scene, then takes it out of
     * unitViews last.
     */
    public final void removeUnitView(ShipSprite unitView) {
        unitView.setPosition(-9999.0F, -9999.0F);
        this.removeView(unitView);
        if (this.isActive()) {
            this.onExit();
            this.onEnter();
        }

        this.unitViews.remove(unitView);
    }

    /**
     * When the tile holds flotsam, it sinks. A message shows the amount for wood, cloth or flag
     * unless the sprite is remote; other types get no message.
     */
    public final void placeUnitOnTile(ShipSprite view, int tileID) {
        BuildingTile tileObject = this.tileObjects.get(tileID);
        if (tileObject.hasFlotsam()) {
            TileMap.TileData.Collectible type = tileObject.getFlotsamType();
            tileObject.startSinking();
            if (!view.isRemote()) {
                switch (type) {
                    case FLOTSAM_WOOD: {
                        this.gameScreen.showMessage("+" + tileObject.getFlotsamAmount() + " Wood!", this.tileViews.get(tileID));
                        break;
                    }
                    case FLOTSAM_CLOTH: {
                        this.gameScreen.showMessage("+" + tileObject.getFlotsamAmount() + " Cloth!", this.tileViews.get(tileID));
                        break;
                    }
                    case FLOTSAM_FLAG: {
                        this.gameScreen.showMessage("+" + tileObject.getFlotsamAmount() + " Flag!", this.tileViews.get(tileID));
                        break;
                    }
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Reuses the tile-centre bounds from centerCamera but keeps only their minimum corner. The
     * size becomes 1.6 view widths by the view height plus the smallest y, and the cursor is
     * spread over that area.
     */
    public final void focusCameraOn(Integer tileID) {
        Rectangle boundingBox = new Rectangle(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
        for (BoardTile t : this.tileViews) {
            if (t.getCenterX() < boundingBox.x) {
                boundingBox.setX(t.getCenterX());
            }

            if (t.getCenterY() < boundingBox.y) {
                boundingBox.setY(t.getCenterY());
            }

            if (t.getCenterX() > boundingBox.width) {
                boundingBox.setWidth(t.getCenterX());
            }

            if (t.getCenterY() > boundingBox.height) {
                boundingBox.setHeight(t.getCenterY());
            }
        }

        Vector2 cameraBefore = new Vector2(this.gameScreen.getBoardGame().getRenderer().getCameraX(), this.gameScreen.getBoardGame().getRenderer().getCameraY());
        boundingBox.setSize(this.getResources().getViewWidth() * 1.6F, this.getResources().getViewHeight() + boundingBox.y);
        this.cursorView.setArea(boundingBox);
        // focusOn followed at once by stopFocus makes an instant jump: stopFocus puts the camera
        // straight on the target.
        this.focusOn(this.cursorView.getCenterX(), this.cursorView.getCenterY());
        this.stopFocus();
        // cameraShift records only the first jump, the one to the cursor's centre; the cursor is
        // then moved back by that shift, converted into view units.
        Vector2 cameraShift = new Vector2(this.gameScreen.getBoardGame().getRenderer().getCameraX(), this.gameScreen.getBoardGame().getRenderer().getCameraY());
        cameraShift.sub(cameraBefore);
        if (tileID != null) {
            if (this.perspective.isVisible(tileID.intValue())) {
                this.focusOn(this.tileViews.get(tileID.intValue()).getCenterX(), this.tileViews.get(tileID.intValue()).getCenterY());
                this.stopFocus();
                // keep the cursor in place on screen after the camera jump
                this.cursorView.moveBy(new Vector2(-cameraShift.x / this.getResources().getScale(), -cameraShift.y / this.getResources().getScale()));
            }
        }

    }

    @Override
    public void onFactionsChanged(List<? extends PlayerState.Faction> players) {
        GameListener.DefaultImpls.onFactionsChanged(this, players);
    }

    /**
     * Preview mode hides every tile, building and ship and leaves only the cursor active. Leaving
     * preview refreshes everything from the perspective.
     */
    public final void setPreviewMode(boolean preview, TileMap board) {
        if (!preview) {
            this.refreshTiles(board);
            this.cursorView.stopActions();
        } else {
            for (IndexedValue<BoardTile> tile : CollectionsKt.withIndex(this.tileViews)) {
                tile.getValue().setActive(false);
                this.tileObjects.get(tile.getIndex()).setActive(false);
            }

            for (ShipSprite view : this.unitViews) {
                view.setActive(false);
            }

            this.cursorView.setActive(true);
            this.cursorView.stopActions();
        }

    }

    @Override
    public void onVisibilityChanged(boolean techTreeOpen, TileMap board, PlayerState player) {
        GameListener.DefaultImpls.onVisibilityChanged(this, techTreeOpen, board, player);
    }

    @Override
    public boolean dispatchTouchDown(float x, float y) {
        return this.scroller.touchDown(x, y);
    }

    /**
     * Every tile starts hidden, unfaded and lowered, and every ship hidden and still, until
     * refreshTiles or playIntro runs. Completing moveIconPulseOut right away sets the move icon to
     * its faded state.
     */
    @Override
    public void onShow() {
        super.onShow();
        for (IndexedValue<BoardTile> tile : CollectionsKt.withIndex(this.tileViews)) {
            tile.getValue().setActive(false);
            this.tileObjects.get(tile.getIndex()).setActive(false);
            tile.getValue().setFaded(false);
            this.tileObjects.get(tile.getIndex()).animateRise(false);
        }

        for (ShipSprite view : this.unitViews) {
            view.setActive(false);
            view.stopActions();
        }

        this.setAttackHighlight(false);
        this.moveIconPulseOut.completeIfRunning();
    }

    /**
     * Takes the marker off every sprite, then gives it to each sprite standing on tileId. The
     * highlight turns on only when such a sprite exists.
     */
    public final void selectUnitTile(int tileId) {
        for (ShipSprite view : this.unitViews) {
            if (view.getLabel() != null) {
                view.setLabel(null);
            }

            if (view.getActualTileID() == tileId) {
                view.setLabel(this.unitSelectedSprite);
                this.setMoveHighlight(true);
            }
        }

        this.gameScreen.getBoardGame().getRenderer().refresh();
    }

    /**
     * When an owned ship acts and its owner is not active, its targets are cleared and its sprite
     * is locked. The selection is dropped if that sprite carried the marker.
     */
    @Override
    public void onUnitActed(Ship ship) {
        ShipSprite view = this.findUnitView(ship.getId());
        if (view != null && ship.getOwner() != null) {
            PlayerState owner = ship.getOwner();
            if (!owner.isActive()) {
                this.clearAttackTargets();
                view.lock();
                if (view.getLabel() != null) {
                    this.deselectTile();
                }
            }
        }

    }

    @Override
    public void onPlayerDefeated(PlayerState currentPlayer) {
        GameListener.DefaultImpls.onPlayerDefeated(this, currentPlayer);
    }

    @Override
    public void onGameEnded(TileMap board) {
        this.refreshTiles(board);
    }

    /**
     * Removes sprites whose unit id is missing from the list of ships still afloat.
     */
    @Override
    public void onShipsAfloat(List<Ship> list) {
        List<Integer> ids = new ArrayList<Integer>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Ship unit : list) {
            ids.add(unit.getId());
        }

        // The sprites to remove are collected first because removeUnitView changes unitViews,
        // which cannot be modified while it is being iterated.
        List<ShipSprite> ghosts = new ArrayList<ShipSprite>();
        for (ShipSprite view : this.unitViews) {
            if (!ids.contains(view.getUnitId())) {
                ghosts.add(view);
            }
        }

        for (ShipSprite ghost : ghosts) {
            GameApp.LOG.warn("removing ghost ship: tileid " + ghost.getActualTileID() + ", unitid " + ghost.getUnitId());
            this.removeUnitView(ghost);
        }

    }

    @Override
    public boolean dispatchTouchDragged(float x, float y) {
        return this.scroller.touchDragged(x, y);
    }

    @Override
    public void onHide() {
        super.onHide();
        for (IndexedValue<BoardTile> tile : CollectionsKt.withIndex(this.tileViews)) {
            tile.getValue().stopActions();
            this.tileObjects.get(tile.getIndex()).stopActions();
        }

        for (ShipSprite view : this.unitViews) {
            view.stopActions();
        }

    }

    /**
     * Marks a tile as a current move target: it shows the move icon and is not flagged as stale.
     */
    public final void showTileMoveIcon(int tileId) {
        this.tileObjects.get(tileId).setOverlay(this.moveIcon);
        this.tileObjects.get(tileId).setHighlighted(false);
    }

    /**
     * Rebuilds the target borders. Stale tiles, the ones clearAttackTargets flagged as
     * highlighted, lose their overlay and borders. Tiles without an overlay lose their borders.
     * Marked tiles get a border piece on each side that does not touch another current target, and
     * every marked tile shares the same six sprites.
     */
    public final void updateTileBorders(TileMap board) {
        for (BuildingTile tileObject : this.tileObjects) {
            if (tileObject.isHighlighted()) {
                tileObject.setOverlay(null);
                for (IndexedValue<IconActor> corner : ArraysKt.withIndex(tileObject.getCornerSprites())) {
                    tileObject.getCornerSprites()[corner.getIndex()] = null;
                }

                tileObject.setHighlighted(false);
                continue;
            }

            if (tileObject.getOverlay() == null) {
                for (IndexedValue<IconActor> corner : ArraysKt.withIndex(tileObject.getCornerSprites())) {
                    tileObject.getCornerSprites()[corner.getIndex()] = null;
                }
                continue;
            }

            HexTile hexTile = board.getGrid().getTile(tileObject.getTileIndex());
            // a border is drawn on each side that does not face another marked tile
            for (IndexedValue<HexTile> side : CollectionsKt.withIndex(hexTile.getNeighbors())) {
                HexTile neighbor = side.getValue();
                // A neighbour still flagged as stale does not count as a target, even if the loop
                // has not cleared it yet.
                if (neighbor != null && this.tileObjects.get(neighbor.getId()).getOverlay() != null && !this.tileObjects.get(neighbor.getId()).isHighlighted()) {
                    this.tileObjects.get(tileObject.getTileIndex()).getCornerSprites()[side.getIndex()] = null;
                    continue;
                }

                this.tileObjects.get(tileObject.getTileIndex()).getCornerSprites()[side.getIndex()] = this.moveBorderSprites[side.getIndex()];
            }
        }

        this.setAttackHighlight(true);
    }

    /**
     * The fling scroller gets the touch first. Otherwise the first tile whose hitTest passes is
     * bounced and pulsed, the first sprite on it plays its actions, and the camera pans to it. A
     * touch outside every tile ends the selection with null. The method always returns true.
     */
    @Override
    public boolean dispatchTouchUp(float x, float y) {
        if (this.scroller.touchUp(x, y)) {
            return true;
        } else {
            Iterator<IndexedValue<BoardTile>> iterator = CollectionsKt.withIndex(this.tileViews).iterator();

            IndexedValue<BoardTile> hit;
            do {
                if (!iterator.hasNext()) {
                    GameApp.LOG.info("clicked outside map");
                    this.gameScreen.endSelection(null);
                    return true;
                }

                hit = iterator.next();
            } while (!hit.getValue().hitTest(x, y));

            hit.getValue().restartBounce();
            this.tileObjects.get(hit.getIndex()).restartPulse();
            for (ShipSprite view : this.unitViews) {
                if (view.getActualTileID() == hit.getValue().getTileIndex()) {
                    view.playActions();
                    break;
                }
            }

            this.focusOn(hit.getValue().getCenterX(), hit.getValue().getCenterY());
            this.gameScreen.endSelection(hit.getValue().getTileIndex());
            return true;
        }
    }

    @Override
    public void build() {
        this.scroller.update();
        this.moveIconPulseIn.update();
        this.moveIconPulseOut.update();
        this.selectionPulseIn.update();
        this.selectionPulseOut.update();
        // The border pieces copy the move icon's alpha each frame, so they fade in and out with
        // it.
        for (IconActor sprite : this.moveBorderSprites) {
            sprite.setAlpha(this.moveIcon.getAlpha());
        }

        this.updateFocusAnimation();
    }

    public final boolean isVisibleTile(int tileID) {
        return this.perspective.isVisible(tileID);
    }

    public final BoardTile getTileView(int id) {
        return this.tileViews.get(id);
    }

    /**
     * Stops the animations of tiles and buildings that are still inactive, so only the active ones
     * play.
     */
    public final void playIntro() {
        for (IndexedValue<BoardTile> v : CollectionsKt.withIndex(this.tileViews)) {
            if (!v.getValue().isActive()) {
                v.getValue().stopActions();
            }

            if (!this.tileObjects.get(v.getIndex()).isActive()) {
                this.tileObjects.get(v.getIndex()).stopActions();
            }
        }

    }

    /**
     * Hides the selection marker and resets the idle counters.
     */
    public final void deselectTile() {
        this.setMoveHighlight(false);
        this.idleFrames = 0;
        this.idleOffset = 0.0F;
    }

    /**
     * Flags every tile that has an overlay as stale, so the next updateTileBorders clears it, and
     * fades the move icon out.
     */
    public final void clearAttackTargets() {
        for (BuildingTile tileObject : this.tileObjects) {
            if (tileObject.getOverlay() != null) {
                tileObject.setHighlighted(true);
            }
        }

        this.setAttackHighlight(false);
    }

    /**
     * Does nothing unless a pan is running. Otherwise it puts the camera on the pan target and
     * resets the speed for the next pan.
     */
    public final void stopFocus() {
        if (this.focusing) {
            this.focusing = false;
            this.focusSpeed = 0.2F;
            this.gameScreen.getGame().getRenderer().setCameraPosition((int) this.focusTargetX, (int) this.focusTargetY);
        }

    }

    public final GamePresenter getGameScreen() {
        return this.gameScreen;
    }

    public BoardView(int id, GamePresenter parent) {
        super(id, parent);
        this.gameScreen = parent;
        this.cursorView = new SparkEffect(this.getResources(), this.gameScreen.getBoardGame().getRenderer(), this.getWidgetFactory());
        this.tileViews = new ArrayList<BoardTile>();
        this.tileObjects = new ArrayList<BuildingTile>();
        this.unitViews = new ArrayList<ShipSprite>();
        this.scroller = new FlingScroller(this.getScreen().getGame().getDisplay(), this.getScreen().getGame().getRenderer(), this.getScreen().getGame().getInput());
        this.focusDuration = 30;
        this.unitSelectedSprite = this.getWidgetFactory().createIcon("unit_selected");
        this.selectionPulseIn = new YoyoTween(this.unitSelectedSprite, true);
        this.selectionPulseOut = new YoyoTween(this.unitSelectedSprite, false);
        this.moveIcon = this.getWidgetFactory().createIcon("ui_action_icon_move2");
        // The six border pieces are middle, top side, bottom side, middle, bottom side and top
        // side. Flipping pieces 1 and 2 horizontally makes them mirror pieces 5 and 4.
        this.moveBorderSprites = new IconActor[]{this.getWidgetFactory().createIcon("tile_move_border_middle"), this.getWidgetFactory().createIcon("tile_move_border_side_top"), this.getWidgetFactory().createIcon("tile_move_border_side_bottom"), this.getWidgetFactory().createIcon("tile_move_border_middle"), this.getWidgetFactory().createIcon("tile_move_border_side_bottom"), this.getWidgetFactory().createIcon("tile_move_border_side_top")};
        this.moveIconPulseIn = new YoyoTween(this.moveIcon, true);
        this.moveIconPulseOut = new YoyoTween(this.moveIcon, false);
        this.attackHighlightOn = true;
        this.moveBorderSprites[1].setFlip(true, false);
        this.moveBorderSprites[2].setFlip(true, false);
    }
}
