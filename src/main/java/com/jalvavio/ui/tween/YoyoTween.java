/*
 * Fades its target's alpha over cycleCount ticks. With reverse set, alpha rises from 0 toward
 * endValue; otherwise it falls from endValue toward 0. The installed listener sets the duration
 * and starting alpha on start, scales alpha by elapsed time on each update, and snaps alpha to a
 * final value on completion.
 */
package com.jalvavio.ui.tween;

import com.jalvavio.scene.widget.Widget;

public final class YoyoTween extends Tween {

    /**
     * Used only as the starting alpha of a reverse run and the final alpha of a forward one. The
     * fade in between runs from or to 0.
     */
    private float startValue;
    private float endValue;
    /**
     * At 60 ticks per second and speed 1, the default of 30 lasts half a second.
     */
    private int cycleCount;

    private final boolean reverse;
    private int threshold;
    private boolean repeating;

    public final float getStartValue() {
        return this.startValue;
    }

    public final void setStartValue(float startValue) {
        this.startValue = startValue;
    }

    public final float getEndValue() {
        return this.endValue;
    }

    public final void setEndValue(float endValue) {
        this.endValue = endValue;
    }

    public final void setCycleCount(int cycleCount) {
        this.cycleCount = cycleCount;
    }

    public final int getThreshold() {
        return this.threshold;
    }

    public final boolean isRepeating() {
        return this.repeating;
    }

    public final int getCycleCount() {
        return this.cycleCount;
    }

    public final boolean isReverse() {
        return this.reverse;
    }

    public YoyoTween(Widget target, boolean reverse) {
        super(target);
        this.reverse = reverse;
        this.endValue = 1.0F;
        // Nothing changes repeating after this, so onStart always sets the starting alpha.
        this.repeating = true;
        this.cycleCount = 30;
        this.setListener(new TweenListener() {
            public void onStart(Widget widget) {
                // Threshold starts at 0 and nothing here changes it, so the duration is
                // cycleCount, 30 by default.
                YoyoTween.this.setDuration(YoyoTween.this.getCycleCount() + YoyoTween.this.getThreshold());
                if (YoyoTween.this.isRepeating()) {
                    if (YoyoTween.this.isReverse()) {
                        widget.setAlpha(YoyoTween.this.getStartValue());
                    } else {
                        widget.setAlpha(YoyoTween.this.getEndValue());
                    }
                }

            }

            public void onProgress(float time) {
                // Tween.update reports progress before advancing, so the first call comes at time
                // 0 and changes nothing.
                if (time > YoyoTween.this.getThreshold()) {
                    if (YoyoTween.this.isReverse()) {
                        // With duration 30 and endValue 1, time 6 gives alpha 0.2 here and 0.8 in
                        // the forward branch.
                        target.setAlpha((time - YoyoTween.this.getThreshold()) / ((float)YoyoTween.this.getDuration() - (float)YoyoTween.this.getThreshold()) * YoyoTween.this.getEndValue());
                    } else {
                        target.setAlpha(YoyoTween.this.getEndValue() - (time - YoyoTween.this.getThreshold()) / ((float)YoyoTween.this.getDuration() - (float)YoyoTween.this.getThreshold()) * YoyoTween.this.getEndValue());
                    }
                }

            }

            public void onComplete() {
                if (YoyoTween.this.isReverse()) {
                    target.setAlpha(YoyoTween.this.getEndValue());
                } else {
                    target.setAlpha(YoyoTween.this.getStartValue());
                }

            }
        });
    }
}
