/*
 * Checks what widgets pass to a mocked SpriteBatch. The tests cover which atlas region or
 * animation frame a sprite draws, that text widgets draw glyph textures, and that tweens fade
 * alpha. They also check that panels and backdrops draw or tint their own sprites, how dialog and
 * label text wrap and keep bold styling, and that tint and flip survive a new sprite. The app,
 * factory and batch are field initialisers, so JUnit builds them again for each test. Private
 * widget state is read through EngineFixture.field.
 */
package com.jalvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.jalvavio.boatsandbanners.hud.WeatherPanel;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.sea.map.SeaBackdrop;
import com.jalvavio.core.GameApp;
import com.jalvavio.core.resources.FontManager;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.DialogText;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.MaskedSprite;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.TweenListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class WidgetDrawTest {

    private final GameApp app = EngineFixture.start();
    private final WidgetFactory factory = new WidgetFactory(app);
    /**
     * A mock, so draws are recorded rather than rendered; each helper clears it before the draw it
     * inspects.
     */
    private final SpriteBatch batch = mock(SpriteBatch.class);

    /** Draws the widget and returns the u of the first vertex drawn from the region's texture. */
    private float drawnU(Widget widget, String region) {
        clearInvocations(batch);
        widget.draw(batch);
        ArgumentCaptor<float[]> vertices = ArgumentCaptor.forClass(float[].class);
        // Expects exactly one draw from the region's texture with offset 0 and 20 floats, the
        // four-vertex quad a Sprite hands to the batch.
        verify(batch).draw(eq(app.getTextures().getTexture(region).getTexture()), vertices.capture(), eq(0), eq(20));
        // Each vertex is x, y, colour, u, v, so index 3 is the first vertex's u.
        return vertices.getValue()[3];
    }

    private TextureRegion frame(String region, int columns, int index) {
        TextureRegion sheet = app.getTextures().getTexture(region);
        // Splits a horizontal sheet into equal columns and returns one frame. For example, an
        // 8-column sheet 256 pixels wide gives 32-pixel frames, and index 3 starts at pixel 96.
        return sheet.split(sheet.getRegionWidth() / columns, sheet.getRegionHeight())[0][index];
    }

    @Test
    public void spritesDrawTheirAtlasRegionsAndFrames() {
        IconActor icon = factory.createIcon("logo");
        assertEquals(app.getTextures().getTexture("logo").getU(), drawnU(icon, "logo"), 0f);

        MaskedAnimatedSprite flag = factory.createAnimation("unit_scout_flag", 1, 8);
        flag.applyMask();
        // Frame 3 of 8 should come from the fourth column of the sheet.
        flag.setFrame(3);
        assertEquals(frame("unit_scout_flag", 8, 3).getU(), drawnU(flag, "unit_scout_flag"), 0f);

        ButtonActor button = factory.createButton("ui_button_twitter");
        assertEquals(frame("ui_button_twitter", 2, 0).getU(), drawnU(button, "ui_button_twitter"), 0f);
        // Touching the button should switch its drawing to the second of its two frames.
        button.touchDownChildren(0, 0);
        assertEquals(frame("ui_button_twitter", 2, 1).getU(), drawnU(button, "ui_button_twitter"), 0f);
    }

    @Test
    public void textWidgetsDrawTheirText() {
        TypewriterLabel label = factory.createLabel("title");
        assertEquals(app.getStrings().localize("title"), label.getText());
        label.draw(batch);
        verify(batch).draw(any(Texture.class), any(float[].class), eq(0), anyInt());

        // Plain, bold (*1) and plain again (*c): two fonts, two font textures.
        DialogText dialog = new DialogText(app.getDisplay(), app.getRenderer(), app.getFonts());
        dialog.setText("Plain *1gold*c text");
        clearInvocations(batch);
        dialog.draw(batch);
        ArgumentCaptor<Texture> textures = ArgumentCaptor.forClass(Texture.class);
        verify(batch, atLeastOnce()).draw(textures.capture(), any(float[].class), eq(0), anyInt());
        // Plain and bold text each come from their own font texture, so exactly two distinct
        // textures are drawn.
        assertEquals(2, new HashSet<>(textures.getAllValues()).size());
    }

    @Test
    public void yoyoTweenFadesAWidgetOutAndIn() {
        IconActor icon = factory.createIcon("logo");
        // Deactivating starts a fade out. Halfway through its 30 action steps, alpha is about 0.5,
        // and after all 30 it is exactly 0.
        icon.setActive(false);
        for (int i = 0; i < 15; i++)
            icon.fireActions();
        assertEquals(0.5f, icon.getAlpha(), 0.05f);
        for (int i = 0; i < 15; i++)
            icon.fireActions();
        assertEquals(0f, icon.getAlpha(), 0f);

        // Activating again fades back in over the same 30 steps, ending at exactly 1.
        icon.setActive(true);
        for (int i = 0; i < 15; i++)
            icon.fireActions();
        assertEquals(0.5f, icon.getAlpha(), 0.05f);
        for (int i = 0; i < 15; i++)
            icon.fireActions();
        assertEquals(1f, icon.getAlpha(), 0f);
    }

    @Test
    public void theWeatherPanelDrawsItsBackgroundAndWeatherIcons() {
        WeatherPanel panel = new WeatherPanel(app.getDisplay(), app.getRenderer(), factory);
        clearInvocations(batch);
        panel.draw(batch);
        ArgumentCaptor<float[]> vertices = ArgumentCaptor.forClass(float[].class);
        verify(batch, atLeastOnce()).draw(any(Texture.class), vertices.capture(), eq(0), anyInt());
        // Copies the icons list, so the background can be added without changing the panel's own
        // list.
        List<IconActor> images = new ArrayList<>(EngineFixture.<List<IconActor>>field(panel, "icons"));
        images.add(EngineFixture.field(panel, "background"));
        for (IconActor image : images) {
            float[] own = EngineFixture.<Sprite>field(image, "sprite").getVertices();
            // Matches by identity: the panel must pass each image's own vertex array to the batch.
            // The asset name labels a failure.
            assertTrue(image.getAssetName(), vertices.getAllValues().stream().anyMatch(v -> v == own));
        }
    }

    @Test
    public void theSeaBehindTheCreditsSailsShipsUnderTheirFactionsColours() {
        SeaBackdrop sea = new SeaBackdrop(app.getDisplay(), app.getRenderer(), factory);
        for (int i = 0; i < 300; i++)
            sea.fireActions();
        for (Object ship : EngineFixture.<List<?>>field(sea, "ships")) {
            Color owner = EngineFixture.<PlayerState.Faction>field(ship, "faction").getColor();
            Color flag = EngineFixture.<IconActor>field(ship, "flagSprite").getTint();
            // Only red, green and blue must match exactly; alpha is not compared.
            assertArrayEquals(new float[]{owner.r, owner.g, owner.b}, new float[]{flag.r, flag.g, flag.b}, 0f);
        }
    }

    @Test
    public void loopingTweenCompletesOncePerCycle() {
        int[] startsAndCompletes = new int[2];
        Tween tween = new Tween(factory.createIcon("logo"));
        // With duration 3 and looping on, six updates cover two cycles. The test expects three
        // starts and two completions, because the loop starts again after each completion.
        tween.setDuration(3);
        tween.setLooping(true);
        tween.setListener(new TweenListener() {
            public void onStart(Widget v) {
                startsAndCompletes[0]++;
            }

            public void onProgress(float time) {}

            public void onComplete() {
                startsAndCompletes[1]++;
            }
        });
        tween.start();
        for (int i = 0; i < 6; i++)
            tween.update();
        assertArrayEquals(new int[] {3, 2}, startsAndCompletes);
    }

    /** The dialog's lines, bold ones marked with *1. */
    private List<String> lines(DialogText dialog) {
        // Bold lines are recognised by identity with this font instance.
        BitmapFont bold = app.getFonts().getFont(FontManager.Constants.getBoldId());
        List<String> lines = new ArrayList<>();
        for (Object line : EngineFixture.<List<?>>field(dialog, "lines"))
            lines.add((EngineFixture.<BitmapFont>field(line, "font") == bold ? "*1" : "") + EngineFixture.field(line, "text"));
        return lines;
    }

    @Test(timeout = 10000)
    public void textBreaksIntoLinesAtSpacesAndKeepsItsStyles() {
        // Forty characters, wider than a line, so the word is expected on a line of its own
        // without being split.
        String word = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"; // wider than a line
        String twoLines = "aaa bbb ccc ddd eee fff\ngg hhh iii jjj kkk lll";
        DialogText dialog = new DialogText(app.getDisplay(), app.getRenderer(), app.getFonts());
        dialog.setText("a " + word);
        assertEquals(Arrays.asList("a ", word), lines(dialog));
        dialog.setText(twoLines);
        // Each line keeps the trailing space where it breaks, and the explicit newline starts a
        // fresh line.
        assertEquals(Arrays.asList("aaa bbb ccc ddd ", "eee fff", "gg hhh iii jjj kkk ", "lll"), lines(dialog));
        dialog.setText("Plain\n*1gold");
        // A newline followed by a style change is expected to give an empty line between the two
        // parts.
        assertEquals(Arrays.asList("Plain", "", "*1gold"), lines(dialog));

        TypewriterLabel label = factory.createLabel("a " + word, false);
        label.wrapToWidth(100);
        // Wrapping the label to width 100 should break at the same places as the dialog, joined
        // with newline characters.
        assertEquals("a \n" + word, label.getText());
        label = factory.createLabel(twoLines, false);
        label.wrapToWidth(100);
        assertEquals("aaa bbb ccc ddd \neee fff\ngg hhh iii jjj kkk \nlll", label.getText());
    }

    @Test
    public void aNewSpriteKeepsTheTintAndFlip() {
        MaskedSprite spark = factory.createMaskedSprite(3, 3);
        spark.setTint(Color.RED);
        spark.paintDot(1, 1, Color.WHITE);
        // Rebuilding after painting a dot must keep the red tint on the new sprite.
        spark.rebuild();
        assertEquals(Color.RED, EngineFixture.<Sprite>field(spark, "sprite").getColor());

        IconActor icon = factory.createIcon("logo");
        icon.setFlip(true, false);
        // Changing the asset must carry the horizontal flip over to the new sprite, for both an
        // icon and an animation.
        icon.setAsset("pixel");
        assertTrue(EngineFixture.<Sprite>field(icon, "sprite").isFlipX());
        MaskedAnimatedSprite flag = factory.createAnimation("unit_scout_flag", 1, 8);
        flag.setFlip(true, false);
        flag.setAsset("unit_flagship_flag");
        assertTrue(EngineFixture.<Sprite>field(flag, "sprite").isFlipX());
    }
}
