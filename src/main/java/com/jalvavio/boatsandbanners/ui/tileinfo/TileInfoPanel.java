/*
 * Shows one board tile and the actions it allows. onBoardEvent records the tile's building,
 * stockade, dock level, takeover countdown and flagship flag, then fills the wood and cloth yields
 * or a takeover message, picks the small or large background and swaps which action buttons are
 * children. setPosition lays out labels and buttons from the current building and background, and
 * draw reads the same recorded fields to decide what to paint, so a new tile only shows correctly
 * after onBoardEvent has run. Button presses send integer HUD mode codes to the GamePresenter
 * given at construction; the coin and stockade buttons pick their code at press time from the
 * recorded building or the current icon name.
 */
package com.jalvavio.boatsandbanners.ui.tileinfo;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData;
import com.jalvavio.boatsandbanners.config.BoardEventListener;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.DialogText;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.Callback;

import java.util.Objects;

import static com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Building.BASE;
import static com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Building.NATIVE_CAMP;
import static com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Building.NATIVE_CAMP_2;
import static com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Building.NATIVE_TEMPLE;
import static com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Building.NONE;
import static com.jalvavio.boatsandbanners.board.objects.Balance.Tech.TECH_7;

/**
 * Side panel for one selected tile. While a takeover is counting down it shows only a message;
 * otherwise it shows the resource yields and the action buttons that fit the building, stockade
 * and dock level.
 */
public final class TileInfoPanel extends Widget implements BoardEventListener {
    private int tileIndex;

    /**
     * Takeover turns remaining, 0 when no takeover is running; draw shows only the message while
     * this is positive.
     */
    private int turnsLeft;

    private final IconActor smallBg;

    private final IconActor largeBg;

    /**
     * Always either smallBg or largeBg; onBoardEvent switches it together with the panel size, and
     * setPosition, draw and setAlpha use whichever one is current.
     */
    private IconActor background;

    private final ButtonActor buildUnitButton;

    private final ButtonActor buildFlagUnitButton;

    private final ButtonActor buildMeleeButton;

    private final ButtonActor buildArtyButton;

    private final ButtonActor buildFlagButton;

    private final ButtonActor coinButton;

    private final ButtonActor stockadeButton;

    private final ButtonActor dockButton;

    /**
     * Building of the shown tile, which drives the layout branch in setPosition, which buttons are
     * drawn, and the coin button's HUD mode. Starts as NONE, for which setPosition leaves every
     * button position unchanged.
     */
    private TileMap.TileData.Building building;

    /**
     * Boxed so that null can mean no stockade action: null hides the stockade button, 1 gives the
     * down icon and 0 the up icon.
     */
    private Integer stockade;

    /**
     * Boxed dock level: 0 offers the dock upgrade, 1 offers the melee and artillery builds, and
     * null or any other value shows none of the three.
     */
    private Integer dockLevel;

    /**
     * Copied from hasFlagship; true hides the flag-unit build button, so the panel starts with it
     * hidden.
     */
    private boolean flagUnitHidden;

    private final TypewriterLabel woodLabel;

    private final TypewriterLabel clothLabel;

    private final IconActor woodBg;

    private final IconActor clothBg;

    private final IconActor woodIcon;

    private final IconActor clothIcon;

    /**
     * Its text is set only in onBoardEvent, and it is drawn only while turnsLeft is positive.
     */
    private final DialogText messageLabel;

    /**
     * Every widget is created once here through the factory; later board events only change text,
     * icons and the child list, and never recreate widgets. The presenter is captured by the press
     * listeners.
     */
    public TileInfoPanel(final Resources res, Renderer render, WidgetFactory factory, final GamePresenter parent) {
        super(res, render);

        smallBg = factory.createIcon("ui_tileinfo_sm_options_bg");
        largeBg = factory.createIcon("ui_tileinfo_sm_options_bg_large");

        // Starts small until a BASE tile arrives, matching the setSize call at the end of the
        // constructor.
        background = smallBg;

        buildUnitButton = factory.createButton("ui_button_48x48_green");
        buildFlagUnitButton = factory.createButton("ui_button_48x48_green");
        buildMeleeButton = factory.createButton("ui_button_48x48_green");
        buildArtyButton = factory.createButton("ui_button_48x48_green");
        buildFlagButton = factory.createButton("ui_button_48x48_green");
        coinButton = factory.createButton("ui_button_48x48_green");
        stockadeButton = factory.createButton("ui_button_48x48_green");
        dockButton = factory.createButton("ui_button_48x48_green");

        building = NONE;
        stockade = 0;
        dockLevel = 0;
        flagUnitHidden = true;

        woodLabel = factory.createLabel("--", false);
        clothLabel = factory.createLabel("--", false);

        woodBg = factory.createIcon("ui_unitstat_bg_medium");
        clothBg = factory.createIcon("ui_unitstat_bg_medium");

        woodIcon = factory.createIcon("icon_resource_wood");
        clothIcon = factory.createIcon("icon_resource_cloth");

        messageLabel = new DialogText(res, render, parent.getGame().getFont());

        setTouchable(true);

        buildUnitButton.setIcon("ui_button_icon_build_unit");
        // Each build button passes a fixed HUD mode number to the presenter, unchanged; only the
        // coin and stockade buttons choose their number.
        buildUnitButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                parent.setHudMode(102);
            }
        });

        buildMeleeButton.setIcon("ui_button_icon_build_melee_unit");
        buildMeleeButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                parent.setHudMode(104);
            }
        });

        buildFlagUnitButton.setIcon("ui_button_icon_build_flag_unit");
        buildFlagUnitButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                parent.setHudMode(103);
            }
        });

        buildArtyButton.setIcon("ui_button_icon_build_arty_unit");
        buildArtyButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                parent.setHudMode(105);
            }
        });

        buildFlagButton.setIcon("ui_button_icon_build_flag");
        buildFlagButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                parent.setHudMode(101);
            }
        });

        coinButton.setIcon("ui_button_icon_coin");
        stockadeButton.setIcon("ui_button_icon_stockade_up");
        dockButton.setIcon("ui_button_icon_dock_up");

        coinButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // The building is read when the button is pressed, not when the listener is made:
                // BASE sends 100, the temple 200, and the two camps 210 and 220. For any other
                // building a press does nothing.
                if(building == BASE) {
                    parent.setHudMode(100);
                } else if (building == NATIVE_TEMPLE) {
                    parent.setHudMode(200);
                } else if (building == NATIVE_CAMP) {
                    parent.setHudMode(210);
                } else if (building == NATIVE_CAMP_2) {
                    parent.setHudMode(220);
                }
            }
        });

        stockadeButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // The action comes from the icon that onBoardEvent set from the stockade value:
                // the up icon sends 110 and the down icon sends 111.
                if (Objects.equals(stockadeButton.getIconName(), "ui_button_icon_stockade_up")) {
                    parent.setHudMode(110);
                } else if (Objects.equals(stockadeButton.getIconName(), "ui_button_icon_stockade_down")) {
                    parent.setHudMode(111);
                }
            }
        });
        dockButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                parent.setHudMode(112);
            }
        });

        // Wraps the takeover message at 140 units; setPosition places it to the right of the
        // resource column.
        messageLabel.setMaxWidth(140f);

        // The initial children are every button except buildFlagUnitButton; onBoardEvent removes
        // all but coinButton and re-adds only those the tile allows.
        addChild(buildFlagButton);
        addChild(buildUnitButton);
        addChild(coinButton);
        addChild(stockadeButton);
        addChild(dockButton);
        addChild(buildMeleeButton);
        addChild(buildArtyButton);


        // children get no deactivate actions
        for (final Widget child : getChildren()) {
            child.setDeactivateAction(null);
            child.setDeactivateAction(null);
        }

        setSize(smallBg.getWidth(), smallBg.getHeight());
    }


    /**
     * Forwards the alpha to every owned widget, including whichever background is not current, so
     * a later background swap keeps the same fade level.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        background.setAlpha(alpha);
        largeBg.setAlpha(alpha);
        smallBg.setAlpha(alpha);
        buildUnitButton.setAlpha(alpha);
        buildFlagButton.setAlpha(alpha);
        buildFlagUnitButton.setAlpha(alpha);
        buildMeleeButton.setAlpha(alpha);
        buildArtyButton.setAlpha(alpha);
        stockadeButton.setAlpha(alpha);
        coinButton.setAlpha(alpha);
        clothBg.setAlpha(alpha);
        clothLabel.setAlpha(alpha);
        clothIcon.setAlpha(alpha);
        woodBg.setAlpha(alpha);
        woodIcon.setAlpha(alpha);
        woodLabel.setAlpha(alpha);
        messageLabel.setAlpha(alpha);
        dockButton.setAlpha(alpha);
    }


    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);

        background.setPosition(x, y);

        // The resource boxes sit 7 units in from the panel's left edge in every layout.
        woodBg.setX(x + 7);
        clothBg.setX(x + 7);

        if (building == BASE) {

            // BASE layout uses two rows of buttons spaced 8 apart. The top row, 7 below the top
            // edge, holds coin, flag, unit and flag unit. The second row, 7 lower, holds stockade
            // under coin, dock under flag, melee under unit, and artillery to the right of melee.
            coinButton.setY(getTop() - 7 - coinButton.getHeight());
            buildFlagButton.setY(coinButton.getY());
            buildUnitButton.setY(coinButton.getY());
            buildFlagUnitButton.setY(coinButton.getY());
            dockButton.setY(coinButton.getY() - 7 - stockadeButton.getHeight());
            stockadeButton.setY(dockButton.getY());
            buildMeleeButton.setY(stockadeButton.getY());
            buildArtyButton.setY(stockadeButton.getY());

            coinButton.setX(woodBg.getRight() + 8);
            buildFlagButton.setX(coinButton.getRight() + 8);
            buildUnitButton.setX(buildFlagButton.getRight() + 8);
            buildFlagUnitButton.setX(buildUnitButton.getRight() + 8);
            stockadeButton.setX(coinButton.getX());
            dockButton.setX(buildFlagButton.getX());
            buildMeleeButton.setX(buildUnitButton.getX());
            buildArtyButton.setX(buildMeleeButton.getRight() + 8);
            // The wood box's top lines up with the top button row, and the cloth box sits 4 below
            // it.
            woodBg.setY(buildFlagButton.getTop() - woodBg.getHeight());
            clothBg.setY(woodBg.getY() - clothBg.getHeight() - 4);

        } else if (building == NATIVE_TEMPLE || building == NATIVE_CAMP || building == NATIVE_CAMP_2) {
            // Native buildings show only the coin button, centred horizontally and 1 above the
            // small background's vertical centre; the resource boxes align to its top.
            coinButton.setCenterY(smallBg.getCenterY() + 1);
            coinButton.setCenterX(getCenterX());

            woodBg.setY(coinButton.getTop() - woodBg.getHeight());
            clothBg.setY(woodBg.getY() - clothBg.getHeight() - 4);

        }

        // Keeps the resource column at least 4 from x = 0. For example, clothBg at x = 1 moves
        // both boxes right by 3.
        if (clothBg.getX() < 4) {
            final float shift = 4 - clothBg.getX();

            clothBg.moveX(shift);
            woodBg.moveX(shift);
        }


        // On the small background, wood moves up 2 and cloth up 5, which narrows their 4-unit gap
        // to 1; the message sits 4 below the centre.
        if (background.equals(smallBg)) {
            woodBg.moveY(2);
            clothBg.moveY(5);

            messageLabel.setCenterY(background.getCenterY() - 4);
        } else {
            messageLabel.setCenterY(background.getCenterY());
        }

        // Clamps the message so its bottom is never lower than 7 above the background's bottom.
        if (messageLabel.getY() < background.getY() + 7) {
            messageLabel.setY(background.getY() + 7);
        }

        // Icons sit 4 and 5 inside each box. Labels are centred over the box width to the right of
        // an 11-unit icon strip: for a 50-wide box at x = 10 the centre is 10 + 11 + 19.5 = 40.5.
        woodIcon.setPosition(woodBg.getX() + 4, woodBg.getY() + 5);
        woodLabel.setPosition(woodBg.getX() + 14, woodBg.getY() + 6);
        woodLabel.setCenterX(woodBg.getX() + 11 + (woodBg.getWidth() - 11) / 2);

        clothIcon.setPosition(clothBg.getX() + 4, clothBg.getY() + 5);
        clothLabel.setPosition(clothBg.getX() + 14, clothBg.getY() + 6);
        clothLabel.setCenterX(clothBg.getX() + 11 + (clothBg.getWidth() - 11) / 2);

        messageLabel.setCenterX(smallBg.getRight() - (smallBg.getRight() - clothBg.getRight()) / 2);
        // The message starts 12 to the right of the cloth box; this x replaces the centring set on
        // the line above.
        messageLabel.setX(clothBg.getRight() + 12);
    }


    @Override
    public void draw(SpriteBatch batch) {
        background.draw(batch);
        clothBg.draw(batch);
        clothLabel.draw(batch);
        clothIcon.draw(batch);
        woodBg.draw(batch);
        woodIcon.draw(batch);
        woodLabel.draw(batch);

        if (turnsLeft > 0) { // string is already configured in onBoardEvent
            messageLabel.draw(batch);
        } else {

            // When no takeover is running, the coin button is drawn for every building. Its press
            // only acts for BASE and the three native buildings.
            coinButton.draw(batch);

            if (building == BASE) {
                buildUnitButton.draw(batch);
                buildFlagButton.draw(batch);

                // stockade and dockLevel are boxed and may be null. The null check comes first
                // because unboxing null throws. The icon tells building (0) from removing (1) a
                // stockade.
                if (stockade != null) {
                    stockadeButton.draw(batch);
                }
                // Dock level 0 offers the upgrade, while level 1 offers the two ship builds
                // instead.
                if (dockLevel != null && dockLevel == 0) {
                    dockButton.draw(batch);
                }

                if (dockLevel != null && dockLevel == 1) {
                    buildMeleeButton.draw(batch);
                }
                if (dockLevel != null && dockLevel == 1) {
                    buildArtyButton.draw(batch);
                }
                if (!flagUnitHidden) {
                    buildFlagUnitButton.draw(batch);
                }
            }
        }
    }




    @Override
    public void onBoardEvent(
            final PlayerState currentPlayer,
            final TileData.Surface type,
            final TileData.Climate climate,
            final TileData.Resource resource,
            final TileData.Terrain terrain,
            final TileData.UnitType unit,
            final TileData.Building building,
            final Integer stockade,
            final Integer dockLevel,
            final Integer takeoverTurns,
            final PlayerState owner,
            final PlayerState occupant,
            final int tileId,
            final boolean ownShip,
            final boolean noActionsLeft,
            final boolean canRepairAnywhere,
            final boolean hasFlagship,
            final TileData.Collectible collectible
    ) {
        this.tileIndex = tileId;
        this.building = building;
        // A null takeoverTurns counts as no takeover, so draw() shows the buttons instead of the
        // message.
        this.turnsLeft = takeoverTurns != null ? takeoverTurns : 0;
        // A true hasFlagship hides the flag-unit button, both in draw and in the child list.
        this.flagUnitHidden = hasFlagship;

        if (!Objects.equals(stockade, this.stockade)) {
            setSize(largeBg.getWidth(), largeBg.getHeight());
            background = largeBg;
        }

        // BASE gets the large background and every other building the small one; the size is set
        // at the same time so the bounds match what is drawn.
        if(building == BASE) {
            setSize(largeBg.getWidth(), largeBg.getHeight());
            background = largeBg;
        } else {
            setSize(smallBg.getWidth(), smallBg.getHeight());
            background = smallBg;
        }
        // Stored only after the comparison above, which needs the previous stockade value.
        this.stockade = stockade;
        this.dockLevel = dockLevel;
        // Reset on each event so that a non-BASE tile, or a resource with no yield, shows no stale
        // number.
        woodLabel.setText("--", false);
        clothLabel.setText("--", false);

        // Starting every event from the same child set means that buttons from the previous tile
        // never carry over.
        removeChild(stockadeButton);
        removeChild(dockButton);
        removeChild(buildFlagButton);
        removeChild(buildUnitButton);
        removeChild(buildMeleeButton);
        removeChild(buildArtyButton);
        removeChild(buildFlagUnitButton);


        // A positive count means a takeover is in progress. The tile name in the message comes
        // from the stockade value first, and a native building name overrides it.
        if(takeoverTurns != null && takeoverTurns > 0)  {
            String name = "";
            if(stockade != null && stockade == 1) {
                name = "Colony";
            } else if(stockade != null && stockade == 0) {
                name = "Colony";
            }
            if(building == NATIVE_TEMPLE) {
                name = "Temple";
            }
            if(building == NATIVE_CAMP) {
                name = "Camp";
            }
            if(building == NATIVE_CAMP_2) {
                name = "Logger Camp";
            }
            // Stockade 0 on a BASE with 3 turns gives "You are taking over this *2Colony*c! Time
            // left: 3 turn(s)."; a native building name replaces "Colony".
            messageLabel.setText("You are taking over this *2" + name + "*c! Time left: " + takeoverTurns + " turn(s).");

            reposition();

        } else {

            if (building == BASE) {
                // Only WOOD and CLOTH produce a yield, +3, or +4 when the current player has
                // TECH_7, and the other label stays "--". A BASE tile outside a takeover needs a
                // non-null resource, because a switch on a null enum throws.
                switch (resource) {
                    case WOOD:
                        if (currentPlayer.hasTech(TECH_7)) {
                            woodLabel.setText("+4", false);
                        } else {
                            woodLabel.setText("+3", false);
                        }
                        break;

                    case CLOTH:
                        if (currentPlayer.hasTech(TECH_7)) {
                            clothLabel.setText("+4", false);
                        } else {
                            clothLabel.setText("+3", false);
                        }
                        break;

                    default:
                }



                // The icon changes only when it differs from the target, so stockade 1 ends with
                // the down icon and 0 with the up icon; null leaves the previous icon in place.
                if (stockade != null && stockade == 1) {
                    if (Objects.equals(stockadeButton.getIconName(), "ui_button_icon_stockade_up")) {
                        stockadeButton.setIcon("ui_button_icon_stockade_down");
                    }
                } else if (stockade != null && stockade == 0) {
                    if (Objects.equals(stockadeButton.getIconName(), "ui_button_icon_stockade_down")) {
                        stockadeButton.setIcon("ui_button_icon_stockade_up");
                    }
                }
            }

            // Children are added under the same conditions draw uses for these buttons.
            if (building == BASE) {
                if (stockade != null) {
                    addChild(stockadeButton);
                }

                addChild(buildFlagButton);
                addChild(buildUnitButton);

                if (dockLevel != null && dockLevel == 0) {
                    addChild(dockButton);
                }
                if (dockLevel != null && dockLevel == 1) {
                    addChild(buildMeleeButton);
                }
                if (dockLevel != null && dockLevel == 1) {
                    addChild(buildArtyButton);
                }
                if (!flagUnitHidden) {
                    addChild(buildFlagUnitButton);
                }
            }
            // Applies the size of the background chosen above.
            setSize(background.getWidth(), background.getHeight());

            reposition();
        }
    }
}
