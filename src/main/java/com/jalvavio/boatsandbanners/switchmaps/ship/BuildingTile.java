/*
 * Draws one 62x62 hex board tile as a stack of sprites: edges, borders, corner sprites, an
 * overlay, a stockade pair, a resource, a building with a waving flag, and floating flotsam. The
 * setters setBuilding, setResource, setFlotsam, updateEdges and updateBorders create sprites from
 * the widget factory. When no rise animation is running, they copy the rise level into each
 * content sprite's mask alpha. setPosition and the pulse tween place every sprite at fixed offsets
 * from the tile, and draw paints them back to front. fireActions is the per-tick driver: it
 * advances the rise and pulse tweens, fades a collapsing stockade, steps the flag wave and fades
 * sinking flotsam.
 */
package com.jalvavio.boatsandbanners.switchmaps.ship;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.player.VisibilityCache;
import com.jalvavio.boatsandbanners.boardview.BoardView;
import com.jalvavio.core.GameApp;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.TweenListener;
import com.jalvavio.ui.tween.YoyoTween;
import com.jalvavio.hex.HexTile;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.Ref;

public final class BuildingTile extends Widget {

    private final WidgetFactory spriteFactory;
    private final int tileIndex;
    /**
     * Each list has six slots indexed by hex side 0 to 5, and a null slot means no sprite on that
     * side. Every read uses get(side), so these lists depend on the six nulls the constructor
     * adds.
     */
    private final ArrayList<IconActor> borders;
    private final ArrayList<IconActor> edges;
    /**
     * Tweens the mask alpha of all content sprites toward its level. The setters read getLevel()
     * so that newly created sprites match a finished rise.
     */
    private final RiseAnimation rise;
    private final Tween pulse;
    private IconActor resourceSprite;
    private IconActor buildingSprite;
    private MaskedAnimatedSprite flag;
    private IconActor stockade;
    private IconActor stockadeFront;
    /**
     * Compared in setBuilding to skip rebuilds. Variant 1 adds the stockade pair to a BASE and
     * picks the "_v2" dock art.
     */
    private int variant;
    private IconActor overlay;
    private boolean highlighted;
    private Color color;
    private boolean flagWaving;
    /**
     * Wave timing: a negative waveCountdown is a pause, and it counts up once per tick. Whenever
     * it is positive and a multiple of waveInterval, the flag advances one frame.
     */
    private int waveCountdown;
    private int waveInterval;
    private int waveFrame;

    public BuildingTile(Resources res, Renderer render, WidgetFactory widgetFactory, int tileIndex) {
        super(res, render);
        spriteFactory = widgetFactory;
        this.tileIndex = tileIndex;
        borders = new ArrayList<>();
        edges = new ArrayList<>();
        rise = new RiseAnimation(this, this);
        pulse = new Tween(this);

        // Eight ticks: onProgress switches from the lower to the higher offset at tick 4.
        pulse.setDuration(8);
        pulse.setListener(new TweenListener() {
            public BuildingTile tile;
            private float startY;
            private float startHeight;

            @Override
            public void onComplete() {
                // Puts the sprites back at the Y captured in onStart, undoing the last half-unit
                // offset. ready is false for a dock, so the building and flag are left in place.
                tile.positionSprites(tile.getX(), startY, ready);
            }

            @Override
            public void onProgress(float timePassed) {
                // Sprites sit half a unit lower for the first ticks, then half a unit higher
                if (timePassed < 4) {
                    // tile.getY() is the widget's own Y, which positionSprites never changes, so
                    // each tick sets an absolute offset of ±0.5 rather than adding to the previous
                    // one.
                    tile.positionSprites(tile.getX(), tile.getY() - 0.5F, ready);
                } else {
                    tile.positionSprites(tile.getX(), tile.getY() + 0.5F, ready);
                }
            }

            @Override
            public void onStart(Widget widget) {
                // onProgress and onComplete use tile, so they depend on onStart having run first.
                this.tile = (BuildingTile) widget;
                // Saved so onComplete can restore the resting height after the last offset tick.
                startY = widget.getY();
                startHeight = widget.getHeight();
            }
        });
        setMainAction(new YoyoTween(this, true));
        setDeactivateAction(new YoyoTween(this, false));

        // One slot per hex side
        for (int side = 0; side < 6; side++) {
            // The six nulls make get(side) and set(side, …) valid for sides 0 to 5 before any
            // sprite exists; without them these calls would throw IndexOutOfBoundsException.
            borders.add(null);
            edges.add(null);
            layerIds.add(-1);
        }
        // The fixed sprite offsets used in positionSprites and layoutCorners assume this 62x62
        // area.
        setSize(62.0F, 62.0F);
        // Java negates first and then divides toward zero. For example, random gives 251, so the
        // countdown is -251/2 = -125 and the first wave step comes at least 125 ticks later.
        waveCountdown = -MathUtils.random(200, 300) / 2;
        waveInterval = MathUtils.random(10, 15);
        // flotsamType is declared further down; it starts as NONE until setFlotsam sets a type.
        flotsamType = TileData.Collectible.NONE;
    }


    public final void playHit(boolean enabled) {

    }

    @Override
    public void setAlpha(float alpha) {
        // Passes the widget alpha down to every child sprite that exists, since each sprite draws
        // with its own alpha.
        super.setAlpha(alpha);
        for (IconActor edge : edges)
            if (edge != null)
                edge.setAlpha(alpha);

        for (IconActor border : borders)
            if (border != null)
                border.setAlpha(alpha);

        if(resourceSprite != null) resourceSprite.setAlpha(alpha);
        if(stockade != null) stockade.setAlpha(alpha);
        if(stockadeFront != null) stockadeFront.setAlpha(alpha);
        if(resourceSprite != null) resourceSprite.setAlpha(alpha);

        if(flag != null) flag.setAlpha(alpha);
        if(buildingSprite != null) buildingSprite.setAlpha(alpha);

        // Flotsam is skipped while sinking so that this call does not undo the per-tick fade
        // applied in fireActions.
        if(!sinking) {
            if(flotsam != null) flotsam.setAlpha(alpha);
        }
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);

        // Passing true moves the building and flag along with the widget; only the pulse may hold
        // them still.
        positionSprites(x, y, true);
    }

    /**
     * Offsets are in units from the bottom-left of the 62x62 tile. With moveBuilding false, the
     * building sprite and flag stay where they are, so a tile that isn't ready (a dock) keeps them
     * still during the pulse.
     */
    private void positionSprites(float x, float y, boolean moveBuilding) {
        // Centres the flotsam on getCenterX(), which comes from the widget's current position, not
        // from x, and sets it 24 units above y.
        if(flotsam != null) flotsam.setCenterX(getCenterX());
        if(flotsam != null) flotsam.setY(y + 24);

        if(stockade != null) stockade.setPosition(x, y + 0);
        if(stockadeFront != null) stockadeFront.setPosition(x, y + 0);

        if(resourceSprite != null) resourceSprite.setPosition(x, y + 0);
        if (moveBuilding) {
            if(buildingSprite != null) buildingSprite.setPosition(x, y + 0);
        }
        if (moveBuilding) {
            if(flag != null) flag.setPosition(x + 42, y + 30);
        }

        // Border offsets per side: sides 0 and 3 share x+16 at the top (y+47) and bottom (y+15),
        // sides 1 and 2 sit at x+46, and sides 4 and 5 at x-1.
        if(borders.get(0) != null) borders.get(0).setPosition(x + 15 + 1, y + 47);
        if(borders.get(1) != null) borders.get(1).setPosition(x + 46 + 0, y + 32 - 1);
        if(borders.get(2) != null) borders.get(2).setPosition(x + 46 + 0, y + 15);
        if(borders.get(3) != null) borders.get(3).setPosition(x + 15 + 1, y + 15);
        if(borders.get(4) != null) borders.get(4).setPosition(x - 1, y + 15);
        if(borders.get(5) != null) borders.get(5).setPosition(x - 1, y + 32 - 1);

        // Edges use nearly the same offsets as the borders, shifted by one unit on some sides.
        if(edges.get(0) != null) edges.get(0).setPosition(x + 16, y + 48);
        if(edges.get(1) != null) edges.get(1).setPosition(x + 45 + 1, y + 32);
        if(edges.get(2) != null) edges.get(2).setPosition(x + 45 + 1, y + 15);
        if(edges.get(3) != null) edges.get(3).setPosition(x + 16, y + 15);
        if(edges.get(4) != null) edges.get(4).setPosition(x - 2, y + 15);
        if(edges.get(5) != null) edges.get(5).setPosition(x - 2, y + 32);

        // Runs after every edge has been placed at an absolute position, so moveY(-1) is applied
        // once per call and does not pile up.
        for (IconActor edge : edges)
            if (edge != null)
                edge.moveY(-1);
    }

    /**
     * Corner sprites and the overlay are positioned here, not in positionSprites, and draw calls
     * this first. Sprites supplied through setOverlay or getCornerSprites therefore follow the
     * tile's current position without a setPosition call. Corner offsets match the border offsets
     * per side.
     */
    private void layoutCorners() {
        if(overlay != null) overlay.setPosition(getX(), getY() + 15);
        if(cornerSprites[0] != null) cornerSprites[0].setPosition(getX() + 15 + 1, getY() + 47);
        if(cornerSprites[1] != null) cornerSprites[1].setPosition(getX() + 46 + 0, getY() + 32 - 1);
        if(cornerSprites[2] != null) cornerSprites[2].setPosition(getX() + 46 + 0, getY() + 15);
        if(cornerSprites[3] != null) cornerSprites[3].setPosition(getX() + 15 + 1, getY() + 15);
        if(cornerSprites[4] != null) cornerSprites[4].setPosition(getX() - 1, getY() + 15);
        if(cornerSprites[5] != null) cornerSprites[5].setPosition(getX() - 1, getY() + 32 - 1);
    }

    public final void setFlag(Color color, TileData.Building building, int orientation) {
        // The flag is created once, and only for buildings other than NONE and DOCK. Later calls
        // only change its tint and the stored colour.
        if (flag == null && building != TileData.Building.NONE && building != TileData.Building.DOCK) {
            buildingSpriteName(building, orientation, variant);

            flag = spriteFactory.createAnimation("building_base_flag", 1, 8);
            if(flag != null) flag.applyMask();
            // Frame 7 is the rest frame: the wave cycle in fireActions steps through frames 1 to 7
            // and stays on 7 during its pause.
            if(flag != null) flag.setFrame(7);

            flagWaving = true;
        }
        // color must be non-null, since its channels are read here.
        if(flag != null) flag.setTint(color.r, color.g, color.b);

        this.color = color;
    }

    public final boolean hasFlotsam() {
        return flotsam != null;
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        // Repositions corners and the overlay before anything is drawn so they match this frame's
        // position.
        layoutCorners();

        // Sides 0, 1 and 5 (the upper offsets) are drawn first so the tile contents cover them.
        // Sides 2, 3 and 4 are drawn last, over the contents.
        if(edges.get(0) != null) edges.get(0).drawIfVisible(batch);
        if(edges.get(1) != null) edges.get(1).drawIfVisible(batch);
        if(edges.get(5) != null) edges.get(5).drawIfVisible(batch);
        if(overlay != null) overlay.drawIfVisible(batch);

        if(borders.get(0) != null) borders.get(0).drawIfVisible(batch);
        if(borders.get(1) != null) borders.get(1).drawIfVisible(batch);
        if(borders.get(5) != null) borders.get(5).drawIfVisible(batch);
        if(cornerSprites[0] != null) cornerSprites[0].drawIfVisible(batch);
        if(cornerSprites[1] != null) cornerSprites[1].drawIfVisible(batch);
        if(cornerSprites[5] != null) cornerSprites[5].drawIfVisible(batch);
        if(stockade != null) stockade.drawIfVisible(batch);
        // Each masked sprite draws its mask right after itself, so the mask applies to that layer
        // before the next one is drawn.
        if(stockade != null) stockade.drawMask(batch);
        if(resourceSprite != null) resourceSprite.drawIfVisible(batch);
        if(resourceSprite != null) resourceSprite.drawMask(batch);

        if(buildingSprite != null) buildingSprite.drawIfVisible(batch);
        if(buildingSprite != null) buildingSprite.drawMask(batch);

        // The stockade back is drawn before the resource and building, and the front after them,
        // so the building appears inside the stockade.
        if(stockadeFront != null) stockadeFront.drawIfVisible(batch);
        if(stockadeFront != null) stockadeFront.drawMask(batch);

        if(flag != null) flag.drawIfVisible(batch);
        if(flag != null) flag.drawMask(batch);

        if(flotsam != null) flotsam.drawIfVisible(batch);
        if(flotsam != null) flotsam.drawMask(batch);

        // Lower-side borders, corners and edges go on top of the building, flag and flotsam.
        if(borders.get(2) != null) borders.get(2).drawIfVisible(batch);
        if(borders.get(3) != null) borders.get(3).drawIfVisible(batch);
        if(borders.get(4) != null) borders.get(4).drawIfVisible(batch);

        if(cornerSprites[2] != null) cornerSprites[2].drawIfVisible(batch);
        if(cornerSprites[3] != null) cornerSprites[3].drawIfVisible(batch);
        if(cornerSprites[4] != null) cornerSprites[4].drawIfVisible(batch);

        if(edges.get(2) != null) edges.get(2).drawIfVisible(batch);
        if(edges.get(3) != null) edges.get(3).drawIfVisible(batch);
        if(edges.get(4) != null) edges.get(4).drawIfVisible(batch);
    }

    public final void updateEdges(HexTile tile) {
        // Only sides with no neighbour get an edge sprite. A side that has a neighbour keeps
        // whatever edge sprite it already had.
        for (IndexedValue<HexTile> side : CollectionsKt.withIndex(tile.getNeighbors())) {
            if (side.getValue() == null) {
                // Sides 1 and 5 use the elongated art when getNeighborPlusQR() exists, and sides 2
                // and 4 when getNeighborMinusQMinusR() exists. For example, side 1 empty with
                // neighbourPlusQR present gives an elongated edge, while an empty side 0 or 3
                // always gets the plain one.
                if (!((side.getIndex() == 1 || side.getIndex() == 5) && tile.getNeighborPlusQR() != null)) {
                    if (!((side.getIndex() == 2 || side.getIndex() == 4)
                            && tile.getNeighborMinusQMinusR() != null)) {
                        setEdge(side.getIndex(), false);
                    } else {
                        setEdge(side.getIndex(), true);
                    }
                } else {
                    setEdge(side.getIndex(), true);
                }
            }
        }
        refreshLayout();
    }

    public final void updateBorders(HexTile tile, VisibilityCache perspective) {
        HexTile neighbour;

        // With no owner for this tile, the method returns before touching any border or calling
        // refreshLayout.
        Integer ownerIndex = perspective.getOwnerIndex(tile.getTileId());
        if (ownerIndex == null) {
            for (IconActor border: borders) {
            }
            return;
        }

        for (IndexedValue<HexTile> side : CollectionsKt.withIndex(tile.getNeighbors())) {
            // No neighbour on that side of the hex: always draw the border
            if (side.getValue() == null) {
                // A side with no neighbour gets a new border sprite on every call, replacing any
                // previous one.
                setBorder(side.getIndex(), false);
                if(borders.get(side.getIndex()) != null) borders.get(side.getIndex()).setActive(true);
                // The tint comes from this tile's faction index, not from the owner index compared
                // below.
                if(borders.get(side.getIndex()) != null) borders.get(side.getIndex()).setTint(PlayerState.Faction.values()[perspective.getFactionIndex(tile.getTileId())].getColor());

                continue;
            }

            neighbour = side.getValue();

            // A neighbour with the same owner needs no border between the two tiles
            if (ownerIndex.equals(perspective.getOwnerIndex(neighbour.getTileId()))) {
                borders.set(side.getIndex(), null);
            } else {
                // An existing border is reused and only reactivated and retinted, so repeated
                // calls do not recreate it.
                if(borders.get(side.getIndex()) == null) {
                    setBorder(side.getIndex(), false);
                }

                if(borders.get(side.getIndex()) != null) borders.get(side.getIndex()).setActive(true);
                if(borders.get(side.getIndex()) != null) borders.get(side.getIndex()).setTint(PlayerState.Faction.values()[perspective.getFactionIndex(tile.getTileId())].getColor());
            }
        }
        refreshLayout();
    }

    public final void setOverlay(IconActor overlay) {
        this.overlay = overlay;
    }

    private TileData.Collectible flotsamType;
    private int flotsamAmount;

    private IconActor flotsam;
    private int sinkTicks;
    private boolean sinking;
    private int sinkDelay;
    private int sinkElapsed;
    private boolean pinned;

    public final void setFlotsam(TileData.Collectible type, int amount, BoardView boardLayout) {
        // The type and amount are stored even for NONE. Sinking and pinning are reset, so this
        // also revives flotsam that was fading.
        this.flotsamType = type;
        this.flotsamAmount = amount;
        this.sinking = false;
        this.pinned = false;
        switch (type) {
            // NONE also requests the "flotsam1" icon, so hasFlotsam() does not reflect the stored
            // type.
            case NONE:
                flotsam = spriteFactory.createIcon("flotsam1");
                break;
            case FLOTSAM_WOOD:
                flotsam = spriteFactory.createIcon("flotsam1");
                break;
            case FLOTSAM_CLOTH:
                flotsam = spriteFactory.createIcon("flotsam0");
                break;
            case FLOTSAM_FLAG:
                flotsam = spriteFactory.createIcon("flotsam0");
                break;
        }
        if(flotsam != null) flotsam.applyMask();

        getRenderer().refresh();

        // While the rise animation runs it sets the mask alpha itself on the next tick.
        if(!rise.isRunning()) if(flotsam != null) flotsam.setMaskAlpha(rise.getLevel());

        refreshLayout();
        // Reapplies the widget's current alpha so the new flotsam sprite matches the rest of the
        // tile.
        setAlpha(getAlpha());

        // Wood and cloth get a 60-tick delay, counted up in fireActions; flags and NONE get none.
        if (type == TileData.Collectible.FLOTSAM_WOOD
            || type == TileData.Collectible.FLOTSAM_CLOTH) {
            sinkDelay = 60;
        } else {
            sinkDelay = 0;
        }
        sinkElapsed = 0;
    }

    public final void setResource(TileData.Resource resource, TileData.Climate climate) {
        if (resource != TileData.Resource.NONE) {

            // Example: WOOD in TROPICAL with a base building gives "resource_wood_tropical_wbase".
            // A non-NONE resource other than CLOTH or WOOD adds no resource part, giving for
            // example "resource_taiga".
            String resourceName = "resource_";

            if (resource == TileData.Resource.CLOTH) {
                resourceName += "cloth_";
            } else if (resource == TileData.Resource.WOOD) {
                resourceName += "wood_";
            }

            switch (climate) {
                case TEMPERATE:
                    resourceName += "temperate";
                    break;
                case TROPICAL:
                    resourceName += "tropical";
                    break;
                case TAIGA:
                    resourceName += "taiga";
                    break;
            }

            // The "_wbase" art is chosen from the building sprite present at this call. The
            // building must therefore be set before the resource for a base to get it.
            if (buildingSprite != null) {
                if ("building_base".equals(buildingSprite.getAssetName())) {
                    resourceName += "_wbase";
                }
            }

            this.resourceSprite = spriteFactory.createIcon(resourceName);
            resourceSprite.applyMask();
        } else {
            this.resourceSprite = null;
        }

        // During a rise the tween sets mask alpha on its next tick. Otherwise every content sprite
        // is snapped to the current level here.
        if(!rise.isRunning()) {
            if(resourceSprite != null) resourceSprite.setMaskAlpha(rise.getLevel());

            if(buildingSprite != null) buildingSprite.setMaskAlpha(rise.getLevel());
            if(stockade != null) stockade.setMaskAlpha(rise.getLevel());
            if(stockadeFront != null) stockadeFront.setMaskAlpha(rise.getLevel());

            if(flotsam != null) flotsam.setMaskAlpha(rise.getLevel());
            if(flag != null) flag.setMaskAlpha(rise.getLevel());
        }

        refreshLayout();
    }

    private TileData.Building buildingType = TileData.Building.NONE;
    private boolean ready = true;


    public final void setBuilding(Integer owner, TileData.Building building, int orientation, int variant) {

        // A repeat with the same building and variant returns at once, so a changed owner or
        // orientation alone does not update the sprites.
        if (building == buildingType && variant == this.variant)
            return;

        buildingType = building;
        this.variant = variant;
        // Reset to true on each rebuild; only DOCK clears it, which makes the pulse leave the
        // building and flag still.
        ready = true;

        if (building != TileData.Building.NONE) {
            String name = buildingSpriteName(building, orientation, variant);

            switch (building) {

                case BASE:
                    // Only variant 1 of a BASE gets the stockade pair. Other BASE variants clear
                    // it, and non-BASE buildings leave it as it was.
                    if (variant == 1) {
                        stockade = spriteFactory.createIcon("building_stockade");
                        stockadeFront = spriteFactory.createIcon("building_stockade_front");

                        stockade.applyMask();
                        stockadeFront.applyMask();
                    } else {
                        this.stockade = null;
                        this.stockadeFront = null;
                    }
                    getRenderer().refresh();

                    break;
                case DOCK:
                    GameApp.LOG.log("building dock with orientation: " + orientation);
                    ready = false;
                    break;
                default:
                    break;
            }

            // The sprite name is built before the switch from building, orientation and variant,
            // as traced in buildingSpriteName.
            this.buildingSprite = spriteFactory.createIcon(name);

            if (owner != null) {
                // owner indexes PlayerState.Faction.values(), so it must be a valid faction
                // ordinal. The flag is only created or retinted when an owner is given.
                color = PlayerState.Faction.values()[owner].getColor();
                setFlag(PlayerState.Faction.values()[owner].getColor(), building, orientation);
            }

            buildingSprite.applyMask();
        } else {
            // Removing the building drops the building sprite and the flag and stops the wave. The
            // stockade and resource are left untouched.
            this.buildingSprite = null;
            this.flag = null;
            flagWaving = false;
        }

        if(!rise.isRunning()) {
            if(resourceSprite != null) resourceSprite.setMaskAlpha(rise.getLevel());

            if(buildingSprite != null) buildingSprite.setMaskAlpha(rise.getLevel());
            if(stockade != null) stockade.setMaskAlpha(rise.getLevel());
            if(stockadeFront != null) stockadeFront.setMaskAlpha(rise.getLevel());

            if(flotsam != null) flotsam.setMaskAlpha(rise.getLevel());
            if(flag != null) flag.setMaskAlpha(rise.getLevel());
        }
        refreshLayout();

    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void fireActions() {
        // Per tick: tweens first, so mask alpha and pulse offsets are current, then the stockade
        // collapse, the flag wave, the flotsam sink and the sink-delay counter.
        super.fireActions();
        rise.update();
        pulse.update();

        if (stockadeCollapsing) {
            // The factor 60 / 60 leaves just -deltaTime. At 60 fps this is about -0.0167 per tick,
            // so alpha 1 fades to zero in roughly 60 ticks.
            float collapse = -(Gdx.graphics.getDeltaTime() * 60 / 60);

            if(stockadeFront != null) stockadeFront.addAlpha(collapse);
            if(stockade != null) stockade.addAlpha(collapse);
            if (stockadeFront != null) {
                // Both stockade sprites are dropped together once the front reaches zero alpha.
                // The collapse then ends, and it also ends at once if there was no stockade.
                if(stockadeFront.getAlpha() <= 0) {
                    stockadeFront = null;
                    stockade = null;
                }
            }

            if (stockade == null) {
                stockadeCollapsing = false;
            }
        }

        if (flagWaving) {
            waveCountdown++;
            // Example: with waveInterval 12, frames advance at countdown 12, 24, …, 84, so the
            // seven steps from frame 1 to 7 take 84 ticks.
            boolean shouldWave = (waveCountdown > 0) && (waveCountdown % waveInterval == 0);
            if (shouldWave) {
                waveFrame++;
                if(flag != null) flag.setFrame(waveFrame);

                // After the last frame, wait a random pause before waving again
                if (waveFrame == 7) {
                    // New pause: -random(125, 300)/2, which is -62 to -150 ticks, followed by a
                    // fresh interval of 10 to 15.
                    waveCountdown = -MathUtils.random(125, 300) / 2;
                    waveInterval = MathUtils.random(10, 15);
                    waveFrame = 0;
                }
            }
        }

        if (sinking) {
            sinkTicks++;

            // At -0.05 per tick, alpha 1 reaches zero after 20 ticks; the sprite itself is kept
            // until tick 120.
            if(flotsam != null) flotsam.addAlpha(-0.05f);
            if (sinkTicks == 120) {
                // Both flags are cleared first, because releaseFlotsam returns early while either
                // is set.
                sinking = false;
                pinned = false;
                releaseFlotsam();
            }
        }

        // Counts up to sinkDelay one tick at a time and then holds there.
        if (sinkElapsed < sinkDelay) {
            sinkElapsed++;
        }
    }

    public final Color getColor() {
        return color;
    }

    public final void pin() {
        // While pinned, releaseFlotsam leaves the flotsam in place. setFlotsam or the end of a
        // sink clears the pin.
        pinned = true;
    }

    public final void startSinking() {
        sinking = true;
        sinkTicks = 0;
        // Marks the delay as already elapsed and reports NONE from getFlotsamType while the sprite
        // fades over the next 120 ticks.
        sinkElapsed = sinkDelay;
        flotsamType = TileData.Collectible.NONE;
    }

    public final void releaseFlotsam() {
        // No-op while sinking or pinned; fireActions clears both before calling it at the end of a
        // sink.
        if (sinking || pinned) return;

        sinking = false;
        this.flotsam = null;
        pinned = false;
    }

    public final void animateRise(boolean rising) {
        // Skips a tween that would start at the target: rising targets level 0, and lowering
        // targets getMinRise().
        if(rise.getLevel() == 0 && rising)
            return;
        if(rise.getLevel() == rise.getMinRise() && !rising)
            return;

        // Finishing a running rise first lets its onComplete snap every sprite to the old level
        // before the target changes; onStart then reads that as the new starting value.
        rise.completeIfRunning();

        if (!rising) {
            rise.setLevel(rise.getMinRise());
        } else {
            rise.setLevel(0);
        }
        rise.start();

        if (tileIndex == 66) {
        }
    }

    private int lastIndex = -1;
    private ArrayList<Integer> layerIds = new ArrayList<>();

    public final IconActor getResourceSprite() {
        return resourceSprite;
    }

    public final IconActor getBuildingSprite() {
        return buildingSprite;
    }

    public final IconActor getStockade() {
        return stockade;
    }

    public final IconActor getStockadeFront() {
        return stockadeFront;
    }

    public final TileData.Building getBuildingType() {
        return buildingType;
    }

    public final IconActor getOverlay() {
        return overlay;
    }

    public final IconActor[] getCornerSprites() {
        // Returns the array itself, so entries a caller stores are the ones layoutCorners
        // positions and draw paints.
        return cornerSprites;
    }

    private boolean stockadeCollapsing;

    public final boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Six slots by hex side, all empty until filled through getCornerSprites().
     */
    private IconActor[] cornerSprites = new IconActor[]{null,null,null,null,null,null};

    public final void restartPulse() {
        // Completing first lets onComplete restore the resting Y. Otherwise the new onStart would
        // capture Y while sprites are still offset by half a unit.
        if (pulse.isRunning()) {
            pulse.complete();
        }
        pulse.start();
    }

    public final TileData.Collectible getFlotsamType() {
        return flotsamType;
    }

    public final int getFlotsamAmount() {
        return flotsamAmount;
    }

    public final void startStockadeCollapse() {
        stockadeCollapsing = true;
    }

    public final int getTileIndex() {
        return tileIndex;
    }

    /**
     * Example: DOCK with variant 1 and orientation 2 gives "building_dock_v2_se". Orientation 3,
     * or any value not listed, gives "building_dock_v2" with no direction. TOWER maps to
     * "building_outpost".
     */
    private final String buildingSpriteName(TileData.Building building, int orientation, int variant) {
        String name = "building_";
        switch (building) {
            case BASE:
                name += "base";
                break;
            case DOCK:
                String dockName = "dock";
                if (variant == 1) {
                    dockName += "_v2";
                }
                if (orientation == 0) {
                    name += dockName + "_n";
                } else if (orientation == 2) {
                    name += dockName + "_se";
                } else if (orientation == 4) {
                    name += dockName + "_sw";
                } else if (orientation == 1) {
                    name += dockName + "_ne";
                } else if (orientation == 5) {
                    name += dockName + "_nw";
                } else {
                    name += dockName;
                }
                break;
            case TOWER:
                name += "outpost";
                break;
            case NATIVE_CAMP:
                name += "camp";
                break;
            case NATIVE_CAMP_2:
                name += "camp_2";
                break;
            case NATIVE_TEMPLE:
                name += "temple";
                break;
        }

        return name;
    }

    private void setBorder(int index, boolean enabled) {
        // Sides 0 and 3 share the middle art, sides 1 and 5 the top side art, and sides 2 and 4
        // the bottom side art.
        switch (index) {
            case 0:
                borders.set(index, spriteFactory.createIcon("tile_border_middle"));
                break;
            case 1:
                borders.set(index, spriteFactory.createIcon("tile_border_side_top"));
                break;
            case 2:
                borders.set(index, spriteFactory.createIcon("tile_border_side_bottom"));
                break;
            case 3:
                borders.set(index, spriteFactory.createIcon("tile_border_middle"));
                break;
            case 4:
                borders.set(index, spriteFactory.createIcon("tile_border_side_bottom"));
                break;
            case 5:
                borders.set(index, spriteFactory.createIcon("tile_border_side_top"));
                break;
        }
        // Sides 1 and 2 are flipped horizontally so the shared art faces the right-hand side.
        if (index == 1) {
            if(borders.get(index) != null) borders.get(index).setFlip(true, false);
        } else if (index == 2) {
            if(borders.get(index) != null) borders.get(index).setFlip(true, false);
        }
        // A new border takes the tile's current alpha, since setAlpha only reaches sprites that
        // already exist.
        if(borders.get(index) != null) borders.get(index).setAlpha(this.getAlpha());
    }

    private void setEdge(int index, boolean elongated) {
        String suffix = "";
        // Only sides 1, 2, 4 and 5 use the suffix; sides 0 and 3 always get the plain middle art.
        if (elongated)
            suffix = "_v2";

        switch (index) {
            case 0:
                edges.set(index, spriteFactory.createIcon("tile_edge_middle"));
                break;
            case 1:
                edges.set(index, spriteFactory.createIcon("tile_edge_side_top" + suffix));
                break;
            case 2:
                edges.set(index, spriteFactory.createIcon("tile_edge_side_top" + suffix));
                break;
            case 3:
                edges.set(index, spriteFactory.createIcon("tile_edge_middle"));
                break;
            case 4:
                edges.set(index, spriteFactory.createIcon("tile_edge_side_top" + suffix));
                break;
            case 5:
                edges.set(index, spriteFactory.createIcon("tile_edge_side_top" + suffix));
                break;
        }
        // Side 5 uses the top side art unflipped. Side 1 flips it horizontally, side 2 both ways,
        // and side 4 vertically, giving all four diagonal sides from one image.
        if (index == 1) {
            if(edges.get(index) != null) edges.get(index).setFlip(true, false);
        } else if (index == 2) {
            if(edges.get(index) != null) edges.get(index).setFlip(true, true);
        } else if (index == 4) {
            if(edges.get(index) != null) edges.get(index).setFlip(false, true);
        }
        // This base red of 0.8352941 matches what RiseAnimation computes at level 0, so a new edge
        // looks the same as one after a full rise.
        if(edges.get(index) != null) edges.get(index).setTint(0.8352941f, 0, 0);
        if(edges.get(index) != null) edges.get(index).setAlpha(this.getAlpha());
    }

    /**
     * Over 30 ticks, moves each sprite's mask alpha in a straight line from where the first
     * present sprite is now to level, and darkens the edges to match. minRise is 0.36.
     */
    public static final class RiseAnimation extends Tween {
        /**
         * Set to twice minRise, which is 0.72.
         */
        private final float maxRise;

        private final BuildingTile owner;
        /**
         * Set in onStart to whether the previous starting value was at or below the target level.
         */
        private boolean finished;
        private final float minRise = 0.36F;
        /**
         * Target mask alpha: animateRise sets 0 when rising and minRise when lowering.
         */
        private float level;
        /**
         * Mask alpha read from the owner's sprites in onStart; it is the starting point of the
         * interpolation.
         */
        private float offset;

        public final float getMinRise() {
            return minRise;
        }

        public final void setLevel(float value) {
            level = value;
        }

        public final float getLevel() {
            return level;
        }

        public final BuildingTile getOwner() {
            return owner;
        }

        public RiseAnimation(final Widget widget, BuildingTile parent) {
            super(widget);
            owner = parent;
            maxRise = minRise * 2;
            // Thirty ticks, the divisor in the interpolation in onProgress.
            setDuration(30);

            // A holder so onStart can store the total change (level − start) for onProgress to
            // read.
            final Ref.FloatRef startOffset = new Ref.FloatRef();
            startOffset.element = 0;
            setListener(new TweenListener() {
                @Override
                public void onStart(Widget widget) {
                    // offset here still holds the previous run's starting value, since it is
                    // overwritten only below.
                    BuildingTile.RiseAnimation.this.finished = BuildingTile.RiseAnimation.this.offset <= BuildingTile.RiseAnimation.this.level;
                    float startValue = 0;
                    // Start from the current value of the first sprite present
                    if (RiseAnimation.this.getOwner().getResourceSprite() != null) {
                        startValue = RiseAnimation.this.getOwner().getResourceSprite().getMaskAlpha();
                    } else if (RiseAnimation.this.getOwner().getBuildingSprite() != null) {
                        startValue = RiseAnimation.this.getOwner().getBuildingSprite().getMaskAlpha();
                    } else if (RiseAnimation.this.getOwner().getStockadeFront() != null) {
                        startValue = RiseAnimation.this.getOwner().getStockadeFront().getMaskAlpha();
                    } else if (RiseAnimation.this.getOwner().getStockade() != null) {
                        startValue = RiseAnimation.this.getOwner().getStockade().getMaskAlpha();
                    } else if (RiseAnimation.this.getOwner().flotsam != null) {
                        startValue = RiseAnimation.this.getOwner().flotsam.getMaskAlpha();
                    } else if (RiseAnimation.this.getOwner().flag != null) {
                        startValue = RiseAnimation.this.getOwner().flag.getMaskAlpha();
                    }
                    RiseAnimation.this.offset = startValue;
                    startOffset.element = RiseAnimation.this.level - RiseAnimation.this.offset;
                }

                @Override
                public void onProgress(float timePassed) {
                    // Straight-line interpolation: start + (level − start) × t / duration.
                    // Example: start 0.36, level 0 and t 15 of 30 give 0.36 − 0.012 × 15 = 0.18.
                    float currentOffset = startOffset.element / RiseAnimation.this.getDuration() * timePassed + RiseAnimation.this.offset;

                    if(RiseAnimation.this.getOwner().getBuildingSprite() != null) RiseAnimation.this.getOwner().getBuildingSprite().setMaskAlpha(currentOffset);
                    if(RiseAnimation.this.getOwner().getResourceSprite() != null) RiseAnimation.this.getOwner().getResourceSprite().setMaskAlpha(currentOffset);
                    if(RiseAnimation.this.getOwner().getStockadeFront() != null) RiseAnimation.this.getOwner().getStockadeFront().setMaskAlpha(currentOffset);

                    if(RiseAnimation.this.getOwner().getStockade() != null) RiseAnimation.this.getOwner().getStockade().setMaskAlpha(currentOffset);
                    if(RiseAnimation.this.getOwner().flotsam != null) RiseAnimation.this.getOwner().flotsam.setMaskAlpha(currentOffset);
                    if(RiseAnimation.this.getOwner().flag != null) RiseAnimation.this.getOwner().flag.setMaskAlpha(currentOffset);
                    // Edges darken as the level rises
                    for (IconActor edge : RiseAnimation.this.getOwner().edges) {
                        // The red channel falls as mask alpha grows. At 0 it is 0.8352941, and at
                        // 0.36 it is 0.8352941 − 0.324 ≈ 0.511.
                        if(edge != null) edge.setTint(0.8352941f - (0.9f * currentOffset), 0, 0);
                    }
                }

                @Override
                public void onComplete() {
                    // Snaps every sprite and edge exactly to level, so the last progress tick need
                    // not land on it.
                    if(RiseAnimation.this.getOwner().getBuildingSprite() != null) RiseAnimation.this.getOwner().getBuildingSprite().setMaskAlpha(RiseAnimation.this.getLevel());
                    if(RiseAnimation.this.getOwner().getResourceSprite() != null) RiseAnimation.this.getOwner().getResourceSprite().setMaskAlpha(RiseAnimation.this.getLevel());
                    if(RiseAnimation.this.getOwner().getStockadeFront() != null) RiseAnimation.this.getOwner().getStockadeFront().setMaskAlpha(RiseAnimation.this.getLevel());

                    if(RiseAnimation.this.getOwner().getStockade() != null) RiseAnimation.this.getOwner().getStockade().setMaskAlpha(RiseAnimation.this.getLevel());
                    if(RiseAnimation.this.getOwner().flotsam != null) RiseAnimation.this.getOwner().flotsam.setMaskAlpha(RiseAnimation.this.getLevel());
                    if(RiseAnimation.this.getOwner().flag != null) RiseAnimation.this.getOwner().flag.setMaskAlpha(RiseAnimation.this.getLevel());
                    for (IconActor edge : RiseAnimation.this.getOwner().edges) {
                        if(edge != null) edge.setTint(0.8352941f - (0.9f * RiseAnimation.this.getLevel()), 0, 0);
                    }
                }
            });
        }


    }
}
