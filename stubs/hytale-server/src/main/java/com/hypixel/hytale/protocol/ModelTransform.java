// Stand-in for the Hytale game server (not the real API): where an entity stands and where it looks.
package com.hypixel.hytale.protocol;

public class ModelTransform {
    public Position position;
    public Direction bodyOrientation, lookOrientation;

    public ModelTransform(Position position, Direction bodyOrientation, Direction lookOrientation) {
        this.position = position;
        this.bodyOrientation = bodyOrientation;
        this.lookOrientation = lookOrientation;
    }
}
