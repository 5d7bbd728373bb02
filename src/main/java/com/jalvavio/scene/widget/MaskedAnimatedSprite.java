/*
 * Splits a sprite-sheet texture into a rows-by-columns grid of frames and shows one frame at a
 * time on an IconActor sprite, optionally with a matching mask sheet. loadFrames builds the libGDX
 * Animation and the sprite from the cached texture. setFrame selects a frame and keeps the mask in
 * step, and fireActions advances frames while playing. applyMask loads a second instance from the
 * asset name with a _mask suffix and the same grid, so both sheets must share that layout.
 */
package com.jalvavio.scene.widget;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvavio.core.Resources;
import com.jalvavio.core.resources.TextureCache;
import com.jalvavio.render.Renderer;

import java.util.Arrays;

import kotlin.ranges.RangesKt;

public final class MaskedAnimatedSprite extends IconActor {

    private Animation<TextureRegion> animation;
    private int currentFrame;
    private int totalFrames;
    private int frameCount;
    private int frameSpeed;
    private int rows;
    private int columns;
    private int startFrame;
    private int tickCounter;
    private boolean playing;
    private final TextureCache textureCache;
    private String assetPath;
    private MaskedAnimatedSprite maskSheet;

    public MaskedAnimatedSprite(Resources res, Renderer renderer, TextureCache textureCache, String asset, int rows, int cols) {
        super(res, renderer, textureCache, asset);
        this.textureCache = textureCache;
        this.assetPath = asset;
        this.rows = rows;
        this.columns = cols;
        this.totalFrames = this.rows * this.columns;
        loadFrames();
    }

    private void loadFrames() {
        TextureRegion texture = this.textureCache.getTexture(assetPath);

        // Integer division gives each cell's size: a 512x256 region with 4 columns and 2 rows
        // yields 128x128 frames, and split drops any leftover pixels.
        TextureRegion[][] textureArray = texture.split(texture.getRegionWidth() / columns,
                texture.getRegionHeight() / rows);

        TextureRegion[] flatArray = new TextureRegion[rows * columns];
        int counter = 0;
        // Frames are flattened row by row, so a frame's index is row * columns + column.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                flatArray[counter++] = textureArray[i][j];
            }
        }

        startFrame = 0;
        frameSpeed = 2;
        frameCount = flatArray.length;

        com.badlogic.gdx.utils.Array<TextureRegion> frames = new com.badlogic.gdx.utils.Array<>();
        for (TextureRegion frame : flatArray) {
            frames.add(frame);
        }
        // Each frame lasts frameSpeed (2) units of state time, so callers must pass frame *
        // frameSpeed to land on the start of a frame.
        animation = new Animation<>(frameSpeed, Arrays.copyOf(flatArray, flatArray.length));
        animation.setPlayMode(Animation.PlayMode.NORMAL);

        setSprite(new Sprite(animation.getKeyFrame(startFrame)));
        getSprite().setFlip(isFlipX(), isFlipY());
        getSprite().setOriginCenter();
        getSprite().setScale(getRes().getScaleFactor());

        setPosition(0, 0);
        setSize(getSprite().getWidth(), getSprite().getHeight());
    }

    public final void setFrame(int frame) {
        // Out-of-range indices are clamped, so 9 on a 2x4 sheet becomes 7 and the key frame lookup
        // stays on the sheet.
        currentFrame = RangesKt.coerceIn(frame, 0, rows * columns - 1);
        // For example, frame 3 gives a state time of 6, and 6 / 2 selects key frame 3.
        getSprite().setRegion(animation.getKeyFrame(currentFrame * frameSpeed));
        getSprite().setFlip(isFlipX(), isFlipY());

        //update mask
        if (getMaskSprite() != null) {
            getMaskSprite().setRegion(maskSheet.animation.getKeyFrame(currentFrame * frameSpeed));
        }
        if (getMaskSprite() != null)
            getMaskSprite().setFlip(isFlipX(), isFlipY());
    }

    @Override
    public void setAsset(String asset) {
        this.assetPath = asset;
        loadFrames();
    }

    @Override
    public void applyMask() {
        maskSheet = new MaskedAnimatedSprite(this.getRes(), this.getRenderer(), textureCache, assetPath + "_mask", rows, columns);
        setMaskSprite(new Sprite(maskSheet.animation.getKeyFrame(0)));
        getMaskSprite().setOriginCenter();
        getMaskSprite().setScale(getRes().getScaleFactor());
        // The mask starts in the renderer's background color at zero alpha, so it hides nothing
        // until its alpha is raised.
        getMaskSprite().setColor(this.getRenderer().getBackgroundColor().r, this.getRenderer().getBackgroundColor().g, this.getRenderer().getBackgroundColor().b, 0);

        setMaskAlpha(0);
        refresh();
    }

    @Override
    public void fireActions() {
        super.fireActions();
        if (playing) {
            tickCounter++;
            // The tick threshold is totalFrames, so a 2x4 sheet advances one frame every 8 calls
            // and wraps from frame 7 back to 0.
            if (tickCounter >= totalFrames) {
                tickCounter = 0;
                currentFrame++;
                if (currentFrame == rows * columns)
                    currentFrame = 0;

                setFrame(currentFrame);
            }
        }
    }

    public final int getCurrentFrame() {
        return currentFrame;
    }

}
