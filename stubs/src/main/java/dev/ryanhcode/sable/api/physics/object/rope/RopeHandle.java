// Stand-in for Sable's dev.ryanhcode.sable.api.physics.object.rope.RopeHandle: what can be done to a rope's ends.
package dev.ryanhcode.sable.api.physics.object.rope;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Vector3d;

public interface RopeHandle {
    /**
     * Fixes an end of the rope to a point: in the sub-level's plot frame when subLevel is given, in world
     * space when it is null.
     */
    void setAttachment(AttachmentPoint point, Vector3d position, ServerSubLevel subLevel);

    enum AttachmentPoint {
        START,
        END
    }
}
