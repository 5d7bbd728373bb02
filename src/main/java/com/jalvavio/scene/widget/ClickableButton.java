/*
 * Implements a tinted push button that tracks a NORMAL/DOWN state from touch callbacks and plays
 * configurable sounds. touchDownChildren moves an enabled button into DOWN, tinting its background
 * and shifting its label. touchUpChildren then fires the callback and the click sound, or, for a
 * disabled button, plays the greyed-out sound and runs the release listener. Sticky buttons fire
 * the callback on press instead and stay DOWN until act() resets them. The default sound names are
 * static, so the setters and the Companion forwarders change them for every instance at once.
 */
package com.jalvavio.scene.widget;

import com.badlogic.gdx.utils.Disposable;
import com.jalvavio.core.resources.SoundManager;
import com.jalvavio.ui.tween.Callback;

public final class ClickableButton extends Widget implements Disposable {
    private Callback callback;
    private boolean disabled;

    /**
     * When true, the per-instance clickSound and disabledSound are played instead of the shared
     * static names.
     */
    private boolean customSound;
    private boolean soundEnabled;

    private SoundManager soundPlayer;

    /**
     * These are static and mutable, so changing them affects every button that does not use custom
     * sounds.
     */
    private static String greyedOutSoundName = "click_greyedout";
    private static String clickSoundName = "click_0";

    private String clickSound;
    private String disabledSound;

    private static final int NORMAL = 0;
    private static final int DOWN = 1;

    private int state;
    private MaskedSprite background;
    private TypewriterLabel label;


    /**
     * Sticky buttons run the callback on touch down and, while enabled, ignore touch up.
     */
    private boolean sticky;

    /**
     * Invoked on touch up only while the button is disabled.
     */
    private Callback releaseListener;

    private com.badlogic.gdx.graphics.Color upColor;
    private com.badlogic.gdx.graphics.Color downColor;

    protected ClickableButton() {
        super(null, null);
    }

    private void setState(int state) {
        this.state = state;
        updateAppearance();
    }

    private void updateAppearance() {
        // A disabled button keeps whatever tint it already had, so state changes while disabled do
        // not recolor it.
        if (!disabled) {
            switch (state) {
                case NORMAL:
                    background.setTint(upColor);
                    break;
                case DOWN:
                    background.setTint(downColor);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void act() {
        refresh();
        setState(NORMAL);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        background.setAlpha(alpha);
        if (label != null)
            label.setAlpha(alpha);
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        background.setPosition(x, y);
        if (label != null)
            label.centerAt(getCenterX(), getCenterY());
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        // Only an alpha of exactly zero skips drawing; even a faint alpha still draws the
        // background and label.
        if (getAlpha() != 0) {
            background.draw(batch);

            if (label != null)
                label.draw(batch);
        }
    }

    @Override
    public void touchUpChildren(float x, float y) {
        if (disabled) {
            if (soundEnabled) {
                if (customSound) {
                    soundPlayer.play(disabledSound);
                } else {
                    soundPlayer.play(greyedOutSoundName);
                }
            }
            if (this.releaseListener != null) {
                releaseListener.execute();
            }
        } else if (!sticky) {
            if (state == DOWN) {
                refresh();
                setState(NORMAL);
                if (soundEnabled) {
                    if (customSound) {
                        soundPlayer.play(clickSound);
                    } else {
                        soundPlayer.play(clickSoundName);
                    }
                }
                if (callback != null) {
                    callback.execute();
                }
            }
        }
    }

    @Override
    public void dispose() {
        background.dispose();
    }

    @Override
    public void touchDownChildren(float x, float y) {
        // Guarding on state != DOWN stops repeated touch-down events from lowering the label more
        // than one unit or firing a sticky callback twice.
        if (!disabled && state != DOWN) {
            if (label != null)
                label.moveY(-1);
            setState(DOWN);
            if (sticky) {
                if (callback != null) {
                    callback.execute();
                }
            }
        }
    }

    @Override
    public boolean hitTest(float x, float y) {
        // A button with no parent is always hit-testable; one inside an inactive parent never
        // reports a hit.
        if (getParent() == null || getParent().isActive()) {
            return super.hitTest(x, y);
        } else {
            return false;
        }
    }

    public static void setGreyedOutSoundName(String greyedOutSoundName) {
        ClickableButton.greyedOutSoundName = greyedOutSoundName;
    }

    public static void setClickSoundName(String clickSoundName) {
        ClickableButton.clickSoundName = clickSoundName;
    }

    public static void setClickSound(String sound) {
        setClickSoundName(sound);
    }

    public static void setDisabledSound(String sound) {
        setGreyedOutSoundName(sound);
    }

    public static final Companion Companion = new Companion();


    public static final class Companion {

        private Companion() {
        }

        public final void setGreyedOutSound(String greyedOutSound) {
            ClickableButton.setGreyedOutSoundName(greyedOutSound);
        }

        public final void setClickSound(String clickSound) {
            ClickableButton.setClickSoundName(clickSound);
        }
    }
}
