/*
 * Routes JSON messages from Unity to handlers keyed by their message_type, and sends JSON replies
 * back through UnityPlayer.UnitySendMessage. One shared instance is created on first use and
 * registers itself for four types: custom events, default values, option changes and device-ID
 * requests. Each handler declares its own types through getMessageTypeList and is added to the map
 * by registerMessageHandler. proccessUnityRequest parses each message, converts its payload to a
 * map and calls every handler listed for the type. initSDK creates the instance before it starts
 * the signal SDK, so routing is ready before any message arrives.
 */
package com.lanlevel.bridge;

import android.app.Activity;
import android.util.Log;

import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.NxSignal;
import com.lanlevel.nxsignal.NxSignalOptions;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.utils.NxUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * bridge entry class, singleton
 */
public class UnityCommunicator implements UnityMessageHandler {

    private static final String NATIVE_MESSAGE_TYPE_DEFAULT_VALUES = "default_values";
    private static final String NATIVE_MESSAGE_TYPE_CUSTOM_EVENT = "custom_event";
    private static final String NATIVE_MESSAGE_TYPE_SET_OPTIONS = "set_options";
    public static final String KEY_MSG_TYPE = "message_type";
    public static final String KEY_PAYLOAD = "payload";

    /**
     * Read only when the instance registers itself, so types added to this list later are never
     * routed to it.
     */
    private List<String> msgTypeList;
    /**
     * Maps each message type to its handlers in registration order; a type no handler has claimed
     * has no entry.
     */
    private Map<String, List<UnityMessageHandler>> messageHandlers;

    private static String TAG = "UnityCommunicator";

    //the singleton instance
    private static UnityCommunicator currentInstance;


    /**
     * The list has to be filled before registerMessageHandler(this) reads it. Otherwise this
     * instance would be registered for no types.
     */
    private UnityCommunicator() {
        NxLogger.verbose(TAG, "%s woke up.", getClass().getCanonicalName());
        this.messageHandlers = new HashMap<String, List<UnityMessageHandler>>();
        this.msgTypeList = new ArrayList<String>();
        this.msgTypeList.add(NATIVE_MESSAGE_TYPE_DEFAULT_VALUES);
        this.msgTypeList.add(NATIVE_MESSAGE_TYPE_CUSTOM_EVENT);
        this.msgTypeList.add(NATIVE_MESSAGE_TYPE_SET_OPTIONS);
        this.msgTypeList.add(MSG_SEND_NEXON_DEVICE_ID_REQUEST);
        registerMessageHandler(this);
    }

    /**
     * The first call builds the instance, which registers it for its own message types.
     */
    public static UnityCommunicator getInstance() {
        if (currentInstance == null) {
            currentInstance = new UnityCommunicator();
        }
        return currentInstance;
    }

    /**
     * Goes through getInstance, so the handler map exists before the message is routed.
     */
    public static void handleNativeRequest(String jsonString) {
        UnityCommunicator.getInstance().proccessUnityRequest(jsonString);
    }

    /**
     * Options turn on automatic launch tracking and console logging. The activity is then passed
     * to onResumeUpdate after start.
     */
    public static void initSDK(final Activity activity, final String appID,
                               final String environment) {

        UnityCommunicator.getInstance();
        NxSignalOptions options = new NxSignalOptions();
        options.setEnvironment(environment);
        options.setAutoTrackLaunchEvents(true);
        options.setOutputLoggingToConsole(true);
        NxSignal.start(activity, appID, options);
        NxActivityManager.getInstance().onResumeUpdate(activity);
    }

    /**
     * The receiving Unity object is "NativeSystemObject" and its method is "nativeCallBack"; the
     * message goes as a JSON string.
     */
    public static void sendMessageToUnity(final JSONObject jsonObject) {
        UnityPlayer.UnitySendMessage("NativeSystemObject", "nativeCallBack",
                jsonObject.toString());
    }

    @Override
    public List<String> getMessageTypeList() {
        return this.msgTypeList;
    }

    /**
     * Expects a JSON object such as {"message_type":"set_options","payload":{...}}. A missing key
     * or a malformed string throws JSONException, which is logged, and the message is dropped.
     */
    public void proccessUnityRequest(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String msgType = jsonObject.getString(KEY_MSG_TYPE);
            JSONObject payloadJSON = jsonObject.getJSONObject(KEY_PAYLOAD);
            //parse payload to Object
            Map<String, Object> payload = NxUtils.convertJSONObjectToMap(payloadJSON);
            // The lookup is an exact, case-sensitive match on message_type, even though
            // receiveMessageFromUnity compares types ignoring case.
            List<UnityMessageHandler> handlers = messageHandlers.get(msgType);
            if (handlers != null) {
                for (UnityMessageHandler handler : handlers) {
                    handler.receiveMessageFromUnity(msgType, payload);
                }
            } else {
                NxLogger.warn(TAG, "Message from Native with no handler registered for msgType:" + msgType);
            }
        } catch (JSONException e) {
            Log.i(UnityCommunicator.class.getName(), e.toString());
        }
    }

    // Unity Message Keys
    public static final String NEXON_DEVICE_ID = "nexon_device_id";
    private static final String MSG_SEND_NEXON_DEVICE_ID_REQUEST = "send_nexon_device_id_request";
    private static final String MSG_SEND_NEXON_DEVICE_ID_RESPONSE = "send_nexon_device_id_response";

    /**
     * Uses the payload only for the types checked below; any other type falls through with no
     * effect.
     */
    @Override
    public void receiveMessageFromUnity(String msgType, Map<String, Object> payload) {
        if (msgType.equalsIgnoreCase(NATIVE_MESSAGE_TYPE_CUSTOM_EVENT)) {
            // Expects "fields" to hold a JSONObject and "event_type" a string; both go to
            // reportCustomEvent.
            Map<String, Object> fields = NxUtils.convertJSONObjectToMap((JSONObject) payload.get("fields"));
            NxSignal.reportCustomEvent((String) payload.get("event_type"), fields, null);
        } else if (msgType.equalsIgnoreCase(NATIVE_MESSAGE_TYPE_DEFAULT_VALUES)) {
            NxSignal.setGlobalDefaultValues(payload);
        } else if (msgType.equalsIgnoreCase(NATIVE_MESSAGE_TYPE_SET_OPTIONS)) {
            // Builds a fresh options object from the payload's "log_level" and "logging_enabled"
            // values.
            String logLevel = (String) payload.get("log_level");
            Boolean loggingEnabled = (Boolean) payload.get("logging_enabled");
            NxSignalOptions options = new NxSignalOptions();
            options.setOutputLoggingToConsole(loggingEnabled);
            options.setLogLevel(logLevel);
            NxSignal.setOptions(options);
        } else if (msgType.equalsIgnoreCase(MSG_SEND_NEXON_DEVICE_ID_REQUEST)) {
            // Replies with {"message_type": the device-ID response type, "payload": {device-ID
            // key: uuid}}. A JSONException while building it is logged and nothing is sent.
            final String uuid = NxSDKGeneratedValues.getInstance().getUUID();
            JSONObject jsonToSend = new JSONObject();
            JSONObject jsonPayload = new JSONObject();
            try {
                jsonPayload.put(NEXON_DEVICE_ID, uuid);
                jsonToSend.put(KEY_MSG_TYPE, MSG_SEND_NEXON_DEVICE_ID_RESPONSE);
                jsonToSend.put(KEY_PAYLOAD, jsonPayload);
                sendMessageToUnity(jsonToSend);
            } catch (JSONException e) {
                NxLogger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Adds the handler once for each type it lists, creating that type's list on first use.
     * Registering the same handler twice makes it receive each message twice.
     */
    public void registerMessageHandler(UnityMessageHandler handler) {
        List<String> msgTypes = handler.getMessageTypeList();
        for (String msgType : msgTypes) {
            List<UnityMessageHandler> handlerList = messageHandlers.get(msgType);
            if (handlerList == null) {
                handlerList = new ArrayList<UnityMessageHandler>();
                this.messageHandlers.put(msgType, handlerList);
            }
            handlerList.add(handler);
        }
    }
}
