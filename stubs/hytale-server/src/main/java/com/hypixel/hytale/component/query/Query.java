// Stand-in for the Hytale game server (not the real API): which entities a system sees, by the component
// types they carry.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.ComponentType;

import java.util.Set;

public interface Query<S> {
    boolean test(Set<ComponentType<S, ?>> types);

    @SafeVarargs
    static <S> Query<S> and(Query<S>... queries) {
        return types -> {
            for (Query<S> q : queries) if (!q.test(types)) return false;
            return true;
        };
    }
}
