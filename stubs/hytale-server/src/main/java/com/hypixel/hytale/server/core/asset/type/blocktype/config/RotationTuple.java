// Stand-in for the Hytale game server (not the real API): a block rotation, index 0 to 3 quarter turns of yaw.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import org.joml.Vector3d;

public class RotationTuple {
    private static final RotationTuple[] ALL = {
            new RotationTuple(0), new RotationTuple(1), new RotationTuple(2), new RotationTuple(3)};
    public static final RotationTuple NONE = ALL[0];

    private final int quarterTurns;

    private RotationTuple(int quarterTurns) { this.quarterTurns = quarterTurns; }

    public static RotationTuple get(int index) { return index >= 0 && index < ALL.length ? ALL[index] : null; }

    /** turns the vector about the y axis, (0, 0, 1) to (1, 0, 0) for one quarter turn */
    public void applyRotationTo(Vector3d v) {
        for (int i = 0; i < quarterTurns; i++) v.set(v.z, v.y, -v.x);
    }
}
