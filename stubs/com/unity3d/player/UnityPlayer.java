package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves. It has only the member
 * the plugin calls: each message is kept, as {gameObject, methodName, message}, for the examples
 * and tests to read, and printed. It is built with the plugin and kept out of its jar.
 */
public class UnityPlayer {
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[] {gameObject, methodName, message});
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message.replace("\n", "\\n") + ")");
    }
}
