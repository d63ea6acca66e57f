/*
 * Starts the SDK through UnityCommunicator with no stored file and an environment the
 * configuration does not name. The configuration then comes from the raw resource. The refresh on
 * resume logs that no server URL exists for "nowhere". With no server to sign the device, each
 * resume's launch event stays queued on the bootstrap queue.
 */
package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlevel.bridge.UnityCommunicator;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.queue.DispatchQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshUnknownEnvironmentTest {

    /** Unity's start reads the raw resource; an environment it does not name is logged, events wait. */
    @Test
    public void anUnknownEnvironmentIsLoggedAndEventsWait() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No storage file was written, so initSDK falls back to the raw resource, as the logged
        // message confirms.
        UnityCommunicator.initSDK(activity, API_KEY, "nowhere");
        await("configuration", () -> NxConfigurationManager.getInstance().isReady());
        assertEquals("nxsignal-sample",
                NxConfigurationManager.getInstance().getAnalyticsConfiguration().getClientConfig().getConfigValue("app_id"));
        assertTrue(logs("NxConfigurationManager").contains("Loading raw nxconfig file for Unity."));

        // Resumes are driven straight through NxActivityManager; the first one's refresh finds no
        // URL for "nowhere".
        NxActivityManager.getInstance().onResumeUpdate(activity);
        await("logged error", () -> logs("NxConfigurationManager").contains("no server URL found for environment nowhere"));
        NxActivityManager.getInstance().onResumeUpdate(activity);
        // Looked up by key; the queue that launch events wait on until the device is signed.
        DispatchQueue bootstrap = DispatchQueue.getQueueWithKey("io.Nexon.ActivityManager.Bootstrap", DispatchQueue.DrainStrategy.SERIAL);
        // Three: the resume from the activity's setup plus the two explicit onResumeUpdate calls.
        assertEquals("the launch events of the three resumes wait for a signature", 3, bootstrap.count());
    }
}
