/*
 * Combines two child panels into one widget that reacts to board events. An info panel is always
 * drawn. A resource panel is drawn, hit-tested and stacked only when the tile's building is a base
 * or native building whose owner is non-null and not active. Each board event is forwarded to both
 * children and sets panelShown, which then controls horizontal placement, the info panel's height,
 * drawing and hit testing. Position and alpha changes are copied to both children, while setOwners
 * passes its flags only to the info panel.
 */
package com.jalvavio.boatsandbanners.ui.panel;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData;
import com.jalvavio.boatsandbanners.config.BoardEventListener;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter;
import com.jalvavio.boatsandbanners.ui.tileinfo.TileInfoPanel;
import com.jalvavio.boatsandbanners.ui.tileinfo.UnitInfoPanel;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.YoyoTween;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BuildingPanel extends Widget implements BoardEventListener {

    /**
     * Set by every onBoardEvent call and read by draw and hitTest, so a hidden resource panel can
     * be neither seen nor touched.
     */
    private boolean panelShown;
    private final UnitInfoPanel infoPanel;
    private final TileInfoPanel resourcePanel;

    public BuildingPanel(@NotNull Resources res, @NotNull Renderer render, @NotNull WidgetFactory widgetFactory, @NotNull GamePresenter parent) {
        super(res, render);

        infoPanel = new UnitInfoPanel(res, render, widgetFactory, this, parent);
        resourcePanel = new TileInfoPanel(res, render, widgetFactory, parent);
        setMainAction(new YoyoTween(this, true));
        setDeactivateAction(new YoyoTween(this, false));
        setTouchable(true);

        addChild(infoPanel);
        addChild(resourcePanel);

        // The panel is 225 by 128 pixels.
        setSize(192+33, 96+32);
        reposition();
    }

    @Override
    public void setAlpha(float alpha) {
        // Any alpha set on this panel also applies to both child panels.
        super.setAlpha(alpha);
        infoPanel.setAlpha(alpha);
        resourcePanel.setAlpha(alpha);
    }

    @Override
    public void setPosition(float x, float y) {
        // Both children share this panel's origin; onBoardEvent later moves only the info panel
        // vertically.
        super.setPosition(x, y);
        infoPanel.setPosition(x, y);
        resourcePanel.setPosition(x, y);
    }

    @Override
    public void draw(@NotNull SpriteBatch batch) {
        infoPanel.drawIfVisible(batch);
        if(panelShown) {
            resourcePanel.drawIfVisible(batch);
        }
    }

    @Override
    public void onBoardEvent(@NotNull PlayerState currentPlayer, @NotNull TileData.Surface type, @NotNull TileData.Climate climate, @NotNull TileData.Resource resource, @NotNull TileData.Terrain terrain, @NotNull TileData.UnitType unit, @NotNull TileData.Building building, @Nullable Integer stockade, @Nullable Integer dockLevel, @Nullable Integer takeoverTurns, @Nullable PlayerState owner, @Nullable PlayerState occupant, int tileId, boolean ownShip, boolean noActionsLeft, boolean canRepairAnywhere, boolean hasFlagship, @NotNull TileData.Collectible collectible) {

        // the second panel is only shown for owned bases and native buildings
        if((building == TileData.Building.BASE || building == TileData.Building.NATIVE_TEMPLE || building == TileData.Building.NATIVE_CAMP || building == TileData.Building.NATIVE_CAMP_2) && owner != null && !owner.isActive()) {
            resourcePanel.onBoardEvent(currentPlayer, type, climate, resource, terrain, unit, building, stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip, noActionsLeft, canRepairAnywhere, hasFlagship, collectible);
            panelShown = true;
        }
        else {
            panelShown = false;
        }

        if(panelShown) {
            // The panel is right-aligned first and only re-centred when the screen is wider than
            // it; on a narrower screen x stays at screen width minus 225, which is zero or less.
            setX(getRes().getScreenWidth() - getWidth());
            if(getRes().getScreenWidth() > getWidth())
                setCenterX(getRes().getScreenWidth()/2);
            // This reads the resource panel's top after that panel has received the event,
            // stacking the info panel directly above it.
            infoPanel.setY(resourcePanel.getTop());
        }
        else {
            // With an 800 pixel screen, x is 800 - 54 - 225 = 521, leaving a 54 pixel gap at the
            // right edge.
            setX(getRes().getScreenWidth() - 54 -getWidth());
            infoPanel.setY(0);
        }

        infoPanel.onBoardEvent(currentPlayer, type, climate, resource, terrain, unit, building, stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip, noActionsLeft, canRepairAnywhere, hasFlagship, collectible);
    }

    public final void setOwners(PlayerState buildingPlayer, PlayerState unitPlayer, boolean canBuild, int tileId, boolean noActionsLeft, boolean canRepairAnywhere) {
        infoPanel.setFlags(buildingPlayer, unitPlayer, canBuild, tileId, noActionsLeft, canRepairAnywhere);
    }

    @Override
    public void fireActions() {
        // The resource panel's actions are never fired here, and the info panel's only while it is
        // active.
        super.fireActions();
        if(infoPanel.isActive())
        {
            infoPanel.fireActions();
        }
    }

    public final boolean isPanelShown() {
        return panelShown;
    }

    @Override
    public boolean hitTest(float x, float y) {
        // A point outside this panel's own bounds is rejected before either child is tested.
        if(!super.hitTest(x, y))
            return false;
        if (infoPanel.hitTest(x, y)) return true;
        if (panelShown && resourcePanel.hitTest(x, y)) return true;
        return false;
    }
}
