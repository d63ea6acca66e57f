package com.lanlevel.bridge;

import java.util.List;
import java.util.Map;

/**
 * Handles the Unity messages of the types it lists; see UnityCommunicator.registerMessageHandler.
 */
public interface UnityMessageHandler {
    List<String> getMessageTypeList();

    void receiveMessageFromUnity(String msgType, Map<String, Object> payload);
}
