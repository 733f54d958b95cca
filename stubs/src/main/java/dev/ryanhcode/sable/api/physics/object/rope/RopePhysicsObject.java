// Stand-in for Sable's dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject: a rope as a chain of
// world-space points with a collision radius and two attachable ends. No rope physics is simulated: the points
// move only through the calls below (updatePose puts the attached ends on their attachments).
package dev.ryanhcode.sable.api.physics.object.rope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RopePhysicsObject implements RopeHandle {
    private final List<Vector3d> points = new ArrayList<>();
    private final double collisionRadius;
    private final Map<AttachmentPoint, Attachment> attachments = new EnumMap<>(AttachmentPoint.class);
    private double firstSegmentLength = Double.NaN;
    private SubLevelPhysicsSystem physicsSystem;

    public RopePhysicsObject(Collection<Vector3d> points, double collisionRadius) {
        for (Vector3d point : points) {
            this.points.add(new Vector3d(point));
        }
        this.collisionRadius = collisionRadius;
    }

    public List<Vector3d> getPoints() {
        return Collections.unmodifiableList(points);
    }

    /** Appends a point after the last one. */
    public void addPoint(Vector3dc position) {
        points.add(new Vector3d(position));
    }

    public void removeFirstPoint() {
        if (!points.isEmpty()) {
            points.removeFirst();
        }
    }

    /** The rest length of the segment between the first two points (NaN until set). */
    public void setFirstSegmentLength(double length) {
        this.firstSegmentLength = length;
    }

    @Override
    public void setAttachment(AttachmentPoint point, Vector3d position, ServerSubLevel subLevel) {
        attachments.put(point, new Attachment(new Vector3d(position), subLevel));
    }

    /** The attachment's point in world space, or null when that end is free. */
    public Vector3d getAttachmentWorldPosition(AttachmentPoint point) {
        Attachment attachment = attachments.get(point);
        if (attachment == null) {
            return null;
        }
        Vector3d world = new Vector3d(attachment.position());
        return attachment.subLevel() == null ? world : attachment.subLevel().logicalPose().transformPosition(world);
    }

    /** True while the rope is in a physics system. */
    public boolean isActive() {
        return physicsSystem != null;
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physicsSystem;
    }

    /** Moves the first and last points onto their attachments, if set. */
    public void updatePose() {
        if (points.isEmpty()) {
            return;
        }
        Vector3d start = getAttachmentWorldPosition(AttachmentPoint.START);
        if (start != null) {
            points.getFirst().set(start);
        }
        Vector3d end = getAttachmentWorldPosition(AttachmentPoint.END);
        if (end != null) {
            points.getLast().set(end);
        }
    }

    /** Called by the physics system when the rope is added to it. */
    public void onAddition(SubLevelPhysicsSystem physicsSystem) {
        this.physicsSystem = physicsSystem;
    }

    /** Called by the physics system when the rope is removed from it. */
    public void onRemoved() {
        this.physicsSystem = null;
    }

    /** Called when the chunk holding the rope unloads; the rope leaves physics. */
    public void onUnloaded(SubLevelHoldingChunkMap holdingChunkMap, ChunkPos chunkPos) {
        this.physicsSystem = null;
    }

    /** An end's attachment point: plot frame of subLevel, or world space when subLevel is null. */
    public record Attachment(Vector3d position, ServerSubLevel subLevel) {
    }
}
