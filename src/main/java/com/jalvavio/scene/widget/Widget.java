/*
 * Serves as the base for scene elements: it holds bounds in unscaled units, alpha, an active flag,
 * a tree of children and three optional tweens (main, press and deactivate). Non-absolute widgets
 * follow the Renderer camera. updateVisibility and updateNearView compare their bounds with
 * widened copies of the camera view, and hitTest maps touch points through the camera position,
 * zoom and the Resources scale, while absolute widgets only divide by the scale. setActive starts
 * and stops the tweens and spreads down the child tree, fireActions advances the tweens only while
 * the widget is visible, and drawIfVisible lets the subclass draw only when visibility and
 * deactivation state allow. Every position helper goes through the overridable setPosition, so
 * subclasses can mirror each move.
 */
package com.jalvavio.scene.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.ui.tween.Tween;

import java.util.ArrayList;

public abstract class Widget {
    /**
     * Defaults to false, so hitTest rejects every point until setTouchable(true) is called.
     */
    private boolean touchable;

    private Widget parent;
    private Tween mainAction;
    private Tween deactivateAction;
    private Tween pressAction;
    /**
     * Only updateNearView sets this, and updateVisibility clears it when the widget becomes
     * visible.
     */
    private boolean nearView;
    /**
     * When set, updateVisibility reports the widget as visible wherever it is.
     */
    private boolean forcedVisible;

    private final Resources res;
    private final Renderer renderer;
    /**
     * Assigned once in the constructor from renderer.nextId().
     */
    private final long createdAt;
    /**
     * Position and size are in units already divided by the Resources scale, which is how hitTest
     * and updateVisibility compare them.
     */
    private final Rectangle bounds = new Rectangle(0f, 0f, 0f, 0f);
    /**
     * True by default. Absolute widgets test touches in screen space divided by scale and skip the
     * camera visibility checks, so their visible flag keeps its last value.
     */
    private boolean absolute = true;
    private float alpha = 1f;

    private boolean active = true;
    private final ArrayList<Widget> children = new ArrayList<>();

    private boolean visible = true;
    /**
     * A scratch rectangle that updateVisibility and updateNearView reuse, so no rectangle is
     * allocated per check.
     */
    private Rectangle viewBounds = new Rectangle();

    public Widget(Resources res, Renderer renderer) {
        this.res = res;
        this.renderer = renderer;
        this.createdAt = renderer.nextId();
    }

    public final ArrayList<Widget> getChildren() {
        return this.children;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final boolean isNearView() {
        return this.nearView;
    }

    public final void updateVisibility() {
        if (this.forcedVisible) {
            this.visible = true;
        } else if (!this.absolute) {

            // Camera view widened by an eighth of the screen width on every side
            float offset = this.res.getWidth() / 8;

            // Example: camera x 1000, screen width 800, scale 2 and res width 400 give an offset
            // of 50, a left edge of -50 + (1000 - 400) / 2 = 250, and a width of 500.
            this.viewBounds.set(-offset + (this.renderer.getCameraX() - Gdx.graphics.getWidth() / 2) / this.res.getScale(), -offset + (this.renderer.getCameraY() - Gdx.graphics.getHeight() / 2) / this.res.getScale(), this.res.getWidth() + offset * 2, this.res.getHeight() + offset * 2);

            // Becoming visible also clears nearView, so nearView can stay true only for a widget
            // outside this margin.
            if (this.viewBounds.overlaps(this.bounds)) {
                this.visible = true;
                this.nearView = false;
            } else {
                this.visible = false;
            }

        }
    }

    /**
     * For a non-absolute widget, nearView ends true only when it lies outside the eighth-width
     * margin but meets the half-width one. Absolute widgets are left untouched, and forced-visible
     * ones always end with nearView false.
     */
    public final void updateNearView() {
        if (!this.absolute) {
            // Visibility is refreshed first, so the wider half-width test only runs for widgets
            // outside the narrower margin.
            this.updateVisibility();
            if (this.visible) {
                this.nearView = false;
            } else {
                // Camera view widened by half the screen width on every side
                float offset = this.res.getWidth() / 2;

                // With res width 400 the offset is 200, so the test area is 800 wide instead of
                // the 500 that updateVisibility uses.
                this.viewBounds.set(-offset + (this.renderer.getCameraX() - Gdx.graphics.getWidth() / 2) / this.res.getScale(), -offset + (this.renderer.getCameraY() - Gdx.graphics.getHeight() / 2) / this.res.getScale(), this.res.getWidth() + offset * 2, this.res.getHeight() + offset * 2);
                if (this.viewBounds.overlaps(this.bounds)) {
                    this.nearView = true;
                } else {
                    this.nearView = false;
                }

            }
        }
    }

    public final Tween getMainAction() {
        return this.mainAction;
    }

    public final Tween getDeactivateAction() {
        return this.deactivateAction;
    }

    public final float getAlpha() {
        return this.alpha;
    }

    public final float getX() {
        return this.bounds.x;
    }

    public final float getRight() {
        return this.bounds.x + this.bounds.width;
    }

    public final float getY() {
        return this.bounds.y;
    }

    public final float getTop() {
        return this.bounds.y + this.bounds.height;
    }

    public final float getWidth() {
        return this.bounds.width;
    }

    public final float getHeight() {
        return this.bounds.height;
    }

    public final float getHalfWidth() {
        return this.bounds.width / 2;
    }

    public final float getHalfHeight() {
        return this.bounds.height / 2;
    }

    public final float getCenterX() {
        return this.bounds.x + this.bounds.width / 2;
    }

    public final float getCenterY() {
        return this.bounds.y + this.bounds.height / 2;
    }

    public final void centerInParent() {
        // Centres the widget in the Resources area, not in its parent widget's bounds.
        this.setPosition(this.res.getWidth() / 2 - this.getWidth() / 2, this.res.getHeight() / 2 - this.getHeight() / 2);
    }

    public final void reposition() {
        // Applies the current position again, so an overriding setPosition recomputes whatever it
        // derives from position and size.
        this.setPosition(this.getX(), this.getY());
    }

    public final void refreshLayout() {
        // refresh and refreshFrame do the same as this method: they only call reposition.
        this.reposition();
    }

    public final void refresh() {
        this.reposition();
    }

    public final void refreshFrame() {
        this.reposition();
    }

    public final void stopActions() {
        // Recurses into every child, so all three tweens are stopped across the whole subtree.
        if (this.mainAction != null) {
            this.mainAction.stop();
        }

        if (this.deactivateAction != null) {
            this.deactivateAction.stop();
        }

        if (this.pressAction != null) {
            this.pressAction.stop();
        }

        for (Widget child : this.children) {
            child.stopActions();
        }

    }

    /**
     * setActive(false) starts the deactivate action when the state changes, and this second stopActions
     * stops it again.
     */
    public final void deactivate() {
        this.setActive(false);
        this.stopActions();
    }

    protected final Resources getRes() {
        return this.res;
    }

    protected final Renderer getRenderer() {
        return this.renderer;
    }

    public void act() {
        // By default this only forwards to the children, depth first and in list order.
        for (Widget child : this.children) {
            child.act();
        }

    }

    /**
     * Snapping happens only in the direction of travel: a rising value may snap to 1 and a falling
     * one to 0, as MathUtils.isEqual decides with the 0.05 argument. Subclasses may override this,
     * and addAlpha goes through it.
     */
    public void setAlpha(float value) {
        // Example: with alpha 0.5, setting 0.97 gives 1. With alpha 1, setting 0.97 keeps 0.97
        // because the value is falling.
        if (value > this.alpha && MathUtils.isEqual(value, 1.0f, 0.05F)) {
            this.alpha = 1.0f;
        } else if (value < this.alpha && MathUtils.isEqual(value, 0.0F, 0.05F)) {
            this.alpha = 0.0F;
        } else {
            this.alpha = value;
        }

    }

    public void setPosition(float x, float y) {
        // Only the bounds move here; subclasses override this to move what they draw as well.
        this.bounds.setPosition(x, y);
    }

    public final void setMainAction(Tween action) {
        this.mainAction = action;
    }

    /**
     * child's parent is overwritten. Any earlier parent's list is left as it is.
     */
    public final void addChild(Widget child) {
        // The same widget can be added twice, because the list does not check for duplicates.
        this.children.add(child);
        child.parent = this;
    }

    /**
     * Actions advance only while visible, in the order main, press, deactivate.
     */
    public void fireActions() {
        if (this.visible) {
            if (this.mainAction != null) {
                this.mainAction.update();
            }

            if (this.pressAction != null) {
                this.pressAction.update();
            }

            if (this.deactivateAction != null) {
                this.deactivateAction.update();
            }
        }

    }

    public final void setDeactivateAction(Tween action) {
        this.deactivateAction = action;
    }

    public void touchUpChildren(float x, float y) {
        // Forwards to the first child in list order whose hitTest accepts the point, so
        // overlapping children later in the list get nothing. The default never handles the touch
        // itself.
        for (Widget child : this.children) {
            if (child.hitTest(x, y)) {
                child.touchUpChildren(x, y);
                break;
            }
        }

    }

    public final void removeChild(Widget child) {
        // The parent is cleared even when the child was not in the list.
        this.children.remove(child);
        child.parent = null;
    }

    public final void setPressAction(Tween action) {
        this.pressAction = action;
    }

    public void touchDownChildren(float x, float y) {
        // Uses the same first-hit rule as touchUpChildren.
        for (Widget child : this.children) {
            if (child.hitTest(x, y)) {
                child.touchDownChildren(x, y);
                break;
            }
        }

    }

    public final void drawIfVisible(SpriteBatch batch) {
        if (this.visible) {
            // An inactive widget is only drawn while its deactivate action is still running
            if (!this.active) {
                if (this.deactivateAction == null) {
                    return;
                }

                if (!this.deactivateAction.isRunning()) {
                    return;
                }
            }

            this.draw(batch);
        }

    }

    /**
     * Called only through the checks in drawIfVisible.
     */
    public abstract void draw(SpriteBatch batch);

    public final void setAbsolute(boolean value) {
        this.absolute = value;
    }

    /**
     * An alias for setAbsolute.
     */
    public final void setFixed(boolean value) {
        this.setAbsolute(value);
    }

    public boolean hitTest(float x, float y) {
        boolean hit;
        // Untouchable or inactive widgets never hit, which also cuts their subtree off from
        // touchDownChildren and touchUpChildren.
        if (this.touchable && this.active) {
            float zoomedX;
            float zoomedY;
            if (this.absolute) {
                // Example: with scale 2, a touch at 100, 60 tests the point 50, 30 against the
                // bounds.
                hit = this.bounds.contains(x / this.res.getScale(), y / this.res.getScale());
            } else {
                // Convert the screen position into camera space before testing the bounds
                zoomedX = this.renderer.getCameraZoom() * x;
                zoomedY = this.renderer.getCameraZoom() * y;
                // Example: zoom 2, camera x 500, width 800 and touch x 100 give 200 + (500 - 800) =
                // -100, which is then divided by the scale.
                float left = this.renderer.getCameraX() - Gdx.graphics.getWidth() / 2 * this.renderer.getCameraZoom();
                float bottom = this.renderer.getCameraY() - Gdx.graphics.getHeight() / 2 * this.renderer.getCameraZoom();
                hit = this.bounds.contains((zoomedX + left) / this.res.getScale(), (zoomedY + bottom) / this.res.getScale());
            }
        } else {
            hit = false;
        }

        return hit;
    }

    public final boolean contains(float x, float y) {
        return this.hitTest(x, y);
    }

    public final void setTouchable(boolean value) {
        this.touchable = value;
    }

    public final boolean isTouchable() {
        return this.touchable;
    }

    public final void addAlpha(float value) {
        // Goes through setAlpha, so small steps snap at the ends: 0.96 plus 0.02 gives 1.
        this.setAlpha(this.getAlpha() + value);
    }

    /**
     * Does nothing unless the state changes. Activation starts the main and press actions;
     * deactivation starts only the deactivate action. active is set before the loop, so each child
     * receives the new value.
     */
    public final void setActive(boolean value) {
        if (value != this.active) {
            // Every tween in the subtree is stopped before new ones start, so none from the
            // previous state keeps running.
            this.stopActions();
            if (value) {
                if (this.mainAction != null) {
                    this.mainAction.start();
                }

                if (this.pressAction != null) {
                    this.pressAction.start();
                }
            } else if (this.deactivateAction != null) {
                this.deactivateAction.start();
            }

            this.active = value;

            for (Widget child : this.children) {
                child.setActive(this.active);
            }

        }
    }

    public void setSize(float width, float height) {
        this.bounds.setSize(width, height);
    }

    public final void ensureActive(boolean value) {
        // setActive already ignores an unchanged state, so this behaves the same as calling it
        // directly.
        if (this.active != value) {
            this.setActive(value);
        }

    }

    public final void setCenterX(float x) {
        // y is kept, and the current width is used, so the size must be set first. The same holds
        // for centerAt and setCenterY.
        this.setPosition(x - this.bounds.width / 2, this.getY());
    }

    public final void centerAt(float x, float y) {
        this.setPosition(x - this.bounds.width / 2, y - this.bounds.height / 2);
    }

    public final void setCenter(float x, float y) {
        this.centerAt(x, y);
    }

    public final void setCenterY(float y) {
        this.setPosition(this.getX(), y - this.bounds.height / 2);
    }

    public final void setForcedVisible(boolean value) {
        this.forcedVisible = value;
        // Turning this off also hides the widget until the next updateVisibility works out
        // visibility again.
        this.visible = value;
    }

    public final void setX(float x) {
        this.setPosition(x, this.getY());
    }

    public final void translate(float dx, float dy) {
        // Each of these move helpers calls setPosition once, so a subclass override sees one
        // combined move.
        this.setPosition(this.getX() + dx, this.getY() + dy);
    }

    public final void setY(float y) {
        this.setPosition(this.getX(), y);
    }

    public final void moveX(float dx) {
        this.setPosition(this.getX() + dx, this.getY());
    }

    public final void moveY(float dy) {
        this.setPosition(this.getX(), this.getY() + dy);
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final boolean isAbsolute() {
        return this.absolute;
    }

    public final Widget getParent() {
        return this.parent;
    }

    public final boolean isActive() {
        return this.active;
    }
}
