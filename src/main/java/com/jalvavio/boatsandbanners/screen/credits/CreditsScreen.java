/*
 * Builds a credits scene over a sea backdrop with a logo, a version label and two buttons that
 * open external pages, then reveals them on a timed intro. The constructor lays everything out and
 * leaves stage at 10. onShow() hides the views, and startIntro() restarts the stage count. build()
 * then advances the count and activates the logo, version label and both buttons once stage 2 is
 * reached. Touch handlers record whether a press began on the logo or the version label and count
 * completed logo taps.
 */
package com.jalvavio.boatsandbanners.screen.credits;

import com.badlogic.gdx.Gdx;
import com.jalvavio.boatsandbanners.core.screens.layers.ScreenLayer;
import com.jalvavio.boatsandbanners.screen.base.MainMenuScreen;
import com.jalvavio.boatsandbanners.sea.map.SeaBackdrop;
import com.jalvavio.scene.Scene;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.ui.tween.Callback;

import kotlin.ranges.RangesKt;

public final class CreditsScreen extends Scene implements ScreenLayer
{
    /**
     * Intro stage; build() does work only below 4.
     */
    private int stage;
    /**
     * 60ths of a second since the last stage change.
     */
    private float timer;

    private final MainMenuScreen parentScreen;

    private final SeaBackdrop backdrop;
    private final IconActor logo;
    private final ButtonActor twitterButton;
    private final TypewriterLabel twitterLabel;
    private final ButtonActor instagramButton;
    private final TypewriterLabel versionLabel;

    public CreditsScreen(final int id, final MainMenuScreen parent)
    {
        super(id, parent);
        this.parentScreen = parent;

        // Widens the renderer's world bounds to 10000 by 10000 and centres it on the middle of the
        // screen, 4 pixels to the right.
        this.parentScreen.getGame().getRenderer().getWorldBounds().set(0.0F, 0.0F, 10000.0F, 10000.0F);
        this.parentScreen.getGame().getRenderer().centerOn(Gdx.graphics.getWidth() / 2 + 4, Gdx.graphics.getHeight() / 2);

        this.backdrop = new SeaBackdrop(parentScreen.getGame().getDisplay(), parentScreen.getGame().getRenderer(), getWidgetFactory());
        backdrop.setPosition(-2, 0);

        this.logo = getWidgetFactory().createIcon("logo");
        // The y of 2 is kept, but the x is set again near the end of the constructor.
        logo.setPosition(getResources().getWidth() - logo.getWidth() - 6, 2);
        logo.setFixed(true);

        this.twitterButton = getWidgetFactory().createButton("ui_button_twitter");

        twitterButton.setCenter(logo.getCenterX(), logo.getCenterY());
        twitterButton.setX(getResources().getWidth() - twitterButton.getRight());

        twitterButton.setCallback(new Callback() {
            @Override
            public void execute() {
                Gdx.net.openURI("https://social.example/studio");
            }
        });

        this.twitterLabel = getWidgetFactory().createLabel("dev_twitter");
        twitterLabel.setCenterX(twitterButton.getCenterX());
        twitterLabel.setY(8);
        twitterButton.setY(twitterLabel.getTop() + 8);

        this.instagramButton = getWidgetFactory().createButton("ui_button_ig");
        instagramButton.setCenter(logo.getCenterX(), logo.getCenterY());
        instagramButton.setX(getResources().getWidth() - instagramButton.getRight());
        instagramButton.setCallback(new Callback() {
            @Override
            public void execute() {
                Gdx.net.openURI("https://photos.example/studio");
            }
        });
        instagramButton.setY(twitterButton.getY());
        instagramButton.setX(twitterButton.getRight() + 8);

        this.versionLabel = getWidgetFactory().createLabel("version_string");
        versionLabel.setY(8);
        versionLabel.setFixed(true);
        versionLabel.setX(getResources().getWidth() - versionLabel.getWidth() - 8);
        // The y is the screen height less the scaled ad height, the label's height and 8; resize()
        // recomputes the same value.
        versionLabel.setY(getResources().getHeight() - parentScreen.getGame().getScaledAdHeight() - versionLabel.getHeight() - 8);

        // Centred before the next lines lay the two buttons out side by side.
        instagramButton.centerInParent();
        twitterButton.centerInParent();

        // Places the Twitter button 16 pixels (4*4) left of the centred Instagram button.
        twitterButton.setX(instagramButton.getX() - twitterButton.getWidth() - 0 - 4 * 4);

        logo.setX(instagramButton.getX() + 2*8 + 6*8);
        // Final logo x, right-aligned with an 8-pixel margin; it replaces the value set on the
        // line above.
        logo.setX(getResources().getWidth() - logo.getWidth() - 8);

        // Both buttons share a y of 24, replacing the y derived from the label earlier.
        instagramButton.setY(24);
        twitterButton.setY(24);

        addView(backdrop);
        addView(logo);
        addView(versionLabel);
        addView(twitterButton);
        addView(instagramButton);

        // Starts above the build() cutoff of 4, so nothing animates until startIntro() sets
        // stage to 0.
        this.stage = 10;
    }

    /**
     * The timer keeps its value, so a call made mid-intro carries over the partial count.
     */
    public final void startIntro()
    {
        this.stage = 0;
    }

    private boolean logoPressed;
    /**
     * Completed logo taps, kept within 0 to 6.
     */
    private int logoTapCount;
    private boolean versionPressed;


    @Override
    public boolean dispatchTouchDown(float x, float y)
    {
        // Both flags are cleared on every touch down, so a release counts only when the press began
        // on that view.
        logoPressed = false;

        if (logo.contains(x, y))
        {
            logoPressed = true;
        }

        versionPressed = false;

        if (versionLabel.contains(x, y))
        {
            versionPressed = true;
        }

        return super.dispatchTouchDown(x, y);
    }


    @Override
    public void onShow()
    {
        // Hides the views each time the screen is shown; build() turns all of them except
        // twitterLabel back on at stage 2.
        logo.deactivate();
        versionLabel.deactivate();
        twitterButton.deactivate();
        twitterLabel.deactivate();
        instagramButton.deactivate();
    }

    @Override
    public boolean dispatchTouchUp(float x, float y)
    {
        // Counts releases on the logo after a press started there; the count wraps back to 0 at 7.
        if (logoPressed && logo.contains(x, y))
        {
            this.logoTapCount++;

            if (this.logoTapCount >= 7)
            {
                this.logoTapCount = 0;
            }
        }

        if (versionPressed && versionLabel.contains(x, y))
        {

        }

        return super.dispatchTouchUp(x, y);
    }


    @Override
    public void build()
    {
        // Both the stage 10 set in the constructor and the stage 4 reached at the end of the intro
        // stop here.
        if (this.stage >= 4)
        {
            return;
        }

        // Never grows by less than 0.001, so a zero or negative reading from Gdx.graphics.getDeltaTime()
        // still moves the timer forward.
        this.timer = this.timer + RangesKt.coerceAtLeast(Gdx.graphics.getDeltaTime() * 60, 0.001F);

        // advance the intro one stage per second; the views appear at stage 2
        if (this.timer > 60)
        {
            // From startIntro(), stage reaches 1 after about one second, 2 (views shown) after
            // about two, and 4 after about four, after which build() returns at once.
            ++this.stage;

            this.timer = 0.0F;

            switch (this.stage)
            {
                case 2:
                    this.logo.setActive(true);
                    versionLabel.setActive(true);
                    twitterButton.setActive(true);
                    instagramButton.setActive(true);

                    break;
            }
        }
    }

    @Override
    public void resize()
    {
        // Same formula as in the constructor, so the label is placed again for the current height.
        versionLabel.setY(getResources().getHeight() - parentScreen.getGame().getScaledAdHeight() - versionLabel.getHeight() - 8);
    }
}
