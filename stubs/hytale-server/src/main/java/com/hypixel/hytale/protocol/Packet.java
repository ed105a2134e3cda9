// Stand-in for the Hytale game server (not the real API): a packet; its size is computed from its content
// as a plain binary form would take it (numbers at their width, strings and arrays with a length).
package com.hypixel.hytale.protocol;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

public abstract class Packet implements ToClientPacket {

    public int computeSize() { return sizeOf(this); }

    private static int sizeOf(Object o) {
        if (o == null) return 1;
        if (o instanceof byte[] b) return 4 + b.length;
        if (o instanceof int[] a) return 4 + 4 * a.length;
        if (o instanceof Object[] a) {
            int n = 4;
            for (Object e : a) n += sizeOf(e);
            return n;
        }
        if (o instanceof String s) return 4 + s.getBytes(StandardCharsets.UTF_8).length;
        if (o instanceof Integer || o instanceof Float) return 4;
        if (o instanceof Long || o instanceof Double) return 8;
        if (o instanceof Boolean || o instanceof Byte || o instanceof Enum) return 1;
        int n = 1;   // presence byte of a nested object
        try {
            for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    n += sizeOf(f.get(o));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return n;
    }
}
