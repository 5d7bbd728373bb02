/*
 * Lets the player pick a banner colour and a CPU difficulty, then hands both to the game to start
 * a new match. The constructor creates and lays out the widgets relative to the background, wires
 * the colour buttons to selectBanner, or to showLockedBanner for purple and lime when they are not
 * unlocked, and makes the slider touchable. The touch handlers send presses and drags on the
 * slider to setDifficulty, which moves the knob and stores a value from 0 to 100. The embark
 * button turns that value into a Difficulty and stores a PlayerSetup. onShow and build share
 * animStep, animTimer and pulseActive: widgets hidden on the first show come back once animTimer
 * passes 60, and after that the selection frame's alpha pulses on each build.
 */
package com.jalvavio.boatsandbanners.screen.credits;

import com.badlogic.gdx.Gdx;
import com.jalvavio.boatsandbanners.ai.AiDifficulties.Difficulty;
import com.jalvavio.boatsandbanners.config.PlayerSetup;
import com.jalvavio.boatsandbanners.player.PlayerState.Faction;
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer;
import com.jalvavio.boatsandbanners.screen.base.MainMenuScreen;
import com.jalvavio.scene.Scene;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.ui.tween.Callback;

public final class BannerSelectPanel extends Scene implements ScreenLayer {
    private final IconActor background;
    private final TypewriterLabel emptyLabel;
    private final TypewriterLabel titleLabel;
    private final TypewriterLabel hintLabel;
    private final TypewriterLabel bonusLabel;
    private final ButtonActor blueButton;
    private final ButtonActor greenButton;
    private final ButtonActor redButton;
    private final ButtonActor limeButton;
    private final ButtonActor purpleButton;
    private final ButtonActor yellowButton;
    private final ButtonActor embarkButton;
    private final ButtonActor returnButton;
    private final IconActor selectFrame;
    private final IconActor purpleLock;
    private final IconActor limeLock;
    private final IconActor sliderBackground;
    private final IconActor sliderFill;
    private final IconActor sliderKnob;
    private final TypewriterLabel difficultyLabel;
    private final TypewriterLabel newGameButton;
    /**
     * Starts as BLUE and is set by both selectBanner and showLockedBanner, so after a press on a
     * locked button it names that faction; only the embark listener reads it.
     */
    private Faction selectedBanner;
    private boolean bonusEnabled;
    /**
     * Holds a value from 0 to 100 written by setDifficulty; the label and the embark listener both
     * treat 0–33 as Easy, 34–66 as Medium and 67 or more as Hard.
     */
    private int difficulty;
    /**
     * Read once from the game in the constructor, so the lock icons and button behaviour are fixed
     * for the lifetime of this panel.
     */
    private final boolean purpleUnlocked;
    private final boolean limeUnlocked;
    private final MainMenuScreen mainMenu;
    /**
     * True only between a touch-down that hit the slider and the next touch-up, so drags keep
     * moving the knob even after the finger leaves the slider.
     */
    private boolean sliderTouched;
    /**
     * Reset to 0 by each onShow; build raises it by one each time animTimer passes 60, up to 10,
     * and only step 1 triggers an action.
     */
    private int animStep;
    private float animTimer;
    /**
     * Opacity of the selection frame, kept within 0..1 by setAlpha and moved on each build by a
     * quarter of pulseSpeed.
     */
    private float alpha;
    /**
     * Signed rate of change for alpha, kept within −0.1..0.1 by setPulseSpeed, so alpha moves by
     * at most 0.025 per build.
     */
    private float pulseSpeed;
    private boolean pulsingUp;
    /**
     * Gates the pulse in build; it is cleared by the first show's hiding and by onHide, and set
     * again at step 1 or when onShow runs after animStep has advanced.
     */
    private boolean pulseActive;

    private final void setAlpha(float newAlpha) {
        this.alpha = kotlin.ranges.RangesKt.coerceIn(newAlpha, 0.0F, 1.0F);
    }

    private final void setPulseSpeed(float newPulseSpeed) {
        this.pulseSpeed = kotlin.ranges.RangesKt.coerceIn(newPulseSpeed, -0.1F, 0.1F);
    }

    /**
     * Stores the faction, moves the frame over the pressed button, plays the select sound and
     * shows the faction's bonus. The label is wrapped to 144 units and placed 8 below the second
     * row, with its left edge under the blue button. It also clears the embark button's checked
     * state.
     */
    private final void selectBanner(Faction faction, ButtonActor button) {
        this.selectedBanner = faction;
        this.selectFrame.setPosition(button.getX(), button.getY());
        this.mainMenu.getGame().getSounds().play("select");
        this.bonusLabel.setText("Bonus: " + faction.getBonus().getDescription(), false);
        this.bonusLabel.wrapToWidth(144);
        this.bonusLabel.setPosition(this.blueButton.getX(), this.limeButton.getY() - this.bonusLabel.getHeight() - 8.0F);

        this.embarkButton.setChecked(false);
    }

    /**
     * Uses the same frame move and label placement as selectBanner, but plays an error sound,
     * shows a not-unlocked message and sets the embark button checked; the next selectBanner
     * clears that state.
     */
    private final void showLockedBanner(Faction faction, ButtonActor button) {
        this.selectedBanner = faction;

        this.embarkButton.setChecked(true);

        this.selectFrame.setPosition(button.getX(), button.getY());
        this.mainMenu.getGame().getSounds().play("clickerror");
        this.bonusLabel.setText("This Banner is not unlocked!", false);
        this.bonusLabel.wrapToWidth(144);
        this.bonusLabel.setPosition(this.blueButton.getX(), this.limeButton.getY() - this.bonusLabel.getHeight() - 8.0F);
    }

    /**
     * Moves the slider knob to the given x position, clamped to the slider,
     * and maps it to a difficulty between 0 and 100.
     */
    private final void setDifficulty(float difficultyInPixels) {
        // Clamps the input to the slider's left and right edges, so the percentage below always
        // stays in 0..1.
        if(difficultyInPixels < this.sliderBackground.getX()) {
            difficultyInPixels = this.sliderBackground.getX();
        } else if(difficultyInPixels > this.sliderBackground.getRight()) {
            difficultyInPixels = this.sliderBackground.getRight();
        }

        this.sliderKnob.setCenterX(difficultyInPixels);
        // Example: a slider at x 100 with width 200 and an input of 150 gives 0.25, a
        // quarter-width fill, difficulty 25 and the Easy label; an input of 240 gives 0.7,
        // difficulty 70 and Hard.
        float percentage = (difficultyInPixels - this.sliderBackground.getX()) / this.sliderBackground.getWidth();
        // Clips the fill horizontally to the fraction at full height; this works through the
        // scissor enabled in the constructor.
        this.sliderFill.updateClip(percentage, 1.0F);
        this.difficulty = com.badlogic.gdx.math.MathUtils.round(percentage * 100.0F);
        if(this.difficulty > 66) {
            this.difficultyLabel.setText("CPU Level: Hard", false);
        } else if(this.difficulty > 33) {
            this.difficultyLabel.setText("CPU Level: Medium", false);
        } else {
            this.difficultyLabel.setText("CPU Level: Easy", false);
        }

    }

    public final MainMenuScreen getMainMenu() {
        return this.mainMenu;
    }

    @Override
    public boolean dispatchTouchDown(float x, float y) {
        boolean handled;
        // Cleared on every press, so a press outside the slider never continues an earlier drag.
        this.sliderTouched = false;
        if(this.sliderBackground.hitTest(x, y)) {
            // The hit test uses the raw coordinates, but setDifficulty receives x divided by the
            // resources' scale; the drag and release handlers do the same.
            this.setDifficulty(x / (float)this.getResources().getScale());
            this.sliderTouched = true;
            handled = true;
        } else {
            handled = super.dispatchTouchDown(x, y);
        }

        return handled;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Runs on every show and sets the difficulty from half the resources' width, which
        // replaces any earlier choice.
        this.setDifficulty(this.getResources().getWidth() / 2);
        // While animStep is still 0, every widget is hidden and the pulse stops until build
        // reaches step 1; on later shows the widgets stay active and the pulse resumes at once.
        if(this.animStep == 0) {
            this.background.deactivate();
            this.emptyLabel.deactivate();
            this.titleLabel.deactivate();
            this.hintLabel.deactivate();
            this.blueButton.deactivate();
            this.redButton.deactivate();
            this.greenButton.deactivate();
            this.yellowButton.deactivate();
            this.purpleButton.deactivate();
            this.limeButton.deactivate();
            this.purpleLock.deactivate();
            this.limeLock.deactivate();
            this.bonusLabel.deactivate();
            this.selectFrame.deactivate();

            this.difficultyLabel.deactivate();
            this.sliderBackground.deactivate();
            this.sliderFill.deactivate();
            this.sliderKnob.deactivate();
            this.returnButton.deactivate();
            this.embarkButton.deactivate();

            pulseActive = false;
        } else {
            pulseActive = true;
        }
        // The frame is hidden on every show and comes back only at step 1, with alpha restarting
        // from 0.
        this.selectFrame.deactivate();

        setAlpha(0);

        // Resetting the step makes build replay its timed reveal after each show; on later shows,
        // step 1 just reactivates widgets that are already active.
        this.animStep = 0;
        this.animTimer = 0.0F;
    }

    @Override
    public boolean dispatchTouchDragged(float x, float y) {
        boolean handled;
        // Drags move the knob only if the press started on the slider.
        if(this.sliderTouched) {
            this.setDifficulty(x / (float)this.getResources().getScale());
            handled = true;
        } else {
            handled = super.dispatchTouchDragged(x, y);
        }

        return handled;
    }

    @Override
    public void onHide() {
        super.onHide();
        // Stops the pulse while the panel is hidden; onShow decides whether it restarts.
        if(pulseActive)
        {
            pulseActive = false;
        }
    }

    @Override
    public boolean dispatchTouchUp(float x, float y) {
        boolean handled;
        if(this.sliderTouched) {
            // On release, applies the final position and ends the slider drag.
            this.setDifficulty(x / (float)this.getResources().getScale());
            this.sliderTouched = false;
            handled = true;
        } else {
            this.sliderTouched = false;
            handled = super.dispatchTouchUp(x, y);
        }

        return handled;
    }

    @Override
    public void build() {
        if(this.animStep < 10) {
            // Delta time × 60 counts frames at 60 fps, with a floor of 0.001 so a zero delta still
            // advances the timer; 60 units is about one second.
            this.animTimer += kotlin.ranges.RangesKt.coerceAtLeast(Gdx.graphics.getDeltaTime() * 60, 0.001F);
            if(this.animTimer > 60.0F) {
                ++this.animStep;
                this.animTimer = 0.0F;
                // Only step 1 has an action: it reactivates every widget hidden in onShow and
                // starts the pulse. Steps 2 to 10 only use up time.
                switch(this.animStep) {
                    case 1:
                        this.emptyLabel.setActive(true);
                        this.background.setActive(true);
                        this.titleLabel.setActive(true);
                        this.hintLabel.setActive(true);
                        this.blueButton.setActive(true);
                        this.redButton.setActive(true);
                        this.greenButton.setActive(true);
                        this.yellowButton.setActive(true);
                        this.purpleButton.setActive(true);
                        this.limeButton.setActive(true);
                        this.purpleLock.setActive(true);
                        this.limeLock.setActive(true);
                        this.selectFrame.setActive(true);
                        this.bonusLabel.setActive(true);
                        this.difficultyLabel.setActive(true);
                        this.sliderBackground.setActive(true);
                        this.sliderFill.setActive(true);
                        this.sliderKnob.setActive(true);
                        this.embarkButton.setActive(true);
                        this.returnButton.setActive(true);

                        pulseActive = true;
                        break;
                }
            }
        }

        // Pulse the selection frame's alpha between about 0.5 and 0.9
        if(pulseActive)
        {
            // pulseSpeed changes by 0.005 per build toward the turn point, so alpha overshoots 0.9
            // and 0.5 before the direction reverses. For example, starting from speed 0, it takes
            // 20 builds to reach the 0.1 cap.
            if(pulsingUp)
            {
                setPulseSpeed(pulseSpeed + 0.005F);
                if(alpha >= 0.9F)
                {
                    pulsingUp = false;
                }
            }
            else
            {
                setPulseSpeed(pulseSpeed - 0.005F);
                if(alpha <= 0.5F)
                {
                    pulsingUp = true;
                }
            }

            // setAlpha clamps the result to 0..1, so any overshoot above 0.9 stops at 1.
            setAlpha(alpha + pulseSpeed/4);

            selectFrame.setAlpha(alpha);
        }

    }

    @Override
    public void resize() {
    }

    /**
     * Creates the widgets first, then lays them out relative to the background, wires the
     * listeners, and adds them to the scene last.
     */
    public BannerSelectPanel(int id, MainMenuScreen mainMenu) {
        super(id, mainMenu);
        this.mainMenu = mainMenu;
        this.newGameButton = this.getWidgetFactory().createLabel("~ New Game ~", false);
        this.background = this.getWidgetFactory().createIcon("ui_menu_options_bg");
        this.emptyLabel = this.getWidgetFactory().createLabel("", false);
        this.titleLabel = this.getWidgetFactory().createLabel("Choose your Banner!", false);
        this.hintLabel = this.getWidgetFactory().createLabel("", false);
        this.bonusLabel = this.getWidgetFactory().createLabel("", false);
        this.blueButton = this.getWidgetFactory().createButton("color_select_button1");
        this.redButton = this.getWidgetFactory().createButton("color_select_button2");
        this.greenButton = this.getWidgetFactory().createButton("color_select_button3");
        this.yellowButton = this.getWidgetFactory().createButton("color_select_button4");
        this.purpleButton = this.getWidgetFactory().createButton("color_select_button5");
        this.limeButton = this.getWidgetFactory().createButton("color_select_button6");
        this.purpleLock = this.getWidgetFactory().createIcon("icon_lock");
        this.limeLock = this.getWidgetFactory().createIcon("icon_lock");
        this.selectFrame = this.getWidgetFactory().createIcon("button_select_bg");
        this.embarkButton = this.getWidgetFactory().createButton("ui_button_76x32_red");
        this.returnButton = this.getWidgetFactory().createButton("ui_button_76x32_red");
        this.sliderBackground = this.getWidgetFactory().createIcon("slider_bg");
        this.sliderFill = this.getWidgetFactory().createIcon("slider_fg");
        this.sliderKnob = this.getWidgetFactory().createIcon("slider_item");
        this.difficultyLabel = this.getWidgetFactory().createLabel("Difficulty: Easy", false);
        this.selectedBanner = Faction.BLUE;
        this.bonusEnabled = true;
        this.difficulty = 49;
        this.purpleUnlocked = this.mainMenu.getGame().isFactionUnlocked(Faction.PURPLE);
        this.limeUnlocked = this.mainMenu.getGame().isFactionUnlocked(Faction.LIME);
        this.blueButton.setFireOnPress(true);
        this.redButton.setFireOnPress(true);
        this.greenButton.setFireOnPress(true);
        this.yellowButton.setFireOnPress(true);
        this.purpleButton.setFireOnPress(true);
        this.limeButton.setFireOnPress(true);
        this.background.centerInParent();
        // Places the background so that the return button, put 16 below it later, ends with its
        // bottom at 76.
        this.background.setY(76 + returnButton.getHeight() + 16);
        this.emptyLabel.centerInParent();
        this.emptyLabel.setY(this.background.getTop() - this.emptyLabel.getHeight() - 10.0F);
        this.titleLabel.centerInParent();
        this.titleLabel.setY(this.background.getTop() - 32.0F - this.titleLabel.getHeight());
        this.newGameButton.centerInParent();
        this.newGameButton.setY(this.background.getTop() - 9.0F);
        // Banner buttons: four in the first row, purple and lime below
        this.blueButton.centerInParent();
        this.blueButton.setY(this.background.getTop() - 48.0F - this.blueButton.getHeight() + 1.0F);
        // Centres a row of four buttons with three 4-unit gaps. With a width of 320 and 32-unit
        // buttons, blue starts at (320 − 128 − 12) / 2 = 90, and red, green and yellow follow at
        // 126, 162 and 198.
        this.blueButton.setX((this.getResources().getWidth() - this.blueButton.getWidth() * 4.0F - 12.0F) / 2.0F);
        this.redButton.setY(this.blueButton.getY());
        this.greenButton.setY(this.blueButton.getY());
        this.yellowButton.setY(this.blueButton.getY());
        this.redButton.setX(this.blueButton.getRight() + 4.0F);
        this.greenButton.setX(this.redButton.getRight() + 4.0F);
        this.yellowButton.setX(this.greenButton.getRight() + 4.0F);
        // The second row sits 36 below the first, with purple under blue and lime under red.
        this.purpleButton.setY(this.blueButton.getY() - 36.0F);
        this.limeButton.setY(this.purpleButton.getY());
        this.purpleButton.setX(this.blueButton.getX());
        this.limeButton.setX(this.redButton.getX());
        // Each lock icon sits at its button's right edge, shifted 2 right and 1 down.
        this.purpleLock.setPosition(this.purpleButton.getRight() - this.purpleLock.getWidth() + 2.0F, this.purpleButton.getY() - 1.0F);
        this.limeLock.setPosition(this.limeButton.getRight() - this.limeLock.getWidth() + 2.0F, this.limeButton.getY() - 1.0F);
        // The frame starts over blue, matching the default selectedBanner.
        this.selectFrame.setPosition(this.blueButton.getX(), this.blueButton.getY());
        this.bonusLabel.setText("Bonus: " + this.selectedBanner.getBonus().getDescription(), false);
        this.bonusLabel.wrapToWidth(144);
        this.bonusLabel.setPosition(this.blueButton.getX(), this.limeButton.getY() - this.bonusLabel.getHeight() - 8.0F);
        this.hintLabel.centerInParent();
        this.blueButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                BannerSelectPanel.this.selectBanner(Faction.BLUE, BannerSelectPanel.this.blueButton);
            }
        });
        this.redButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                BannerSelectPanel.this.selectBanner(Faction.RED, BannerSelectPanel.this.redButton);
            }
        });
        this.greenButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                BannerSelectPanel.this.selectBanner(Faction.GREEN, BannerSelectPanel.this.greenButton);
            }
        });
        this.yellowButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                BannerSelectPanel.this.selectBanner(Faction.YELLOW, BannerSelectPanel.this.yellowButton);
            }
        });
        this.purpleButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // A locked purple or lime button still becomes the selection, but through
                // showLockedBanner instead of selectBanner.
                if(!BannerSelectPanel.this.purpleUnlocked) {
                    BannerSelectPanel.this.showLockedBanner(Faction.PURPLE, BannerSelectPanel.this.purpleButton);
                } else {
                    BannerSelectPanel.this.selectBanner(Faction.PURPLE, BannerSelectPanel.this.purpleButton);
                }

            }
        });
        this.limeButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                if(!BannerSelectPanel.this.limeUnlocked) {
                    BannerSelectPanel.this.showLockedBanner(Faction.LIME, BannerSelectPanel.this.limeButton);
                } else {
                    BannerSelectPanel.this.selectBanner(Faction.LIME, BannerSelectPanel.this.limeButton);
                }
            }
        });
        this.sliderBackground.centerInParent();
        this.sliderBackground.setY(this.background.getY() + 4.0F);
        this.sliderFill.setPosition(this.sliderBackground.getX(), this.sliderBackground.getY());
        this.difficultyLabel.centerInParent();
        this.difficultyLabel.setY(this.sliderBackground.getCenterY() - this.difficultyLabel.getHeight() - 12.0F);
        this.sliderKnob.centerAt(this.sliderBackground.getCenterX(), this.sliderBackground.getCenterY() + 3.0F);
        this.sliderFill.setScissorEnabled(true);
        // Replaces the initial 49 and the label text. The next two lines redraw the fill and the
        // knob from the rounded value, so the knob snaps to a whole percent.
        this.setDifficulty(this.getResources().getWidth() / 2);
        this.sliderFill.updateClip(( difficulty / 100.0f ) , 1.0F);
        this.sliderKnob.setCenterX(this.sliderBackground.getX() + this.sliderBackground.getWidth() * ( (float)difficulty / 100.0f) );

        this.embarkButton.setText("embarkmenu_option1");
        this.embarkButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // Takes the stored selection as it is and buckets the difficulty; hasSave is
                // cleared before the PlayerSetup is stored and the screen is switched.
                Faction player = BannerSelectPanel.this.selectedBanner;
                Difficulty cpu = BannerSelectPanel.this.difficulty > 66?Difficulty.Hard:(BannerSelectPanel.this.difficulty > 33?Difficulty.Medium:Difficulty.Easy);
                BannerSelectPanel.this.getMainMenu().getGame().setHasSave(false);
                BannerSelectPanel.this.getMainMenu().getGame().setGameData(new PlayerSetup(player, cpu, BannerSelectPanel.this.bonusEnabled));
                BannerSelectPanel.this.getMainMenu().getGame().switchScreen();
            }
        });

        this.returnButton.setText("Return to\nMenu",false);
        this.returnButton.setPressListener(new Callback() {
            @Override
            public void execute() {
                // Swaps this panel out for the menu's start panel.
                BannerSelectPanel.this.getMainMenu().replaceLayout(BannerSelectPanel.this.getMainMenu().getMainPanel());
            }
        });
        this.returnButton.setX(this.background.getX());
        this.returnButton.setY(this.background.getY() - this.returnButton.getHeight() - 16.0F);
        // Aligns the embark button with the background's right edge, on the return button's row.
        this.embarkButton.setPosition(this.background.getRight() - this.embarkButton.getWidth(), this.returnButton.getY());
        this.sliderBackground.setTouchable(true);
        this.addView(this.background);
        this.addView(this.emptyLabel);
        this.addView(this.titleLabel);
        this.addView(this.hintLabel);
        this.addView(this.blueButton);
        this.addView(this.redButton);
        this.addView(this.greenButton);
        this.addView(this.yellowButton);
        this.addView(this.purpleButton);
        this.addView(this.limeButton);
        this.addView(this.selectFrame);
        // Lock icons are added only for factions that are not unlocked, so an unlocked purple or
        // lime shows no lock.
        if(!this.purpleUnlocked) {
            this.addView(this.purpleLock);
        }

        if(!this.limeUnlocked) {
            this.addView(this.limeLock);
        }


        this.addView(this.bonusLabel);
        this.addView(this.difficultyLabel);
        this.addView(this.sliderBackground);
        this.addView(this.sliderFill);
        this.addView(this.sliderKnob);
        this.addView(this.returnButton);
        this.addView(this.embarkButton);
        this.addView(this.newGameButton);
        // Starts with the frame fully opaque and the pulse on; onShow resets both.
        this.alpha = 1;
        this.pulseActive = true;
    }
}
