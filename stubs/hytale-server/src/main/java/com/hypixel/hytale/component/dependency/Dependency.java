// Stand-in for the Hytale game server (not the real API): an ordering constraint of a system.
package com.hypixel.hytale.component.dependency;

public interface Dependency<S> { }
