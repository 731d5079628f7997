/*
 * Maps the server's integer codes 1 through 6 to notification types.
 */
package com.almevo.orangemewatch.notification;

import java.util.HashMap;
import java.util.Map;

public enum NotificationType
{
    Live(1), General(2), Favorite(3), Replay(4), LiveGroup(5), ReplayGroup(6);

    private final int value;
    /**
     * Filled from values() in the static block, so valueOf(4) returns Replay and any code outside
     * 1 to 6 returns null.
     */
    private static Map<Integer, NotificationType> map = new HashMap<>();

    private NotificationType(int value) {
        this.value = value;
    }

    static {
        for (NotificationType type : NotificationType.values()) {
            map.put(type.value, type);
        }
    }

    public int getValue() {
        return value;
    }

    public static NotificationType valueOf(int value) {
        return map.get(value);
    }
}
