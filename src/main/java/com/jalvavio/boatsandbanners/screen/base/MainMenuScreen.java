package com.jalvavio.boatsandbanners.screen.base;

import com.badlogic.gdx.Gdx;
import com.jalvavio.boatsandbanners.BoatsAndBannersGame;
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer;
import com.jalvavio.boatsandbanners.screen.credits.BannerSelectPanel;
import com.jalvavio.boatsandbanners.screen.credits.CreditsScreen;
import com.jalvavio.boatsandbanners.screen.credits.PatchNotesScreen;
import com.jalvavio.boatsandbanners.screen.credits.StartPanel;
import com.jalvavio.boatsandbanners.switchmaps.GamePresenter;
import com.jalvavio.core.GameApp;
import com.jalvavio.render.Renderer;
import com.jalvavio.ui.screen.LayeredScreen;

/**
 * Main menu screen. Shows the background panel first and switches to the
 * start panel after a fixed number of ticks.
 */
public final class MainMenuScreen extends LayeredScreen implements ScreenLayer {

    private final BoatsAndBannersGame game;
    private final StartPanel mainPanel;
    private final BannerSelectPanel embarkPanel;
    private final CreditsScreen backgroundPanel;
    private final PatchNotesScreen optionsPanel;
    private final int switchTick;
    private int tickCount;

    public final StartPanel getMainPanel() {
        return this.mainPanel;
    }

    public final BannerSelectPanel getEmbarkPanel() {
        return this.embarkPanel;
    }

    public final PatchNotesScreen getOptionsPanel() {
        return this.optionsPanel;
    }

    public final BoatsAndBannersGame getGame() {
        return this.game;
    }

    /**
     * The base app must be a BoatsAndBannersGame, or the cast below throws ClassCastException. The
     * background panel takes its id from nextScreenId, while the other panels share the back layer,
     * which is drawn over it and gets input first, so replaceLayout swaps them in one slot.
     */
    public MainMenuScreen(GameApp base) {
        super(base, GamePresenter.class);
        this.game = (BoatsAndBannersGame) base;
        this.mainPanel = new StartPanel(Renderer.getBackLayer(), this);
        this.embarkPanel = new BannerSelectPanel(Renderer.getBackLayer(), this);
        this.backgroundPanel = new CreditsScreen(Renderer.nextScreenId(), this);
        this.optionsPanel = new PatchNotesScreen(Renderer.getBackLayer(), this);
        Gdx.input.setCatchBackKey(false);
        this.setNextScene(this.backgroundPanel);
        // This doubles whatever threshold the base class set up, so transitions on this screen
        // take twice as long.
        this.setTransitionThreshold(this.getTransitionThreshold() * 2);
        this.switchTick = 80;
    }

    @Override
    public void onEnter() {
        // Counting stops once tickCount reaches switchTick. The switch to the main panel therefore
        // happens exactly once, and later calls do nothing.
        if(this.tickCount < this.switchTick) {
            this.tickCount = this.tickCount + 1;
            if(this.tickCount == this.switchTick) {
                this.setNextScene(this.mainPanel);
                this.backgroundPanel.startIntro();

            }
        }

    }

    @Override
    public void resize() {
        this.mainPanel.resize();
        this.embarkPanel.resize();
        this.backgroundPanel.resize();
    }

    @Override
    public void onExit() {
    }
}
