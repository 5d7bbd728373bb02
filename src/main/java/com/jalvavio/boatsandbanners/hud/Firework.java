/*
 * Animates one firework as sixteen one-pixel particles that share a single tinted icon actor.
 * launch resets the particles into a vertical column at x and picks a random burst frame, rise
 * speed and spread radius. fireActions then advances one tick at a time through a delay, a rise, a
 * short gathering phase and a circular burst that sinks and fades. draw repositions and redraws
 * the shared actor once per particle from the alpha and position arrays that fireActions updates,
 * and finish either stops the effect or, when looping, relaunches it at a random x with the same
 * delay.
 */
package com.jalvavio.boatsandbanners.hud;

import kotlin.collections.IndexedValue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.core.Resources;
import com.jalvavio.core.resources.SoundManager;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;

import java.util.Iterator;

public final class Firework extends Widget {
    /**
     * Fixed at 16 by the constructor and sets the length of both alphas and positions, so the
     * burst spreads particles 360 / 16 = 22.5 degrees apart.
     */
    private final int particleCount;
    /**
     * Per-particle alpha, parallel to positions; the delay, burst and fade steps write every entry
     * together.
     */
    private final Float[] alphas;
    private final Vector2[] positions;
    private float radius;
    private float speed;
    /**
     * Tick, counted after the delay, at which the rise ends and gathering begins; the circular
     * spread starts after burstFrame + 8.
     */
    private int burstFrame;
    /**
     * Reset to 0 by launch and incremented only once delayTicks has reached zero.
     */
    private int ticks;
    /**
     * One actor drawn sixteen times per frame; draw moves it to each particle in turn.
     */
    private final IconActor pixel;
    private boolean looping;
    private int delayTicks;
    private final SoundManager sound;
    /**
     * Vertical drift added on each spread tick: 0.3 at burstFrame + 8, then 0.02 less per tick, so
     * it turns negative after 15 ticks and the particles sink.
     */
    private float gravity;
    private boolean running;
    /**
     * Launches left when looping; the default of -1 is decremented away from zero, so a looping
     * firework then relaunches without end.
     */
    private int repeatsLeft;
    /**
     * Copy of the launch delay that finish reuses for each relaunch, because delayTicks is counted
     * down during play.
     */
    private int savedDelay;

    /**
     * Must run before each draw of pixel, since the shared actor holds only one position and alpha
     * at a time.
     */
    private final void placeParticle(int i) {
        this.pixel.setAlpha(this.alphas[i].floatValue());
        this.pixel.setPosition(this.positions[i].x, this.positions[i].y);
    }

    public final void launch(float x, int delay) {
        this.delayTicks = delay;
        this.savedDelay = delay;
        // The range scales with screen width: a width of 800 gives a burst frame from 100 to 384,
        // with the particle count taken off the upper bound.
        this.burstFrame = MathUtils.random((int) getRes().getWidth() / 8, ((int) getRes().getWidth() / 2) - this.particleCount);
        // A faster rocket gets a proportionally shorter rise, so all three variants climb about
        // the same height: 300 × 2, 150 × 4 and 100 × 6 each give 600.
        switch (MathUtils.random(0, 2)) {
            case 0:
                this.radius = 1.0f;
                this.speed = 2.0f;
                break;
            case 1:
                this.burstFrame /= 2;
                this.radius = 2.0f;
                this.speed = 4.0f;
                break;
            case 2:
                this.burstFrame /= 3;
                this.radius = 0.5f;
                this.speed = 6.0f;
                break;
        }
        this.pixel.setTint(pickRandomColor());
        // Stacks the particles in a column at x with y equal to their index, 0 to 15, all at alpha
        // 0.
        Iterator<IndexedValue<Vector2>> iterator = kotlin.collections.ArraysKt.withIndex(this.positions).iterator();
        while (iterator.hasNext()) {
            IndexedValue<Vector2> entry = iterator.next();
            this.positions[entry.getIndex()].set(x, entry.getIndex() + 0.0f);
            this.alphas[entry.getIndex()] = Float.valueOf(0.0f);
        }
        // Restarting ticks makes the sound cues and phase checks relative to this launch.
        this.ticks = 0;
        this.running = true;
    }

    @Override
    public void draw(SpriteBatch batch) {
        // Nothing is drawn before launch or after finish clears running.
        if (this.running) {
            int count = this.particleCount;
            for (int i = 0; i < count; i++) {
                placeParticle(i);
                this.pixel.drawIfVisible(batch);
            }
        }
    }

    // After the delay the rocket rises until the burst frame, gathers for eight ticks,
    // then spreads in a circle and falls while fading out.
    @Override
    public void fireActions() {
        super.fireActions();
        if (this.running) {
            // delayTicks counts down first; ticks and movement advance only once it reaches zero.
            if (this.delayTicks <= 0) {
                this.ticks++;
                // Sound cues are placed relative to burstFrame: with burstFrame 100, the launch
                // sound plays at tick 80 and one of four burst sounds plays at tick 105.
                if (this.burstFrame - this.ticks == 20) {
                    this.sound.play("firew_start");
                } else if (this.ticks == this.burstFrame + 5) {
                    this.sound.play("firew" + MathUtils.random(1, 4));
                }
                if (this.ticks >= this.burstFrame) {
                    // Gathering phase, nine ticks from burstFrame to burstFrame + 8 inclusive.
                    if (this.burstFrame <= this.ticks && this.burstFrame + 8 >= this.ticks) {
                        Iterator<IndexedValue<Vector2>> iterator = kotlin.collections.ArraysKt.withIndex(this.positions).iterator();
                        while (iterator.hasNext()) {
                            IndexedValue<Vector2> entry = iterator.next();
                            // The last particle started highest and all rose equally, so the
                            // others climb 2 per tick until they pass it; one starting 15 below
                            // reaches 1 above after eight steps and stops.
                            if (entry.getValue().y < kotlin.collections.ArraysKt.last(this.positions).y) {
                                entry.getValue().y += 2.0f;
                            }
                        }
                        // On the last gathering tick every particle becomes fully visible and the
                        // spread drift starts at 0.3.
                        if (this.ticks == this.burstFrame + 8) {
                            Iterator<IndexedValue<Float>> alphaIterator = kotlin.collections.ArraysKt.withIndex(this.alphas).iterator();
                            while (alphaIterator.hasNext()) {
                                this.alphas[alphaIterator.next().getIndex()] = Float.valueOf(1.0f);
                            }
                            this.gravity = 0.3f;
                        }
                    } else {
                        this.gravity -= 0.02f;
                        kotlin.ranges.RangesKt.coerceAtLeast(this.gravity, -2.0f);
                        Iterator<IndexedValue<Vector2>> iterator = kotlin.collections.ArraysKt.withIndex(this.positions).iterator();
                        while (iterator.hasNext()) {
                            IndexedValue<Vector2> entry = iterator.next();
                            // Each index gets its own direction with sin driving x and cos driving
                            // y, so index 0 moves straight up by radius plus gravity each tick,
                            // and index 4 at 90 degrees moves right.
                            float circ = 360.0f / this.positions.length;
                            entry.getValue().set(entry.getValue().x + (this.radius * MathUtils.sinDeg(entry.getIndex() * circ)), entry.getValue().y + (MathUtils.cosDeg(entry.getIndex() * circ) * this.radius) + this.gravity);
                        }
                        // Fading starts 61 ticks after the burst frame and removes 0.1 alpha per
                        // tick, so the particles vanish in about ten ticks.
                        if (this.ticks > this.burstFrame + 60) {
                            Iterator<IndexedValue<Float>> alphaIterator = kotlin.collections.ArraysKt.withIndex(this.alphas).iterator();
                            while (alphaIterator.hasNext()) {
                                IndexedValue<Float> entry = alphaIterator.next();
                                this.alphas[entry.getIndex()] = Float.valueOf(this.alphas[entry.getIndex()].floatValue() - 0.1f);
                            }
                        }
                        // All alphas fall together, so the first one decides when the effect ends.
                        if (kotlin.collections.ArraysKt.first(this.alphas).floatValue() <= 0.0f) {
                            finish();
                        }
                    }
                } else {
                    // Rise phase: the whole column climbs speed units per tick.
                    for (Vector2 position : this.positions) {
                        position.y += this.speed;
                    }
                }
            } else {
                this.delayTicks--;
                // When the delay ends, the column shows at 0.2 alpha; with a launch delay of 0
                // this branch is skipped, and the particles stay invisible until the burst.
                if (this.delayTicks == 0) {
                    Iterator<IndexedValue<Float>> alphaIterator = kotlin.collections.ArraysKt.withIndex(this.alphas).iterator();
                    while (alphaIterator.hasNext()) {
                        IndexedValue<Float> entry = alphaIterator.next();
                        this.alphas[entry.getIndex()] = Float.valueOf(0.2f);
                    }
                }
            }
        }
    }

    /**
     * When looping, repeatsLeft counts bursts: setRepeats(3) gives the first burst and two
     * relaunches, and a start value of zero or less never reaches zero.
     */
    public final void finish() {
        this.running = false;
        if (this.looping) {
            this.repeatsLeft--;
            if (this.repeatsLeft == 0) {
                this.running = false;
            } else {
                this.running = true;
                // The relaunch x is random across the screen width, and launch sets running again.
                launch(MathUtils.random(0.0f, getRes().getWidth()), this.savedDelay);
            }
        }
    }

    /**
     * MathUtils.random(10) returns 0 to 10 inclusive, so each of the eleven numbered cases can
     * occur.
     */
    private final Color pickRandomColor() {
        Color color;
        switch (MathUtils.random(10)) {
            case 0:
                color = Color.GOLD;
                break;
            case 1:
                color = Color.GREEN;
                break;
            case 2:
                color = Color.BLUE;
                break;
            case 3:
                color = Color.CHARTREUSE;
                break;
            case 4:
                color = Color.NAVY;
                break;
            case 5:
                color = Color.SCARLET;
                break;
            case 6:
                color = Color.CYAN;
                break;
            case 7:
                color = Color.VIOLET;
                break;
            case 8:
                color = Color.ROYAL;
                break;
            case 9:
                color = Color.MAROON;
                break;
            case 10:
                color = Color.RED;
                break;
            default:
                color = Color.MAGENTA;
                break;
        }
        return color;
    }

    /**
     * The next fireActions counts this down to zero and shows the column at 0.2 alpha, and the
     * rise begins on the tick after.
     */
    public final void delayOneFrame() {
        this.delayTicks = 1;
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Particles start at the origin with alpha 0; launch overwrites burstFrame, and the burst
     * overwrites gravity before either is used.
     */
    public Firework(Resources res, Renderer render, SoundManager sound, WidgetFactory factory) {
        super(res, render);
        this.sound = sound;
        this.pixel = factory.createIcon("pixel");
        this.particleCount = 16;
        Float[] initialAlphas = new Float[this.particleCount];
        for (int i = 0; i < initialAlphas.length; i++) {
            initialAlphas[i] = Float.valueOf(0.0f);
        }
        this.alphas = initialAlphas;
        Vector2[] initialPositions = new Vector2[this.particleCount];
        for (int i = 0; i < initialPositions.length; i++) {
            initialPositions[i] = new Vector2();
        }
        this.positions = initialPositions;
        this.radius = 1.0f;
        this.gravity = 1.0f;
        this.burstFrame = 120;
        this.repeatsLeft = -1;
        // The shared particle actor and the widget are both one unit square.
        this.pixel.setSize(1.0f, 1.0f);
        setSize(1.0f, 1.0f);
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final void setRepeats(int repeats) {
        this.repeatsLeft = repeats;
    }
}
