/*
 * Draws 80 particles scattered over a rectangle as one widget that drifts with the camera at a
 * reduced rate. The constructor paints one reusable sprite per spark kind plus a 1x1 pixel,
 * setArea scatters the particle offsets and places the widget, and draw positions the shared
 * drawable for each particle just before drawing it, so seven drawables serve all 80. draw and
 * moveBy both resync lastPosition with the camera, and the parallax shift is measured from it;
 * before setArea or moveBy it holds (0,0), so the first draw would shift by the whole camera
 * offset.
 */
package com.jalvavio.boatsandbanners.ui.screen.game.boat.effect;

import kotlin.collections.IndexedValue;

import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedSprite;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;

public final class SparkEffect extends Widget {

    /**
     * One 1x1 icon reused for the first 50 particles; its tint carries over between draws, which
     * setPixelColor relies on.
     */
    private final IconActor pixel;

    private final MaskedSprite whiteSpark;
    private final MaskedSprite yellowSpark;
    private final MaskedSprite blueSpark;
    private final MaskedSprite redSpark;
    private final MaskedSprite purpleSpark;
    private final MaskedSprite randomSpark;

    /**
     * These colours feed both the pixel tints and the sprite fills, so each pixel colour group
     * matches a sprite colour.
     */
    private final com.badlogic.gdx.graphics.Color whiteColor = new com.badlogic.gdx.graphics.Color(1.0f, 1.0f, 1.0f, 1.0f);

    private final com.badlogic.gdx.graphics.Color yellowColor = new com.badlogic.gdx.graphics.Color(1.0f,235/255f,59/255f,1f);
    private final com.badlogic.gdx.graphics.Color blueColor = new com.badlogic.gdx.graphics.Color(3/255f,169/255f,244/255f,1f);
    private final com.badlogic.gdx.graphics.Color redColor = new com.badlogic.gdx.graphics.Color(255/255f,23/255f,68/255f,1f);

    private final com.badlogic.gdx.graphics.Color purpleColor = new com.badlogic.gdx.graphics.Color(126/255f,87/255f,194/255f,1f);

    // per particle x and y offset from the widget's position
    private final Float[][] particles;

    /**
     * Camera position at the last sync; draw shifts the widget by the camera movement since then.
     */
    private final com.badlogic.gdx.math.Vector2 lastPosition;

    /**
     * Only indices 0, 10, 20, 30 and 40 change the tint; draw calls this at each multiple of ten,
     * so particles 0-9 are white, 10-19 yellow, and so on up to 40-49 purple.
     */
    private final void setPixelColor(int index) {
        switch (index) {
            case 0: pixel.setTint(whiteColor.r, whiteColor.g, whiteColor.b); break;
            case 10: pixel.setTint(yellowColor.r, yellowColor.g, yellowColor.b); break;
            case 20: pixel.setTint(blueColor.r, blueColor.g, blueColor.b); break;
            case 30: pixel.setTint(redColor.r, redColor.g, redColor.b); break;
            case 40: pixel.setTint(purpleColor.r, purpleColor.g, purpleColor.b); break;
            default: break;
        }
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        // Parallax: the widget moves by 0.9 of the camera delta divided by the scale. Example:
        // camera x going from 100 to 110 at scale 2 gives -(100-110)/2*0.9 = 4.5 units of
        // translation.
        if (!lastPosition.epsilonEquals(getRenderer().getCameraX(), getRenderer().getCameraY())) {
            translate(-(lastPosition.x - getRenderer().getCameraX())/getRes().getScale()*0.9f,
                    -(lastPosition.y - getRenderer().getCameraY())/getRes().getScale()*0.9f);
            // Resyncing keeps the same camera move from being applied again on the next frame.
            lastPosition.set(getRenderer().getCameraX(), getRenderer().getCameraY());
        }

        // The index picks the drawable: 0-49 the pixel, then five each of white, yellow, blue,
        // red, the purpleSpark sprite and randomSpark, up to 79. One sprite serves each group, so
        // its position must be set right before each draw.
        for (IndexedValue<Float[]> particle : kotlin.collections.ArraysKt.withIndex(particles)) {
            if (particle.getIndex() < 50) {
                if (particle.getIndex() % 10 == 0) setPixelColor(particle.getIndex());
                this.pixel.setPosition(getX() + particle.getValue()[0], getY() + particle.getValue()[1]);
                this.pixel.drawIfVisible(batch);
            } else if (particle.getIndex() < 55) {
                whiteSpark.setPosition(getX() + particle.getValue()[0], getY() + particle.getValue()[1]);
                whiteSpark.drawIfVisible(batch);
            } else if (particle.getIndex() < 60) {
                yellowSpark.setPosition(getX() + particle.getValue()[0], getY() + particle.getValue()[1]);
                yellowSpark.drawIfVisible(batch);
            } else if (particle.getIndex() < 65) {
                blueSpark.setPosition(getX() + particle.getValue()[0], getY() + particle.getValue()[1]);
                blueSpark.drawIfVisible(batch);
            } else if (particle.getIndex() < 70) {
                redSpark.setPosition(getX() + particle.getValue()[0], getY() + particle.getValue()[1]);
                redSpark.drawIfVisible(batch);
            } else if (particle.getIndex() < 75) {
                purpleSpark.setPosition(getX() + particle.getValue()[0], getY() + particle.getValue()[1]);
                purpleSpark.drawIfVisible(batch);
            } else if (particle.getIndex() < 80) {
                randomSpark.setPosition(getX() + particle.getValue()[0], getY() + particle.getValue()[1]);
                randomSpark.drawIfVisible(batch);
            }
        }
    }

    public final void setArea(com.badlogic.gdx.math.Rectangle rect) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (IndexedValue<Float[]> particle : kotlin.collections.ArraysKt.withIndex(particles)) {
            particle.getValue()[0] = rect.x - getRes().getWidth()/2 + com.badlogic.gdx.math.MathUtils.random(0.0f, rect.width);
            particle.getValue()[1] = rect.y - getRes().getHeight()/2 + com.badlogic.gdx.math.MathUtils.random(0.0f, rect.height);
            particle.getValue()[0] = com.badlogic.gdx.math.MathUtils.random(0.0f, rect.width - rect.x);
            particle.getValue()[1] = com.badlogic.gdx.math.MathUtils.random(0.0f, rect.height - rect.y);
            // The offsets kept are these: random in 0..rect.width and 0..rect.height, measured
            // from the widget's corner, which setPosition below puts at the rectangle's corner.
            particle.getValue()[0] = com.badlogic.gdx.math.MathUtils.random(0.0f, rect.width);
            particle.getValue()[1] = com.badlogic.gdx.math.MathUtils.random(0.0f, rect.height);
            if (particle.getIndex() < particles.length/4) {
            }
            if (particle.getValue()[0] < minX) minX = (int)(float)particle.getValue()[0];
            if (particle.getValue()[0] > maxX) maxX = (int)(float)particle.getValue()[0];
            if (particle.getValue()[1] < minY) minY = (int)(float)particle.getValue()[1];
            if (particle.getValue()[1] > maxY) maxY = (int)(float)particle.getValue()[1];
        }
        setSize(rect.width, rect.height);
        lastPosition.set(getCenterX(), getCenterY());
        // Syncing to the camera here means camera movement made before setArea is not applied by
        // the next draw.
        lastPosition.set(getRenderer().getCameraX(), getRenderer().getCameraY());
        // Position is set last; particle offsets stay relative to it, so any later move carries
        // all particles along.
        setPosition(rect.getX(), rect.getY());
    }

    /**
     * Shifts by an explicit amount and resyncs to the camera, so a camera move made before this
     * call is not added on top.
     */
    public final void moveBy(com.badlogic.gdx.math.Vector2 diff) {
        translate(diff.x, diff.y);
        lastPosition.set(getRenderer().getCameraX(), getRenderer().getCameraY());
    }

    public SparkEffect(final Resources res, Renderer render, WidgetFactory factory) {
        super(res, render);
        pixel = factory.createIcon("pixel");
        // Four 3x3 sprites for single colours; the purple and random ones are 5x5 to hold the
        // larger shape.
        whiteSpark = factory.createMaskedSprite(3f, 3f);
        yellowSpark = factory.createMaskedSprite(3f, 3f);
        blueSpark = factory.createMaskedSprite(3f, 3f);
        redSpark = factory.createMaskedSprite(3f, 3f);
        purpleSpark = factory.createMaskedSprite(5f, 5f);
        randomSpark = factory.createMaskedSprite(5f, 5f);
        // 80 particles, each a boxed {x, y} offset pair starting at 0.
        particles = new Float[80][];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = kotlin.collections.ArraysKt.toTypedArray(new float[]{0.0f, 0.0f});
        }
        lastPosition = new com.badlogic.gdx.math.Vector2();
        pixel.setSize(1f, 1f);
        // firstColor picks the colour of the 5x5 fill below, and randomSpark then gets a different one.
        int firstColor = com.badlogic.gdx.math.MathUtils.random(0, 4);
        whiteSpark.paintRect(0, 0, 3, 3, whiteColor);
        // Dimming the four corners of the 3x3 fill leaves a plus-shaped spark; the same pattern is
        // repeated for each 3x3 colour.
        whiteSpark.paintDot(0, 0, render.getDimColor());
        whiteSpark.paintDot(2, 2, render.getDimColor());
        whiteSpark.paintDot(0, 2, render.getDimColor());
        whiteSpark.paintDot(2, 0, render.getDimColor());
        whiteSpark.rebuild();

        yellowSpark.paintRect(0, 0, 3, 3, yellowColor);
        yellowSpark.paintDot(0, 0, render.getDimColor());
        yellowSpark.paintDot(2, 2, render.getDimColor());
        yellowSpark.paintDot(0, 2, render.getDimColor());
        yellowSpark.paintDot(2, 0, render.getDimColor());
        yellowSpark.rebuild();
        blueSpark.paintRect(0, 0, 3, 3, blueColor);
        blueSpark.paintDot(0, 0, render.getDimColor());
        blueSpark.paintDot(2, 2, render.getDimColor());
        blueSpark.paintDot(0, 2, render.getDimColor());
        blueSpark.paintDot(2, 0, render.getDimColor());
        blueSpark.rebuild();
        redSpark.paintRect(0, 0, 3, 3, redColor);
        redSpark.paintDot(0, 0, render.getDimColor());
        redSpark.paintDot(2, 2, render.getDimColor());
        redSpark.paintDot(0, 2, render.getDimColor());
        redSpark.paintDot(2, 0, render.getDimColor());
        redSpark.rebuild();
        purpleSpark.paintRect(0, 0, 3, 3, purpleColor);
        purpleSpark.paintDot(0, 0, render.getDimColor());
        purpleSpark.paintDot(2, 2, render.getDimColor());
        purpleSpark.paintDot(0, 2, render.getDimColor());
        purpleSpark.paintDot(2, 0, render.getDimColor());
        purpleSpark.rebuild();
        // This 5x5 fill covers the 3x3 purple paint above, so purpleSpark shows firstColor.
        purpleSpark.paintRect(0, 0, 5, 5, firstColor == 0 ? whiteColor : firstColor == 1 ? yellowColor : firstColor == 2 ? blueColor : firstColor == 3 ? redColor : purpleColor);
        // Three dim dots in each corner round the 5x5 square off, leaving a larger, chunkier
        // spark; randomSpark uses the same pattern.
        purpleSpark.paintDot(0, 0, render.getDimColor());
        purpleSpark.paintDot(0, 1, render.getDimColor());
        purpleSpark.paintDot(1, 0, render.getDimColor());
        purpleSpark.paintDot(3, 0, render.getDimColor());
        purpleSpark.paintDot(4, 1, render.getDimColor());
        purpleSpark.paintDot(4, 0, render.getDimColor());
        purpleSpark.paintDot(0, 3, render.getDimColor());
        purpleSpark.paintDot(0, 4, render.getDimColor());
        purpleSpark.paintDot(1, 4, render.getDimColor());
        purpleSpark.paintDot(4, 3, render.getDimColor());
        purpleSpark.paintDot(3, 4, render.getDimColor());
        purpleSpark.paintDot(4, 4, render.getDimColor());
        purpleSpark.rebuild();
        // pick a second colour that differs from the first
        int secondColor = com.badlogic.gdx.math.MathUtils.random(0, 4);
        while (secondColor == firstColor) secondColor = com.badlogic.gdx.math.MathUtils.random(0, 4);
        randomSpark.paintRect(0, 0, 5, 5, secondColor == 0 ? whiteColor : secondColor == 1 ? yellowColor : secondColor == 2 ? blueColor : secondColor == 3 ? redColor : purpleColor);
        randomSpark.paintDot(0, 0, render.getDimColor());
        randomSpark.paintDot(0, 1, render.getDimColor());
        randomSpark.paintDot(1, 0, render.getDimColor());
        randomSpark.paintDot(3, 0, render.getDimColor());
        randomSpark.paintDot(4, 1, render.getDimColor());
        randomSpark.paintDot(4, 0, render.getDimColor());
        randomSpark.paintDot(0, 3, render.getDimColor());
        randomSpark.paintDot(0, 4, render.getDimColor());
        randomSpark.paintDot(1, 4, render.getDimColor());
        randomSpark.paintDot(4, 3, render.getDimColor());
        randomSpark.paintDot(3, 4, render.getDimColor());
        randomSpark.paintDot(4, 4, render.getDimColor());
        randomSpark.rebuild();
        setAbsolute(true);
        setForcedVisible(true);
    }
}
