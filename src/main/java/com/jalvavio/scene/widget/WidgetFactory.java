/*
 * Builds widgets from a single GameApp, taking the display, the renderer and the resource managers
 * (textures, fonts, strings and sounds) from it, so callers pass only content and layout values.
 * Each call creates a new widget, and the factory keeps no reference to it.
 */
package com.jalvavio.scene.widget;

import com.jalvavio.core.GameApp;
import com.jalvavio.core.resources.FontManager;

public final class WidgetFactory {
    private final GameApp base;

    public WidgetFactory(GameApp base) {
        this.base = base;
    }

    public final MaskedAnimatedSprite createAnimation(String content, int rows, int cols) {
        return new MaskedAnimatedSprite(this.base.getDisplay(), this.base.getRenderer(), this.base.getTextures(), content, rows, cols);
    }

    public final MaskedSprite createMaskedSprite(float width, float height) {
        // The mode is DEFAULTS.getMode(), which is MODE_OFF, so sprites made here have no circular
        // mask.
        return new MaskedSprite(this.base.getDisplay(), this.base.getRenderer(), width, height, MaskedSprite.DEFAULTS.getMode(), this.base.getTextures());
    }

    public final TypewriterLabel createLabel(int fontId, String content, boolean localize) {
        return new TypewriterLabel(this.base.getDisplay(), this.base.getRenderer(), this.base.getStrings(), this.base.getFonts(), fontId, content, localize);
    }

    /**
     * Same as createLabel(content, localize) with the flag always true.
     */
    public final TypewriterLabel createLabel(String content) {
        return new TypewriterLabel(this.base.getDisplay(), this.base.getRenderer(), this.base.getStrings(), this.base.getFonts(), FontManager.DEFAULT.getDefaultSize(), content, true);
    }

    public final TypewriterLabel createLabel(String content, boolean localize) {
        // Passes the FontManager default size where createLabel(int, ...) takes fontId.
        return new TypewriterLabel(this.base.getDisplay(), this.base.getRenderer(), this.base.getStrings(), this.base.getFonts(), FontManager.DEFAULT.getDefaultSize(), content, localize);
    }

    public final IconActor createIcon(String content) {
        return new IconActor(this.base.getDisplay(), this.base.getRenderer(), this.base.getTextures(), content);
    }

    public final ButtonActor createButton(String content) {
        // ButtonActor takes its arguments in a different order, with the content first and the
        // display and renderer last.
        return new ButtonActor(content, this.base.getTextures(), this.base.getSounds(), this.base.getFonts(), this.base.getStrings(), this.base.getDisplay(), this.base.getRenderer());
    }
}
