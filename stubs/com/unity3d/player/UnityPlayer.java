package com.unity3d.player;

/**
 * Stand-in for the Unity engine's player class, which is not rebuilt here. Its presence tells the
 * SDK that it runs inside Unity; a message sent to a scene object is printed.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("[UnityPlayer] " + gameObject + "." + methodName + "(" + message + ")");
    }
}
