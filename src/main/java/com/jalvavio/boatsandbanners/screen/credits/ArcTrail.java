/*
 * Plays a two-phase frame animation on a masked sprite and, at its midpoint, throws a projectile
 * along a parabolic arc trailed by eight fading copies of one trail actor. launch() picks an arc
 * preset from a cube-coordinate offset, resets all state and sets running. The caller then drives
 * update() every frame and render() to draw the trail. update() steps the sprite through frames 1
 * to 12, activates the projectile at targetPoint, then steps frames 13 to 24. Meanwhile the
 * projectile advances along computeArc() until arcLimit, then fades and is deactivated.
 * isFinished() reports the window between landing and that cleanup.
 */
package com.jalvavio.boatsandbanners.screen.credits;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.core.GameApp;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;

public final class ArcTrail
{
    private final MaskedAnimatedSprite view;
    private final IconActor projectile;
    private final IconActor trail;

    private float offsetX;
    private float offsetY;

    /**
     * Eight trail sample positions, paired by index with trailAlphas; every loop reads both lists
     * at the same index, so they must stay the same length.
     */
    private final List<Vector2> trailPoints = CollectionsKt.listOf(new Vector2[] { new Vector2(), new Vector2(), new Vector2(), new Vector2(), new Vector2(), new Vector2(), new Vector2(), new Vector2() });

    /**
     * Per-point opacity; during flight a value reaching 0 makes that point respawn at the
     * projectile's previous centre with alpha 1.
     */
    private final ArrayList<Float> trailAlphas = CollectionsKt.arrayListOf(new Float[] { Float.valueOf(0.0F), Float.valueOf(0.0F), Float.valueOf(0.0F), Float.valueOf(0.0F),
            Float.valueOf(0.0F), Float.valueOf(0.0F), Float.valueOf(0.0F), Float.valueOf(0.0F) });

    /**
     * The single actor that render() moves and redraws for every trail point.
     */
    private IconActor activeTrail;

    /**
     * Sprite frame index: 1 to 12 in the up phase, 13 to 24 in the down phase, then back to 0.
     */
    private int step;
    /**
     * Time accumulated in 60ths of a second; a step fires once it exceeds stepDelay.
     */
    private float elapsed;
    private final float stepSize = 2;
    private float stepDelay = 1;
    private boolean started = true;

    private final Vector2 launchOrigin = new Vector2();
    private final Vector2 launchVelocity = new Vector2();
    /**
     * Gates only the sprite-frame animation; the projectile flight in update() is gated on
     * projectile.isActive() instead.
     */
    private boolean running;

    /**
     * 60ths of a second since the last arc step; after landing it keeps counting toward the cutoff
     * of 30.
     */
    private float frameTimer;

    /**
     * Horizontal distance travelled along the arc, passed to computeArc().
     */
    private float wavePhase;
    private final float damping = 0.3f;
    /**
     * Shifts the parabola so that its peak lies at wavePhase = -arcOffset.
     */
    private float arcOffset;

    /**
     * Peak height above targetPoint.y.
     */
    private float arcHeight;
    /**
     * Divisor of the squared term, so smaller values give a steeper, narrower arc; every preset
     * sets it nonzero.
     */
    private float arcWidth;
    private boolean settled;
    /**
     * The wavePhase value at which flight ends.
     */
    private float arcLimit;

    private final float scale = 100.0f;
    private final float gravity = -0.3924F;
    private float launchPower = 4 * 100.0f;
    private final Vector2 startPoint = new Vector2();
    /**
     * wavePhase increment per arc step.
     */
    private float arcScale;
    private final Vector2 targetPoint = new Vector2();
    /**
     * When true, the projectile flies toward negative x from targetPoint.
     */
    private boolean mirrored = false;
    /**
     * Last value given to setStage(); launch() applies it again.
     */
    private int stage;

    /**
     * Starts paused, so isFinished() stays false until a launch() and a landing.
     */
    public ArcTrail(MaskedAnimatedSprite view, IconActor projectile, IconActor trail)
    {
        this.view = view;
        this.projectile = projectile;
        this.trail = trail;
        activeTrail = trail;
        paused = true;
    }

    // height of the parabola at the given horizontal offset
    private float computeArc(float offset)
    {
        // With the (0, 1, 1) preset (height 25, offset -18, width 12), this gives 25 - 324/12 = -2
        // at 0, the peak of 25 at 18, and 25 - 484/12 ≈ -15.3 at 40.
        return (float)(this.arcHeight + -Math.pow(this.arcOffset + offset, 2.0D) / this.arcWidth);
    }

    private void onCycleEnd() {}

    /**
     * While true, landing does not set settled; launch() clears it, and both the post-landing
     * cleanup and reset() set it.
     */
    private boolean paused;

    /**
     * Call once per frame. It advances the sprite animation while running, and separately advances
     * or winds down the projectile while it is active.
     */
    public final void update()
    {
        if (this.running)
        {
            if (started) //up step
            {
                // At 60 fps each frame adds about 1, so a step needs about two frames with
                // stepDelay 1 and about six frames with stepDelay 5.
                this.elapsed += Gdx.graphics.getDeltaTime() * 60;

                if ((this.elapsed > 0) && (this.elapsed > this.stepDelay))
                {
                    ++step;

                    this.elapsed = 0;
                    view.setFrame(step);

                    // Midpoint of the cycle: switch to the slower down phase and start the
                    // projectile at targetPoint.
                    if (step == 12)
                    {
                        started = false;
                        stepDelay = 5;

                        for (final IndexedValue<Vector2> t : CollectionsKt.withIndex(trailPoints)) {
                            // Staggers the trail: index i gets alpha i*0.1. Index 0 (alpha 0) is
                            // set to 1 at targetPoint, and indices 1 to 7 start at 0.1 to 0.7, so
                            // they empty out on different arc steps.
                            this.trailAlphas.set(t.getIndex(), t.getIndex() * 0.1f + 0.0F);

                            if (this.trailAlphas.get(t.getIndex()) <= 0.0F) {
                                this.trailAlphas.set(t.getIndex(), 1.0f);
                                this.trailPoints.get(t.getIndex()).set(this.targetPoint.x, this.targetPoint.y);
                            }
                        }
                        this.projectile.setActive(true);
                        this.projectile.stopActions();
                        this.projectile.setPosition(this.targetPoint.x, this.targetPoint.y);

                        this.launchOrigin.set(0.0f, this.gravity * 1.0f);
                        this.launchVelocity.set(this.launchPower / this.scale * MathUtils.cosDeg(45.0f), this.launchPower / this.scale * MathUtils.sinDeg(45.0f));
                    }
                }
            }
            else   //down step
            {
                this.elapsed += Gdx.graphics.getDeltaTime() * 60;

                if ((this.elapsed > 0) && (this.elapsed > this.stepDelay))
                {
                    ++step;

                    this.elapsed = 0;
                    view.setFrame(step);


                    // End of cycle: back to frame 0 in the up phase, and running stops; a new
                    // cycle needs another launch().
                    if (step == 24)
                    {
                        started = true;
                        step = 0;
                        view.setFrame(0);
                        this.elapsed = -MathUtils.random(100.0F, 200.0F);
                        stepDelay = 1;
                        running = false;
                        this.elapsed = 0;
                        onCycleEnd();
                    }
                }
            }
        }
        // Flight continues even after running turns false, until the cleanup below deactivates the
        // projectile.
        if (projectile.isActive())
        {
            frameTimer += Gdx.graphics.getDeltaTime() * 60;

            // Landed: every trail point fades by 0.1 per update, clamped at 0, and none of them
            // moves.
            if (wavePhase >= arcLimit)
            {
                if (!paused)
                    settled = true;

                for (final IndexedValue<Vector2> t : CollectionsKt.withIndex(trailPoints))
                {
                    trailAlphas.set(t.getIndex(), trailAlphas.get(t.getIndex()) - 0.1f);

                    if (trailAlphas.get(t.getIndex()) <= 0f)
                    {
                        trailAlphas.set(t.getIndex(), 0.0f);
                    }
                }

                // frameTimer was last zeroed on the final arc step, so cleanup comes about half a
                // second after landing at 60 fps.
                if (frameTimer > 30f) {
                    resetTrail();
                    this.projectile.setActive(false);
                    this.settled = false;
                    this.paused = true;
                }
            } else if (frameTimer > 1.0F) {
                // At most one arc step each time frameTimer passes 1, about every second frame at
                // 60 fps. For example, preset (0, 1, 1) with arcScale 1.5 reaches its limit of 40
                // after 27 steps (40.5).
                frameTimer = 0.0f;
                wavePhase += arcScale;

                // The centre is read before the move, so respawned trail points sit where the
                // projectile was one step earlier.
                final float px = this.projectile.getCenterX();
                final float py = this.projectile.getCenterY();
                if (this.mirrored) {
                    this.projectile.setPosition(targetPoint.x - wavePhase, targetPoint.y + computeArc(wavePhase));
                } else {
                    this.projectile.setPosition(targetPoint.x + wavePhase, targetPoint.y + computeArc(wavePhase));
                }

                for (final IndexedValue<Vector2> t : CollectionsKt.withIndex(trailPoints)) {
                    // Each step lowers every alpha by 0.2, and a point at or below 0 restarts at 1
                    // at the old centre minus half of activeTrail's size. With alphas spaced 0.1
                    // apart, about two points respawn per step and each lives about five steps.
                    trailAlphas.set(t.getIndex(), trailAlphas.get(t.getIndex()) - 0.2f);

                    if (trailAlphas.get(t.getIndex()) <= 0f) {
                        trailAlphas.set(t.getIndex(), 1f);
                        trailPoints.get(t.getIndex()).set(px - activeTrail.getHalfWidth(), py - activeTrail.getHalfHeight());
                    }
                }
            }
        }
    }
    /**
     * Places the view at (x, y) plus the offset from the last setStage(). setStage() derives
     * targetPoint from the view's current position, so move the view before launch().
     */
    public final void setOffset(final float x, final float y)
    {
        this.view.setPosition(this.offsetX + x, this.offsetY + y);
    }

    /**
     * Collapses every point onto targetPoint with alpha 0, so the trail draws invisibly until
     * alphas are raised again.
     */
    private void resetTrail()
    {
        for (final IndexedValue<Vector2> t : CollectionsKt.withIndex(trailPoints))
        {
            trailPoints.get(t.getIndex()).set(targetPoint.x, targetPoint.y);
            trailAlphas.set(t.getIndex(), 0.0f);
        }
    }

    /**
     * dq, dr and ds, the target minus the shooter in cube coordinates, select an arc preset;
     * combinations not listed fall back to the same values as (0, 1, 1).
     */
    public final void launch(final float toX, final float toY, final int dq, final int dr, final int ds, boolean longThrow)
    {
        // Restarts the sprite cycle from frame 0 in the up phase and hides the projectile until
        // step 12 activates it again.
        this.elapsed = 0.0f;
        this.step = 0;
        this.view.setFrame(step);

        this.stepDelay = 1;
        this.projectile.setActive(false);
        this.projectile.stopActions();
        // Recomputes targetPoint, the arc's starting point, from the view's current position.
        setStage(this.stage);
        this.started = true;
        this.settled = false;
        this.paused = false;

        // startPoint is read only by the log line below.
        this.startPoint.set(toX, toY);

        // arc shape and direction for each target offset
        if (dq == 0 && dr == 1 && ds == 1) {
            // Presets come in pairs with the same shape and opposite mirrored, for example (0, 1,
            // 1) and (1, 0, -1). The (-2, -1, 1) and (-1, -2, -1) pair also differ in arcLimit, 40
            // against 39.
            this.arcWidth = 12;
            this.arcHeight = 25.0f;
            this.arcOffset = -18;
            this.arcLimit = 40;
            this.arcScale = 1.5f;
            this.mirrored = false;
        } else if (dq == -1 && dr == 0 && ds == 1) {
            this.arcWidth = 7;
            this.arcHeight = 34.0f;
            this.arcOffset = -16;
            this.arcLimit = 40;
            this.arcScale = 1f;
            this.mirrored = false;
        } else if (dq == 1 && dr == 1 && ds == 0) {
            // The ds == 0 presets use a tiny arcWidth and a small step. Here the arc rises from
            // about -3.3 at 0 to 50 at 4 and ends near 4.4 at 7.7, after about 39 steps.
            this.arcWidth = 0.3f;
            this.arcHeight = 50.0f;
            this.arcOffset = -4;
            this.arcLimit = 7.7f;
            this.arcScale = 0.2f;
            this.mirrored = false;
        } else if (dq == 1 && dr == 0 && ds == -1) {
            this.arcWidth = 12;
            this.arcHeight = 25.0f;
            this.arcOffset = -18;
            this.arcLimit = 40;
            this.arcScale = 1.5f;
            this.mirrored = true;
        } else if (dq == 0 && dr == -1 && ds == -1) {
            this.arcWidth = 7;
            this.arcHeight = 34.0f;
            this.arcOffset = -16;
            this.arcLimit = 40;
            this.arcScale = 1f;
            this.mirrored = true;
        } else if (dq == -1 && dr == -1 && ds == 0) {
            this.arcWidth = 0.4f;
            this.arcHeight = 15.0f;
            this.arcOffset = -2;
            this.arcLimit = 7.3f;
            this.arcScale = 0.2f;
            this.mirrored = false;
        } else if (dq == 2 && dr == 2 && ds == 0) {
            // Starts exactly at targetPoint height (90 - 9/0.1 = 0), peaks at 90 at offset 3, and
            // ends at 37.1 at 5.3 after about 53 steps of 0.1.
            this.arcWidth = 0.1f;
            this.arcHeight = 90.0f;
            this.arcOffset = -3;
            this.arcLimit = 5.3f;
            this.arcScale = 0.1f;
            this.mirrored = false;
        } else if (dq == 1 && dr == 2 && ds == 1) {
            this.arcWidth = 9;
            this.arcHeight = 52f;
            this.arcOffset = -22;
            this.arcLimit = 40;
            this.arcScale = 1f;
            this.mirrored = false;
        } else if (dq == 0 && dr == 2 && ds == 2) {
            this.arcWidth = 38;
            this.arcHeight = 50f;
            this.arcOffset = -44;
            this.arcLimit = 90;
            this.arcScale = 1.8f;
            this.mirrored = false;
        } else if (dq == -1 && dr == 1 && ds == 2) {
            this.arcWidth = 28;
            this.arcHeight = 50f;
            this.arcOffset = -38;
            this.arcLimit = 85;
            this.arcScale = 1.8f;
            this.mirrored = false;
        } else if (dq == -2 && dr == 0 && ds == 2) {
            this.arcWidth = 29;
            this.arcHeight = 36f;
            this.arcOffset = -32;
            this.arcLimit = 85;
            this.arcScale = 1.8f;
            this.mirrored = false;
        } else if (dq == -2 && dr == -1 && ds == 1) {
            this.arcWidth = 6.0f;
            this.arcHeight = 31f;
            this.arcOffset = -14;
            this.arcLimit = 40;
            this.arcScale = 1f;
            this.mirrored = false;
        } else if(dq == -2 && dr == -2 && ds == 0){
            this.arcWidth = 0.4f;
            this.arcHeight = 15.0f;
            this.arcOffset = -2;
            this.arcLimit = 8.3f;
            this.arcScale = 0.2f;
            this.mirrored = false;
        } else if(dq == -1 && dr == -2 && ds == -1){
            this.arcWidth = 6.0f;
            this.arcHeight = 31f;
            this.arcOffset = -14;
            this.arcLimit = 39f;
            this.arcScale = 1f;
            this.mirrored = true;
        } else if (dq == 0 && dr == -2 && ds == -2) {
            this.arcWidth = 29;
            this.arcHeight = 36f;
            this.arcOffset = -32;
            this.arcLimit = 85;
            this.arcScale = 1.8f;
            this.mirrored = true;
        } else if (dq == 1 && dr == -1 && ds == -2) {
            this.arcWidth = 28;
            this.arcHeight = 50f;
            this.arcOffset = -38;
            this.arcLimit = 85;
            this.arcScale = 1.8f;
            this.mirrored = true;
        } else if (dq == 2 && dr == 0 && ds == -2) {
            this.arcWidth = 38;
            this.arcHeight = 50f;
            this.arcOffset = -44;
            this.arcLimit = 90;
            this.arcScale = 1.8f;
            this.mirrored = true;
        } else if (dq == 2 && dr == 1 && ds == -1) {
            this.arcWidth = 9;
            this.arcHeight = 52f;
            this.arcOffset = -22;
            this.arcLimit = 40;
            this.arcScale = 1f;
            this.mirrored = true;
        } else {
            this.arcWidth = 12;
            this.arcHeight = 25.0f;
            this.arcOffset = -18;
            this.arcLimit = 40;
            this.arcScale = 1.5f;
            this.mirrored = false;
        }

        // For ds == 0, a longer limit adds about 3 steps at scale 0.2 (7.7 to 8.4). Otherwise the
        // peak, at offset -arcOffset, moves nearer the start: -18 becomes -15.5, so the peak goes
        // from 18 to 15.5.
        if(longThrow) {
            if (ds == 0) {
                this.arcLimit += 0.7f;
            } else {
                this.arcOffset += 2.5f;
            }
        }

        GameApp.LOG.log("delta " + (startPoint.x - targetPoint.x) + "x " + (startPoint.y - targetPoint.y) + "y");
        // The trail and flight counters restart at targetPoint, and setting running is what lets
        // update() begin stepping frames.
        resetTrail();
        this.frameTimer = 0;
        this.wavePhase = 0;
        this.running = true;
    }

    /**
     * Below 4, the sprite is unflipped and the target sits 16, 28 from the view's position; from 4
     * up, the sprite is flipped horizontally and the target uses 10, 25. The offsets take effect
     * on the next setOffset().
     */
    public final void setStage(final int stage)
    {
        this.stage = stage;
        if (stage < 4)
        {
            this.offsetX = 10;
            this.offsetY = 8;
            this.view.setFlip(false, false);
            targetPoint.set(view.getX() + 16, view.getY() + 28);
        } else {
            this.offsetX = 1;
            this.offsetY = 8;
            this.view.setFlip(true, false);
            targetPoint.set(view.getX() + 10, view.getY() + 25);
        }
    }

    /**
     * Draws nothing unless the projectile is active. Otherwise the one trail actor is drawn at
     * each of the eight points with that point's alpha, and the last point's alpha and position
     * remain on the actor.
     */
    public final void render(final com.badlogic.gdx.graphics.g2d.SpriteBatch batch)
    {
        if (this.projectile.isActive())
        {
            for (final IndexedValue<Vector2> t : CollectionsKt.withIndex(this.trailPoints))
            {
                this.activeTrail.setAlpha(this.trailAlphas.get(t.getIndex()));
                this.activeTrail.setPosition(this.trailPoints.get(t.getIndex()).x, this.trailPoints.get(t.getIndex()).y);
                this.activeTrail.draw(batch);
            }
        }
    }


    /**
     * True from the update that lands the projectile until the cleanup about 30 frames later;
     * false before any launch or after reset().
     */
    public final boolean isFinished() {
        return ((!this.paused && this.settled));
    }

    /**
     * isFinished() turns false, and a later landing no longer sets settled until the next
     * launch().
     */
    public final void reset() { this.paused = true; }
}
