// Stand-in for the Hytale game server (not the real API): a system that sees the entities its query matches.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

public interface QuerySystem<S> {
    Query<S> getQuery();
}
