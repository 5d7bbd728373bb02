/*
 * Fades the mask alpha of an icon and up to three optional block sprites from the icon's current
 * alpha to a target position. onStart captures the icon's alpha and the distance to the target,
 * onProgress sets all of them to the same linearly interpolated value, and onComplete snaps them
 * to the target. setPosition must be called before the tween starts, since onStart reads the
 * target.
 */
package com.jalvavio.boatsandbanners.ui.boat.anim;

import kotlin.jvm.internal.Ref;

import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.TweenListener;

public final class SailTween extends Tween {
    private boolean done;
    /**
     * Target mask alpha; onComplete also reads it directly, so changing it mid-run changes where
     * the fade ends.
     */
    private float position;
    /**
     * Start alpha, taken from the icon only; the blocks take the icon's value on the first
     * progress step rather than fading from their own.
     */
    private float origin;
    private final IconActor sprite;
    private final MaskedAnimatedSprite firstBlock;
    private final MaskedAnimatedSprite secondBlock;
    private final MaskedAnimatedSprite thirdBlock;
    private final float amount = 0.5f;
    private final float limit = 0.72f;

    public SailTween(final Widget widget, final IconActor sprite, final MaskedAnimatedSprite firstBlock, final MaskedAnimatedSprite secondBlock, final MaskedAnimatedSprite thirdBlock) {
        super(widget);
        this.sprite = sprite;
        this.firstBlock = firstBlock;
        this.secondBlock = secondBlock;
        this.thirdBlock = thirdBlock;
        setDuration(30);
        // distance from the start value to the target position
        final Ref.FloatRef offset = new Ref.FloatRef();
        // The mutable holder lets the anonymous listener update a value captured from the
        // constructor, which a plain local could not be.
        offset.element = 0;
        setListener(new TweenListener() {
            @Override
            public void onStart (Widget widget) {
                origin = getSprite().getMaskAlpha();
                done = origin <= position;
                // Negative when the target is below the start, so the fade then runs downward.
                offset.element = position - origin;
            }

            @Override
            public void onComplete () {
                // Writing position exactly here removes any gap left by float rounding or by a
                // last progress value short of the duration.
                getSprite().setMaskAlpha(position);
                MaskedAnimatedSprite firstBlock = getFirstBlock();
                if (firstBlock != null) {
                    firstBlock.setMaskAlpha(position);
                }

                MaskedAnimatedSprite secondBlock = getSecondBlock();
                if (secondBlock != null) {
                    secondBlock.setMaskAlpha(position);
                }

                MaskedAnimatedSprite thirdBlock = getThirdBlock();
                if (thirdBlock != null) {
                    thirdBlock.setMaskAlpha(position);
                }

            }

            @Override
            public void onProgress (float progress) {
                // Example with duration 30: origin 0.2 and position 0.8 give offset 0.6, so
                // progress 15 yields 0.2 + 0.6/30*15 = 0.5, and progress 30 reaches 0.8.
                getSprite().setMaskAlpha(origin + offset.element / getDuration() * progress);
                MaskedAnimatedSprite firstBlock = getFirstBlock();
                if (firstBlock != null) {
                    firstBlock.setMaskAlpha(origin + offset.element / getDuration() * progress);
                }

                MaskedAnimatedSprite secondBlock = getSecondBlock();
                if (secondBlock != null) {
                    secondBlock.setMaskAlpha(origin + offset.element / getDuration() * progress);
                }

                MaskedAnimatedSprite thirdBlock = getThirdBlock();
                if (thirdBlock != null) {
                    thirdBlock.setMaskAlpha(origin + offset.element / getDuration() * progress);
                }

            }
        });
    }

    public final float getAmount() {
        return amount;
    }

    public final void setPosition(float position) {
        this.position = position;
    }

    public final float getPosition() {
        return position;
    }

    public final IconActor getSprite() {
        return sprite;
    }

    public final MaskedAnimatedSprite getFirstBlock() {
        return firstBlock;
    }

    public final MaskedAnimatedSprite getSecondBlock() {
        return secondBlock;
    }

    public final MaskedAnimatedSprite getThirdBlock() {
        return thirdBlock;
    }
}
