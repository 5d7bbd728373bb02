/*
 * A widget that draws one texture-cache sprite scaled by the resource scale, with an optional mask
 * sprite and an optional scissor clip. initSprite rebuilds the sprite, the tint and both tweens
 * whenever the asset changes, and reapplies the stored flip. setPosition maps widget coordinates
 * into scaled sprite coordinates and keeps the mask aligned with the sprite. The mask is drawn
 * only through drawMask. The clip rectangle is filled by updateClip and used by draw while
 * scissoring is enabled.
 */
package com.jalvavio.scene.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.jalvavio.core.Resources;
import com.jalvavio.core.resources.TextureCache;
import com.jalvavio.render.Renderer;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.YoyoTween;
import java.util.Objects;

import kotlin.ranges.RangesKt;

public class IconActor extends Widget {
    protected Sprite sprite;

    /**
     * Null until setMaskAsset or applyMask is called; every mask method checks for that case.
     */
    private Sprite maskSprite;
    private boolean flipX;
    private boolean flipY;
    /**
     * Holds the sprite's RGB together with the widget's alpha; each call to initSprite replaces it
     * with a new object.
     */
    private Color tint;
    private boolean scissorEnabled;
    private final TextureCache textureCache;
    private String assetName;
    /**
     * Both rectangles are reused on every updateClip call instead of being allocated each time.
     */
    private final Rectangle clipRect;
    private final Rectangle scaledRect;

    public IconActor (Resources res, Renderer renderer, TextureCache textureCache, String asset) {
        super(res, renderer);

        this.textureCache = textureCache;
        this.assetName = asset;
        this.clipRect = new Rectangle();
        this.scaledRect = new Rectangle();

        this.initSprite(this.textureCache.getTexture(this.assetName));


    }

    /**
     * Running tweens are completed before they are replaced, so no tween is left unfinished when
     * the sprite changes. setPosition is called again after setSize because the scaled position
     * formula uses the new width and height.
     */
    private final void initSprite(TextureRegion textureRegion) {
        Tween tween = this.getMainAction();

        if (tween != null) {
            tween.complete();
        }

        tween = this.getDeactivateAction();
        if (tween != null) {
            tween.complete();
        }

        this.setMainAction(new YoyoTween(this, true));
        this.setDeactivateAction(new YoyoTween(this, false));

        this.sprite = new Sprite(textureRegion);
        this.sprite.setFlip(this.flipX, this.flipY);

        this.sprite.setOriginCenter();
        this.sprite.setScale(this.getRes().getScale());

        this.tint = new Color();
        this.tint.set(this.sprite.getColor());

        this.setPosition(0.0f, 0.0f);
        this.setSize(this.sprite.getWidth(), this.sprite.getHeight());
        this.setPosition(0.0f, 0.0f);
    }

    private final void centerOrigin() {
        this.sprite.setOriginCenter();
    }

    /**
     * Uses clipRect as it was last filled by updateClip.
     */
    private final void drawSprite(SpriteBatch spriteBatch) {
        if (this.scissorEnabled) {
            // flush before and after so that only this sprite is clipped
            spriteBatch.flush();
            ScissorStack.pushScissors(this.clipRect);
            this.sprite.draw(spriteBatch);
            spriteBatch.flush();
            ScissorStack.popScissors();
        } else {
            this.sprite.draw(spriteBatch);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        this.tint.a = this.getAlpha();
        this.sprite.setAlpha(alpha);
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        this.sprite.setPosition(this.getX(), this.getY());
        // above scale 1 the sprite lives in scaled coordinates and stays centred on the widget
        if (this.getRes().getScale() > 1) {
            // Example: with scale 2, width 10 and x 5, scaledX is 5*1 + 10 = 15. Scaled about its
            // centre origin, the sprite then covers 10 to 30, which is the widget's 5 to 15
            // doubled. At scale 1 or below, the sprite keeps the widget's own coordinates.
            float scaledX = this.getWidth() / 2 * (this.getRes().getScale() - 1) + this.getX() * this.getRes().getScale();
            float scaledY = this.getHeight() / 2 * (this.getRes().getScale() - 1) + this.getY() * this.getRes().getScale();
            this.sprite.setPosition(scaledX, scaledY);
        }

        Sprite mask = this.getMaskSprite();
        if (mask != null) {
            mask.setPosition(this.sprite.getX(), this.sprite.getY());
        }
    }

    /**
     * Each channel is clamped to 0–1, and alpha always comes from the widget rather than from the
     * arguments.
     */
    public final void setTint(float red, float green, float blue) {
        this.tint.set(RangesKt.coerceIn(red, 0.0f, 1.0f), RangesKt.coerceIn(green, 0.0f, 1.0f), RangesKt.coerceIn(blue, 0.0f, 1.0f), this.getAlpha());
        this.sprite.setColor(RangesKt.coerceIn(red, 0.0f, 1.0f), RangesKt.coerceIn(green, 0.0f, 1.0f), RangesKt.coerceIn(blue, 0.0f, 1.0f), this.getAlpha());
    }

    public final void setTint(Color color) {
        this.setTint(color.r, color.g, color.b);
    }

    protected final void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    @Override
    public void draw(SpriteBatch spriteBatch) {
        // Alpha is pushed to the sprite on every draw. The mask is not drawn here.
        if (this.getAlpha() != 0.0f) {
            this.sprite.setAlpha(this.getAlpha());
            this.drawSprite(spriteBatch);
        }
    }

    /**
     * The same name is a no-op. A new name builds a fresh sprite and tint, so any earlier setTint
     * must be applied again; the mask and the flip are kept.
     */
    public void setAsset(String asset) {
        if (!Objects.equals(this.assetName, asset)) {
            this.assetName = asset;
            this.initSprite(this.textureCache.getTexture(asset));
        }
    }

    public final void setScissorEnabled(boolean enabled) {
        this.scissorEnabled = enabled;
    }

    /**
     * The flip is stored so that initSprite applies it again to a rebuilt sprite; the mask flips
     * along with the sprite.
     */
    public final void setFlip(boolean flipX, boolean flipY) {
        this.sprite.setFlip(flipX, flipY);
        Sprite mask = this.getMaskSprite();
        if (mask != null) {
            mask.setFlip(flipX, flipY);
        }
        this.flipX = flipX;
        this.flipY = flipY;
    }

    /**
     * Changes only the mask's alpha and keeps its RGB; does nothing when there is no mask.
     */
    public final void setMaskAlpha(float alpha) {
        if (this.getMaskSprite() != null) {
            Sprite mask = this.getMaskSprite();
            float red = this.getMaskSprite().getColor().r;
            float green = this.getMaskSprite().getColor().g;
            float blue = this.getMaskSprite().getColor().b;
            mask.setColor(red, green, blue, alpha);
        }
    }

    /**
     * Keeps the mask's current alpha.
     */
    public final void setMaskTint(float red, float green, float blue) {
        Sprite mask = this.getMaskSprite();
        if (mask != null) {
            mask.setColor(red, green, blue, this.getMaskAlpha());
        }
    }

    protected Sprite getMaskSprite() {
        return this.maskSprite;
    }

    protected void setMaskSprite(Sprite sprite) {
        this.maskSprite = sprite;
    }

    /**
     * Drawn separately from draw, and only while the mask alpha is above 0.
     */
    public final void drawMask(SpriteBatch spriteBatch) {
        if (this.getMaskSprite() != null) {
            Sprite mask = this.getMaskSprite();
            if (!(mask.getColor().a <= 0.0f)) {
                mask.draw(spriteBatch);
            }
        }
    }

    /**
     * Replaces any earlier mask. The new mask gets the renderer's background RGB and alpha 0, so
     * it stays invisible in drawMask until setMaskAlpha raises the alpha. It is scaled like the
     * sprite.
     */
    public final void setMaskAsset(String maskAsset) {
        this.setMaskSprite(new Sprite(this.textureCache.getTexture(maskAsset)));

        this.getMaskSprite().setOriginCenter();
        this.getMaskSprite().setScale(this.getRes().getScale());
        this.getMaskSprite().setColor(this.getRenderer().getBackgroundColor().r, this.getRenderer().getBackgroundColor().g, this.getRenderer().getBackgroundColor().b, 0.0f);
        this.setMaskAlpha(0.0f);
        this.refreshLayout();
    }

    /**
     * For example, the asset name "star" loads "star_mask".
     */
    public void applyMask() {
        this.setMaskAsset(this.assetName + "_mask");
    }

    protected final Sprite getSprite() {
        return this.sprite;
    }

    /**
     * The widget bounds are multiplied by the resource scale and then by scaleX and scaleY, with a
     * width of at least 2. For example, width 30 at scale 2 with scaleX 0.02 gives 1.2, which is
     * raised to 2. The renderer then writes the result into clipRect.
     */
    public final void updateClip(float scaleX, float scaleY) {
        this.clipRect.set(0.0f, 0.0f, 0.0f, 0.0f);
        this.scaledRect.set(this.getX() * this.getRes().getScale(), this.getY() * this.getRes().getScale(), this.getWidth() * this.getRes().getScale(), this.getHeight() * this.getRes().getScale());
        this.scaledRect.setSize(this.scaledRect.width * scaleX, this.scaledRect.height * scaleY);
        if (this.scaledRect.width < 2.0f) {
            this.scaledRect.setWidth(2.0f);
        }
        this.getRenderer().setClip(this.scaledRect, this.clipRect, this.isAbsolute());
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        this.sprite.setSize(width, height);
        this.centerOrigin();
    }


    public final boolean isFlipX() {
        return this.flipX;
    }

    public final boolean isFlipY() {
        return this.flipY;
    }

    /**
     * Returns the stored Color object itself; changing it does not change the sprite's colour.
     */
    public final Color getTint() {
        return this.tint;
    }

    public final String getAssetName() {
        return this.assetName;
    }

    /**
     * Returns 0 when there is no mask.
     */
    public final float getMaskAlpha() {
        float alpha;
        if (this.getMaskSprite() == null) {
            alpha = 0.0f;
        } else {
            alpha = this.getMaskSprite().getColor().a;
        }
        return alpha;
    }
}
