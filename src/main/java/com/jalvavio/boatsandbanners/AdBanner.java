/*
 * Wraps an AdMob banner in a full-screen RelativeLayout and reports the banner's height to the
 * game through AdController. The constructor stores the ids and creates the AdView, the layout and
 * a logging listener. It then calls setUp, which initializes MobileAds, picks the app and ad unit
 * ids by testMode, requests an ad and pins the view to the top of the layout. The owning activity
 * adds the layout to its content and passes pause, resume and destroy on to the AdView.
 */
package com.jalvavio.boatsandbanners;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jalvavio.boatsandbanners.core.data.AdController;
import com.jalvavio.engine.Engine;

public final class AdBanner implements AdController {

    private final AdView adView;
    private final RelativeLayout layout;
    private final AdListener listener;
    private final Context context;
    /**
     * Chooses between each id pair: adMobTestId and adTestId when true, adMobId and adId
     * otherwise.
     */
    private final boolean testMode;
    private final String adMobId;
    private final String adMobTestId;
    private final String adId;
    private final String adTestId;

    public final AdView getAdView() {
        return this.adView;
    }

    public final RelativeLayout getLayout() {
        return this.layout;
    }

    /**
     * Reads every field, so it must run after the constructor has assigned them. The listener is
     * attached before loadAd so it is in place when the load finishes.
     */
    private void setUp() {
        if (this.testMode) {
            MobileAds.initialize(this.context, this.adMobTestId);
        } else {
            MobileAds.initialize(this.context, this.adMobId);
        }

        this.adView.setAdSize(AdSize.SMART_BANNER);
        if (this.testMode) {
            this.adView.setAdUnitId(this.adTestId);
        } else {
            this.adView.setAdUnitId(this.adId);
        }

        this.adView.setAdListener(this.listener);
        // Requests from the listed test devices are served test ads, and other devices get normal
        // ads.
        AdRequest adRequest = (new AdRequest.Builder()).addTestDevice("80B42C4879CBFCF3E038B08CF212FC30").addTestDevice("AD4A0E3527EDA1350B94A53642BDE165").addTestDevice("68F8F044BC3DC39F6E53715625CDAF70").addTestDevice("A5675EF4903590F68BBA78E5357F5CFA").addTestDevice("45CE695FD7637417283BD899527B57BA").build();
        this.adView.loadAd(adRequest);
        // The layout covers the whole screen, and the ad keeps its own size.
        this.layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With the layout filling the screen, this rule places the banner at its top edge.
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.adView.setLayoutParams(adParams);
        this.layout.addView(this.adView);
    }

    @Override
    public int getAdHeight() {
        // Reports the view's laid-out height, which stays 0 until Android has measured and laid
        // out the banner.
        return this.adView.getHeight();
    }

    public AdBanner(Context context, boolean testMode, String adMobId, String adMobTestId, String adId, String adTestId) {


        this.context = context;
        this.testMode = testMode;
        this.adMobId = adMobId;
        this.adMobTestId = adMobTestId;
        this.adId = adId;
        this.adTestId = adTestId;
        this.adView = new AdView(context);
        this.layout = new RelativeLayout(context);
        this.listener = new AdListener() {

            public void onAdOpened() {
                // Callback if the ad is being opened
            }

            public void onAdClosed() {
                // Callback if the ad is being closed
            }

            public void onAdLeftApplication() {
                // Callback if the ad makes the user leave the application
            }

            public void onAdFailedToLoad(int error) {
                Engine.LOG.info("Ad not loaded: " + AdBanner.this.getAdView().getHeight());
            }

            public void onAdLoaded() {
                Engine.LOG.info("Ad height: " + AdBanner.this.getAdView().getHeight());
            }
        };
        this.setUp();
    }
}
