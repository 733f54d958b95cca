/*
 * Wraps a physics rope with two recorded end attachments and a goal length for its first segment.
 * Changes made between ticks are stored and marked dirty, then pushed into the rope on the next
 * pre-physics tick, or immediately when the rope is already active. Joining the physics system
 * applies the goal and every attachment at once. The pre-physics step is skipped while either end
 * is missing or unloaded.
 */
package dev.belsatra.waterworks.physics;

import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class WaterworksLineStrand extends RopePhysicsObject {
    public static final double SEGMENT_LENGTH = 1.0;

    private final WaterworksLineKey key;
    /**
     * Keyed by end, so each end holds at most one attachment and a new one replaces the old.
     */
    private final Map<WaterworksLineAttachmentPoint, WaterworksLineAttachment> attachments =
            new EnumMap<>(WaterworksLineAttachmentPoint.class);

    /**
     * lastExtension holds the value last pushed to the rope, so prePhysicsTick calls
     * setFirstSegmentLength only when the goal changes.
     */
    private double extensionGoal = 1.0;
    private double lastExtension = 1.0;
    /**
     * Set when attachments or the point list change, and cleared once prePhysicsTick has reapplied
     * every attachment.
     */
    private boolean attachmentsDirty;

    public WaterworksLineStrand(WaterworksLineKey key, Collection<Vector3d> points, WaterworksLineKind kind) {
        super(points, kind.collisionRadius());
        this.key = key;
    }

    public WaterworksLineKey key() {
        return this.key;
    }

    public void setExtensionGoal(double extensionGoal) {
        // Keeps the goal in the same 0.05 to 1 range as the manager's length split, so the first
        // segment never vanishes or exceeds a full block.
        this.extensionGoal = Mth.clamp(extensionGoal, 0.05, 1.0);
    }

    public void setAttachment(ServerLevel level, WaterworksLineAttachment attachment) {
        this.attachments.put(attachment.point(), attachment);
        this.attachmentsDirty = true;
        // An inactive rope has no physics state yet; onAddition applies the stored attachments
        // later.
        if (this.isActive()) {
            this.applyAttachment(level, attachment);
        }
    }

    public boolean attachmentsLoaded(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }

        for (WaterworksLineAttachment attachment : this.attachments.values()) {
            UUID subLevelId = attachment.subLevelId();
            if (subLevelId != null && container.getSubLevel(subLevelId) == null) {
                return false;
            }

            BlockPos pos = attachment.blockPos();
            // Shifting block coordinates right by 4 gives chunk coordinates; an end in an unloaded
            // chunk counts as not loaded.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                return false;
            }
        }

        // Checked last, so a strand with only one recorded end reports false, and the manager's
        // tick drops it.
        return this.attachments.size() == 2;
    }

    public void prePhysicsTick(SubLevelPhysicsSystem physicsSystem) {
        ServerLevel level = physicsSystem.getLevel();
        if (!this.attachmentsLoaded(level)) {
            return;
        }

        if (!Mth.equal(this.extensionGoal, this.lastExtension)) {
            this.setFirstSegmentLength(this.extensionGoal);
            this.lastExtension = this.extensionGoal;
        }

        if (this.attachmentsDirty) {
            for (WaterworksLineAttachment attachment : this.attachments.values()) {
                this.applyAttachment(level, attachment);
            }
            this.attachmentsDirty = false;
        }
    }

    private void applyAttachment(ServerLevel level, WaterworksLineAttachment attachment) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        SubLevel subLevel = attachment.subLevelId() == null ? null : container.getSubLevel(attachment.subLevelId());
        // A null sub-level marks a world-fixed end and passes through; a sub-level that is not a
        // server sub-level is skipped.
        if (subLevel != null && !(subLevel instanceof ServerSubLevel)) {
            return;
        }

        RopeHandle.AttachmentPoint point = attachment.point() == WaterworksLineAttachmentPoint.END
                ? RopeHandle.AttachmentPoint.END
                : RopeHandle.AttachmentPoint.START;
        Vector3d localAttachment = new Vector3d(
                attachment.blockPos().getX() + attachment.xOffset(),
                attachment.blockPos().getY() + attachment.yOffset(),
                attachment.blockPos().getZ() + attachment.zOffset()
        );
        this.setAttachment(point, localAttachment, (ServerSubLevel) subLevel);
    }

    @Override
    public void onAddition(SubLevelPhysicsSystem physicsSystem) {
        super.onAddition(physicsSystem);
        // Pushes the stored goal and every attachment when the rope joins, which covers changes
        // made while it was inactive.
        this.setFirstSegmentLength(this.extensionGoal);
        for (WaterworksLineAttachment attachment : this.attachments.values()) {
            this.applyAttachment(physicsSystem.getLevel(), attachment);
        }
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
    }

    @Override
    public void onUnloaded(SubLevelHoldingChunkMap holdingChunkMap, ChunkPos chunkPos) {
        super.onUnloaded(holdingChunkMap, chunkPos);
    }

    /**
     * Changing the point list marks the attachments for reapplying on the next pre-physics tick.
     */
    @Override
    public void removeFirstPoint() {
        super.removeFirstPoint();
        this.attachmentsDirty = true;
    }

    @Override
    public void addPoint(Vector3dc position) {
        super.addPoint(position);
        this.attachmentsDirty = true;
    }
}
