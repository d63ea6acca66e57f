/*
 * Starts the SDK through the Unity bridge from an activity whose application context reports
 * another package name. It checks that the configuration load ends with a logged failure and that
 * the manager is not ready.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.lanlevel.bridge.UnityCommunicator;
import com.lanlevel.nxsignal.config.NxConfigurationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityMissingConfigTest {

    /** A game whose package holds no raw nxconfig resource. */
    public static class GameActivity extends Activity {
        @Override
        public Context getApplicationContext() {
            // Only getPackageName is overridden; every other call goes through the wrapper to the
            // real application context.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public String getPackageName() {
                    return "com.example.game";
                }
            };
        }
    }

    /** Unity's start without the raw resource logs the failure and ends the load, not ready. */
    @Test
    public void aMissingRawConfigEndsTheLoadWithoutAConfiguration() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityCommunicator.initSDK(activity, API_KEY, "local");
        // The logged line marks the end of the load, so isReady is checked only after it appears.
        await("load ended", () -> logs("NxConfigurationManager").contains("CONFIG IS NULL"));
        assertFalse(NxConfigurationManager.getInstance().isReady());
    }
}
