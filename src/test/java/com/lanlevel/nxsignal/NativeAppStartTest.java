package com.lanlevel.nxsignal;

import static com.lanlevel.nxsignal.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.utils.NxUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs without the Unity stand-in on the class path, as a native app. */
@RunWith(RobolectricTestRunner.class)
public class NativeAppStartTest {

    /** With no stored file and no config string, the embedded asset nxconfig.json. */
    @Test
    public void aNativeAppLoadsTheEmbeddedAsset() throws Exception {
        NxSignalOptions options = new NxSignalOptions();
        options.setOutputLoggingToConsole(true);
        startApp(options);

        await("configuration", () -> NxConfigurationManager.getInstance().isReady());
        assertFalse(NxUtils.isUnity());
        assertEquals("nxsignal-sample",
                NxConfigurationManager.getInstance().getAnalyticsConfiguration().getClientConfig().getConfigValue("app_id"));
        assertEquals(true, logs("NxConfigurationManager").contains("Loading one packaged with Android app."));
    }
}
