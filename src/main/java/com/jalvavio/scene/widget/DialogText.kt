package com.jalvavio.scene.widget

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.jalvavio.core.Resources
import com.jalvavio.core.resources.FontManager
import com.jalvavio.render.Renderer
import com.jalvavio.ui.tween.YoyoTween

class DialogText(res: Resources, render: Renderer, fontManager: FontManager): Widget(res, render) {
    private val fontRegular = fontManager.getFont(FontManager.Constants.getRegularId())
	private val fontBold = fontManager.getFont(FontManager.Constants.getBoldId())
    private val fontItalic = fontManager.getFont(FontManager.Constants.getItalicId())
    private val fontHeading = fontManager.getFont(FontManager.Constants.getHeadingId())
    private val layout = GlyphLayout(fontRegular, "")
	private val color = Color()
	private val lines = ArrayList<TextLine>()
	private var maxWidth = 200F
	private var align: Int

	private class TextLine(private val res: Resources, content: String, font: BitmapFont, private val offsetX: Float, private val offsetY: Float) {
		var x = 0F
			private set
		var y = 0F
			private set
        private var indent = 0
        private var finished = false
		private var timer = 0F
		var text = content
			private set
		var font = font
			private set
		private val fullText: String

		init {
			if (this.offsetX == 0F) {
                var first = 0
				// The last character is never counted, so an all-space string keeps one space; for
				// example "   " becomes " ".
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

		fun layout(x: Float, y: Float) {
			this.x = x
			this.y = y
			if (res.getScale() > 1) {
				this.x *= res.getScale()
				// The y of 2 + scale - scale cancels out, so the net result is scale * y + indent
				// * scale; for scale 2 and y 100 that gives 200.
				this.y = res.getScale() * y + indent * res.getScale() + res.getScale()
			}
			else
				this.y += indent * res.getScale() + res.getScale()
			this.y -= res.getScale()

			// Offsets are applied after scaling because setText already computes them in scaled
			// units.
			this.x += offsetX
			this.y += offsetY
		}

		fun isFinished(): Boolean {
			return finished
		}

		fun reset() {
			timer = 0F
			// Starting from empty text with finished set to true restarts the
			// character-by-character typing in update().
			finished = true
			text = ""
		}

		fun clearText() {
			text = ""
		}

		fun update() {
			if (finished) {
				// While finished is true the line is still typing; it gains one character per tick
				// once timer passes 2, and reveal() clears the flag when the full text is shown.
				timer += 1F / (Gdx.app.graphics.getFramesPerSecond() / 60F)

				if (timer > 2) {
					timer = 0F

					if (text == fullText)
						reveal()
					else {
						text = fullText.substring(0, text.length + 1)
					}
				}
			}
		}

		fun reveal() {
			finished = false
			text = fullText
		}
	}

	init {
		setMainAction(YoyoTween(this, true))
		setHoverAction(YoyoTween(this, false))
        align = 8 //Align.left
    }

	private fun addLine(line: String, style: Int, offsetX: Int, offsetY: Int) {
        val font = when (style) {
            0 -> fontRegular
            1 -> fontBold
            2 -> fontItalic
            else -> fontHeading
        }

		val l = TextLine(res, line, font, offsetX.toFloat(), offsetY.toFloat())
		lines.add(l)
	}

    private fun wrapRun(sb: StringBuilder, start: Int, lineWidth: Int, run: GlyphLayout.GlyphRun) {
        var len = 0F
        val cutPosList = ArrayList<Int>()
        var i = start
        do {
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
        for ((index, v) in cutPosList.withIndex()) {
            // Each earlier insertion shifts later text by one, so cuts [5, 12] go in at 5 and 13.
            sb.insert(index + v, "\n")
        }
    }

	//inserts line breaks so that each glyph run fits within maxWidth
	private fun wrap(s: String): String {
		var glyphStart = 0
        if (s.isEmpty() || maxWidth < 20) return s
		val sb = StringBuilder(s)
        val gl = GlyphLayout(fontRegular, s, color, maxWidth, align, false)
        gl.setText(fontRegular, s, color, maxWidth, align, false)

        for (run in gl.runs) {
            // This gives maxWidth back in unscaled units using integer division; for example 401
            // with scale 2 gives 200.
            val lineWidth = maxWidth.toInt() / res.getScale()
            // A run starts past the text's line breaks and those inserted for earlier runs.
            while (sb[glyphStart] == '\n') glyphStart++
            val length = sb.length
            wrapRun(sb, glyphStart, lineWidth, run)
            glyphStart += run.glyphs.size + sb.length - length
		}
		return sb.toString()
	}

	override fun setAlpha(alpha: Float) {
		super.setAlpha(alpha)
	}

	override fun setPosition(x: Float, y: Float) {
		super.setPosition(x, y)
		for (i in lines) {
			// Lines are laid out from the top edge, and their offsets move down from there.
			i.layout(x, y + height)
		}
	}

    override fun draw(batch: SpriteBatch) {
        if (alpha == 0f) return
        try {
            for (i in lines) {
                i.font.getColor().a = alpha
                i.font.draw(batch, i.text, i.x, i.y)
                // The value is set back to 1 so this widget's alpha does not stay on the font
                // object after drawing.
                i.font.getColor().a = 1f
            }
        }
        catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    fun setText(src: String) {
        lines.clear()
        if (src.isBlank())
            return
        //local positions of control chars
        var strip = 0
        val boldPositions = ArrayList<Int>()
        val italicPositions = ArrayList<Int>()
        val headPositions = ArrayList<Int>()
        val normalPositions = ArrayList<Int>()
        for (i in 0 until src.length) {
            if (src[i] == '*') {
                if (i < src.length - 1) {
                    // Only *1, *2, *3 and *c are markers. Positions are recorded in the
                    // marker-free string, so "ab*1cd" records bold at 2 in "abcd".
                    if (src[i + 1] == '1' || src[i + 1] == '2' || src[i + 1] == '3' || src[i + 1] == 'c') {
                        when (src[i + 1]) {
                            '1' -> boldPositions.add(i - strip)
                            '2' -> italicPositions.add(i - strip)
                            '3' -> headPositions.add(i - strip)
                            'c' -> normalPositions.add(i - strip)
                        }
                        strip += 2
                    }
                }
            }
        }

        var ss = src.replace("*c", "")
        ss = ss.replace("*1", "")
        ss = ss.replace("*2", "")
        ss = ss.replace("*3", "")

        var ss2 = wrap(ss)
        //trailing padding so the last segment is flushed in the loop below
        ss2 += "  "
        var strip2 = 0
        //shift style positions past the inserted line breaks
        for (i in 0 until ss2.length) {
            if (ss2[i] == '\n' && ss[i - strip2] != '\n') {
                strip2++
                for ((index, v) in boldPositions.withIndex())
                    // Inserted breaks push every later marker one place to the right in ss2.
                    if (v > i)
                        boldPositions[index] += 1
                for ((index, v) in italicPositions.withIndex())
                    if (v > i)
                        italicPositions[index] += 1
                for ((index, v) in headPositions.withIndex())
                    if (v > i)
                        headPositions[index] += 1
                for ((index, v) in normalPositions.withIndex())
                    if (v > i)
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
        g.setText(fontRegular, ss2, color, maxWidth, align, true)
        layout.setText(fontRegular, ss2, color, maxWidth, align, true)
        // The widget size is kept in unscaled units.
        setSize(layout.width / res.getScale(), layout.height / res.getScale())
        for (i in 0 until ss2.length - 1) {
            //new line
            if (ss2[i] == '\n') {
                val line = ss2.substring(write, i)
                addLine(line, style, offsetX, offsetY)
                done += line
                write = i + 1
                read = write

                // If a marker falls at a line break, its style applies to the next line. When
                // several markers share a position, heading wins over italic, and italic wins over
                // bold.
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
                // The line height is 13 scaled units per line; with scale 2 the lines go to -26,
                // then -52.
                offsetY = -res.getScale() * 13 * lineIdx++ //line height
            } else if (!boldPositions.contains(i) && !italicPositions.contains(i) && !headPositions.contains(i) && !normalPositions.contains(i)) {
                // This index is the first padding character, so the substring ends exactly at the
                // real text.
                if (i == ss2.length - 2) {
                    val line = ss2.substring(write, i)
                    addLine(line, style, offsetX, offsetY)
                    done += line

                    return
                }
            } else if (boldPositions.contains(i) || italicPositions.contains(i) || headPositions.contains(i)) {
                val line = ss2.substring(write, i)
                addLine(line, style, offsetX, offsetY)
                done += line

                style = 1 //bold char
                if (italicPositions.contains(i))
                    style = 2 //italic char
                if (headPositions.contains(i))
                    style = 3 //heading char
                //apply current offset for the next styled part
                val lastLine = ss2.substring(read, i)
                layout.setText(fontRegular, lastLine, color, maxWidth, align, true)

                if (layout.runs.size > 0) {
                    // The next section starts where the measured text before the marker ends.
                    offsetX = layout.runs.last().width.toInt() + layout.runs.last().x.toInt()
                    // The markers were already removed, so no character is skipped; the next
                    // section begins at i.
                    write = i
                } else {
                    offsetX = 0
                    write = i
                }
            } else if (normalPositions.contains(i)) {
                val line = ss2.substring(write, i)
                addLine(line, style, offsetX, offsetY)
                done += line

                style = 0 //back to normal
                //apply current offset for next part
                layout.setText(fontRegular, ss2.substring(read, i), color, maxWidth, align, true)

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

	fun setMaxWidth(f: Float) {
		// The stored width is scaled; wrap() divides it back down.
		maxWidth = f * res.getScale()
	}

	fun restart() {
		for (i in lines) {
			i.reveal()
			// Every line is left blank and not typing; only the first restarts, and each later one
			// starts when advance() sees the one before it complete.
			i.clearText()
		}
		if (!lines.isEmpty())
			lines.first().reset()
	}

	fun skip() {
		for (i in lines)
			i.reveal()
	}

	fun advance() {
		for ((index, i) in lines.withIndex()) {
			val temp = i.isFinished()
			i.update()
			// A line that just completed its typing hands off to the next one, so lines type out
			// one after another in order.
			if (temp && !i.isFinished() && i != lines.last()) {
				lines[index + 1].reset()
			}
		}
	}
}
