/*
 * A touchable button widget that draws a two-frame sprite and can add an icon and a typewriter
 * label centred on it. Touch down switches to state 1 and frame 1 and moves the label and icon
 * down one unit. Touch up restores state 0 and frame 0, plays the click sound and runs the press
 * listener, unless fireOnPress already ran it on touch down. While checked, the button is tinted
 * grey, ignores presses, and on release only plays the greyed-out sound and runs the release
 * listener. The two default sound names are static and shared by every button.
 */
package com.jalvavio.scene.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.jalvavio.core.Resources;
import com.jalvavio.core.resources.FontManager;
import com.jalvavio.core.resources.LocalizedStrings;
import com.jalvavio.core.resources.SoundManager;
import com.jalvavio.core.resources.TextureCache;
import com.jalvavio.render.Renderer;
import com.jalvavio.ui.tween.Callback;
import com.jalvavio.ui.tween.YoyoTween;

public final class ButtonActor extends Widget {
    /**
     * Gives instance-style access to the same static sound-name setters as the static methods
     * further down.
     */
    public static final Companion companion = new Companion();
    /**
     * Static and shared, so changing it affects every button that reads it when playing a sound,
     * not just new ones.
     */
    private static String greyedOutClickSound = "click_greyedout";
    private static String clickSound = "click_0";
    private IconActor icon;
    private TypewriterLabel label;

    /**
     * While false, each setText call drops the icon first, so the button ends up showing either an
     * icon or a label.
     */
    private boolean labelReady;

    private boolean checked;
    private Callback pressListener;
    private Callback releaseListener;
    private boolean fireOnPress;
    /**
     * 0 is released and 1 is pressed; refreshColor and the touch handlers only act on these two
     * values.
     */
    private int state;
    private boolean useSavedSound;
    private final TextureCache textureCache;
    private final SoundManager soundManager;
    private final FontManager fontManager;
    private final LocalizedStrings stringTable;
    private String assetName;
    private final MaskedAnimatedSprite graphics;
    private final Color normalColor;
    private final Color activeColor;
    private final Color labelColor;
    private final Color disabledColor;
    private int labelAlign;
    /**
     * Each of these three offsets uses -1 to mean unset; setPosition reapplies an offset only when
     * it is 0 or more.
     */
    private float offsetX;
    private float offsetY;
    private float iconOffset;
    private String clickSoundName;
    private String greyedOutSoundName;
    private boolean soundEnabled;

    public ButtonActor(String assetName, TextureCache textureCache, SoundManager soundManager, FontManager fontManager, LocalizedStrings strings, Resources res, Renderer renderer) {
        super(res, renderer);
        this.textureCache = textureCache;
        this.soundManager = soundManager;
        this.fontManager = fontManager;
        this.stringTable = strings;
        this.assetName = assetName;
        // Frame 0 is used for the released look and frame 1 for the pressed look, and the widget's
        // size is copied from this sprite.
        this.graphics = new MaskedAnimatedSprite(res, renderer, this.textureCache, assetName, 1, 2);
        // Both colours start as separate copies of the sprite's tint, so pressing changes only the
        // frame until one of them is changed. Because they are separate objects, setAssetName can
        // update them in place.
        this.normalColor = new Color(this.graphics.getTint());
        this.activeColor = new Color(this.graphics.getTint());
        this.labelColor = new Color();
        this.disabledColor = new Color(0.38f, 0.38f, 0.38f, 1.0f);
        this.labelAlign = Align.center;
        this.offsetX = -1.0f;
        this.offsetY = -1.0f;
        this.iconOffset = -1.0f;
        this.clickSoundName = clickSound;
        this.greyedOutSoundName = greyedOutClickSound;
        this.soundEnabled = true;
        this.setMainAction(new YoyoTween(this, true));
        this.setDeactivateAction(new YoyoTween(this, false));
        this.setTouchable(true);
        // setPosition runs last, after the size is set, so the sprite and any children are placed
        // against the final bounds.
        this.refreshColor();
        this.setSize(this.graphics.getWidth(), this.graphics.getHeight());
        this.setPosition(0.0f, 0.0f);
    }

    /**
     * labelColor records the label's own colour. A label created while the button is checked is
     * greyed at once so it matches the sprite.
     */
    private final void configureLabel(TypewriterLabel label) {
        this.label = label;
        this.label.setAlign(this.labelAlign);
        this.label.centerAt(this.graphics.getCenterX(), this.graphics.getCenterY());
        this.labelColor.set(this.label.getColor());

        if (this.checked) {
            this.label.setRgb(this.disabledColor.r, this.disabledColor.g, this.disabledColor.b);
        }
    }

    private final void setState(int state) {
        this.state = state;
        this.refreshColor();
    }

    /**
     * Does nothing while checked, so press and release cannot overwrite the grey tint that
     * setChecked applied.
     */
    private final void refreshColor() {
        if (!this.checked) {
            switch (this.state) {
                case 0: {
                    this.graphics.setTint(this.normalColor);
                    return;
                }
                case 1: {
                    this.graphics.setTint(this.activeColor);
                    return;
                }
            }
        }
    }

    /**
     * Returns the button to its released look: layout is refreshed, then state 0 and frame 0.
     */
    @Override
    public void act() {
        this.refreshLayout();
        this.setState(0);
        this.graphics.setFrame(0);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        this.graphics.setAlpha(alpha);
        if (this.label != null) {
            this.label.setAlpha(alpha);
        }
        if (this.icon != null) {
            this.icon.setAlpha(alpha);
        }
        if (this.checked) {
            if (this.label != null) {
                this.label.setRgb(this.disabledColor.r, this.disabledColor.g, this.disabledColor.b);
            }
        } else {
            if (this.label != null) {
                this.label.setRgb(this.normalColor.r, this.normalColor.g, this.normalColor.b);
            }
        }
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        this.graphics.setPosition(x, y);
        if (this.icon != null) {
            this.icon.centerAt(this.getCenterX(), this.getCenterY());
        }
        if (this.label != null) {
            this.label.centerAt(this.getCenterX(), this.getCenterY());
        }
        if (this.offsetX >= 0.0f) {
            this.setOffsetX(this.offsetX);
        }
        if (this.offsetY >= 0.0f) {
            this.setOffsetY(this.offsetY);
        }
        if (this.iconOffset >= 0.0f && this.icon != null) {
            this.icon.setX(this.iconOffset + x);
        }
    }

    /**
     * Applies only to a label created after this call; a label that already exists keeps its
     * current alignment.
     */
    public final void setLabelAlign(int align) {
        this.labelAlign = align;
    }

    @Override
    public void draw(SpriteBatch spriteBatch) {
        if (this.getAlpha() != 0.0f) {
            this.graphics.draw(spriteBatch);
            if (this.icon != null) {
                this.icon.draw(spriteBatch);
            }
            if (this.label != null) {
                this.label.draw(spriteBatch);
            }
        }
    }

    public final void setPressListener(Callback callback) {
        this.pressListener = callback;
    }

    /**
     * Another name for setPressListener.
     */
    public final void setCallback(Callback callback) {
        this.setPressListener(callback);
    }

    /**
     * Resets both normal and active colours to the new sprite's tint, which discards any earlier
     * changes to them, then resizes and relays out the button.
     */
    public final void setAssetName(String asset) {
        this.graphics.setAsset(asset);
        this.assetName = asset;
        this.normalColor.set(this.graphics.getTint());
        this.activeColor.set(this.graphics.getTint());
        this.refreshColor();
        this.setSize(this.graphics.getWidth(), this.graphics.getHeight());
        this.refreshLayout();
    }

    /**
     * An existing label is re-centred on the sprite after its text changes, which drops any x/y
     * offset until the next setPosition. With no label yet, one is built with the default font.
     */
    public final void setText(String content, boolean animated) {
        if (!this.labelReady) {
            this.clearIcon();
        }
        if (this.label != null) {
            this.label.setText(content, animated);
            this.label.centerAt(this.graphics.getCenterX(), this.graphics.getCenterY());
        } else {
            this.configureLabel(new TypewriterLabel(this.getRes(), this.getRenderer(), this.stringTable, this.fontManager, FontManager.DEFAULT.getDefaultFont(), content, animated));
        }
    }

    public final void setLabelReady(boolean ready) {
        this.labelReady = ready;
    }

    public final boolean isLabelReady() {
        return this.labelReady;
    }

    public final float getOffsetX() {
        return this.offsetX;
    }

    public final float getIconOffset() {
        return this.iconOffset;
    }

    /**
     * Moves only the label, relative to the button's current x; the icon is not moved.
     */
    public final void setOffsetX(float offset) {
        this.offsetX = offset;
        if (this.label != null) {
            this.label.setX(this.getX() + offset);
        }
    }

    // Release: a greyed-out button only plays its sound and notifies the release listener,
    // an enabled one fires the press listener if it was pressed down before.
    @Override
    public void touchUpChildren(float x, float y) {
        if (this.checked) {
            if (this.soundEnabled) {
                if (this.useSavedSound) {
                    this.soundManager.play(this.greyedOutSoundName);
                } else {
                    this.soundManager.play(greyedOutClickSound);
                }
            }
            if (this.releaseListener != null) {
                this.releaseListener.execute();
            }
        } else if (!this.fireOnPress && this.state == 1) {
            this.refreshLayout();
            this.setState(0);
            if (this.soundEnabled) {
                if (this.useSavedSound) {
                    this.soundManager.play(this.clickSoundName);
                } else {
                    this.soundManager.play(clickSound);
                }
            }
            this.graphics.setFrame(0);
            if (this.pressListener != null) {
                // Runs after the sound and the frame reset, so the listener sees the button in
                // state 0.
                this.pressListener.execute();
            }
        }
    }

    public final void setReleaseListener(Callback callback) {
        this.releaseListener = callback;
    }

    public final void setText(String content) {
        this.setText(content, true);
    }

    /**
     * Tints are applied directly rather than through refreshColor. Unchecking always restores
     * normalColor, even while the button is held in state 1. The flag is stored after the tinting.
     */
    public final void setChecked(boolean checked) {
        if (checked) {
            this.graphics.setTint(this.disabledColor.r, this.disabledColor.g, this.disabledColor.b);
            if (this.label != null) {
                this.label.setRgb(this.disabledColor.r, this.disabledColor.g, this.disabledColor.b);
            }
            if (this.icon != null) {
                this.icon.setTint(this.disabledColor.r, this.disabledColor.g, this.disabledColor.b);
            }
        } else {
            this.graphics.setTint(this.normalColor.r, this.normalColor.g, this.normalColor.b);
            if (this.label != null) {
                this.label.setRgb(this.normalColor.r, this.normalColor.g, this.normalColor.b);
            }
            if (this.icon != null) {
                this.icon.setTint(this.normalColor.r, this.normalColor.g, this.normalColor.b);
            }
        }
        this.checked = checked;
    }

    public final String getAssetName() {
        return this.assetName;
    }

    public final void setOffsetY(float offset) {
        this.offsetY = offset;
        if (this.label != null) {
            this.label.setY(this.getY() + offset);
        }
    }

    // Press: state and frame 1 show the pressed button, label and icon sink by one unit.
    @Override
    public void touchDownChildren(float x, float y) {
        // Ignores the touch while checked or already pressed, so repeated touch-downs never move
        // the label and icon down more than one unit.
        if (!this.checked && this.state != 1) {
            this.setState(1);
            this.graphics.setFrame(1);
            if (this.label != null) {
                this.label.moveY(-1.0f);
            }
            if (this.icon != null) {
                this.icon.moveY(-1.0f);
            }
            if (this.fireOnPress && this.pressListener != null) {
                this.pressListener.execute();
            }
        }
    }

    /**
     * IconActor.setAsset builds a fresh tint when the name changes, so the grey is applied again
     * below while checked.
     */
    public final void setIcon(String iconName) {
        if (this.icon == null) {
            this.icon = new IconActor(this.getRes(), this.getRenderer(), this.textureCache, iconName);
        } else if (this.icon != null) {
            this.icon.setAsset(iconName);
        }
        if (this.icon != null) {
            this.icon.setActive(true);
        }
        if (this.checked && this.icon != null) {
            this.icon.setTint(this.disabledColor.r, this.disabledColor.g, this.disabledColor.b);
        }
        this.refreshLayout();
    }

    public final void setFireOnPress(boolean fireOnPress) {
        this.fireOnPress = fireOnPress;
    }

    public final void setIconOffset(float offset) {
        this.iconOffset = offset;
        this.refreshLayout();
    }

    public final boolean isChecked() {
        return this.checked;
    }

    @Override
    public boolean hitTest(float x, float y) {
        if (this.getParent() != null) {
            if (!this.getParent().isActive()) {
                return false;
            }
        }
        return super.hitTest(x, y);
    }

    public final int getState() {
        return this.state;
    }

    public final String getIconName() {
        String iconName;
        if (this.icon != null) {
            iconName = this.icon.getAssetName();
        } else {
            iconName = null;
        }
        return iconName;
    }

    /**
     * After this call, getIconName returns null and the icon is no longer drawn.
     */
    public final void clearIcon() {
        this.icon = null;
    }

    /**
     * Also changes the sound played by every existing button whose useSavedSound is false. The
     * per-button names copied in the constructor are not changed.
     */
    public static void setClickSound(String sound) {
        ButtonActor.clickSound = sound;
    }

    public static void setDisabledSound(String sound) {
        ButtonActor.greyedOutClickSound = sound;
    }


    public static final class Companion {
        private Companion() {
        }

        public final void setGreyedOutClickSound(String sound) {
            ButtonActor.greyedOutClickSound = sound;
        }

        public final void setClickSound(String sound) {
            ButtonActor.clickSound = sound;
        }
    }

}
