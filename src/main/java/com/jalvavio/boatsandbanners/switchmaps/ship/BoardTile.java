/*
 * Builds one board hex as a touchable widget. The constructor picks a randomly varied tile image
 * from the surface type, the neighbours' surfaces, the terrain and the climate, then sets up a
 * short bounce tween and a fade tween. Each setPosition call places the image and rebuilds four
 * corner triangles, which hitTest uses to reject touches in the cut corners of the 62 by 32 box.
 * The bounce and the fade advance only when fireActions is called; restartBounce and setFaded only
 * restart those tweens.
 */
package com.jalvavio.boatsandbanners.switchmaps.ship;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.ui.boat.anim.SailTween;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.TweenListener;
import com.jalvavio.ui.tween.YoyoTween;
import com.jalvavio.hex.HexTile;

import java.util.Iterator;
import java.util.List;

public final class BoardTile extends Widget {
    private final IconActor tileImage;
    private final Tween bounce;
    private final SailTween fader;
    /**
     * Position of this tile in board.getGrid(). Land tiles read their terrain through it, and
     * callers get it back through getTileIndex.
     */
    private final int tileIndex;

    /**
     * Each corner array holds the box corner and the two points 15 units along the edges from it.
     * Together they form the triangle cut off at that corner, which setPosition fills in world
     * units.
     */
    private final Vector2[] bottomLeftHit;
    private final Vector2[] bottomRightHit;
    private final Vector2[] topLeftHit;
    private final Vector2[] topRightHit;
    /**
     * Reused by every hitTest for the converted touch point, so a hit test allocates nothing.
     */
    private final Vector2 touchPoint;

    public BoardTile(Resources res, Renderer render, WidgetFactory widgetFactory,
                     TileMap.TileData.Surface type,
                     TileMap.TileData.Climate climate, TileMap board, List<HexTile> neighbours, int tileIndex){
        super(res, render);
        this.tileIndex = tileIndex;

        this.bottomLeftHit = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};
        this.bottomRightHit = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};
        this.topLeftHit = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};
        this.topRightHit = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};
        this.touchPoint = new Vector2(0.0F, 0.0F);

        // Null entries in neighbours are skipped. An empty list, or one with no land neighbour, gives
        // deep water.
        if(type == TileMap.TileData.Surface.WATER) {
            // Water with no land neighbour is drawn as deep water
            boolean deep = true;

            Iterator<HexTile> iterator = neighbours.iterator();

            while(iterator.hasNext()) {
                HexTile neighbour = iterator.next();

                // One land neighbour is enough to make the water shallow, so the loop stops at the
                // first one.
                if(neighbour != null && board.getSurface(neighbour) == TileMap.TileData.Surface.LAND) {
                    deep = false;
                    break;
                }
            }

            if(deep) {
                this.tileImage = widgetFactory.createIcon("tile_water_deep");
            } else {
                // Shallow water picks one of three suffixed variants at random, so water tiles
                // side by side need not look alike.
                this.tileImage = widgetFactory.createIcon("tile_water" + kotlin.collections.ArraysKt.random(new String[]{"_v1", "_v2", "_v3"}, kotlin.random.Random.Default));
            }

            this.tileImage.setMaskAsset("tile_land_temperate_mask");
        } else {
            // Land tiles look up their own hex by tileIndex. Any terrain other than NONE gives the
            // rock image instead of a climate image.
            HexTile tile = board.getGrid().get(this.tileIndex);

            if(board.getTerrain(tile) != TileMap.TileData.Terrain.NONE) {
                this.tileImage = widgetFactory.createIcon("tile_water_rocks" + kotlin.collections.ArraysKt.random(new String[]{"_v1", "_v2", "_v3"}, kotlin.random.Random.Default));
            } else {
                // The empty variant keeps the plain asset name, so each climate has its base image
                // and two suffixed ones to choose from.
                String[] variants = new String[]{"", "_v2", "_v3"};
                switch(climate) {
                    case TEMPERATE:
                        this.tileImage = widgetFactory.createIcon("tile_land_temperate" + kotlin.collections.ArraysKt.random(variants, kotlin.random.Random.Default));
                        break;
                    case TROPICAL:
                        this.tileImage = widgetFactory.createIcon("tile_land_tropical" + kotlin.collections.ArraysKt.random(variants, kotlin.random.Random.Default));
                        break;
                    case TAIGA:
                        this.tileImage = widgetFactory.createIcon("tile_land_taiga" + kotlin.collections.ArraysKt.random(variants, kotlin.random.Random.Default));
                        break;
                    // Reached for a climate constant not listed above. A null climate fails
                    // earlier, because a switch on a null enum throws NullPointerException.
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }
            }

            this.tileImage.setMaskAsset("tile_land_temperate_mask");
        }

        this.bounce = new Tween(this);
        this.bounce.setDuration(8);
        this.bounce.setListener(new TweenListener() {
            public BoardTile tile;
            private float startY;
            private float startHeight;

            @Override
            public void onStart(Widget widget) {
                // Saves the widget and its Y at start, so onComplete can restore the exact
                // starting height whatever steps ran.
                this.tile = (BoardTile)widget;
                this.startY = widget.getY();
                this.startHeight = widget.getHeight();
            }

            @Override
            public void onProgress(float progress) {
                // Progress below 4 lowers the tile by 0.5 per update, and later values raise it by
                // 0.5. For example, four updates on each side of 4 bring it back to where it
                // started.
                if(progress < 4.0F) {
                    this.tile.moveY(-0.5F);
                } else {
                    this.tile.moveY(0.5F);
                }

            }

            @Override
            public void onComplete() {
                this.tile.setY(this.startY);
            }
        });
        this.fader = new SailTween(this, this.tileImage, null, null, null);
        this.setMainAction(new YoyoTween(this, true));
        this.setDeactivateAction(new YoyoTween(this, false));
        this.setTouchable(true);
        // The corner triangles and the hit test are computed from this fixed box.
        this.setSize(62.0F, 32.0F);

        this.refresh();
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Alpha is also passed to the image, because draw renders only the image and its mask.
        this.tileImage.setAlpha(alpha);
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        // The image sits 8 units below the widget's Y. The corner points are rebuilt on every move
        // because hitTest compares world positions against them. For example, at (100, 50) the
        // bottom-left triangle is (100,50), (115,50), (100,65).
        this.tileImage.setPosition(this.getX(), this.getY() - 8.0F);
        this.bottomLeftHit[0].set(this.getX(), this.getY());
        this.bottomLeftHit[1].set(this.getX() + 15, this.getY());
        this.bottomLeftHit[2].set(this.getX(), this.getY() + 15);
        this.bottomRightHit[0].set(this.getRight(), this.getY());
        this.bottomRightHit[1].set(this.getRight() - 15, this.getY());
        this.bottomRightHit[2].set(this.getRight(), this.getY() + 15);
        this.topLeftHit[0].set(this.getX(), this.getTop());
        this.topLeftHit[1].set(this.getX() + 15, this.getTop());
        this.topLeftHit[2].set(this.getX(), this.getTop() - 15);
        this.topRightHit[0].set(this.getRight(), this.getTop());
        this.topRightHit[1].set(this.getRight() - 15, this.getTop());
        this.topRightHit[2].set(this.getRight(), this.getTop() - 15);
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        this.tileImage.draw(batch);
        // The mask is drawn after the image, so it lies over it.
        this.tileImage.drawMask(batch);
    }

    public final void setFaded(boolean faded) {
        // A request to fade is ignored while the fader sits at 0, and a request to unfade is
        // ignored while it sits at getAmount(). Otherwise any running fade is finished, the
        // position jumps to 0 for fading or to getAmount() for unfading, and the fader starts from
        // there.
        if(this.fader.getPosition() != 0.0F || !faded) {
            if(this.fader.getPosition() != this.fader.getAmount() || faded) {
                this.fader.completeIfRunning();
                if(faded) {
                    this.fader.setPosition(0.0F);
                } else {
                    this.fader.setPosition(this.fader.getAmount());
                }

                this.fader.start();
            }
        }
    }

    @Override
    public void fireActions() {
        super.fireActions();
        // Both tweens advance only here, so a tile whose fireActions is not called neither bounces
        // nor fades.
        this.bounce.update();
        this.fader.update();
    }

    public final void restartBounce() {
        // Completing a running bounce first lets the listener restore the saved Y. The new start
        // then records the resting height rather than a dipped one.
        if(this.bounce.isRunning()) {
            this.bounce.complete();
        }

        this.bounce.start();
    }

    public final int getTileIndex() {
        return this.tileIndex;
    }

    @Override
    public boolean hitTest(float x, float y) {
        boolean hit;
        if(super.hitTest(x, y)) {
            // Screen coordinates to world coordinates around the camera
            this.touchPoint.set(this.getRenderer().getCameraX() - (float)(Gdx.graphics.getWidth() / 2) + x, this.getRenderer().getCameraY() - (float)(Gdx.graphics.getHeight() / 2) + y);
            // Example: a camera at (400, 300) on an 800 by 600 screen and a touch at (100, 50)
            // give (100, 50). On a narrow screen with scale 2 that becomes (50, 25), and wide
            // screens also multiply by the ratio. Width and height are halved in int arithmetic
            // before the cast, so an odd size drops half a pixel.
            if(this.getRes().isWide()) {
                this.touchPoint.set(this.touchPoint.x * this.getRes().getRatio() / this.getRes().getScale(), this.touchPoint.y * this.getRes().getRatio() / this.getRes().getScale());
            } else {
                this.touchPoint.set(this.touchPoint.x / this.getRes().getScale(), this.touchPoint.y / this.getRes().getScale());
            }

            // Touches inside the cut-off corner triangles of the tile do not count
            if(this.touchPoint.x < this.getCenterX()) {
                if(this.touchPoint.y < this.getCenterY()) {
                    hit = !Intersector.isPointInTriangle(this.touchPoint, this.bottomLeftHit[0], this.bottomLeftHit[1], this.bottomLeftHit[2]);
                } else {
                    hit = !Intersector.isPointInTriangle(this.touchPoint, this.topLeftHit[0], this.topLeftHit[1], this.topLeftHit[2]);
                }
            } else if(this.touchPoint.y < this.getCenterY()) {
                hit = !Intersector.isPointInTriangle(this.touchPoint, this.bottomRightHit[0], this.bottomRightHit[1], this.bottomRightHit[2]);
            } else {
                hit = !Intersector.isPointInTriangle(this.touchPoint, this.topRightHit[0], this.topRightHit[1], this.topRightHit[2]);
            }
        } else {
            // Points that fail the base widget's own hitTest never reach the corner check.
            hit = false;
        }

        return hit;
    }
}
