/*
 * Maps the server's integer codes to read states: 1 is NotRead and 2 is Read.
 */
package com.almevo.orangemewatch.notification;

import java.util.HashMap;
import java.util.Map;

public enum NotificationState
{
    NotRead(1),Read(2);

    private final int value;
    /**
     * Filled once in the static block; valueOf(int) returns null for any code outside 1 and 2.
     */
    private static Map<Integer, NotificationState> map = new HashMap<>();

    private NotificationState(int value) {
        this.value = value;
    }

    static {
        for (NotificationState state : NotificationState.values()) {
            map.put(state.value, state);
        }
    }

    public int getValue() {
        return value;
    }

    public static NotificationState valueOf(int value) {
        return map.get(value);
    }

}
