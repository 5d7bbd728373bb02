/*
 * Turns drags into camera scrolling with a fling. Each drag moves the camera directly and records
 * its step size in a five-slot ring buffer. touchUp averages the recorded steps into a release
 * velocity, and update keeps moving the camera along the last drag direction while that velocity
 * decays. touchDown stops any fling in progress, and a gesture counts as a tap until the finger
 * strays a tenth of a unit from where it went down.
 */
package com.jalvavio.scene.input;

import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.core.Resources;
import com.jalvavio.core.resources.InputHandler;
import com.jalvavio.render.Renderer;

public final class FlingScroller {

    private float angle;
    private float velocity;
    private final float[] samples;
    private int sampleIndex;
    private float lastY;
    private float lastX;
    private boolean released;
    private final Renderer renderer;
    private final InputHandler input;
    private boolean tap;
    private final Resources resources;
    private float downX;
    private float downY;


    public FlingScroller(Resources res, Renderer renderer, InputHandler input) {
        this.resources = res;
        this.renderer = renderer;
        this.input = input;

        samples = new float[5];
        tap = true;
    }

    public final void update() {

        if (released && velocity != 0) {
            this.renderer.moveCamera((int) (MathUtils.cos(angle) * velocity),
                    (int) (MathUtils.sin(angle) * velocity));

            // The velocity decays by 10% per update; starting from 15 it takes 26 updates to drop
            // below 1 and snap to 0. Moves are truncated to int, so small components produce no
            // movement.
            velocity *= 0.9f;
            if ((velocity < 1) && (velocity > -1)) {
                velocity = 0;
            }
        }
    }

    public boolean touchDown(float x, float y) {
        lastX = x;
        lastY = y;

        released = false;

        this.velocity = 0;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }

        // Keep track if the user only taps the screen
        downX = x;
        downY = y;
        tap = true;

        return true;
    }

    public boolean touchUp(float x, float y) {

        this.velocity = 0;
        // Only nonzero samples are counted, so 10, 20, 0, 0, 0 averages to 15. With no samples the
        // velocity stays 0 and no fling follows.
        int count = 0;
        for(float v : samples) {
            if (v != 0) {
                count++;
            }
            velocity += v;
        }
        if (count > 0) {
            velocity /= count;
        }
        for(int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }

        released = true;

        // if this was just a tap don't propagate the event
        if (tap) {
            return false;
        } else {
            // A drag returns true and resets the flag for the next gesture.
            tap = true;
            return true;
        }
    }

    public boolean touchDragged(float x, float y) {
        // The angle points from the new point back to the previous one, opposite the finger. The
        // step size is the Manhattan distance, so a move of 3 right and 4 down records 7.
        this.angle = (float) Math.atan2(lastY - y, lastX - x);
        velocity = (Math.abs(lastX - x) + Math.abs(lastY - y));
        samples[sampleIndex] = velocity;
        sampleIndex++;
        if (sampleIndex == 5) {
            sampleIndex = 0;
        }

        lastX = x;
        lastY = y;

        this.renderer.moveCamera((int)(input.getLastTouch().x - x),
                (int)(input.getLastTouch().y - y));
        released = false;

        // This distance is measured from the touch-down point, not the last point, using the same
        // Manhattan measure.
        if (Math.abs(x - downX) + Math.abs(y - downY) > (resources.getUnitSize() / 10)) {
            tap = false;
        }

        return true;
    }

}
