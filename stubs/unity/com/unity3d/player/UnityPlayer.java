// Stand-in for Unity's UnityPlayer: Unity is not here, so each message sent to it is kept, in order,
// and printed, for a run or a test to read what Unity would get.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Each message as {object, method, text}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Only records and prints; real Unity calls the method on the named GameObject.
     */
    public static synchronized void UnitySendMessage(String object, String method, String text) {
        messages.add(new String[]{object, method, text});
        System.out.println("[Unity] " + object + "." + method + ": " + text);
    }
}
