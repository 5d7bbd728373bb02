/*
 * Draws one string with a BitmapFont through a GlyphLayout, keeping its widget size in unscaled
 * units (layout size divided by res.scale) while drawing at scaled coordinates worked out in
 * updatePosition. setText rebuilds the layout with the current colour, alignment and wrap settings
 * and resizes the widget; setRgb, setAlpha and setRunColor change the colours held in the layout.
 * When animated, a Tween replaces text with a growing prefix, and it is advanced only from draw.
 * wrapToWidth inserts line breaks into the text and lays it out again.
 */
package com.jalvavio.scene.widget

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.jalvavio.core.Resources
import com.jalvavio.core.resources.FontManager
import com.jalvavio.core.resources.LocalizedStrings
import com.jalvavio.render.Renderer
import com.jalvavio.ui.tween.Tween
import com.jalvavio.ui.tween.TweenListener
import com.jalvavio.ui.tween.YoyoTween

class TypewriterLabel(
    res: Resources,
    renderer: Renderer,
    private val strings: LocalizedStrings,
    private val fontManager: FontManager,
    private val fontId: Int,
    content: String,
    localize: Boolean
) : Widget(res, renderer) {
    /**
     * Holds only a prefix while the typewriter runs, and the full string again when it completes.
     */
    var text: String
        private set

    val color = Color()
    private val layout: GlyphLayout
    private val font: BitmapFont
    private var align: Int
    /**
     * Used only when wrapText is true; otherwise setText lays out against the layout's current
     * width.
     */
    private var wrapWidth: Float = -1f
    private var wrapText: Boolean
    private var drawX: Float
    private var drawY: Float
    private var animated: Boolean
    private val typer: Tween

    init {
        typer = Tween(this)

        setMainAction(YoyoTween(this, true))
        setDeactivateAction(YoyoTween(this, false))

        // With 60 characters and this duration, charsPerUnit is 0.5, so a progress of 30 reveals
        // substring(0, 16).
        typer.setDuration(120)
        typer.setListener(object : TweenListener {
            private var fullText: String = ""
            lateinit var view: TypewriterLabel
            private var charsPerUnit: Float = 0f
            override fun onStart(widget: Widget) {
                // The full text is taken from the label when the tween starts, so text set during
                // the run is overwritten by later progress.
                view = widget as TypewriterLabel
                fullText = view.text
                val length = fullText.length.toFloat()
                charsPerUnit = length / view.typer.duration

                // Clearing text hides the label until progress reveals a first character, since
                // draw skips empty text.
                view.setText("", false)
            }

            override fun onProgress(progress: Float) {
                val revealed = (charsPerUnit * progress).toInt()
                // Same as revealed < fullText.length; at most the whole text is shown, and an
                // empty text never passes this check.
                if (revealed + 1 < fullText.length + 1) {
                    view.setText(fullText.substring(0, revealed + 1), false)
                }
            }

            override fun onComplete() {
                // Puts back the whole text in case the last progress step showed fewer characters.
                view.setText(fullText, false)
            }
        })
        wrapText = false
        animated = false
        align = 0

        if (localize) {
            text = strings.localize(content)
        } else {
            text = content
        }

        font = fontManager.getFont(fontId)
        // The layout and the colour below must exist before setAlign, which lays the text out
        // again through setText.
        layout = GlyphLayout(font, text)

        drawX = 0f
        drawY = 0f

        // The label starts in the font's own colour.
        color.set(
            font.color.r, font.color.g, font.color.b,
            font.color.a
        )
        setAlign(Align.left)

        // For a layout 200 wide at scale 2, the widget is 100 wide.
        setSize(layout.width / res.scale, layout.height / res.scale)
        setPosition(0f, 0f)
    }

    /**
     * Moves the draw point to the widget's top because the font draws downward from y; with y 10,
     * height 20 and scale 2, drawY ends at 60, while at scale 1 or less only height is scaled,
     * giving 10 + 20 × scale.
     */
    private fun updatePosition() {
        drawX = x
        drawY = y
        if (res.scale > 1) {
            drawX = x * res.scale
            drawY = y * res.scale
            drawY += height * res.scale + res.scale
        } else {
            drawY += height * res.scale + res.scale
        }
        drawY -= res.scale
    }

    /**
     * Resets the colour to white with the new alpha, so the next setText drops any tint from
     * setRgb; the layout entries keep their RGB and only get a new alpha byte, e.g. 127 for alpha
     * 0.5.
     */
    override fun setAlpha(value: Float) {
        super.setAlpha(value)
        color.set(1f, 1f, 1f, alpha)
        // The layout keeps its colours as pairs of first glyph index and ABGR bits.
        for (i in 1 until layout.colors.size step 2) {
            layout.colors[i] = (layout.colors[i] and 0x00FFFFFF) or ((alpha * 255).toInt() shl 24)
        }
    }

    override fun setPosition(posX: Float, posY: Float) {
        super.setPosition(posX, posY)
        updatePosition()

        // For centre or right alignment the text is laid out again and the draw point recomputed,
        // since setText can change the height that updatePosition uses.
        if (align != Align.left) {
            setText(text, false)
            updatePosition()
        }
    }

    /**
     * Channels are clamped to 0..1; without wrapping, the text is aligned within the layout's
     * current width.
     */
    fun setRgb(red: Float, green: Float, blue: Float) {
        color.set(red.coerceIn(0f, 1f), green.coerceIn(0f, 1f), blue.coerceIn(0f, 1f), this.alpha)
        if (wrapText) {
            layout.setText(font, text, color, wrapWidth, align, wrapText)
        } else {
            layout.setText(font, text, color, layout.width, align, wrapText)
        }
    }

    fun setAlign(align: Int) {
        this.align = align
        setText(text, false)
    }

    /**
     * Glyphs are numbered across runs: with runs of 3 and 4 glyphs and colours (0, white), run 1
     * gives start 3 and end 7, and the colours become (0, white), (3, new), (7, white). A runIndex
     * out of range throws before the colours are cleared and is swallowed, leaving them unchanged.
     */
    fun setRunColor(runIndex: Int, red: Float, green: Float, blue: Float) {
        try {
            val runColor = Color(red.coerceIn(0f, 1f), green.coerceIn(0f, 1f), blue.coerceIn(0f, 1f), this.alpha).toIntBits()
            val start = (0 until runIndex).sumOf { layout.runs[it].glyphs.size }
            val end = start + layout.runs[runIndex].glyphs.size
            // The run's glyphs take the new colour, and the colour in effect after the run is kept.
            val colors = layout.colors.toArray()
            var after = 0
            layout.colors.clear()
            for (i in 0 until colors.size step 2) {
                // The last entry at or before end gives the colour in effect where the run stops.
                if (colors[i] <= end) after = colors[i + 1]
                if (colors[i] < start) layout.colors.add(colors[i], colors[i + 1])
            }
            layout.colors.add(start, runColor, end, after)
            for (i in 0 until colors.size step 2) {
                if (colors[i] > end) layout.colors.add(colors[i], colors[i + 1])
            }
        } catch (ignored: Exception) {
        }
    }

    fun setRunColor(runIndex: Int, c: Color) {
        setRunColor(runIndex, c.r, c.g, c.b)
    }

    override fun draw(batch: SpriteBatch) {
        // The typewriter advances only inside draw, so a label that is not drawn stays
        // paused mid-text.
        if (animated && typer.isRunning) {
            typer.update()
        }

        // Nothing is drawn when transparent, empty or laid out with zero width.
        if (alpha != 0f && text.isNotEmpty() && layout.width != 0f) {
            try {
                font.draw(batch, layout, drawX, drawY)
            } catch (ignored: IndexOutOfBoundsException) {
                // ignore
            }
        }
    }

    fun setText(content: String, localize: Boolean) {
        if (localize) {
            this.text = strings.localize(content)
        } else {
            this.text = content
        }
        // The current color is passed in, so alpha and tint from setAlpha or setRgb survive a text
        // change.
        if (wrapText) {
            layout.setText(font, this.text, color, wrapWidth, align, wrapText)
        } else {
            layout.setText(font, this.text, color, layout.width, align, wrapText)
        }
        setSize(layout.width / res.scale, layout.height / res.scale)
    }

    fun setAnimated(animated: Boolean) {
        this.animated = animated
    }

    /**
     * maxWidth is compared with glyph widths from the layout, in the same units as layout.width
     * before division by res.scale.
     */
    fun wrapToWidth(maxWidth: Int) {
        if (text.isNotEmpty()) {
            val stringBuilder = StringBuilder()
            stringBuilder.append(text)

            var glyphCount = 0

            for (run in layout.runs) {
                // A run starts past the text's line breaks and those inserted for earlier runs.
                while (stringBuilder[glyphCount] == '\n') glyphCount++
                val length = stringBuilder.length
                insertLineBreaks(stringBuilder, glyphCount, maxWidth, run)
                // Moves past this run's glyphs plus the line breaks just inserted into it.
                glyphCount += run.glyphs.size + stringBuilder.length - length
            }
            setText(stringBuilder.toString(), false)
        }
    }

    /**
     * Adds up glyph widths; when the sum reaches maxWidth it looks back for a space, no further
     * than the previous break, records the position after it and resumes counting after the space.
     * With no space found the sum keeps growing, so a word wider than maxWidth stays unbroken.
     * Example: glyphs 10 wide, maxWidth 50, run "aaa bbb" from index 0: the fifth glyph brings the
     * sum to 50, the space at 3 is found, and a break at 4 gives "aaa \nbbb".
     */
    private fun insertLineBreaks(
        builder: StringBuilder,
        glyphCount: Int,
        maxWidth: Int,
        run: GlyphLayout.GlyphRun
    ) {
        val insertPositions = ArrayList<Int>()
        var currentIndex = glyphCount
        var currentWidth = 0f
        var builderIndex = currentIndex
        do {
            val glyphWidth = run.glyphs[builderIndex - currentIndex].width
            currentWidth += glyphWidth
            if (currentWidth >= maxWidth) {
                // already going over
                // find previous space char

                for (i in builderIndex downTo (insertPositions.lastOrNull() ?: currentIndex + 1)) {
                    if (builder[i] == ' ') {
                        // found it! insert there
                        insertPositions.add(i + 1)
                        currentWidth = 0f
                        builderIndex = i
                        break
                    }
                }
            }

            builderIndex++
        } while (builderIndex - currentIndex < run.glyphs.size - 1)

        var modifier = 0
        // modifier shifts each recorded position by the breaks already inserted before it.
        for ((i, pos) in insertPositions.withIndex()) {
            builder.insert(pos + modifier, "\n")
            modifier += 1
        }
    }

    /**
     * Does nothing unless animated is set.
     */
    fun skipAnimation() {
        if (animated) {
            typer.completeIfRunning()
        }
    }
}
