package com.jalvavio.ui.tween;

import com.badlogic.gdx.Gdx;
import com.jalvavio.scene.widget.Widget;

/**
 * Frame-based timer for a widget. Time advances by 60 units per second,
 * scaled by the speed, until the duration is reached. The listener is
 * told when the tween starts, progresses and completes.
 */
public class Tween {

    private final Widget target;

    private int duration;

    private float elapsed;

    private float speed;

    private boolean looping;

    private boolean running;

    private TweenListener listener;

    public Tween(Widget target) {
        this.target = target;
        this.duration = 60;
        this.speed = 1;
        this.listener = new NoOpListener();
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public TweenListener getListener() {
        return this.listener;
    }

    public void setListener(TweenListener listener) {
        this.listener = listener;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final float getElapsed() {
        return this.elapsed;
    }

    public final void start() {
        // Any running cycle is completed first, so the listener sees onComplete for the old run
        // before onStart for the new one.
        this.completeIfRunning();
        this.running = true;
        this.elapsed = 0.0F;
        this.getListener().onStart(this.target);
    }

    public final void complete() {
        // Elapsed is reset before onComplete, so the listener reads 0 from getElapsed.
        this.elapsed = 0.0F;
        this.getListener().onComplete();
        if (this.looping) {
            // The finished cycle is no longer running, so start does not complete it again.
            this.running = false;
            this.start();
        } else {
            this.running = false;
        }

    }

    public final void update() {
        if (this.running) {
            // Progress gets the value from before this frame's advance, so the first call after
            // start reports 0.
            this.getListener().onProgress(elapsed);
            // Elapsed grows by the frame factor times 60 times speed; at speed 1 the default
            // duration of 60 takes about one second.
            this.elapsed += Gdx.graphics.getDeltaTime() * 60 * this.speed;
            if (this.elapsed >= this.duration) {
                this.complete();
            }
        }

    }

    public final void stop() {
        this.completeIfRunning();
    }

    public final void completeIfRunning() {
        if (this.running) {
            // Complete once without restarting, then keep the looping flag
            if (this.looping) {
                // With looping cleared, complete cannot call start, which would come back here.
                this.looping = false;
                this.complete();
                this.looping = true;
            } else {
                this.complete();
            }
        }

    }

    /**
     * Default listener that does nothing.
     */
    public static final class NoOpListener implements TweenListener {

        NoOpListener() {
        }

        public void onProgress(float progress) {
        }

        public void onStart(Widget widget) {
        }

        public void onComplete() {
        }
    }
}
