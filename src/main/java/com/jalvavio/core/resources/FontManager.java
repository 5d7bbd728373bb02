/*
 * Builds eight BitmapFonts from one TrueType file through FreeType and hands them out by slot
 * index. setSize loads font/<fontName>.ttf, calls createFont once per slot id and keeps the fonts
 * in an array that getFont and dispose read. Both throw IllegalStateException until setSize has
 * run. Each font takes its color from its slot id and its scale from the size value. FontSettings
 * and Constants expose some of the static ids through getters.
 */
package com.jalvavio.core.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Disposable;

import java.util.Objects;

public class FontManager implements Disposable {

    public static final FontSettings DEFAULT = new FontSettings();

    /**
     * SIZE_MEDIUM and SIZE_LARGE both hold 3, so createFont takes the same branches for both, and
     * array slots 2 and 3 get fonts built the same way.
     */
    private static int SIZE_TINY = 1;
    private static int SIZE_SMALL = 2;
    private static int SIZE_MEDIUM = 3;
    private static int SIZE_LARGE = 3;
    private static int STYLE_YELLOW = 4;
    private static int STYLE_CYAN = 5;
    private static int STYLE_ORANGE = 6;
    /**
     * createFont compares this to the instance's fontName to pick the point size.
     */
    private static String FONT_NAME = "redalert";
    private static final String FONT_FIXEDSYS = "fixedsys";

    private final Color colorDark;
    private final Color colorGray;
    private final Color colorWhite;
    private final Color colorCyan;
    private final Color colorYellow;
    private final Color colorRed;
    private final Color colorOrange;

    private final String fontName;
    /**
     * Scale input that setSize stores. createFont turns it into a font scale of size − 1.
     */
    private int size;
    private BitmapFont[] fonts;

    /**
     * Each getter reads the current static field. getDefaultSize and getDefaultFont both return
     * SIZE_TINY.
     */
    public static final class FontSettings {
        public final int getTinySize() {
            return FontManager.getSIZE_TINY();
        }

        public final int getYellowStyle() {
            return FontManager.getSTYLE_YELLOW();
        }

        public final int getCyanStyle() {
            return FontManager.getSTYLE_CYAN();
        }

        public final int getOrangeStyle() {
            return FontManager.getSTYLE_ORANGE();
        }

        public final String getFontName() {
            return FontManager.getFONT_NAME();
        }

        public final int getDefaultSize() {
            return FontManager.getSIZE_TINY();
        }

        public final int getDefaultFont() {
            return FontManager.getSIZE_TINY();
        }
    }

    /**
     * The app name is the font name. The text style ids are the font slots DialogText draws with.
     */
    public static final class Constants {
        private Constants() {}

        public static String getAppName() {
            return DEFAULT.getFontName();
        }

        public static int getRegularId() {
            return DEFAULT.getTinySize();
        }

        public static int getBoldId() {
            return DEFAULT.getYellowStyle();
        }

        public static int getItalicId() {
            return DEFAULT.getCyanStyle();
        }

        public static int getHeadingId() {
            return DEFAULT.getOrangeStyle();
        }
    }

    public static final int getSIZE_TINY() {
        return SIZE_TINY;
    }

    public static final int getSTYLE_YELLOW() {
        return STYLE_YELLOW;
    }

    public static final int getSTYLE_CYAN() {
        return STYLE_CYAN;
    }

    public static final int getSTYLE_ORANGE() {
        return STYLE_ORANGE;
    }

    public static final String getFONT_NAME() {
        return FONT_NAME;
    }

    /**
     * Point size is 13 when fontName equals FONT_NAME and 16 otherwise. Ids 5, 4 and 6 get cyan,
     * yellow and orange, and any other id gets white. Only id 3 gets a shadow offset of 0. The
     * scale comes out as size − 1 on both branches: for base 2 the formula is (2 − 1) × size − 1.
     * So with size 3, every slot ends at scale 2.
     */
    private BitmapFont createFont(int base, FreeTypeFontGenerator generator) {
        FreeTypeFontGenerator.FreeTypeFontParameter param = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Color.set changes the object in place, so the parameter gets a copy and the later set
        // calls leave colorWhite unchanged.
        param.color = new Color(this.colorWhite);
        if (Objects.equals(this.fontName, FONT_NAME)) {
            param.size = 13;
        } else {
            param.size = 16;
        }
        if (base == STYLE_CYAN) {
            param.color.set(this.colorCyan);
        } else if (base == STYLE_YELLOW) {
            param.color.set(this.colorYellow);
        } else if (base == STYLE_ORANGE) {
            param.color.set(this.colorOrange);
        } else {
            param.color.set(this.colorWhite);
        }
        // The parameter holds the colorDark object itself, not a copy.
        param.shadowColor = this.colorDark;
        if (base == SIZE_LARGE) {
            param.shadowOffsetY = 0;
        } else {
            param.shadowOffsetY = 1;
        }
        BitmapFont result = generator.generateFont(param);
        if (base < SIZE_LARGE && base > 1) {
            result.getData().setScale((base - 1) * (float) this.size - 1.0f);
        } else {
            result.getData().setScale(this.size - 1.0f);
        }
        // Keeps glyphs on whole pixels after the scale is applied.
        result.setUseIntegerPositions(true);
        return result;
    }

    /**
     * Replaces the whole array, so each call builds a fresh set from the new size. The generator
     * is disposed only after all eight fonts exist.
     */
    public final void setSize(int size) {
        this.size = size;
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("font/" + this.fontName + ".ttf"));
        this.fonts = new BitmapFont[]{createFont(SIZE_TINY, generator), createFont(SIZE_SMALL, generator), createFont(SIZE_MEDIUM, generator), createFont(SIZE_LARGE, generator), createFont(STYLE_YELLOW, generator), createFont(STYLE_CYAN, generator), createFont(STYLE_ORANGE, generator), createFont(SIZE_TINY, generator)};
        generator.dispose();
    }

    /**
     * Indexes the array directly, so any id outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public BitmapFont getFont(int font) {
        BitmapFont[] fonts = this.fonts;
        if (fonts == null) {
            throw new IllegalStateException("lateinit property fonts has not been initialized");
        }
        return fonts[font];
    }

    @Override
    public void dispose() {
        BitmapFont[] fonts = this.fonts;
        if (fonts == null) {
            throw new IllegalStateException("lateinit property fonts has not been initialized");
        }
        for (BitmapFont font : fonts) {
            font.dispose();
        }
    }

    public FontManager(String fontName) {
        this.colorDark = new Color(0.12941177f, 0.12941177f, 0.12941177f, 1.0f);
        this.colorGray = new Color(0.25882354f, 0.25882354f, 0.25882354f, 1.0f);
        this.colorWhite = new Color(1.0f, 1.0f, 1.0f, 1.0f);
        this.colorCyan = new Color(0.0f, 0.8980392f, 0.8980392f, 1.0f);
        this.colorYellow = new Color(0.99215686f, 0.84705883f, 0.20784314f, 1.0f);
        this.colorRed = new Color(0.95686275f, 0.2627451f, 0.21176471f, 1.0f);
        this.colorOrange = new Color(1.0f, 0.34117648f, 0.13333334f, 1.0f);
        this.fontName = fontName;
    }
}
