// Stand-in for Sable's dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager: says whether a
// physics object lies in loaded chunks.
package dev.ryanhcode.sable.sublevel.system.ticket;

import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class PhysicsChunkTicketManager {
    /** True when every point of the rope lies in a chunk the level has loaded. */
    public boolean wouldBeLoaded(ServerLevel level, RopePhysicsObject object) {
        for (Vector3d point : object.getPoints()) {
            if (!level.hasChunk((int) Math.floor(point.x) >> 4, (int) Math.floor(point.z) >> 4)) {
                return false;
            }
        }
        return true;
    }
}
