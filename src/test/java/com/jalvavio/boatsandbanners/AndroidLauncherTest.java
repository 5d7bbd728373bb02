/*
 * Runs the Android launcher activity on Robolectric. It checks that the libGDX game starts and
 * that the ad banner sits above the game's view, with its laid-out height reported by the
 * launcher. It also checks that the banner follows the activity's pause, resume and destroy.
 * DeviceGL shadows AndroidGraphics.checkGL20 so that initialisation continues without EGL. Listing
 * the libGDX Android backend in instrumentedPackages lets Robolectric apply that shadow to a class
 * outside the Android SDK.
 */
package com.jalvavio.boatsandbanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.google.android.gms.ads.AdView;
import com.jalvavio.EngineFixture;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The Android start on Robolectric: onCreate runs through libGDX's initialize and puts the banner over the game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLauncherTest.DeviceGL.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest {

    /** Robolectric has no EGL to ask for OpenGL ES 2.0: this device answers that it has it. */
    @Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
    public static class DeviceGL {
        /**
         * Always answers true, so the OpenGL ES 2.0 check passes on Robolectric.
         */
        @Implementation
        protected boolean checkGL20() {
            return true;
        }
    }

    @Test
    public void onCreateStartsTheGameUnderTheBanner() {
        // setup() takes the activity through create, start and resume, so the game and the banner
        // exist before the checks.
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();

        assertTrue(Gdx.app.getApplicationListener() instanceof BoatsAndBannersGame);
        View banner = find(launcher.getWindow().getDecorView(), AdView.class);
        assertTrue(banner.isShown());
        // The stand-in banner is 50 dp high; Robolectric's default screen has a density of 1.
        assertEquals(50, banner.getHeight());
        // The launcher's reported ad height must equal the banner's height after layout.
        assertEquals(banner.getHeight(), launcher.getAdHeight());
        // The banner's layout was added after the game's view, so it is drawn over it.
        ViewGroup content = launcher.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
        // The banner's parent must be the last child of the content view; later children of a
        // ViewGroup are drawn over earlier ones.
        assertSame(banner.getParent(), content.getChildAt(content.getChildCount() - 1));
    }

    @Test
    public void theBannerPausesResumesAndGoesWithTheActivity() throws Exception {
        ActivityController<AndroidLauncher> activity = Robolectric.buildActivity(AndroidLauncher.class).setup();
        AdView banner = mock(AdView.class);
        // Replaces the AdView inside the activity's AdBanner with a mock after setup, so only the
        // lifecycle calls made afterwards are recorded.
        Field adView = AdBanner.class.getDeclaredField("adView");
        adView.setAccessible(true);
        adView.set(EngineFixture.field(activity.get(), "adBanner"), banner);
        activity.pause();
        verify(banner).pause();
        activity.resume();
        verify(banner).resume();
        // Takes the activity through pause, stop and destroy in order; only destroy is checked on
        // the banner here.
        activity.pause().stop().destroy();
        verify(banner).destroy();
    }

    /**
     * Depth-first search of the view tree that returns the first view of the given type, or null
     * if there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
