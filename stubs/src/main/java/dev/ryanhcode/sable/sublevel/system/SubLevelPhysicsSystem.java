// Stand-in for Sable's dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem: one per server level; holds the
// pipeline (sub-level velocities), the chunk ticket manager and the physics objects (ropes) added to it.
package dev.ryanhcode.sable.sublevel.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem {
    private static final Map<ServerLevel, SubLevelPhysicsSystem> SYSTEMS = new WeakHashMap<>();

    private final ServerLevel level;
    private final PhysicsPipeline pipeline = new PhysicsPipeline();
    private final PhysicsChunkTicketManager ticketManager = new PhysicsChunkTicketManager();
    private final List<RopePhysicsObject> objects = new ArrayList<>();

    private SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public static SubLevelPhysicsSystem get(ServerLevel level) {
        synchronized (SYSTEMS) {
            return SYSTEMS.computeIfAbsent(level, SubLevelPhysicsSystem::new);
        }
    }

    public ServerLevel getLevel() {
        return level;
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    public PhysicsChunkTicketManager getTicketManager() {
        return ticketManager;
    }

    public void addObject(RopePhysicsObject object) {
        if (!objects.contains(object)) {
            objects.add(object);
            object.onAddition(this);
        }
    }

    public void removeObject(RopePhysicsObject object) {
        if (objects.remove(object)) {
            object.onRemoved();
        }
    }

    public List<RopePhysicsObject> getObjects() {
        return Collections.unmodifiableList(objects);
    }
}
