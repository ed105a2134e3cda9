// Stand-in for the Hytale game server (not the real API): a position in the world.
package com.hypixel.hytale.protocol;

public class Position {
    public double x, y, z;

    public Position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
