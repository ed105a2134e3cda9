// Stand-in for the Hytale game server (not the real API): the listeners of the server's global events.
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventRegistry {
    private final List<Listener<?>> listeners = new ArrayList<>();

    private record Listener<E>(Class<E> type, Consumer<? super E> consumer) {
        void offer(Object event) {
            if (type.isInstance(event)) consumer.accept(type.cast(event));
        }
    }

    public <E> void register(Class<E> type, Consumer<? super E> consumer) { listeners.add(new Listener<>(type, consumer)); }

    public void dispatch(Object event) {
        for (Listener<?> l : listeners) l.offer(event);
    }
}
