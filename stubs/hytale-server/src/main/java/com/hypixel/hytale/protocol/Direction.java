// Stand-in for the Hytale game server (not the real API): yaw, pitch and roll in radians.
package com.hypixel.hytale.protocol;

public class Direction {
    public float yaw, pitch, roll;

    public Direction(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }
}
