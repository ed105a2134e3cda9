// Stand-in for the Hytale game server (not the real API): one component of an entity update.
package com.hypixel.hytale.protocol;

public abstract class ComponentUpdate { }
