/*
 * Shows a ten-slot research tree for one player: a grid of tech buttons, connector icons, a
 * description panel with a research button, a tech-point slider and a pause button that closes the
 * screen through the presenter. setPlayer is the entry point. It stores the player, marks each
 * button locked or open, lights connectors, fills the slider and selects the first tech. The
 * research button, onShow and resize all read that stored player afterwards. Picking a tech
 * rewrites the panel and moves the highlight frame over its button, and while the screen is shown,
 * build pulses the highlight's alpha until onHide stops it.
 */
package com.jalvavio.boatsandbanners.boardview;

import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData;
import com.jalvavio.boatsandbanners.board.objects.Balance.Action;
import com.jalvavio.boatsandbanners.board.objects.Balance.Tech;
import com.jalvavio.boatsandbanners.board.objects.Balance.Upgrade;
import com.jalvavio.boatsandbanners.config.GameListener;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.entities.Garrison;
import com.jalvavio.boatsandbanners.entities.Entity.Stat;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.player.PlayerState.Faction;
import com.jalvavio.boatsandbanners.player.VisibilityCache;
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter;
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer;
import com.jalvavio.scene.Scene;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.ui.tween.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.ranges.RangesKt;

public final class TechTreeScreen extends Scene implements GameListener, ScreenLayer {
    /**
     * Current alpha of the pulsing highlight, kept in 0..1 by setAlpha; build steps it and copies
     * it onto the highlight.
     */
    private float alpha;
    /**
     * Tech whose details the panel shows and which the research button buys; onShow reselects it,
     * while setPlayer resets it to TECH_0.
     */
    private Tech selectedTech;
    private final TypewriterLabel titleLabel;
    /**
     * Connector icons are named after the button whose right edge they start from; each starts
     * greyed out and updateConnections lights it once that button's tech is owned.
     */
    private final IconActor connection0;
    private final IconActor connection1;
    /**
     * Ten buttons whose list index matches the Tech ordinal; a checked button marks a tech that is
     * neither owned nor open to research.
     */
    private final ArrayList<ButtonActor> techButtons;
    private final TypewriterLabel effectLabel;
    private final IconActor descPanel;
    private final TypewriterLabel nameLabel;
    private final ButtonActor researchButton;
    private final TypewriterLabel pointsLabel;
    private PlayerState player;
    /**
     * Gates the pulse in build; set by onShow and cleared by onHide.
     */
    private boolean visible;
    /**
     * Signed change applied each build call, clamped to -0.1..0.1; build adds a quarter of it to
     * alpha.
     */
    private float pulseRate;
    private final IconActor sliderBg;
    private final IconActor sliderFg;
    private final IconActor sliderItem;
    private final ButtonActor pauseButton;
    private final TypewriterLabel statusLabel;
    /**
     * Direction of the pulse: true while pulseRate is being pushed upward.
     */
    private boolean pulsingUp;
    private final IconActor connection4;
    private final IconActor connection2;
    private final IconActor connection5;
    private final IconActor connection3;
    private final IconActor connection6;
    private final GamePresenter parent;
    private final IconActor highlight;

    public TechTreeScreen(int layer, GamePresenter gamePresenter){
        super(layer, gamePresenter);
        this.parent = gamePresenter;

        this.pauseButton = this.getWidgetFactory().createButton("ui_button_48x48_red");

        this.titleLabel = this.getWidgetFactory().createLabel("Technology Tree", false);

        this.techButtons = new ArrayList<>();

        this.descPanel = this.getWidgetFactory().createIcon("ui_techdesc_bg");
        this.effectLabel = this.getWidgetFactory().createLabel("Technology: baba\nEffect:       booey", false);
        this.nameLabel = this.getWidgetFactory().createLabel("", false);
        this.statusLabel = this.getWidgetFactory().createLabel("", false);
        this.researchButton = this.getWidgetFactory().createButton("ui_button_48x48_null");
        this.highlight = this.getWidgetFactory().createIcon("ui_button_tech_highlight");

        this.sliderBg = this.getWidgetFactory().createIcon("slider_bg");
        this.sliderFg = this.getWidgetFactory().createIcon("slider_fg");
        this.sliderItem = this.getWidgetFactory().createIcon("slider_item_2");

        this.pointsLabel = this.getWidgetFactory().createLabel("", false);

        this.selectedTech = Tech.TECH_0;

        this.connection0 = this.getWidgetFactory().createIcon("ui_tech_connection0_greyedout");
        this.connection1 = this.getWidgetFactory().createIcon("ui_tech_connection1_greyedout");
        this.connection4 = this.getWidgetFactory().createIcon("ui_tech_connection1_greyedout");
        this.connection2 = this.getWidgetFactory().createIcon("ui_tech_connection1_greyedout");
        this.connection5 = this.getWidgetFactory().createIcon("ui_tech_connection1_greyedout");
        this.connection3 = this.getWidgetFactory().createIcon("ui_tech_connection1_greyedout");
        this.connection6 = this.getWidgetFactory().createIcon("ui_tech_connection1_greyedout");

        this.visible = true;
        this.alpha = 1.0f;

        this.titleLabel.centerInParent();

        // Pins the pause button to the top-right corner with an 8 px margin, below the height
        // reserved for the scaled ad; resize recomputes only the Y, so an X set through
        // setPauseButtonX is kept.
        this.pauseButton.setPosition(this.getResources().getScreenWidth() - this.pauseButton.getWidth() - 8, this.getResources().getScreenHeight() - gamePresenter.getBoatsAndBannersGame().getScaledAdHeight() - this.pauseButton.getHeight() - 8);
        this.pauseButton.setPressListener( new Callback(){
            @Override
            public void execute() {
                parent.setTechTreeOpen(false);
            }
        });

        // The title shares the pause button's vertical centre, so both sit on one top row.
        this.titleLabel.setCenterY(this.pauseButton.getCenterY());

        // Builds ten buttons with icons icon_tech_0 to icon_tech_9; each listener looks up
        // Tech.values() by the index copied into a final local, so Tech needs at least ten
        // constants in button order.
        for(int i = 0; i < 10; ++i){
            final int index = i;
            this.techButtons.add(this.getWidgetFactory().createButton("ui_button_tech"));

            CollectionsKt.last(this.techButtons).setIcon("icon_tech_" + i);

            // Press and release run the same selection, so the panel and highlight follow
            // whichever event arrives.
            CollectionsKt.last(this.techButtons).setPressListener(new Callback(){
                @Override
                public void execute() {
                    selectTech(Tech.values()[index]);
                    highlight.setPosition(techButtons.get(index).getX(), techButtons.get(index).getY());
                }
            });
            CollectionsKt.last(this.techButtons).setReleaseListener(new Callback(){
                @Override
                public void execute() {
                    selectTech(Tech.values()[index]);
                    highlight.setPosition(techButtons.get(index).getX(), techButtons.get(index).getY());
                }
            });
        }


        this.sliderBg.centerInParent();
        // The slider sits 8 px below the title; the foreground is laid exactly over the background
        // so clipping it shows a fill bar.
        this.sliderBg.setY(this.titleLabel.getY()-this.sliderBg.getHeight()-8);
        this.sliderFg.setPosition(this.sliderBg.getX(), this.sliderBg.getY());
        this.pointsLabel.centerInParent();
        // Sits 12 px below the slider's centre line. resize and updatePoints repeat this
        // placement.
        this.pointsLabel.setY(this.sliderBg.getCenterY() - this.pointsLabel.getHeight() -12);
        // The marker starts at the slider's centre, 3 px above its centre line; updatePoints later
        // moves it horizontally only.
        this.sliderItem.centerAt(this.sliderBg.getCenterX(), this.sliderBg.getCenterY() + 3);

        // Scissoring lets updateClip in updatePoints crop the foreground to the fraction of points
        // held.
        this.sliderFg.setScissorEnabled(true);


        this.descPanel.setCenterX(this.getResources().getScreenWidth()/2);
        // Text starts 9 px in from the panel's left edge and 34 px plus its own height below its
        // top; the 100 px wrap set here is replaced by 140 in selectTech.
        this.effectLabel.setPosition(this.descPanel.getX() + 7 + 2, this.descPanel.getTop() - 32 - this.effectLabel.getHeight() - 2);
        this.effectLabel.wrapToWidth(100);

        // The button's centre is 33 px in from the panel's right edge, the same point selectTech
        // uses for the researched status text, so the two share one slot.
        this.researchButton.setCenterX(this.descPanel.getRight()-32-1);
        this.researchButton.setCenterY( this.descPanel.getCenterY() );
        this.researchButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // The second hasTech check means the whole screen is rebuilt through setPlayer
                // only when the purchase actually granted the tech; that rebuild also returns the
                // selection and highlight to TECH_0.
                if(!player.hasTech(selectedTech)){
                    player.buyTech(selectedTech);
                    if(player.hasTech(selectedTech)){
                        setPlayer(player);
                    }
                }
            }
        });


        // Centres the four columns, button widths plus three 16 px gaps, under the title. With a
        // 300 px title and 48 px buttons the group is 4*48+48 = 240 px wide, so button 0 starts 30
        // px right of the title's left edge.
        this.techButtons.get(0).setX((this.titleLabel.getX() + (this.titleLabel.getWidth() - (4*this.techButtons.get(0).getWidth() +3*16)) /2));
        // Columns run left to right as button 0 alone, then 1-3, 4-6 and 7-9, each 16 px past the
        // previous column's right edge.
        this.techButtons.get(1).setX(this.techButtons.get(0).getRight() + 16);
        this.techButtons.get(2).setX(this.techButtons.get(1).getX());
        this.techButtons.get(3).setX(this.techButtons.get(1).getX());
        this.techButtons.get(4).setX(this.techButtons.get(1).getRight() + 16);
        this.techButtons.get(5).setX(this.techButtons.get(4).getX());
        this.techButtons.get(6).setX(this.techButtons.get(4).getX());
        this.techButtons.get(7).setX(this.techButtons.get(4).getRight() + 16);
        this.techButtons.get(8).setX(this.techButtons.get(7).getX());
        this.techButtons.get(9).setX(this.techButtons.get(7).getX());

        // Rows build upward from 24 px above the panel: 3, 6 and 9 at the bottom, then 2, 5, 8,
        // then 1, 4, 7, each 15 px above the row below.
        this.techButtons.get(3).setY(this.descPanel.getTop() + 24);
        this.techButtons.get(6).setY(this.techButtons.get(3).getY());
        this.techButtons.get(9).setY(this.techButtons.get(3).getY());

        this.techButtons.get(2).setY(this.techButtons.get(3).getTop() + 15);
        this.techButtons.get(5).setY(this.techButtons.get(2).getY());
        this.techButtons.get(8).setY(this.techButtons.get(2).getY());

        this.techButtons.get(1).setY(this.techButtons.get(2).getTop() + 15);
        this.techButtons.get(4).setY(this.techButtons.get(1).getY());
        this.techButtons.get(7).setY(this.techButtons.get(1).getY());

        // Button 0 sits on the middle row, level with button 2.
        this.techButtons.get(0).setY(this.techButtons.get(2).getY());

        this.highlight.setPosition(this.techButtons.get(0).getX(), this.techButtons.get(0).getY());


        this.pauseButton.setIcon("ui_button_icon_pause");
        this.researchButton.setIcon("ui_button_icon_flask");

        this.addView(this.pauseButton);
        this.addView(this.titleLabel);

        this.addView(this.descPanel);
        this.addView(this.effectLabel);
        this.addView(this.nameLabel);
        this.addView(this.researchButton);
        this.addView(this.statusLabel);

        this.addView(this.pointsLabel);
        this.addView(this.sliderBg);
        this.addView(this.sliderFg);
        this.addView(this.sliderItem);

        this.addView(this.connection0);
        this.addView(this.connection1);
        this.addView(this.connection4);
        this.addView(this.connection2);
        this.addView(this.connection5);
        this.addView(this.connection3);
        this.addView(this.connection6);

        for(ButtonActor b : this.techButtons){
            this.addView(b);
        }

        this.addView(this.highlight);

    }

    /**
     * Rewrites the panel for tech and sets the research button's state; it reads player, so
     * setPlayer must have run first. The name is centred 80 px right of the panel's left edge and
     * 10 px below its top.
     */
    private void selectTech(final Tech tech){
        this.selectedTech = tech;

        this.nameLabel.setText(""+tech.getTitle(), false);
        this.nameLabel.setCenterX(this.descPanel.getX() + 80);
        this.nameLabel.setY(this.descPanel.getTop() - this.nameLabel.getHeight() -10);

        this.effectLabel.setText("Effect: " + tech.getDescription(), false);
        this.effectLabel.wrapToWidth(140);

        // The research button is active only for a tech the player lacks; when it turns inactive,
        // any actions running on it are stopped.
        this.researchButton.setActive(!player.hasTech(tech));


        if(!this.researchButton.isActive()){
            this.researchButton.stopActions();
        }


        // Cleared first so the researched text does not linger after switching to a tech that is
        // not owned.
        this.statusLabel.setText("",false);

        if(this.player.hasTech(tech)){
            // Centred on the research button's slot, 33 px in from the panel's right edge.
            this.statusLabel.setText("Technology\nResearched!", false);
            this.researchButton.setLabelAlign(1);
            this.statusLabel.setCenterX(this.descPanel.getRight() - 1 - 32);
            this.statusLabel.setCenterY(this.descPanel.getCenterY());
        }else{
            if(!this.techButtons.get(tech.ordinal()).isChecked()){
                if(this.player.getTechPoints() >= 100){
                }
            }
        }

    }

    /**
     * The pulse can overshoot its 0.5 and 0.9 turning points, so clamping here keeps alpha within
     * 0..1.
     */
    private void setAlpha(final float alpha) {
        this.alpha = RangesKt.coerceIn(alpha, 0f, 1f);
    }


    /**
     * Only X is set here, and resize never resets it.
     */
    public final void setPauseButtonX(final float x) {
        this.pauseButton.setX(x);
     }

    /**
     * The ±0.1 cap limits each alpha step in build to 0.025.
     */
    private void setPulseRate(final float pulseRate) {
        this.pulseRate = RangesKt.coerceIn(pulseRate, -0.1f, 0.1f);
    }

    /**
     * Treats 100 points as a full bar. With 45 points the foreground is clipped to 45 percent of
     * its width.
     */
    private void updatePoints() {

        this.sliderFg.updateClip((float) this.player.getTechPoints()/100, 1f);
        // Clamping to 2..98 percent keeps the marker inside the bar. For a 200 px bar at x 40, 45
        // points put its centre at 40 + 90 = 130, and 150 points stop it at 40 + 196 = 236.
        this.sliderItem.setCenterX(this.sliderBg.getX() + this.sliderBg.getWidth()*((float)(RangesKt.coerceIn(this.player.getTechPoints(), 2, 98))/100));

        // Moves the slider marker off screen while there are almost no points
        if(this.player.getTechPoints() < 2){
            this.sliderItem.setX(-9999);
        }
        final int missing = 100 - this.player.getTechPoints();

        if(missing / this.player.getTechPointsPerTurn() <= 0) {
            // Produces two lines, for example "45 Tech Points" and "+5/turn".
            this.pointsLabel.setText(this.player.getTechPoints() + " Tech Points\n+" + this.player.getTechPointsPerTurn() + "/turn", false);
        }else{
            this.pointsLabel.setText(this.player.getTechPoints() + " Tech Points\n+" + this.player.getTechPointsPerTurn() + "/turn", false);
        }

        // Recentred after the text changes, repeating the constructor's placement 12 px below the
        // slider's centre line.
        this.pointsLabel.centerInParent();
        this.pointsLabel.setY(this.sliderBg.getCenterY()-this.pointsLabel.getHeight()-12);

    }

    /**
     * Lights each connector whose source tech is owned. The asset-name check makes each switch
     * happen once, and no branch turns a lit connector grey again.
     */
    private void updateConnections() {

        if(this.player.hasTech(Tech.values()[0]) && "ui_tech_connection0_greyedout".equals(this.connection0.getAssetName())){
            this.connection0.setAsset("ui_tech_connection0");
            this.connection0.setAlpha(1f);
        }
        if(this.player.hasTech(Tech.values()[1]) && "ui_tech_connection1_greyedout".equals(this.connection1.getAssetName())){
            this.connection1.setAsset("ui_tech_connection1");
            this.connection1.setAlpha(1f);
        }
        if(this.player.hasTech(Tech.values()[4]) && "ui_tech_connection1_greyedout".equals(this.connection4.getAssetName())){
            this.connection4.setAsset("ui_tech_connection1");
            this.connection4.setAlpha(1f);
        }
        if(this.player.hasTech(Tech.values()[2]) && "ui_tech_connection1_greyedout".equals(this.connection2.getAssetName())){
            this.connection2.setAsset("ui_tech_connection1");
            this.connection2.setAlpha(1f);
        }
        if(this.player.hasTech(Tech.values()[5]) && "ui_tech_connection1_greyedout".equals(this.connection5.getAssetName())){
            this.connection5.setAsset("ui_tech_connection1");
            this.connection5.setAlpha(1f);
        }
        if(this.player.hasTech(Tech.values()[3]) && "ui_tech_connection1_greyedout".equals(this.connection3.getAssetName())){
            this.connection3.setAsset("ui_tech_connection1");
            this.connection3.setAlpha(1f);
        }
        if(this.player.hasTech(Tech.values()[6]) && "ui_tech_connection1_greyedout".equals(this.connection6.getAssetName())){
            this.connection6.setAsset("ui_tech_connection1");
            this.connection6.setAlpha(1f);
        }

        // Positions are recomputed on every call: each connector starts at its button's right
        // edge, 14 px above the button's Y, while connector 0 starts 34 px below button 0's Y.
        this.connection0.setPosition( this.techButtons.get(0).getRight(), this.techButtons.get(0).getY() -34);
        this.connection1.setPosition( this.techButtons.get(1).getRight(), this.techButtons.get(1).getY() +14);
        this.connection4.setPosition( this.techButtons.get(4).getRight(), this.techButtons.get(4).getY() +14);
        this.connection2.setPosition( this.techButtons.get(2).getRight(), this.techButtons.get(2).getY() +14);
        this.connection5.setPosition( this.techButtons.get(5).getRight(), this.techButtons.get(5).getY() +14);
        this.connection3.setPosition( this.techButtons.get(3).getRight(), this.techButtons.get(3).getY() +14);
        this.connection6.setPosition( this.techButtons.get(6).getRight(), this.techButtons.get(6).getY() +14);


    }

    /**
     * This and every later GameListener callback forwards to the interface's DefaultImpls, so this
     * screen adds no handling of its own for game events; onBoardEvent is routed to the
     * onTileTriggered default.
     */
    @Override
    public void onUnitLeveledUp() {
        GameListener.DefaultImpls.onUnitLeveledUp(this);
    }

    @Override
    public void onBoardRefresh(int tileId, TileMap board) {
        GameListener.DefaultImpls.onBoardRefresh(this, tileId, board);
    }

    @Override
    public void onCargoPlaced(Garrison collectible, TileMap board) {
        GameListener.DefaultImpls.onCargoPlaced(this, collectible, board);
    }

    @Override
    public void onUnitSelected(Ship ship) {
        GameListener.DefaultImpls.onUnitSelected(this, ship);
    }

    @Override
    public void onUnitAttack(Ship unit, Building target, boolean missed) {
        GameListener.DefaultImpls.onUnitAttack(this, unit, target, missed);
    }

    @Override
    public void onUnitClash(Ship unit, Ship target, boolean melee, boolean missed) {
        GameListener.DefaultImpls.onUnitClash(this, unit, target, melee, missed);
    }

    @Override
    public void onUnitsChanged(Ship selected, TileMap board, HashMap<Integer, Ship> units, HashMap<Integer, Building> buildings) {
        GameListener.DefaultImpls.onUnitsChanged(this, selected, board, units, buildings);
    }

    @Override
    public void onUnitStats(TileData.UnitType unit, int health, Stat maxHP, int actions, Stat maxAP, Stat melee, boolean leveledUp, int level, List<? extends Upgrade> perks, int tileId, int xp, int maxXp) {
        GameListener.DefaultImpls.onUnitStats(this, unit, health, maxHP, actions, maxAP, melee, leveledUp, level, perks, tileId, xp, maxXp);
    }

    @Override
    public void onPerspectiveChanged(VisibilityCache perspective, TileMap board) {
        GameListener.DefaultImpls.onPerspectiveChanged(this, perspective, board);
    }

    @Override
    public void onPlayerChanged(PlayerState currentPlayer) {
        GameListener.DefaultImpls.onPlayerChanged(this, currentPlayer);
    }

    @Override
    public void onBoardEvent(PlayerState currentPlayer, TileData.Surface surface, TileData.Climate climate, TileData.Resource resource, TileData.Terrain terrain, TileData.UnitType unitType, TileData.Building buildingType, Integer stockade, Integer dockLevel, Integer takeoverTurns, PlayerState owner, PlayerState occupant, int tileId, boolean ownShip, boolean noActionsLeft, boolean canRepairAnywhere, boolean hasFlagship, TileData.Collectible collectible) {
        GameListener.DefaultImpls.onTileTriggered(this, currentPlayer, surface, climate, resource, terrain, unitType, buildingType, stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip, noActionsLeft, canRepairAnywhere, hasFlagship, collectible);
    }

    @Override
    public void onBuildingPlaced(PlayerState currentPlayer, TileMap board, Building building) {
        GameListener.DefaultImpls.onBuildingPlaced(this, currentPlayer, board, building);
    }

    @Override
    public void onBuildingChanged(PlayerState currentPlayer, TileMap board, Building building, int level, Ship unit) {
        GameListener.DefaultImpls.onBuildingChanged(this, currentPlayer, board, building, level, unit);
    }

    @Override
    public void onBuildingUnitSpawned(PlayerState currentPlayer, TileMap board, Building building, Ship unit) {
        GameListener.DefaultImpls.onBuildingUnitSpawned(this, currentPlayer, board, building, unit);
    }

    @Override
    public void onUnitPlaced(PlayerState currentPlayer, TileMap board, Ship unit) {
        GameListener.DefaultImpls.onUnitPlaced(this, currentPlayer, board, unit);
    }

    @Override
    public void onUnitPathChosen(PlayerState currentPlayer, TileMap board, Ship unit, List<Integer> path) {
        GameListener.DefaultImpls.onUnitPathChosen(this, currentPlayer, board, unit, path);
    }

    @Override
    public void onScoreChanged(PlayerState player, Action action) {
        GameListener.DefaultImpls.onScoreChanged(this, player, action);
    }

    @Override
    public void onResourcesChanged(PlayerState player, List<Building> resBuildings, TileMap board) {
        GameListener.DefaultImpls.onResourcesChanged(this, player, resBuildings, board);
    }

    @Override
    public void onBoardChanged(TileMap board) {
        GameListener.DefaultImpls.onBoardChanged(this, board);
    }

    @Override
    public void onTurnStarted(TileMap board, PlayerState player, Integer capitalTile) {
        GameListener.DefaultImpls.onTurnStarted(this, board, player, capitalTile);
    }

    @Override
    public void onFactionsChanged(List<? extends Faction> factions) {
        GameListener.DefaultImpls.onFactionsChanged(this, factions);
    }

    @Override
    public void onVisibilityChanged(boolean techTreeOpen, TileMap board, PlayerState player) {
        GameListener.DefaultImpls.onVisibilityChanged(this, techTreeOpen, board, player);
    }

    @Override
    public void onShow() {
        super.onShow();

        // Reselecting the stored tech refreshes the panel for any techs bought since the last
        // showing, which needs player to be set.
        this.selectTech(this.selectedTech);
        visible = true;
        // Starting the highlight at alpha 0 puts it below the 0.5 turning point, so the pulse
        // turns upward on the first build call and the frame fades in.
        this.setAlpha(0f);
        highlight.setAlpha(0f);
    }

    @Override
    public void onUnitActed(Ship ship) {
        GameListener.DefaultImpls.onUnitActed(this, ship);
    }

    @Override
    public void onPlayerDefeated(PlayerState currentPlayer) {
        GameListener.DefaultImpls.onPlayerDefeated(this, currentPlayer);
    }

    @Override
    public void onGameEnded(TileMap board) {
        GameListener.DefaultImpls.onGameEnded(this, board);
    }

    @Override
    public void onShipsAfloat(List<Ship> ships) {
        GameListener.DefaultImpls.onShipsAfloat(this, ships);
    }

    /**
     * Every drag is consumed here and never passed to super.
     */
    @Override
    public boolean dispatchTouchDragged(final float x, final float y) {
        return true;
    }

    @Override
    public void onHide() {
        super.onHide();
        // With visible false, build stops stepping alpha, freezing the highlight at its current
        // value.
        this.visible = false;
    }

    /**
     * Must run before onShow, resize or any button press, because those read player without a
     * null check. Button state is derived here, then connectors and points are refreshed, then
     * TECH_0 is reselected.
     */
    public final void setPlayer(final PlayerState player) {
        this.player = player;

        // A tech is open once tech 0 is known (first column) or the tech three places before it is known
        for (final IndexedValue<ButtonActor> techButton : CollectionsKt.withIndex(this.techButtons)) {
            if (!player.hasTech(Tech.values()[techButton.getIndex()])) {
                if (techButton.getIndex() == 0) {
                    techButton.getValue().setChecked(false);
                } else if ((techButton.getIndex() < 4 && player.hasTech(Tech.values()[0])) || (techButton.getIndex() >= 4 && player.hasTech(Tech.values()[techButton.getIndex() - 3]))) {
                    techButton.getValue().setChecked(false);
                } else {
                    techButton.getValue().setChecked(true);
                }
            }else{
                techButton.getValue().setChecked(false);
            }
        }
        // Connectors and the slider are refreshed before the selection, and selectTech also reads
        // the newly stored player.
        this.updateConnections();
        this.updatePoints();
        this.selectTech(Tech.TECH_0);
        // Moves the highlight back to button 0 to match the TECH_0 selection.
        this.highlight.setPosition(this.techButtons.get(0).getX(), this.techButtons.get(0).getY());
    }

    @Override
    public boolean dispatchTouchUp(float x, float y) {
        // The touch-up is forwarded to super, but it is always reported as handled.
        super.dispatchTouchUp(x, y);
        return true;
    }

    /**
     * Each call nudges pulseRate by 0.005 and alpha by a quarter of it. From rest, alpha steps
     * 0.00125, 0.0025 and so on, up to 0.025 once the rate reaches 0.1 after 20 calls. The turning
     * points flip only the rate's direction, so alpha keeps moving past 0.9 or 0.5 until the rate
     * changes sign, giving a smooth swing.
     */
    @Override
    public void build() {
        // Pulses the highlight between dim and bright while shown
        if(visible) {
            if(this.pulsingUp) {
                this.setPulseRate(this.pulseRate + 0.005f);
                if (this.alpha >= 0.9f)
                    this.pulsingUp = false;
            }else{
                this.setPulseRate(this.pulseRate-0.005f);
                if(this.alpha <= 0.5f)
                    this.pulsingUp = true;
            }

            this.setAlpha(this.alpha + this.pulseRate/4);
            this.highlight.setAlpha(this.alpha);
        }
    }

    /**
     * Returns the presenter passed to the constructor.
     */
    public final GamePresenter getParentScreen() {
        return this.parent;
    }

    @Override
    public void resize() {
        // Recomputes only vertical placement; the horizontal positions set in the constructor
        // stay.
        this.pauseButton.setY(this.getResources().getScreenHeight() - this.parent.getBoatsAndBannersGame().getScaledAdHeight() - this.pauseButton.getHeight() - 8);
        this.titleLabel.setCenterY(this.pauseButton.getCenterY());

        this.sliderBg.setY(this.titleLabel.getY()-this.sliderBg.getHeight()-8);
        this.sliderFg.setPosition(this.sliderBg.getX(), this.sliderBg.getY());
        this.pointsLabel.centerInParent();
        this.pointsLabel.setY(this.sliderBg.getCenterY() - this.pointsLabel.getHeight() -12);
        // centerAt puts the marker back at the slider's middle, so updatePoints must follow to
        // move it to the position for the current points; that call reads player.
        this.sliderItem.centerAt(this.sliderBg.getCenterX(), this.sliderBg.getCenterY() + 3);
        this.updatePoints();
    }

}
