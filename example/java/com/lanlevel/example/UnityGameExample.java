package com.lanlevel.example;

import android.app.Activity;
import android.util.Log;

import com.lanlevel.bridge.UnityCommunicator;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.queue.DispatchQueue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part of a Unity game, with Robolectric as the Android device: starts the SDK
 * through the Unity bridge, then hands it each line of a JSON-lines file as a message from Unity,
 * and waits until the SDK has delivered the events to the server (the stand-in must be running).
 * Run: mvn -q test-compile exec:exec@example -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    public static void main(String[] args) {
        System.setProperty("messages", args[0]);
        System.exit(JUnitCore.runClasses(UnityGameExample.class).wasSuccessful() ? 0 : 1);
    }

    private static boolean eventsDelivered(Activity activity) throws Exception {
        File pending = new File(activity.getFilesDir(), "NxEventHandlerStorageFile");
        return NxSDKGeneratedValues.getInstance().isReady()
                && DispatchQueue.getQueueWithKey("io.Nexon.ActivityManager.Bootstrap", DispatchQueue.DrainStrategy.SERIAL).count() == 0
                && DispatchQueue.getQueueWithKey("io.Nexon.ActivityManager.ActivityQueue", DispatchQueue.DrainStrategy.SERIAL).count() == 0
                && pending.exists() && new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8).equals("[]");
    }

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityCommunicator.initSDK(activity, "example-app", "local");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")), StandardCharsets.UTF_8)) {
            System.out.println("[game] " + line);
            UnityCommunicator.handleNativeRequest(line);
        }
        // Delivered: seen twice in a row, half a second apart.
        int delivered = 0;
        for (int i = 0; i < 60 && delivered < 2; i++) {
            Thread.sleep(500);
            delivered = eventsDelivered(activity) ? delivered + 1 : 0;
        }
        if (delivered < 2) {
            throw new AssertionError("The events did not reach the server: is the server stand-in running?");
        }
        System.out.println("[game] all events delivered; what the SDK warned of, and the messages it dropped:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.WARN || item.tag.equals(UnityCommunicator.class.getName())) {
                System.out.println("[game]   " + item.tag + ": " + item.msg);
            }
        }
    }
}
