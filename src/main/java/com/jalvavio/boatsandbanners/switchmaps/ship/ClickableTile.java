/*
 * Implements a pressable 62 by 32 tile with a two-frame sprite, an optional icon and an optional
 * text flag. Touch down moves it to state 1, shows frame 1 and nudges the icon and flag down.
 * Touch up in state 1 resets it, plays a click sound and runs the press listener, unless
 * pressOnDown already ran the listener on touch down. A greyed-out tile ignores presses and
 * instead plays the greyed-out sound and runs its own greyed listener. Hit testing drops touches
 * in the four corner triangles, which setPosition rebuilds on every move, and the default sound
 * names are static and shared.
 */
package com.jalvavio.boatsandbanners.switchmaps.ship;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.ui.tween.Callback;
import com.jalvavio.ui.tween.YoyoTween;
import com.jalvavio.core.resources.FontManager;
import com.jalvavio.core.resources.LocalizedStrings;
import com.jalvavio.core.resources.SoundManager;
import com.jalvavio.core.resources.TextureCache;

public final class ClickableTile extends Widget {
    /**
     * 0 is idle and 1 is pressed. Changes go through setState so that the tint follows.
     */
    private int state;
    private boolean greyedOut;
    private String assetName;
    private final MaskedAnimatedSprite frame;
    /**
     * idleColor and selectedColor both start as copies of the frame's initial tint, so the two
     * states tint alike until one of them is changed. The pressed look otherwise comes from frame
     * 1.
     */
    private final Color idleColor;
    private final Color selectedColor;
    private final Color tintColor;
    private final Color disabledColor;
    private Callback pressListener;
    private Callback greyedPressListener;
    private TypewriterLabel flag;
    /**
     * -1 means no offset. Any value of 0 or more is reapplied to the flag on each setPosition.
     */
    private float offsetX;
    private IconActor icon;
    /**
     * When true, the press listener fires on touch down and the touch-up press branch is skipped.
     */
    private boolean pressOnDown;
    private final Vector2[] bottomLeftHit;
    private final Vector2[] bottomRightHit;
    private final Vector2[] topLeftHit;
    private final Vector2[] topRightHit;
    private final Vector2 touchPoint;

    /**
     * Per-instance copies of the static sound names, taken at construction and played only when
     * alternateSound is true.
     */
    private String pressSound;
    private String disabledSound;
    private boolean soundEnabled;
    private boolean alternateSound;

    private final TextureCache assets;
    private final SoundManager sounds;
    private final FontManager fonts;
    private final LocalizedStrings strings;
    /**
     * Static defaults shared by all tiles. Changing them affects every tile that does not use
     * alternateSound, including tiles already built.
     */
    private static String greyedOutSound = "click_greyedout";
    private static String clickSound = "click_0";

    /**
     * Gives instance-style access to the two static setters. Its constructor is private, and
     * config is the only instance created here.
     */
    public static final class ClickSounds {
        private ClickSounds() {
        }

        public final void setGreyedOutSound(String sound) {
            ClickableTile.setGreyedOutSound(sound);
        }

        public final void setClickSound(String sound) {
            ClickableTile.setClickSound(sound);
        }
    }

    public static final ClickSounds config = new ClickSounds();

    public static final void setGreyedOutSound(String sound){
        greyedOutSound = sound;
    }

    public static final void setClickSound(String sound){
        clickSound = sound;
    }

    public ClickableTile(String assetName, TextureCache textures, SoundManager soundManager, FontManager fontManager, LocalizedStrings strings, Resources res, Renderer render) {
        super(res, render);
        this.assets = textures;
        this.sounds = soundManager;
        this.fonts = fontManager;
        this.strings = strings;
        this.assetName = assetName;
        this.frame = new MaskedAnimatedSprite(res, render, this.assets, assetName, 1, 2);
        this.idleColor = new Color(this.frame.getTint());
        this.selectedColor = new Color(this.frame.getTint());
        this.tintColor = new Color();
        this.disabledColor = new Color(0.38F, 0.38F, 0.38F, 1.0F);
        this.offsetX = -1.0F;
        this.bottomLeftHit = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};
        this.bottomRightHit = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};
        this.topLeftHit = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};
        this.topRightHit = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};
        this.touchPoint = new Vector2(0.0F, 0.0F);
        // Example: after ClickableTile.setClickSound("x"), a tile built earlier plays "x" when
        // alternateSound is false. When it is true, the tile keeps the name captured here, which
        // is "click_0" if the default was unchanged at construction.
        this.pressSound = clickSound;
        this.disabledSound = greyedOutSound;
        this.soundEnabled = true;
        this.setMainAction(new YoyoTween(this, true));
        this.setDeactivateAction(new YoyoTween(this, false));
        this.setTouchable(true);
        this.updateColor();
        this.setSize(this.frame.getWidth(), this.frame.getHeight());
        this.setSize(62.0F, 32.0F);
        // Runs setPosition once so the frame is centred and the corner triangles exist before any
        // hit test. Icon and flag are still null and offsetX is -1, so only the frame moves.
        this.setPosition(0.0F, 0.0F);
    }

    private final void setState(int state) {
        this.state = state;
        this.updateColor();
    }

    private final void updateColor() {
        // A greyed-out tile keeps whatever tint it has, so state changes do not alter it.
        if(!this.greyedOut)
            switch(this.state) {
                case 0:
                    this.frame.setTint(this.idleColor);
                    break;
                case 1:
                    this.frame.setTint(this.selectedColor);
                    break;
            }

    }

    @Override
    public void act() {
        // Puts the tile back to idle: state 0 with its tint, and frame 0.
        this.refresh();
        this.setState(0);
        this.frame.setFrame(0);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        this.frame.setAlpha(alpha);
        // Icon and flag are optional, so each one is faded only once it has been created.
        if(this.flag != null) {
            this.flag.setAlpha(alpha);
        }

        if(this.icon != null) {
            this.icon.setAlpha(alpha);
        }

    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        this.frame.centerAt(this.getCenterX(), this.getCenterY());
        if(this.icon != null) {
            this.icon.centerAt(this.getCenterX(), this.getCenterY());
        }

        if(this.flag != null) {
            this.flag.centerAt(this.getCenterX(), this.getCenterY());
        }

        // Reapplying the offset after centring sets the flag's X to getX() plus the offset. For
        // example, a tile at x 100 with offset 4 puts the flag at 104.
        if(this.offsetX >= 0.0F) {
            this.setOffsetX(this.offsetX);
        }

        // The corner triangles use 15-unit legs from each corner of the current box.
        this.bottomLeftHit[0].set(this.getX(), this.getY());
        this.bottomLeftHit[1].set(this.getX() + 15, this.getY());
        this.bottomLeftHit[2].set(this.getX(), this.getY() + 15);
        this.bottomRightHit[0].set(this.getRight(), this.getY());
        this.bottomRightHit[1].set(this.getRight() - 15, this.getY());
        this.bottomRightHit[2].set(this.getRight(), this.getY() + 15);
        this.topLeftHit[0].set(this.getX(), this.getTop());
        this.topLeftHit[1].set(this.getX() + 15, this.getTop());
        this.topLeftHit[2].set(this.getX(), this.getTop() - 15);
        this.topRightHit[0].set(this.getRight(), this.getTop());
        this.topRightHit[1].set(this.getRight() - 15, this.getTop());
        this.topRightHit[2].set(this.getRight(), this.getTop() - 15);
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        // Nothing is drawn at exactly zero alpha. Otherwise frame, icon and flag are drawn in that
        // order, so the flag ends up on top.
        if(this.getAlpha() != 0.0F) {
            this.frame.drawIfVisible(batch);
            if(this.icon != null) {
                this.icon.drawIfVisible(batch);
            }

            if(this.flag != null) {
                this.flag.drawIfVisible(batch);
            }

        }
    }

    public final void setPressListener(Callback listener) {
        this.pressListener = listener;
    }

    public final void setIcon(String icon) {
        // The icon is built once and afterwards only has its asset swapped. A new icon is not
        // centred here; it takes its place on the next setPosition.
        if(this.icon == null) {
            this.icon = new IconActor(this.getRes(), this.getRenderer(), this.assets, icon);
        } else {
            this.icon.setAsset(icon);
        }

        this.icon.setActive(true);
        if(this.greyedOut) {
            // Greyed-out tiles tint the icon with the disabled grey's RGB values and leave its
            // alpha alone.
            this.icon.setTint(this.disabledColor.r, this.disabledColor.g, this.disabledColor.b);
        }

        this.refresh();
    }

    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        // Without a flag the offset is only stored, for setPosition to apply once a flag exists.
        if(this.flag != null) {
            this.flag.setX(this.getX() + offsetX);
        }

    }

    @Override
    public void touchUpChildren(float x, float y) {
        // Greyed-out releases never run pressListener, whatever the state.
        if(this.greyedOut) {
            if(this.soundEnabled) {
                if(this.alternateSound) {
                    this.sounds.play(this.disabledSound);
                } else {
                    this.sounds.play(greyedOutSound);
                }
            }

            if(this.greyedPressListener != null) {
                this.greyedPressListener.execute();
            }
        } else if(!this.pressOnDown && this.state == 1) {
            this.refresh();
            this.setState(0);
            if(this.soundEnabled) {
                if(this.alternateSound) {
                    this.sounds.play(this.pressSound);
                } else {
                    this.sounds.play(clickSound);
                }
            }

            this.frame.setFrame(0);
            if(this.pressListener != null) {
                this.pressListener.execute();
            }
        }

    }

    public final String getIconName() {
        return this.icon != null?this.icon.getAssetName():null;
    }

    @Override
    public void touchDownChildren(float x, float y) {
        if(!this.greyedOut) {
            // The state check keeps repeated touch downs from nudging the icon and flag more than
            // once before a release resets the state.
            if(this.state != 1) {
                this.setState(1);
                this.frame.setFrame(1);
                if(this.flag != null) {
                    this.flag.moveY(-1.0F);
                }

                if(this.icon != null) {
                    this.icon.moveY(-1.0F);
                }

                // With pressOnDown the listener fires here and touchUpChildren skips its press
                // branch. The tile then stays in state 1 until act() sets it back to 0.
                if(this.pressOnDown && this.pressListener != null) {
                    this.pressListener.execute();
                }
            }

        }
    }

    @Override
    public boolean hitTest(float x, float y) {
        boolean hit;
        if(super.hitTest(x, y)) {
            // Screen coordinates to world coordinates around the camera
            this.touchPoint.set(this.getRenderer().getCameraX() - (float)(Gdx.graphics.getWidth() / 2) + x, this.getRenderer().getCameraY() - (float)(Gdx.graphics.getHeight() / 2) + y);
            // Example: a camera x of 540 on a 1080-wide screen leaves a touch at x 200 at 200. On
            // a wide screen with ratio 1.5 and scale 3 it becomes 200 * 1.5 / 3 = 100.
            if(this.getRes().isWide()) {
                this.touchPoint.set(this.touchPoint.x * this.getRes().getRatio() / this.getRes().getScale(), this.touchPoint.y * this.getRes().getRatio() / this.getRes().getScale());
            } else {
                this.touchPoint.set(this.touchPoint.x / this.getRes().getScale(), this.touchPoint.y / this.getRes().getScale());
            }

            // Touches inside the cut-off corner triangles of the tile do not count
            if(this.touchPoint.x < this.getCenterX()) {
                if(this.touchPoint.y < this.getCenterY()) {
                    hit = !Intersector.isPointInTriangle(this.touchPoint, this.bottomLeftHit[0], this.bottomLeftHit[1], this.bottomLeftHit[2]);
                } else {
                    hit = !Intersector.isPointInTriangle(this.touchPoint, this.topLeftHit[0], this.topLeftHit[1], this.topLeftHit[2]);
                }
            } else if(this.touchPoint.y < this.getCenterY()) {
                hit = !Intersector.isPointInTriangle(this.touchPoint, this.bottomRightHit[0], this.bottomRightHit[1], this.bottomRightHit[2]);
            } else {
                hit = !Intersector.isPointInTriangle(this.touchPoint, this.topRightHit[0], this.topRightHit[1], this.topRightHit[2]);
            }
        } else {
            // The corner check is skipped when the base widget's hitTest already reports a miss.
            hit = false;
        }

        return hit;
    }
}
