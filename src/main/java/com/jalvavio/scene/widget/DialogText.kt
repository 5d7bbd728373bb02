/*
 * Renders dialog text in which the inline markers *1, *2, *3 and *c switch between bold, italic,
 * heading and regular fonts, wrapped to a maximum width. setText strips the markers, inserts line
 * breaks and cuts the text into TextLine segments, each with its own font and offset. setPosition
 * then places the segments, and draw renders them with the widget's alpha. Segments start fully
 * shown: restart empties them and starts the first one typing, each advance call moves the typing
 * on and passes it to the next segment, and skip shows everything at once. setMaxWidth must come
 * before setText, and setPosition after it.
 */
package com.jalvavio.scene.widget

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.jalvavio.core.Resources
import com.jalvavio.core.resources.FontManager
import com.jalvavio.render.Renderer
import com.jalvavio.ui.tween.YoyoTween

class DialogText(res: Resources, renderer: Renderer, fontManager: FontManager): Widget(res, renderer) {
    private val fontRegular = fontManager.getFont(FontManager.Constants.getRegularId())
	private val fontBold = fontManager.getFont(FontManager.Constants.getBoldId())
    private val fontItalic = fontManager.getFont(FontManager.Constants.getItalicId())
    private val fontHeading = fontManager.getFont(FontManager.Constants.getHeadingId())
    /**
     * Scratch measure reused throughout setText: first for the widget size, then for the x offsets
     * of segments.
     */
    private val layout = GlyphLayout(fontRegular, "")
	private val color = Color()
	private val lines = ArrayList<TextLine>()
	/**
	 * Held in scaled pixels, because setMaxWidth multiplies by the resource scale.
	 */
	private var maxWidth = 200F
	private var align: Int

	/**
	 * One run of text drawn in a single font at one position; fullText is the target and text is
	 * what draw currently shows while typing.
	 */
	private class TextLine(private val res: Resources, content: String, font: BitmapFont, private val offsetX: Float, private val offsetY: Float) {
		var x = 0F
			private set
		var y = 0F
			private set
        private var indent = 0
        private var typing = false
		private var timer = 0F
		var text = content
			private set
		var font = font
			private set
		private val fullText: String

		init {
			// Only segments that start at the left edge lose their leading spaces; the loop stops
			// before the last character, so "   " keeps one space.
			if (this.offsetX == 0F) {
                var first = 0
				for (i in 0 until content.length - 1) {
					if (content[i] == ' ')
						first++
					else
						break
                }
				this.text = content.substring(first)
			}

			fullText = this.text
		}

		/**
		 * With scale 2 and (10, 50), x becomes 20 and y becomes 100 + 0 + 2 - 2 = 100 before the
		 * offsets are added; at scale 1 the position passes through unchanged.
		 */
		fun layout(x: Float, y: Float) {
			this.x = x
			this.y = y
			if (res.getScale() > 1) {
				this.x *= res.getScale()
				this.y = res.getScale() * y + indent * res.getScale() + res.getScale()
			}
			else
				this.y += indent * res.getScale() + res.getScale()
			this.y -= res.getScale()

			this.x += offsetX
			this.y += offsetY
		}

		fun isTyping(): Boolean {
			return typing
		}

		fun reset() {
			timer = 0F
			// Starting from empty text with typing set to true restarts the
			// character-by-character typing in update().
			typing = true
			text = ""
		}

		fun clearText() {
			text = ""
		}

		fun update() {
			if (typing) {
				// While typing, the line gains one character per tick once timer passes 2, and
				// reveal() clears the flag when the full text is shown.
				timer += 1F / (Gdx.app.graphics.getFramesPerSecond() / 60F)

				if (timer > 2) {
					timer = 0F

					// One more tick passes after the last character before typing stops.
					if (text == fullText)
						reveal()
					else {
						text = fullText.substring(0, text.length + 1)
					}
				}
			}
		}

		fun reveal() {
			typing = false
			text = fullText
		}
	}

	init {
		setMainAction(YoyoTween(this, true))
		setDeactivateAction(YoyoTween(this, false))
        align = Align.left
    }

	/**
	 * Style numbers match those chosen in setText, with 3 and above using the heading font.
	 */
	private fun addLine(line: String, style: Int, offsetX: Int, offsetY: Int) {
        val font = when (style) {
            0 -> fontRegular
            1 -> fontBold
            2 -> fontItalic
            else -> fontHeading
        }

		lines.add(TextLine(res, line, font, offsetX.toFloat(), offsetY.toFloat()))
	}

    /**
     * Walks the run's glyph widths from start; once the sum reaches lineWidth, it searches back to
     * the nearest space after the previous cut and records a cut just after that space, then
     * resumes measuring from there.
     */
    private fun wrapRun(sb: StringBuilder, start: Int, lineWidth: Int, run: GlyphLayout.GlyphRun) {
        var len = 0F
        val cutPosList = ArrayList<Int>()
        var i = start
        do {
            // Assumes glyph i - start belongs to character i of sb, one glyph per character.
            val charWidth = run.glyphs[i - start].width
            len += charWidth
            if (len >= lineWidth) {
                //iterate back until space
                for (k in i downTo (cutPosList.lastOrNull() ?: start + 1)) {
                    if (sb[k] == ' ') {
                        //cut here
                        cutPosList.add(k + 1)
                        len = 0F
                        i = k
                        break
                    }
                }
            }
            i++
        } while (i - start < run.glyphs.size - 1)
        // Each insertion shifts later positions by one, so cuts [10, 25] insert breaks at 10 and
        // 26.
        for ((index, cut) in cutPosList.withIndex()) {
            sb.insert(index + cut, "\n")
        }
    }

	//inserts line breaks so that each glyph run fits within maxWidth
	private fun wrap(text: String): String {
		var glyphStart = 0
        // Widths under 20 leave the text unwrapped.
        if (text.isEmpty() || maxWidth < 20) return text
		val sb = StringBuilder(text)
        // Wrapping is off, so each run is one line split only by the text's own line breaks.
        val glyphLayout = GlyphLayout(fontRegular, text, color, maxWidth, align, false)
        glyphLayout.setText(fontRegular, text, color, maxWidth, align, false)

        for (run in glyphLayout.runs) {
            // Integer division by the scale undoes setMaxWidth; 400 at scale 2 gives 200.
            val lineWidth = maxWidth.toInt() / res.getScale()
            // A run starts past the text's line breaks and those inserted for earlier runs.
            while (sb[glyphStart] == '\n') glyphStart++
            val length = sb.length
            wrapRun(sb, glyphStart, lineWidth, run)
            // Moves past this run's glyphs plus the breaks just inserted into it.
            glyphStart += run.glyphs.size + sb.length - length
		}
		return sb.toString()
	}

	override fun setAlpha(alpha: Float) {
		super.setAlpha(alpha)
	}

	/**
	 * Segments are placed only here, so this must follow setText; each segment is offset from y +
	 * height.
	 */
	override fun setPosition(x: Float, y: Float) {
		super.setPosition(x, y)
		for (line in lines) {
			line.layout(x, y + height)
		}
	}

    override fun draw(batch: SpriteBatch) {
        if (alpha == 0f) return
        try {
            for (line in lines) {
                // Segments of the same style share one font, so alpha is set to 1 again after each
                // draw to keep it from carrying over.
                line.font.getColor().a = alpha
                line.font.draw(batch, line.text, line.x, line.y)
                line.font.getColor().a = 1f
            }
        }
        catch (e: IndexOutOfBoundsException) {
            // Printing the trace ends drawing of the remaining segments for this frame.
            e.printStackTrace()
        }
    }

    fun setText(src: String) {
        lines.clear()
        // Blank text leaves the widget with no segments.
        if (src.isBlank())
            return
        //local positions of control chars
        var markerChars = 0
        val boldPositions = ArrayList<Int>()
        val italicPositions = ArrayList<Int>()
        val headPositions = ArrayList<Int>()
        val normalPositions = ArrayList<Int>()
        for (i in 0 until src.length) {
            if (src[i] == '*') {
                if (i < src.length - 1) {
                    if (src[i + 1] == '1' || src[i + 1] == '2' || src[i + 1] == '3' || src[i + 1] == 'c') {
                        when (src[i + 1]) {
                            '1' -> boldPositions.add(i - markerChars)
                            '2' -> italicPositions.add(i - markerChars)
                            '3' -> headPositions.add(i - markerChars)
                            'c' -> normalPositions.add(i - markerChars)
                        }
                        markerChars += 2
                    }
                }
            }
        }

        var plain = src.replace("*c", "")
        plain = plain.replace("*1", "")
        plain = plain.replace("*2", "")
        plain = plain.replace("*3", "")

        var wrapped = wrap(plain)
        //trailing padding so the last segment is flushed in the loop below
        wrapped += "  "
        var insertedBreaks = 0
        //shift style positions past the inserted line breaks
        for (i in 0 until wrapped.length) {
            // A break in wrapped with no break at the matching plain index is one that wrap
            // inserted.
            if (wrapped[i] == '\n' && plain[i - insertedBreaks] != '\n') {
                insertedBreaks++
                for ((index, position) in boldPositions.withIndex())
                    // Inserted breaks push every later marker one place to the right in wrapped.
                    if (position > i)
                        boldPositions[index] += 1
                for ((index, position) in italicPositions.withIndex())
                    if (position > i)
                        italicPositions[index] += 1
                for ((index, position) in headPositions.withIndex())
                    if (position > i)
                        headPositions[index] += 1
                for ((index, position) in normalPositions.withIndex())
                    if (position > i)
                        normalPositions[index] += 1
            }
        }

        //split lines and apply styles
        //read: start of current line; write: start of current section
        var read = 0
        var write = 0
        var offsetX = 0
        var offsetY = 0
        var lineIdx = 1
        var style = 0
        var done = ""

        val g = GlyphLayout()
        g.setText(fontRegular, wrapped, color, maxWidth, align, true)
        layout.setText(fontRegular, wrapped, color, maxWidth, align, true)
        // Size comes from the whole wrapped text, converted back to unscaled units.
        setSize(layout.width / res.getScale(), layout.height / res.getScale())
        // The last padding character is skipped; reaching the first one, at length - 2, flushes
        // the final segment.
        for (i in 0 until wrapped.length - 1) {
            //new line
            if (wrapped[i] == '\n') {
                val line = wrapped.substring(write, i)
                addLine(line, style, offsetX, offsetY)
                done += line
                write = i + 1
                read = write

                // When markers share a position, heading wins over italic and italic over bold.
                if (boldPositions.contains(i) || italicPositions.contains(i) || headPositions.contains(i)) {
                    style = 1 //bold char
                    if (italicPositions.contains(i))
                        style = 2 //italic char
                    if (headPositions.contains(i))
                        style = 3 //heading char
                } else if (normalPositions.contains(i))
                    style = 0 //back to normal
                //compute next offset
                layout.setText(fontRegular, done, color, maxWidth, align, true)
                offsetX = if (layout.runs.size > 0)
                    layout.runs.last().x.toInt()
                else 0
                // Rows are 13 units apart times the scale: at scale 2 the second row sits at -26
                // and the third at -52.
                offsetY = -res.getScale() * 13 * lineIdx++ //line height
            } else if (!boldPositions.contains(i) && !italicPositions.contains(i) && !headPositions.contains(i) && !normalPositions.contains(i)) {
                if (i == wrapped.length - 2) {
                    val line = wrapped.substring(write, i)
                    addLine(line, style, offsetX, offsetY)
                    done += line

                    return
                }
            } else if (boldPositions.contains(i) || italicPositions.contains(i) || headPositions.contains(i)) {
                val line = wrapped.substring(write, i)
                addLine(line, style, offsetX, offsetY)
                done += line

                style = 1 //bold char
                if (italicPositions.contains(i))
                    style = 2 //italic char
                if (headPositions.contains(i))
                    style = 3 //heading char
                //apply current offset for the next styled part
                val lastLine = wrapped.substring(read, i)
                layout.setText(fontRegular, lastLine, color, maxWidth, align, true)

                if (layout.runs.size > 0) {
                    offsetX = layout.runs.last().width.toInt() + layout.runs.last().x.toInt()
                    write = i
                } else {
                    offsetX = 0
                    write = i
                }
            } else if (normalPositions.contains(i)) {
                // Same split as for the other markers, but it returns to the regular font.
                val line = wrapped.substring(write, i)
                addLine(line, style, offsetX, offsetY)
                done += line

                style = 0 //back to normal
                //apply current offset for next part
                layout.setText(fontRegular, wrapped.substring(read, i), color, maxWidth, align, true)

                if (layout.runs.size > 0) {
                    offsetX = layout.runs.last().width.toInt() + layout.runs.last().x.toInt()
                    write = i
                } else {
                    offsetX = 0
                    write = i
                }
            }
        }
    }

	fun setMaxWidth(width: Float) {
		// A width of 200 at scale 2 is stored as 400.
		maxWidth = width * res.getScale()
	}

	/**
	 * reveal followed by clearText leaves every segment empty and not typing, so only the first
	 * one, after reset, starts typing.
	 */
	fun restart() {
		for (line in lines) {
			line.reveal()
			line.clearText()
		}
		if (!lines.isEmpty())
			lines.first().reset()
	}

	fun skip() {
		for (line in lines)
			line.reveal()
	}

	/**
	 * Meant to be called once per frame; when a segment stops typing during this call, the next
	 * segment starts from empty, chaining the typing down the list.
	 */
	fun advance() {
		for ((index, line) in lines.withIndex()) {
			val wasTyping = line.isTyping()
			line.update()
			if (wasTyping && !line.isTyping() && line != lines.last()) {
				lines[index + 1].reset()
			}
		}
	}
}
