/*
 * Pulses the mask alpha of an icon, and of an overlay sprite when one is given, from a single
 * tween listener. onStart tints both masks (1,1,0) and resets the swing state, each onProgress
 * moves one shared alpha by the progress delta and writes it to both, and onComplete clears alpha
 * and restores a grey tint. The overlay may be null and is checked before every use.
 */
package com.jalvavio.boatsandbanners.ui.boat.anim;

import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.TweenListener;

/**
 * Swings the mask alpha of the sprite and the optional overlay while running, and resets both when
 * done.
 */
public final class PulseColorAnimation extends Tween {

    /**
     * Progress seen by the previous onProgress call; each step uses the difference from it, so
     * onStart resets it to 0.
     */
    private float lastProgress;
    private boolean rising;

    private final float maxValue = 0.5f;
    private final float limit = 0.72f;
    private final IconActor sprite;

    /**
     * A single alpha shared by sprite and overlay, so the two always pulse in step.
     */
    private float alpha;

    public final IconActor getSprite() {
        return sprite;
    }

    public final MaskedAnimatedSprite getOverlay() {
        return overlay;
    }

    private final MaskedAnimatedSprite overlay;

    public PulseColorAnimation(final Widget widget, final IconActor sprite, final MaskedAnimatedSprite overlay) {
        super(widget);
        this.sprite = sprite;
        this.overlay = overlay;
        rising = true;
        alpha = 0.1f;
        setDuration(10000000);
        setListener(new TweenListener() {
            @Override
            public void onStart(Widget widget) {
                getSprite().setMaskTint(1, 1, 0);
                MaskedAnimatedSprite overlay = getOverlay();
                if(overlay!=null) overlay.setMaskTint(1,1,0);
                rising = true;
                alpha = 0.1f;
                lastProgress = 0;
            }
            @Override
            public void onComplete() {
                getSprite().setMaskAlpha(0.0f);
                // On completion both sprites return to mask alpha 0 and to a 66/255 grey tint.
                getSprite().setMaskTint(66f/255f,66f/255f,66f/255f);
                MaskedAnimatedSprite overlay = getOverlay();
                if(overlay!=null) overlay.setMaskAlpha(0.0f);
                overlay = getOverlay();
                if(overlay!=null) overlay.setMaskTint(66f/255f,66f/255f,66f/255f);
            }
            // Swings the value back and forth between 0.1 and maxValue
            @Override
            public void onProgress(float progress) {
                if (rising) {
                    // Example: progress going from 100 to 140 adds 40/200 = 0.2. The bound is
                    // tested after the step, so alpha can pass maxValue by up to one step before
                    // it turns.
                    alpha += (progress - lastProgress)/200;
                    if (alpha >= maxValue) {
                        rising = false;
                    }
                } else {
                    alpha -= (progress - lastProgress)/200;
                    if (alpha <= 0.1f) {
                        rising = true;
                    }
                }
                getSprite().setMaskAlpha(alpha);
                MaskedAnimatedSprite overlay = getOverlay();
                if(overlay!=null) overlay.setMaskAlpha(alpha);
                lastProgress = progress;
            }
        });
    }
}
