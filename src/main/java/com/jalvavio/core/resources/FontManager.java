package com.jalvavio.core.resources;

import a.d.b.i;

import com.badlogic.gdx.g;
import com.badlogic.gdx.graphics.g2d.freetype.a_2;
import com.badlogic.gdx.utils.b_2;

/**
 * Builds eight fonts from font/<fontName>.ttf. getFont indexes them by array slot.
 */
public class FontManager implements b_2 {

    public static final FontSettings DEFAULT = new FontSettings();

    /**
     * SIZE_MEDIUM and SIZE_LARGE both equal 3, so createFont builds the same font for each.
     */
    private static int SIZE_TINY = 1;
    private static int SIZE_SMALL = 2;
    private static int SIZE_MEDIUM = 3;
    private static int SIZE_LARGE = 3;
    private static int STYLE_YELLOW = 4;
    private static int STYLE_CYAN = 5;
    private static int STYLE_ORANGE = 6;
    private static String FONT_NAME = "redalert";
    private static final String FONT_FIXEDSYS = "fixedsys";

    private final com.badlogic.gdx.graphics.b colorDark;
    private final com.badlogic.gdx.graphics.b colorGray;
    private final com.badlogic.gdx.graphics.b colorWhite;
    private final com.badlogic.gdx.graphics.b colorCyan;
    private final com.badlogic.gdx.graphics.b colorYellow;
    private final com.badlogic.gdx.graphics.b colorRed;
    private final com.badlogic.gdx.graphics.b colorOrange;

    private final String fontName;
    private int size;
    private com.badlogic.gdx.graphics.g2d.c[] fonts;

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
     * base is one of the size or style constants. Bases without a style colour get white.
     */
    private com.badlogic.gdx.graphics.g2d.c createFont(int base, a_2 gen2) {
        a_2.b param = new a_2.b();
        param.d.a(this.colorWhite);
        if (i.a((Object) this.fontName, (Object) FONT_NAME)) {
            param.a = 13;
        } else {
            param.a = 16;
        }
        if (base == STYLE_CYAN) {
            param.d.a(this.colorCyan);
        } else if (base == STYLE_YELLOW) {
            param.d.a(this.colorYellow);
        } else if (base == STYLE_ORANGE) {
            param.d.a(this.colorOrange);
        } else {
            param.d.a(this.colorWhite);
        }
        param.m_2 = this.colorDark;
        // This is true for base 3 only, which covers both SIZE_MEDIUM and SIZE_LARGE.
        if (base == SIZE_LARGE) {
            param.l = 0;
        } else {
            param.l = 1;
        }
        com.badlogic.gdx.graphics.g2d.c result = gen2.a(param);
        // Only base 2 enters this branch, and 2 - 1 is 1. So every font receives size - 1; for
        // example, size 4 gives 3.
        if (base < SIZE_LARGE && base > 1) {
            i.a((Object) result, "result");
            result.d().a((((float) (base - 1)) * ((float) this.size)) - 1.0f);
        } else {
            i.a((Object) result, "result");
            result.d().a((((float) 1) * ((float) this.size)) - 1.0f);
        }
        result.a(true);
        return result;
    }

    /**
     * Replaces the whole array, so each call builds a fresh set from the new size. generator.c()
     * runs only after all eight fonts exist.
     */
    public final void setSize(int size) {
        this.size = size;
        a_2 generator = new a_2(g.e.b("font/" + this.fontName + ".ttf"));
        // Slot order: 0 tiny, 1 small, 2 medium, 3 large, 4 yellow, 5 cyan, 6 orange, 7 tiny
        // again.
        this.fonts = new com.badlogic.gdx.graphics.g2d.c[]{createFont(SIZE_TINY, generator), createFont(SIZE_SMALL, generator), createFont(SIZE_MEDIUM, generator), createFont(SIZE_LARGE, generator), createFont(STYLE_YELLOW, generator), createFont(STYLE_CYAN, generator), createFont(STYLE_ORANGE, generator), createFont(SIZE_TINY, generator)};
        generator.c();
    }

    /**
     * font is an array slot from 0 to 7, not a size constant. This works only after setSize has
     * run.
     */
    public com.badlogic.gdx.graphics.g2d.c getFont(int font) {
        com.badlogic.gdx.graphics.g2d.c[] fonts = this.fonts;
        if (fonts == null) {
            i.b("fonts");
        }
        return fonts[font];
    }

    @Override
    public void c() {
        com.badlogic.gdx.graphics.g2d.c[] fonts = this.fonts;
        if (fonts == null) {
            i.b("fonts");
        }
        for (com.badlogic.gdx.graphics.g2d.c font : fonts) {
            font.c();
        }
    }

    /**
     * The name picks the file under font/ and whether createFont uses 13 or 16.
     */
    public FontManager(String font) {
        i.b(font, "font");
        this.colorDark = new com.badlogic.gdx.graphics.b(0.12941177f, 0.12941177f, 0.12941177f, 1.0f);
        this.colorGray = new com.badlogic.gdx.graphics.b(0.25882354f, 0.25882354f, 0.25882354f, 1.0f);
        this.colorWhite = new com.badlogic.gdx.graphics.b(1.0f, 1.0f, 1.0f, 1.0f);
        this.colorCyan = new com.badlogic.gdx.graphics.b(0.0f, 0.8980392f, 0.8980392f, 1.0f);
        this.colorYellow = new com.badlogic.gdx.graphics.b(0.99215686f, 0.84705883f, 0.20784314f, 1.0f);
        this.colorRed = new com.badlogic.gdx.graphics.b(0.95686275f, 0.2627451f, 0.21176471f, 1.0f);
        this.colorOrange = new com.badlogic.gdx.graphics.b(1.0f, 0.34117648f, 0.13333334f, 1.0f);
        this.fontName = font;
    }
}
