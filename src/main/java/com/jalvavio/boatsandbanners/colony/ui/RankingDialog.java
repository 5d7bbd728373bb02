/*
 * Builds a ranking dialog: a background, a title with a header icon, a left column of move counts
 * and names, and a right-aligned column of scores. It also draws a thin two-tone strip for each
 * player that is not visible. setPlayers fills the text, creates the strips and places them.
 * setPosition lays the labels and icon out from the background's edges. setAlpha and draw pass on
 * to every child, strips included, so the dialog fades and renders as one unit.
 */
package com.jalvavio.boatsandbanners.colony.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Align;

import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.core.Resources;
import com.jalvavio.core.GameApp;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedSprite;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.YoyoTween;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;

public final class RankingDialog extends Widget
{
    private final WidgetFactory widgetFactory;
    private IconActor background;
    private TypewriterLabel titleLabel;
    private final IconActor headerIcon;
    private TypewriterLabel namesLabel;
    private TypewriterLabel scoresLabel;
    /**
     * One entry per player slot, indexed by getSlot(). An entry stays null until that player gets
     * a strip.
     */
    private ArrayList<MaskedSprite> rows;

    public RankingDialog(Resources res, Renderer render, WidgetFactory factory)
    {
        super(res, render);
        this.widgetFactory = factory;
        this.background = this.widgetFactory.createIcon("ui_dialog_bg_small");
        this.titleLabel = this.widgetFactory.createLabel("Player Rankings", false);
        this.headerIcon = this.widgetFactory.createIcon("ui_dialogheader_icon_stat");
        this.namesLabel = this.widgetFactory.createLabel("", false);
        this.scoresLabel = this.widgetFactory.createLabel("", false);
        this.rows = new ArrayList<>();
        this.setMainAction(new YoyoTween(this, true));
        this.setDeactivateAction(new YoyoTween(this, false));
        this.scoresLabel.setAlign(Align.right);
        // The dialog takes the background's size, and setPosition measures every child from the
        // background's edges.
        this.setSize(this.background.getWidth(), this.background.getHeight());
    }

    @Override
    public void setAlpha(float alpha)
    {
        super.setAlpha(alpha);
        this.namesLabel.setAlpha(alpha);
        this.scoresLabel.setAlpha(alpha);
        this.background.setAlpha(alpha);
        this.titleLabel.setAlpha(alpha);
        this.headerIcon.setAlpha(alpha);

        // Slots whose player has no strip are still null, so each entry is checked.
        for (MaskedSprite row : this.rows) {
            if (row != null) {
                row.setAlpha(alpha);
            }
        }

    }

    @Override
    public void setPosition(float x, float y)
    {
        super.setPosition(x, y);
        this.background.setPosition(x, y);
        this.namesLabel.setX(this.background.getX() + 6);
        // Keeps the scores column's right edge 5 units inside the background. It uses the label's
        // current width, so the label must be placed again after its text changes.
        this.scoresLabel.setX(this.background.getRight() - this.scoresLabel.getWidth() - 5);
        // Puts the top of the names column 31 units below the background's top, under the title.
        // The scores column shares the same y.
        this.namesLabel.setY(this.background.getTop() - 31.0F - this.namesLabel.getHeight());
        this.scoresLabel.setY(this.namesLabel.getY());
        this.titleLabel.setCenterX(this.background.getCenterX());
        this.titleLabel.setY(this.background.getTop() - this.titleLabel.getHeight() - 10.0F);
        this.headerIcon.setX(this.getX() + 11);
        this.headerIcon.setCenterY(this.titleLabel.getCenterY());
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch)
    {
        this.background.drawIfVisible(batch);
        this.titleLabel.drawIfVisible(batch);
        this.namesLabel.drawIfVisible(batch);
        this.scoresLabel.drawIfVisible(batch);
        this.headerIcon.drawIfVisible(batch);

        for (MaskedSprite row : this.rows) {
            if(row != null) {
                row.drawIfVisible(batch);
            }
        }

    }

    /**
     * List order is the shown rank, since both columns are built line by line in that order. Every
     * player's getSlot() must be below the size of rows, or rows.get throws.
     */
    public final void setPlayers(List<PlayerState> players)
    {
        this.reposition();
        String names = "";
        String scores = "";
        // Rows are sized only on the first call, with one null per player. Later calls keep that
        // size.
        if (this.rows.isEmpty()) {
            for (PlayerState player : players) {
                this.rows.add(null);
            }
        }

        for (IndexedValue<PlayerState> entry : CollectionsKt.withIndex(players)) {
            // For example, 4 moves and the name Red give the line "4) Red".
            names = names + entry.getValue().getMoves() + ") " + entry.getValue().getName() + "\n";
            scores = scores + entry.getValue().getScore() + "\n";
            // Only players that are not visible get a line, and a slot that already holds one
            // keeps it; every line is then placed at its player's current index.
            if (!entry.getValue().isVisible() && this.rows.get(entry.getValue().getSlot()) == null) {
                GameApp.log(entry.getValue().getName() + " is dead, adding line " + entry.getIndex() + " " + entry.getValue().getSlot());
                // The name is set on its own first so the line can be sized to its width.
                this.namesLabel.setText(entry.getValue().getName(), false);
                // The strip is 2 units tall and 4 units wider than the player's name.
                this.rows.set(entry.getValue().getSlot(), this.widgetFactory.createMaskedSprite(this.namesLabel.getWidth() + 4, 2.0F));
                MaskedSprite row = this.rows.get(entry.getValue().getSlot());
                if (row != null) {
                    // The strip's row 0 is painted dark grey and row 1 in the faction colour.
                    row.paintRect(0, 0, (int)this.rows.get(entry.getValue().getSlot()).getWidth(), 1, new Color(0.12941177F, 0.12941177F, 0.12941177F, 1.0F));
                }

                row = this.rows.get(entry.getValue().getSlot());
                if (row != null) {
                    row.paintRect(0, 1, (int)this.rows.get(entry.getValue().getSlot()).getWidth(), 1, entry.getValue().getFaction().getColor());
                }

                row = this.rows.get(entry.getValue().getSlot());
                if (row != null) {
                    row.rebuild();
                }

                row = this.rows.get(entry.getValue().getSlot());
                if (row != null) {
                    // A new strip takes the dialog's current alpha, so it matches the fade in
                    // progress.
                    row.setAlpha(this.getAlpha());
                }
            }

            MaskedSprite row = this.rows.get(entry.getValue().getSlot());
            if (row != null) {
                // Each rank sits 13 units lower. Index 0 is at 9 + 3 × 13 = 48 above the
                // background's bottom, and index 3 is at 9.
                row.setPosition(this.background.getX() + 17, this.background.getY() + 9 + (3 - entry.getIndex()) * 13);
            }
        }

        // The full text replaces the single name that was set only to size a strip.
        this.namesLabel.setText(names, false);
        this.scoresLabel.setText(scores, false);
        // Done again because the label sizes used for placement have changed with the new text.
        this.reposition();

        for (IndexedValue<PlayerState> entry : CollectionsKt.withIndex(players)) {
            // The run index is the player's list index, which matches the order of the lines built
            // above.
            this.namesLabel.setRunColor(entry.getIndex(), entry.getValue().getFaction().getTextColor());
            this.scoresLabel.setRunColor(entry.getIndex(), entry.getValue().getFaction().getTextColor());
        }
    }

    @Override
    public void fireActions()
    {
        super.fireActions();
    }
}
