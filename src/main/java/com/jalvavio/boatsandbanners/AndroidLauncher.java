/*
 * Starts the game on Android. It sets up a 225 by 400 config, builds the banner with the real ids,
 * launches the libGDX game with this activity as its AdController, and lays the ad layout over the
 * game view. The lifecycle callbacks pass pause, resume and destroy on to the banner's AdView.
 */
package com.jalvavio.boatsandbanners;

import android.os.Bundle;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.jalvavio.boatsandbanners.core.data.AdController;
import com.jalvavio.engine.Engine;
import com.jalvavio.engine.config.GameConfig;

public final class AndroidLauncher extends AndroidApplication implements AdController {

    private AdBanner adBanner;

    @Override
    public int getAdHeight() {
        AdBanner ad = this.adBanner;
        // Calls made before onCreate has built the banner fail here rather than with a null
        // pointer.
        if (ad == null)
            throw new IllegalStateException("lateinit property ad has not been initialized");
        return ad.getAdHeight();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameConfig config = new GameConfig();
        config.setWidth(225.0F);
        config.setHeight(400.0F);
        config.setEngineName("boats-banners");
        config.setDebug(false);

        String adMobId = getString(R.string.admob_real_id);
        String adMobTestId = getString(R.string.admob_test_id);

        String adId = getString(R.string.admob_real_ad_id);
        String adTestId = getString(R.string.admob_testad_id);

        this.adBanner = new AdBanner(this, false, adMobId, adMobTestId, adId, adTestId);

        AndroidApplicationConfiguration configuration = new AndroidApplicationConfiguration();
        ApplicationListener listener = new BoatsAndBannersGame(config, this);
        this.initialize(listener, configuration);

        // Added after initialize, which sets the game's view, so the ad layout is stacked on top
        // of it.
        this.addContentView(this.adBanner.getLayout(), this.adBanner.getLayout().getLayoutParams());
        Engine.LOG.info("onCreate() Ad height: " + this.adBanner.getLayout().getHeight());
    }

    protected void onPause() {
        // The ad pauses before the activity does and resumes only after it, and it is destroyed
        // before the activity goes away.
        this.adBanner.getAdView().pause();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        this.adBanner.getAdView().resume();
    }

    protected void onDestroy() {
        this.adBanner.getAdView().destroy();
        super.onDestroy();
    }
}
