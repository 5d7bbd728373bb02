/*
 * Keeps an RGBA8888 pixmap as the editable image of a widget and draws it through a libGDX Sprite
 * built on a Texture made from that pixmap. Construction fills the pixmap grey, runs the mask pass
 * and creates the texture and the sprite. Paint calls afterwards change only the pixmap, so
 * rebuild must follow them: it re-runs the mask, replaces the texture and re-creates the sprite
 * while keeping position and tint. The position, size, alpha and tint setters keep the Widget
 * bounds and the sprite in step, and draw can clip the sprite with a scissor rectangle.
 */
package com.jalvavio.scene.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Disposable;
import com.jalvavio.core.Resources;
import com.jalvavio.core.resources.TextureCache;
import com.jalvavio.render.Renderer;
import com.jalvavio.ui.tween.YoyoTween;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

/**
 * Sprite drawn from a texture built from pixmap. Painting changes only the pixmap; rebuild
 * makes a new Texture from it.
 */
public final class MaskedSprite extends Widget implements Disposable {
    /**
     * These are the values compared against mode, and only MODE_ON turns on the circular test in
     * isInsideMask and buildMask.
     */
    private static final int MODE_OFF = 0;
    private static int MODE_ON = 1;
    /**
     * DEFAULTS supplies the mode that WidgetFactory passes, which is MODE_OFF.
     */
    public static final Defaults DEFAULTS = new Defaults((DefaultConstructorMarker) null);

    private final int mode;
    private final TextureCache textureCache;
    /**
     * This sprite owns the pixmap and frees it in dispose. Every paint call writes here, and the
     * texture only shows those writes after rebuild.
     */
    private final Pixmap pixmap;
    protected Sprite sprite;
    /**
     * The tint is kept apart from the sprite's colour so that rebuild can apply it again to the
     * new sprite.
     */
    private Color tint;
    /**
     * drawSprite pushes this clip rectangle on the ScissorStack while scissorOn is true.
     */
    private final Rectangle scissorRect;
    private final Rectangle tempRect;
    private boolean scissorOn;
    /**
     * On each rebuild this texture is replaced and the old one disposed.
     */
    private Texture texture;
    private final ArrayList<DisposableHolder> disposables;

    public MaskedSprite(Resources res, Renderer renderer, float width, float height, int mode, TextureCache textureCache) {
        super(res, renderer);
        this.mode = mode;
        this.textureCache = textureCache;
        this.scissorRect = new Rectangle();
        this.tempRect = new Rectangle();
        this.disposables = new ArrayList<>();
        this.setMainAction(new YoyoTween(this, true));
        this.setDeactivateAction(new YoyoTween(this, false));
        // The int casts drop any fraction, so 10.9 by 5.2 gives a 10 by 5 pixmap.
        this.pixmap = new Pixmap((int)width, (int)height, Pixmap.Format.RGBA8888);
        this.pixmap.setColor(Color.GRAY);
        this.pixmap.fill();
        this.texture = new Texture(this.pixmap);
        this.buildMask();
        // initSprite also sets the widget size from the texture, so the widget size follows the
        // pixmap size.
        this.initSprite(this.texture);
    }

    /**
     * Each call creates a fresh sprite and a fresh tint object, so anything still holding the old
     * tint keeps its values. setSize goes through the override here, which sizes the sprite and
     * centres its origin again.
     */
    private final void initSprite(Texture texture) {
        this.sprite = new Sprite(texture);
        this.sprite.setOriginCenter();
        // The scale comes from Resources, and when it is above 1 setPosition also shifts the
        // sprite to make up for it.
        this.sprite.setScale(this.getRes().getScale());
        this.tint = new Color();
        this.tint.set(this.sprite.getColor());
        this.setPosition(0.0F, 0.0F);
        this.setSize(this.sprite.getWidth(), this.sprite.getHeight());
        // setPosition runs again after setSize because its scaled placement reads the widget size,
        // which was still the old size at the first call.
        this.setPosition(0.0F, 0.0F);
    }

    // In the masked mode, single pixels outside the circle inscribed in the pixmap are rejected
    private final boolean isInsideMask(int x, int y, int width, int height) {
        if (mode == MODE_ON) {
            // Only 1 by 1 areas reach the distance test, so larger rectangles passed from
            // paintRect always pass. The radius uses integer division: with width 9 the centre x
            // is 4.5 and the radius is 4.
            if (width == 1 && height == 1 && Vector2.dst(this.pixmap.getWidth() / 2.0F, this.pixmap.getHeight() / 2.0F, x, y) > this.pixmap.getWidth() / 2) {
                return false;
            }
        }
        return true;
    }

    private final void drawSprite(SpriteBatch batch) {
        if (this.scissorOn) {
            // The batch is flushed before the push and before the pop, so only this sprite's draw
            // is clipped and not sprites batched before or after it.
            batch.flush();
            ScissorStack.pushScissors(this.scissorRect);
            this.sprite.draw(batch);
            batch.flush();
            ScissorStack.popScissors();
        } else {
            this.sprite.draw(batch);
        }

    }

    public static final int getModeOff() {
        return MODE_OFF;
    }

    // In the masked mode, paints every pixel outside the inscribed circle opaque black
    private final void buildMask() {

        if (this.mode == MODE_ON) {
            // The colour is set to opaque black once, and every rejected pixel is filled with it.
            this.pixmap.setColor(0.0F, 0.0F, 0.0F, 1.0F);
            int y = 0;

            for (int height = this.pixmap.getHeight(); y < height; ++y) {
                int x = 0;

                for (int width = this.pixmap.getWidth(); x < width; ++x) {
                    // The test uses y, while the paint flips it: y 0 paints row getHeight() - 1.
                    if (!this.isInsideMask(x, y, 1, 1)) {
                        this.pixmap.fillRectangle(x, this.pixmap.getHeight() - y - 1, 1, 1);
                    }
                }
            }
        }


    }

    private final void centerOrigin() {
        this.sprite.setOriginCenter();
    }

    @Override
    public void setAlpha(float value) {
        super.setAlpha(value);
        // The tint's alpha takes the snapped value from Widget.setAlpha, while the sprite first
        // gets the raw value; draw sets it to getAlpha again before drawing.
        this.tint.a = this.getAlpha();
        this.sprite.setAlpha(value);
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        // Without scaling, the sprite sits at the widget position.
        this.sprite.setPosition(this.getX(), this.getY());
        // With a scale above 1 the sprite is placed in scaled coordinates
        if (this.getRes().getScale() > 1) {
            // Example: scale 2, width 10, x 5 gives scaledX = 10 / 2 * 1 + 5 * 2 = 15.
            float scaledX = this.getWidth() / 2 * ((float)this.getRes().getScale() - 1) + this.getX() * (float)this.getRes().getScale();
            float scaledY = this.getHeight() / 2 * ((float)this.getRes().getScale() - 1) + this.getY() * (float)this.getRes().getScale();
            this.sprite.setPosition(scaledX, scaledY);
        }

    }

    public final void setTintRgb(float red, float green, float blue) {
        // Each channel is clamped to 0..1, so a red of 1.4 becomes 1. The alpha always comes from
        // the widget, never from the caller.
        this.tint.set(RangesKt.coerceIn(red, 0.0F, 1.0F), RangesKt.coerceIn(green, 0.0F, 1.0F), RangesKt.coerceIn(blue, 0.0F, 1.0F), this.getAlpha());
        this.sprite.setColor(RangesKt.coerceIn(red, 0.0F, 1.0F), RangesKt.coerceIn(green, 0.0F, 1.0F), RangesKt.coerceIn(blue, 0.0F, 1.0F), this.getAlpha());
    }

    public final void paintRect(int x, int y, int width, int height, Color color) {
        // Any negative coordinate or size is ignored without effect. y counts from the other edge:
        // with a height of 64, y 0 and height 4 paint from row 60.
        if (x >= 0 && y >= 0 && width >= 0 && height >= 0 && this.isInsideMask(x, y, width, height)) {
            this.pixmap.setColor(color);
            this.pixmap.fillRectangle(x, this.pixmap.getHeight() - y - height, width, height);
        }


    }

    public final void paintSquare(int x, int y, int size, Color color) {
        this.paintRect(x, y, size, size, color);
    }

    public final void paintDot(int x, int y, Color color) {
        // A single pixel is the only size that the circular mask checks.
        this.paintSquare(x, y, 1, color);
    }

    public final void setTint(Color color) {
        // color.a is ignored, so the alpha stays the widget's own.
        this.setTintRgb(color.r, color.g, color.b);
    }

    @Override
    public void draw(SpriteBatch batch) {
        // A fully transparent widget skips drawing, and with it the scissor flushes.
        if (this.getAlpha() != 0.0F) {
            this.sprite.setAlpha(this.getAlpha());
            this.drawSprite(batch);
        }

    }

    @Override
    public void dispose() {
        // The holders are disposed and the list cleared, then the texture and the pixmap this
        // sprite owns. The sprite must not be drawn or painted after this.
        Iterator<DisposableHolder> iterator = this.disposables.iterator();

        while (iterator.hasNext()) {
            DisposableHolder holder = iterator.next();
            holder.dispose();
        }

        this.disposables.clear();
        this.texture.dispose();
        this.pixmap.dispose();
    }

    public final void rebuild() {
        // Saved because initSprite resets the position to 0,0 and the tint to the new sprite's
        // colour.
        float x = this.getX();
        float y = this.getY();
        Color tint = this.tint;
        // The mask is painted again on each rebuild, over anything painted since, so pixels
        // outside the circle stay black in masked mode.
        this.buildMask();
        // The old texture is disposed first, then a new one is built from the current pixmap
        // contents.
        this.texture.dispose();
        this.texture = new Texture(this.pixmap);
        this.initSprite(this.texture);
        // This applies the saved colour's RGB again. The saved Color is the previous tint object,
        // which initSprite no longer references.
        this.setTint(tint);
        this.setPosition(x, y);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        this.sprite.setSize(width, height);
        // The origin is centred again so that scaling still pivots around the middle of the sprite
        // after a size change.
        this.centerOrigin();
    }

    /**
     * Holds the default construction mode and has no state.
     */
    public static final class Defaults {
        public final int getMode() {
            return MaskedSprite.getModeOff();
        }

        private Defaults() {
        }

        public Defaults(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Disposes a region's texture together with a pixmap when the sprite is disposed.
     */
    private static final class DisposableHolder implements Disposable {
        private TextureRegion sprite;
        private Pixmap frame;

        @Override
        public void dispose() {
            this.sprite.getTexture().dispose();
            this.frame.dispose();
        }
    }
}
