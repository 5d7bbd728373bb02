/*
 * Shows a small info panel for the selected board tile. On each board event it stores the unit,
 * tile id and action flags, picks a terrain or unit image, sets a name text, may create a tinted
 * flag animation, then re-applies alpha and calls refreshLayout. setPosition places the children
 * relative to the background and the screen edge, and draw paints them back to front, with the top
 * repair button drawn and hit-tested only when building is allowed. Button callbacks read the
 * stored unit, tile id and action flag through static accessors at press time and forward them to
 * the presenter, while fireActions mirrors the flag whenever the unit image's state is 1.
 */
package com.jalvavio.boatsandbanners.ui.tileinfo;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.config.BoardEventListener;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter;
import com.jalvavio.boatsandbanners.ui.panel.BuildingPanel;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.Callback;

import java.util.Objects;

/**
 * The children are created once in the constructor; only the flag sprite is replaced on each board
 * event.
 */
public final class UnitInfoPanel extends Widget implements BoardEventListener {
    /**
     * The factory is kept so onBoardEvent can create a new flag animation for each unit shown.
     */
    private final WidgetFactory factory;

    private final BuildingPanel tileInfoView;

    private final IconActor background;
    private final IconActor infoLabel;
    private final ButtonActor topButton;
    private final IconActor topButtonBg;
    private final ButtonActor unitImage;
    private final TypewriterLabel nameLabel;
    private final ButtonActor closeButton;

    /**
     * Starts as NONE, so the unit-image press handler picks the no-unit HUD mode until the first
     * board event arrives.
     */
    private TileMap.TileData.UnitType unit;

    /**
     * Null when the tile has no unit; each use checks for null before touching it.
     */
    private MaskedAnimatedSprite flagImage;

    /**
     * Records whether the flag is mirrored, so fireActions calls setFlip only when the unit
     * image's state changes. setPosition sets it back to false.
     */
    private boolean flagFlipped;
    /**
     * Gates both drawing and hit-testing of the top button and its background.
     */
    private boolean canBuild;
    private boolean noActionsLeft;
    private int tileId;


    /**
     * Only closeButton, unitImage and topButton are added as children; background, infoLabel,
     * topButtonBg and nameLabel are positioned and drawn by this class itself.
     */
    public UnitInfoPanel(Resources res, Renderer render, WidgetFactory factory, BuildingPanel tileInfoView, final GamePresenter parent) {
        super(res, render);
        this.factory = factory;
        this.tileInfoView = tileInfoView;
        this.background = factory.createIcon("ui_tileinfo_sm_bg");
        this.infoLabel = factory.createIcon("ui_tileinfo_info");
        this.topButton = factory.createButton("ui_button_tileinfo_top");
        this.topButtonBg = factory.createIcon("ui_button_tileinfo_top_bg");
        this.unitImage = factory.createButton("pixel_a");
        this.nameLabel = factory.createLabel("", false);
        this.closeButton = factory.createButton("ui_button_embedded_wood");
        this.unit = TileMap.TileData.UnitType.NONE;
        // The panel and its background are both touchable, so a tap on bare background still
        // counts in hitTest.
        this.setTouchable(true);
        background.setTouchable(true);

        closeButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // Closing the panel ends the selection with null.
                parent.endSelection(null);
            }
        });
        closeButton.setIcon("ui_button_icon_close");
        // The water tile is the starting image until setTerrainImage or a unit asset replaces it.
        unitImage.setAssetName("tile_water_sm");
        unitImage.setPressListener(new Callback() {
            @Override
            public void execute() {
                // The unit is read when the button is pressed, so the HUD mode follows the latest
                // board event: one mode value for an empty tile, another when a unit is present.
                if (getUnit(UnitInfoPanel.this) == TileMap.TileData.UnitType.NONE) {
                    parent.setHudMode(14);
                } else {
                    parent.setHudMode(300);
                }

            }
        });
        topButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // This reads the tile id and action state when the button is pressed and released,
                // so they reflect the latest board event.
                parent.repairUnit(getTileId(UnitInfoPanel.this));
            }
        });
        topButton.setReleaseListener(new Callback() {
            @Override
            public void execute() {
                parent.showFlagFeedback(hasNoActionsLeft(UnitInfoPanel.this));
            }
        });
        topButton.setIcon("ui_button_icon_repair");
        // With no deactivate or main action set, the press listener is the close button's only
        // behaviour.
        closeButton.setDeactivateAction(null);
        closeButton.setMainAction(null);
        this.addChild(closeButton);
        this.addChild(unitImage);
        this.addChild(topButton);
        // The extra 48 leaves room for the top button, which setPosition places at the
        // background's top edge.
        this.setSize(background.getWidth(), background.getHeight() + 48.0F);
    }

    /**
     * Static accessor used by the anonymous callbacks to read the unit stored by the latest board
     * event.
     */
    public static final TileMap.TileData.UnitType getUnit(UnitInfoPanel panel){
        return panel.unit;
    }

    /**
     * Any non-water surface except water rocks gets a climate image; a water surface or water
     * rocks gets the water image. For example, a non-water surface with TROPICAL climate and
     * terrain NONE gives tile_land_tropical_sm. A climate other than the three listed leaves the
     * previous asset in place.
     */
    private final void setTerrainImage(TileMap.TileData.Surface surface, TileMap.TileData.Climate climate, TileMap.TileData.Terrain terrain) {
        if (surface != TileMap.TileData.Surface.WATER && terrain != TileMap.TileData.Terrain.WATER_ROCKS) {
            switch (climate) {
                case TEMPERATE:
                    this.unitImage.setAssetName("tile_land_temperate_sm");
                    break;
                case TROPICAL:
                    this.unitImage.setAssetName("tile_land_tropical_sm");
                    break;
                case TAIGA:
                    this.unitImage.setAssetName("tile_land_taiga_sm");
            }
        } else {
            this.unitImage.setAssetName("tile_water_sm");
        }

    }

    public static final int getTileId(UnitInfoPanel panel){
        return panel.tileId;
    }

    public static final boolean hasNoActionsLeft(UnitInfoPanel panel){
        return panel.noActionsLeft;
    }

    /**
     * Alpha reaches every child, including the top button parts drawn only when canBuild is set.
     * The flag is updated only if it exists, so onBoardEvent calls this again after creating a new
     * flag.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        this.background.setAlpha(alpha);
        this.unitImage.setAlpha(alpha);
        this.nameLabel.setAlpha(alpha);
        this.closeButton.setAlpha(alpha);
        MaskedAnimatedSprite flag = this.flagImage;
        if (flag != null) {
            flag.setAlpha(alpha);
        }

        this.infoLabel.setAlpha(alpha);
        this.topButton.setAlpha(alpha);
        this.topButtonBg.setAlpha(alpha);
    }

    /**
     * Order matters here: the close button is placed before nameLabel is centred, and the unit
     * image is placed before the flag and infoLabel that are offset from it.
     */
    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        this.background.setPosition(x, y);
        // Puts the close button 5 in from the panel's right edge. If its right edge plus 4 passes
        // the screen width, it is clamped to 5 from the screen's right. Example: screen 320,
        // button width 20, right edge 318 gives 322 > 320, so x becomes 295.
        this.closeButton.setX(this.getRight() - this.closeButton.getWidth() - 5.0F);
        this.closeButton.setY(6.0F + y);
        if(closeButton.getRight()+4 > getRes().getScreenWidth()){
            closeButton.setX(getRes().getScreenWidth() - closeButton.getWidth() - 5.0F);
        }
        // When the panel starts left of the screen, the unit image is centred at 24 instead of
        // getX() + 24, which keeps it visible.
        if(getX() < 0) unitImage.setCenterX(24f);
        else unitImage.setCenterX(getX() + 24f);
        // The background centre is truncated to an int before subtracting 1, so a centre of 40.7
        // gives 39.
        this.unitImage.setCenterY((float)((int)this.background.getCenterY() - 1));
        MaskedAnimatedSprite unitFlag = this.flagImage;
        if (unitFlag != null) {
            // This default flag offset applies to unit assets not matched below; the matched cases
            // recompute it because they move the image.
            unitFlag.setPosition(this.unitImage.getX() + 2.0F, this.unitImage.getY() - 1.0F);
        }

        this.flagFlipped = false;
        // The scout image is set to centre − 3 instead of − 1, its flag is repositioned, and the
        // flag is resized to 7 by 13. The three ship images are set to centre + 1, each with its
        // own flag offset.
        if (Objects.equals(this.unitImage.getAssetName(), "unit_scout_sm")) {
            this.unitImage.setCenterY((float)((int)this.background.getCenterY() - 3));
            unitFlag = this.flagImage;
            if (unitFlag != null) {
                unitFlag.setPosition(this.unitImage.getX() + 2.0F, this.unitImage.getY() - 1.0F);
            }

            unitFlag = this.flagImage;
            if (unitFlag != null) {
                unitFlag.setSize(7.0F, 13.0F);
            }
        } else if (Objects.equals(this.unitImage.getAssetName(), "unit_flagship_sm")) {
            this.unitImage.setCenterY((float)((int)this.background.getCenterY() + 1));
            unitFlag = this.flagImage;
            if (unitFlag != null) {
                unitFlag.setPosition(this.unitImage.getX() + 0.0F, this.unitImage.getY() + 9.0F);
            }
        } else if (Objects.equals(this.unitImage.getAssetName(), "unit_meleeship_sm")) {
            this.unitImage.setCenterY((float)((int)this.background.getCenterY() + 1));
            unitFlag = this.flagImage;
            if (unitFlag != null) {
                unitFlag.setPosition(this.unitImage.getX() - 1.0F, this.unitImage.getY() + 5.0F);
            }
        } else if (Objects.equals(this.unitImage.getAssetName(), "unit_artyship_sm")) {
            this.unitImage.setCenterY((float)((int)this.background.getCenterY() + 1));
            unitFlag = this.flagImage;
            if (unitFlag != null) {
                // moves the flag far off screen
                unitFlag.setPosition(this.unitImage.getX() - 10000000.0F, this.unitImage.getY() + 9.0F);
            }
        }

        // Pins the info label to the unit image's top-right corner, inset by 3; the artyship image
        // shifts it a further 8 to the right.
        this.infoLabel.setPosition(this.unitImage.getRight() - this.infoLabel.getWidth() - 3.0F, this.unitImage.getTop() - this.infoLabel.getHeight());
        if (Objects.equals(this.unitImage.getAssetName(), "unit_artyship_sm")) {
            this.infoLabel.moveX(8.0F);
        }

        // This centers the label in the gap between the unit image and the close button, so the
        // button must be placed first. For example, a right edge of 40 and a button x of 100 give
        // a center of 70.
        this.nameLabel.setCenterX(this.unitImage.getRight() + (this.closeButton.getX() - this.unitImage.getRight()) / 2.0F);
        this.nameLabel.setCenterY(this.background.getCenterY());

        // The top button uses the same off-screen x rule as the unit image, so the two line up in
        // the same column.
        if(getX() < 0) topButton.setCenterX(24f);
        else topButton.setCenterX(getX() + 24f);
        this.topButton.setY(this.background.getTop() - 3.0F);
        // The button's background follows the button so the two draw as one piece.
        this.topButtonBg.setPosition(this.topButton.getX(), this.topButton.getY());
    }

    /**
     * Draws back to front: the flag after the unit image so it overlays it, and the top button's
     * background before the button.
     */
    @Override
    public void draw(SpriteBatch batch) {
        this.background.drawIfVisible(batch);
        this.closeButton.drawIfVisible(batch);
        this.nameLabel.drawIfVisible(batch);
        this.unitImage.drawIfVisible(batch);
        MaskedAnimatedSprite flag = this.flagImage;
        if (flag != null) {
            flag.drawIfVisible(batch);
        }

        this.infoLabel.drawIfVisible(batch);
        if (this.canBuild) {
            this.topButtonBg.drawIfVisible(batch);
        }

        if (this.canBuild) {
            this.topButton.drawIfVisible(batch);
        }

    }

    /**
     * Name text is chosen by priority: unit first, then collectible, then building, then bare
     * terrain. The method ends by re-applying alpha and calling refreshLayout.
     */
    @Override
    public void onBoardEvent(PlayerState currentPlayer, TileMap.TileData.Surface type, TileMap.TileData.Climate climate, TileMap.TileData.Resource resource, TileMap.TileData.Terrain terrain, TileMap.TileData.UnitType unit, TileMap.TileData.Building building, Integer stockade, Integer dockLevel, Integer takeoverTurns, PlayerState buildingPlayer, PlayerState unitPlayer, int tileId, boolean canBuild, boolean noActionsLeft, boolean canRepairAnywhere, boolean hasFlagship, TileMap.TileData.Collectible collectible) {
        // Cleared first so that tiles without a unit show no flag from a previous event.
        this.flagImage = null;
        this.unit = unit;
        this.noActionsLeft = noActionsLeft;
        this.setTerrainImage(type, climate, terrain);
        this.nameLabel.setAlign(Align.right);
        // setFlags stores canBuild and tileId and sets the top button's checked state from the
        // owners and action flags.
        this.setFlags(buildingPlayer, unitPlayer, canBuild, tileId, noActionsLeft, canRepairAnywhere);
        if (unit != TileMap.TileData.UnitType.NONE) {
            // the built names are discarded
            switch (unit) {
                case NONE:
                    new StringBuilder().append("unit_").append("scout").toString();
                    break;
                case SCOUTSHIP:
                    new StringBuilder().append("unit_").append("scout").toString();
                    break;
                case FLAGSHIP:
                    new StringBuilder().append("unit_").append("flagship").toString();
                    break;
                case RAMSHIP:
                    new StringBuilder().append("unit_").append("meleeship").toString();
                    break;
                case ARTYSHIP:
                    new StringBuilder().append("unit_").append("artyship").toString();
            }

            // Scout and flagship show flag frame 2, while ramship and artyship show frame 0. In
            // both cases the flag is tinted with the owning faction's colour when the unit has an
            // owner.
            if (unit != TileMap.TileData.UnitType.RAMSHIP && unit != TileMap.TileData.UnitType.ARTYSHIP) {
                this.flagImage = this.factory.createAnimation("unit_flagship_flag", 1, 8);
                MaskedAnimatedSprite flag = this.flagImage;
                if (flag != null) {
                    flag.setFrame(2);
                }

                // The flag takes the owner's colour.
                if (unitPlayer != null) {
                    flag = this.flagImage;
                    if (flag != null) {
                        flag.setTint(unitPlayer.getFaction().getColor());
                    }
                }
            } else {
                this.flagImage = this.factory.createAnimation("unit_flagship_flag", 1, 8);
                MaskedAnimatedSprite flag = this.flagImage;
                if (flag != null) {
                    flag.setFrame(0);
                }

                if (unitPlayer != null) {
                    flag = this.flagImage;
                    if (flag != null) {
                        flag.setTint(unitPlayer.getFaction().getColor());
                    }
                }
            }

            // These asset names are the strings setPosition compares against to apply per-unit
            // offsets.
            switch (unit) {
                case NONE:
                case SCOUTSHIP:
                    this.unitImage.setAssetName("unit_scout_sm");
                    break;
                case FLAGSHIP:
                    this.unitImage.setAssetName("unit_flagship_sm");
                    break;
                case RAMSHIP:
                    this.unitImage.setAssetName("unit_meleeship_sm");
                    break;
                case ARTYSHIP:
                    this.unitImage.setAssetName("unit_artyship_sm");
                    break;
                default:
                    break;
            }

            // The displayed name comes from the unit enum.
            this.nameLabel.setText(unit.getLabel(), false);
        } else if (collectible != TileMap.TileData.Collectible.NONE) {
            switch (collectible) {
                case NONE:
                    this.nameLabel.setText("????", false);
                    break;
                default:
                    this.nameLabel.setText("Cargo", false);
            }
        } else if (building != TileMap.TileData.Building.NONE) {
            // Native buildings with no owner read "Land (Unknown)". For a BASE, the label depends
            // on the resource, and a resource other than the three listed sets no text here.
            switch (building) {
                case NONE:
                case BASE:
                    switch (resource) {
                        case NONE:
                            this.nameLabel.setText("Colony", false);
                            break;
                        case WOOD:
                            this.nameLabel.setText("Colony (Wood)", false);
                            break;
                        case CLOTH:
                            this.nameLabel.setText("Colony (Cloth)", false);
                    }
                    break;
                case DOCK:
                    TypewriterLabel label = this.nameLabel;
                    StringBuilder dockText = (new StringBuilder()).append("Dock (Lvl.");
                    // A null dockLevel shows as level 1; otherwise it is shown one-based, so a
                    // dockLevel of 2 reads "Dock (Lvl.3)".
                    int shownLevel = dockLevel != null ? dockLevel + 1 : 0 + 1;
                    label.setText(dockText.append(shownLevel).append(')').toString(), false);
                    break;
                case TOWER:
                    this.nameLabel.setText("Outpost", false);
                    break;
                case NATIVE_CAMP:
                    if (buildingPlayer == null) {
                        this.nameLabel.setText("Land (Unknown)", false);
                    } else {
                        this.nameLabel.setText("Native Camp", false);
                    }
                    break;
                case NATIVE_TEMPLE:
                    if (buildingPlayer == null) {
                        this.nameLabel.setText("Land (Unknown)", false);
                    } else {
                        this.nameLabel.setText("Ancient Temple", false);
                    }
                    break;
                case NATIVE_CAMP_2:
                    if (buildingPlayer == null) {
                        this.nameLabel.setText("Land (Unknown)", false);
                    } else {
                        this.nameLabel.setText("Logging Camp", false);
                    }
            }
        } else {
            // A bare tile reads "Water" or "Land" followed by its climate, for example "Water
            // (Taiga)".
            String surfaceName = "Land";
            if (type == TileMap.TileData.Surface.WATER) {
                surfaceName = "Water";
            }

            switch (terrain) {
                case NONE:
                    switch (climate) {
                        case TEMPERATE:
                            this.nameLabel.setText(surfaceName + " (Temperate)", false);
                            // The width check uses the unit image and close button positions from
                            // the most recent layout. If the text plus 8 does not fit between
                            // them, it is wrapped to 80 and re-aligned.
                            if (this.nameLabel.getWidth() + 8.0F > this.closeButton.getX() - this.unitImage.getRight()) {
                                this.nameLabel.wrapToWidth(80);
                                this.nameLabel.setAlign(Align.center);
                            }
                            break;
                        case TROPICAL:
                            this.nameLabel.setText(surfaceName + " (Tropical)", false);
                            break;
                        case TAIGA:
                            this.nameLabel.setText(surfaceName + " (Taiga)", false);
                    }
                    break;
                // Water rocks read the same text whatever the surface or climate.
                case WATER_ROCKS:
                    this.nameLabel.setText("Water (Rocks)", false);
            }
        }

        // Re-applying the current alpha makes a freshly created flag match the panel's fade.
        this.setAlpha(this.getAlpha());
        this.refreshLayout();
    }

    /**
     * Public, and also called from onBoardEvent. Example: canBuild true, the same owner on both
     * sides, and noActionsLeft true give a checked button; with noActionsLeft false the same
     * inputs give an unchecked one.
     */
    public final void setFlags(PlayerState buildingPlayer, PlayerState unitPlayer, boolean canBuild, int tileId, boolean noActionsLeft, boolean canRepairAnywhere) {
        this.canBuild = canBuild;
        this.noActionsLeft = noActionsLeft;
        // The button is checked only when building is allowed and either the building's owner
        // differs from the unit's owner and the unit cannot repair anywhere, or it has no actions
        // left. Two null players count as equal here, so that part is then false.
        boolean toggle = canBuild && (!Objects.equals(buildingPlayer, unitPlayer) && !canRepairAnywhere || noActionsLeft);
        this.topButton.setChecked(toggle);
        // The tile id is what the repair button passes to the presenter.
        this.tileId = tileId;
    }

    /**
     * After the base actions run, the flag's flip follows the unit image's state: 1 mirrors it
     * horizontally and 0 restores it. Any other state leaves the flag as it is.
     */
    @Override
    public void fireActions() {
        super.fireActions();
        if (this.unitImage.getState() == 1 && !this.flagFlipped) {
            this.flagFlipped = true;
            MaskedAnimatedSprite flag = this.flagImage;
            if (flag != null) {
                flag.setFlip(true, false);
            }
        } else if (this.unitImage.getState() == 0 && this.flagFlipped) {
            this.flagFlipped = false;
            MaskedAnimatedSprite flag = this.flagImage;
            if (flag != null) {
                flag.setFlip(false, false);
            }
        }

    }

    /**
     * A point counts only if it is inside the panel itself and also inside the close button, the
     * unit image, the background, or the top button when canBuild is set.
     */
    @Override
    public boolean hitTest(float x, float y) {
        boolean result = false;
        if (super.hitTest(x, y)) {
            if (this.closeButton.hitTest(x, y)) {
                result = true;
            } else if (this.unitImage.hitTest(x, y)) {
                result = true;
            } else if (this.canBuild && this.topButton.hitTest(x, y)) {
                result = true;
            } else if (this.background.hitTest(x, y)) {
                result = true;
            }
        }

        return result;
    }
}
