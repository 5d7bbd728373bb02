/*
 * Shows the title header and the buttons that start a new game, resume a save or open the about
 * panel, and reveals the buttons only after a delay. The constructor lays the widgets out from the
 * header downward and wires the buttons either to the owning MainMenuScreen's replaceLayout or to
 * the game's switchScreen; resize repeats the vertical layout. onShow and build share stage and
 * stageTimer: buttons hidden on the first show become active when build reaches stage 2.
 */
package com.jalvavio.boatsandbanners.screen.credits;

import com.badlogic.gdx.Gdx;
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer;
import com.jalvavio.boatsandbanners.screen.base.MainMenuScreen;
import com.jalvavio.scene.Scene;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.ui.tween.Callback;

public final class StartPanel extends Scene implements ScreenLayer {
    /**
     * Counts intervals of 60 frame-units and stops at 2; it is never reset, so later shows do not
     * hide the buttons again.
     */
    private int stage;
    private float stageTimer;
    private final IconActor header;
    private final IconActor ball;
    private final ButtonActor patchNotesButton;
    private final ButtonActor aboutButton;
    private final MaskedAnimatedSprite animation;
    private final ButtonActor startButton;
    private final ButtonActor continueButton;
    /**
     * Set by a touch-down that lands on the header and cleared by any other touch-down.
     */
    private boolean titlePressed;
    private final MainMenuScreen menu;

    public final MainMenuScreen getMenu() {
        return this.menu;
    }

    @Override
    public boolean dispatchTouchDown(float x, float y) {
        this.titlePressed = false;
        if(this.header.hitTest(x, y)) {
            this.titlePressed = true;
        }

        return super.dispatchTouchDown(x, y);
    }

    @Override
    public void onShow() {
        super.onShow();
        // The buttons are hidden only while stage is still 0; build reactivates them at stage 2.
        if(stage == 0) {
            this.startButton.deactivate();
            this.continueButton.deactivate();
            this.patchNotesButton.deactivate();
            this.aboutButton.deactivate();
        }
        this.ball.deactivate();
    }

    @Override
    public boolean dispatchTouchUp(float x, float y) {
        if(this.titlePressed && this.header.hitTest(x, y)) {
        }

        return super.dispatchTouchUp(x, y);
    }

    public StartPanel(int id, MainMenuScreen parent) {
        super(id, parent);
        this.menu = parent;
        this.header = this.getWidgetFactory().createIcon("menu_header");
        this.animation = this.getWidgetFactory().createAnimation("anim_trebuchet", 2, 11);
        this.ball = this.getWidgetFactory().createIcon("anim_trebuchet_ball");
        this.patchNotesButton = this.getWidgetFactory().createButton("ui_button_128x32_red");
        this.aboutButton = this.getWidgetFactory().createButton("ui_button_128x32_red");
        // Centres the header and places it at the top, below the game's scaled ad height.
        this.header.setCenterX(this.getResources().getWidth() / 2);
        this.header.setY(this.getResources().getHeight() - this.menu.getGame().getScaledAdHeight() - this.header.getHeight() - 0.0F);
        this.header.setTouchable(true);
        this.startButton = this.getWidgetFactory().createButton("ui_button_128x32_red");
        this.startButton.setText("mainmenu_option1");
        this.startButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                StartPanel.this.getScreen().replaceLayout(StartPanel.this.getMenu().getEmbarkPanel());
            }
        });
        this.startButton.centerInParent();
        // The start button sits 8 below the header, and the continue button 16 below the start
        // button.
        this.startButton.setY(this.header.getY() - this.startButton.getHeight() - 8.0F);
        this.continueButton = this.getWidgetFactory().createButton("ui_button_128x32_red");
        this.continueButton.setText("mainmenu_option2");
        this.continueButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // Marks that a save should be loaded, then switches screens; the banner panel's
                // embark button clears the same flag.
                StartPanel.this.getMenu().getGame().setHasSave(true);
                StartPanel.this.getMenu().getGame().switchScreen();
            }
        });
        this.continueButton.setPosition(this.startButton.getX(), this.startButton.getY() - this.continueButton.getHeight() - 16.0F);
        // The continue button is checked exactly when the game reports no save file.
        this.continueButton.setChecked(!this.menu.getGame().getHasSaveFile());
        this.header.setTouchable(true);
        // The patch notes button sits at a fixed y of 77, and the about button takes the same
        // position.
        this.patchNotesButton.setPosition(this.continueButton.getX(), 77.0F);
        this.patchNotesButton.setText("Patch\nNotes",false);
        this.patchNotesButton.setPressListener(new Callback() {
            @Override
            public void execute() {

            }
        });
        this.aboutButton.setPosition(this.continueButton.getX(), this.patchNotesButton.getY());
        this.aboutButton.setText("About..",false);
        this.aboutButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                StartPanel.this.getMenu().replaceLayout(StartPanel.this.getMenu().getOptionsPanel());
            }
        });
        // Keep the menu buttons clear of the patch notes button
        if(this.continueButton.getY() - this.patchNotesButton.getTop() < 16)
        {
            this.continueButton.setY(this.patchNotesButton.getTop() + 16);
            this.startButton.setY(this.continueButton.getTop() + 16);
        }

        this.animation.setPosition(this.patchNotesButton.getX() - 30, this.patchNotesButton.getY());

        this.addView(this.header);
        this.addView(this.startButton);
        this.addView(this.continueButton);

        this.addView(this.aboutButton);

    }

    @Override
    public void resize() {
        // Repeats the constructor's vertical layout after a size change; x positions are left
        // unchanged.
        this.header.setY(this.getResources().getHeight() - this.menu.getGame().getScaledAdHeight() - this.header.getHeight() - 0.0F);
        this.startButton.setY(this.header.getY() - this.startButton.getHeight() - 8.0F);
        this.continueButton.setY(this.startButton.getY() - this.continueButton.getHeight() - 16.0F);
        if(this.continueButton.getY() - this.patchNotesButton.getTop() < 16)
        {
            this.continueButton.setY(this.patchNotesButton.getTop() + 16);
            this.startButton.setY(this.continueButton.getTop() + 16);
        }
    }

    @Override
    public void build() {
        // Reveal the buttons once the second stage is reached
        if(this.stage < 2) {
            // Uses the same frame-count timer as the banner panel: about 60 units per stage at 60
            // fps, with at least 0.001 added per build.
            this.stageTimer += kotlin.ranges.RangesKt.coerceAtLeast(Gdx.graphics.getDeltaTime() * 60, 0.001F);
            if(this.stageTimer > 60.0F) {
                ++this.stage;
                this.stageTimer = 0.0F;
                // Stage 1 has no action; stage 2 activates the four buttons, and the timer stops
                // because stage is no longer below 2.
                switch(this.stage) {
                    case 2:
                        this.startButton.setActive(true);
                        this.continueButton.setActive(true);
                        this.patchNotesButton.setActive(true);
                        this.aboutButton.setActive(true);
                        break;
                }
            }
        }
    }
}
