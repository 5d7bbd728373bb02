/*
 * Loops a short bob of a widget above the height it had when the tween started, and restores that
 * height on completion.
 */
package com.jalvavio.boatsandbanners.ui.boat.anim;

import kotlin.ranges.RangesKt;

import com.jalvavio.scene.widget.Widget;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.TweenListener;

public final class SwayAnimation extends Tween {
    private final Widget view;

    public SwayAnimation(final Widget view) {
        super(view);
        this.view = view;
        setDuration(90);
        setLooping(true);
        setListener(new TweenListener() {
            // Height captured at start; every y is set relative to it, so the looping does not
            // accumulate drift.
            private float baseY;
            private int amplitude;
            private int step;
            private boolean settled;

            @Override
            public void onStart(Widget widget) {
                setAmplitude(0);
                step = 1;
                settled = false;
                baseY = view.getY();
            }

            @Override
            public void onComplete() {
                view.setY(baseY);
            }

            // Bobs the view up and back down between 30 and 70 percent of the cycle
            @Override
            public void onProgress(float progress) {
                if (progress > 30 && progress <= 70) {
                    if (progress < 50) {
                        // Rises from 0 at progress 30 to 10 at progress 50; the falling branch
                        // also gives 10 at 50 and 0 at 70, so there is no jump at either edge.
                        view.setY(baseY + progress*0.5f-15);
                    } else {
                        view.setY(baseY + 35-progress*0.5f);
                    }
                } else if (progress > 70 && !settled) {
                    settled = false;
                    view.setY(baseY);
                }
            }

            public final void setAmplitude(int amplitude) {
                // Clamped to 0..50, so 80 is stored as 50 and -5 as 0.
                this.amplitude = RangesKt.coerceIn(amplitude, 0, 50);
            }
        });
    }
}
