/*
 * Keeps one shared holder for the API key, main activity and options handed to the SDK at start,
 * and reads device make, model, name and OS from android.os.Build. Callers reach it through
 * getInstance, set the values once, then read them from anywhere. The getters return null until
 * the matching setter has run.
 */
package com.lanlevel.nxsignal.utils;

import android.app.Activity;
import android.os.Build;

import com.lanlevel.nxsignal.NxSignalOptions;

/**
 * Holds what NxSignal.start is given (api key, main activity, options) and reads the device's
 * values from android.os.Build.
 */
public class NxAndroidHelper {
    /**
     * Created on first request; getInstance is synchronized, so two first calls at once still
     * yield a single instance.
     */
    private static NxAndroidHelper sharedInstance = null;

    private String apiKey;
    /**
     * NxUtils.isOnline and isPhone dereference this activity, so setMainActivity must run before
     * either is called.
     */
    private Activity mainActivity;
    private NxSignalOptions options;

    private NxAndroidHelper() {
    }

    public static synchronized NxAndroidHelper getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NxAndroidHelper();
        }
        return sharedInstance;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public NxSignalOptions getOptions() {
        return options;
    }

    public void setOptions(NxSignalOptions options) {
        this.options = options;
    }

    public String getDeviceMake() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }

    public String getOSPlatform() {
        return "android";
    }

    public String getOSName() {
        // Prefixes the Build release string with "Android ", while getOSPlatform returns the bare
        // lowercase "android".
        return "Android " + Build.VERSION.RELEASE;
    }
}
