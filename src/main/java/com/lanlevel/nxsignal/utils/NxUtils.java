package com.lanlevel.nxsignal.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class NxUtils {
    private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    /**
     * Copies the object's top level only: a nested object stays a JSONObject, and a JSON null
     * becomes null.
     */
    public static Map<String, Object> convertJSONObjectToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Returns a copy of map without its null values, and adds their keys to keysWithNullValues.
     * A null map gives an empty one.
     */
    public static Map<String, Object> clearNulls(Map<String, Object> map, List<String> keysWithNullValues) {
        Map<String, Object> scrubbed = new HashMap<>();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() == null) {
                    keysWithNullValues.add(entry.getKey());
                } else {
                    scrubbed.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return scrubbed;
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) NxAndroidHelper.getInstance().getMainActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * True when the app runs inside the Unity player, whose class is then present.
     */
    public static boolean isUnity() {
        try {
            Class.forName(UNITY_PLAYER_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A device whose screen is smaller than large counts as a phone.
     */
    public static boolean isPhone() {
        int screenSize = NxAndroidHelper.getInstance().getMainActivity().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The platform device id that NxSDKGeneratedValues obtained, or null before it has one.
     */
    public static String getAdvertisingId() {
        return (String) NxSDKGeneratedValues.getInstance().getGeneratedValues().get("platform_device_id");
    }
}
