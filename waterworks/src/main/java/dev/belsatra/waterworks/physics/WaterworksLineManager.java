/*
 * Keeps, for each server level, the rope physics strands for mooring ropes and anchor chains,
 * keyed by their two end blocks and their kind. Callers invoke the ensure methods whenever a line
 * should exist: the first call builds the strand with a sagging initial shape, and later calls
 * only refresh its length goal and attachments. A strand joins the physics system once both ends
 * are loaded. The removal paths take a strand out of the physics system and out of the map
 * together. On each physics tick, strands whose ends have unloaded are dropped and the tick is
 * forwarded to the rest, so a later ensure call rebuilds a dropped line.
 */
package dev.belsatra.waterworks.physics;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class WaterworksLineManager {
    /**
     * One manager per level; weak keys let a manager and its strands be collected once nothing
     * else references the level.
     */
    private static final Map<ServerLevel, WaterworksLineManager> MANAGERS = new WeakHashMap<>();

    /**
     * At most one strand per key; a strand can sit here without being simulated until addIfReady
     * adds it to the physics system.
     */
    private final Map<WaterworksLineKey, WaterworksLineStrand> strands = new HashMap<>();

    private WaterworksLineManager() {
    }

    /**
     * Creates the level's manager lazily on first use.
     */
    public static WaterworksLineManager get(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, ignored -> new WaterworksLineManager());
    }

    /**
     * Repeated calls for the same bollard and cleat reuse the stored strand; only the first call
     * builds its points.
     */
    public void ensureMooringLine(
            ServerLevel level,
            BlockPos bollardPos,
            BlockPos cleatPos,
            double retraction
    ) {
        WaterworksLineKey key = new WaterworksLineKey(bollardPos, cleatPos, WaterworksLineKind.MOORING_ROPE);
        Vec3 start = MooringLineSystem.getBollardAttachmentWorldPosition(level, bollardPos);
        Vec3 end = MooringLineSystem.getCleatAttachmentWorldPosition(level, cleatPos);
        if (!isFinite(start) || !isFinite(end)) {
            remove(level, key);
            return;
        }

        double distance = start.distanceTo(end);
        if (distance <= 1.0E-5) {
            remove(level, key);
            return;
        }

        // Retraction shortens the rope below the straight distance but never under 0.1, e.g.
        // distance 5.3 with retraction 1.0 gives 4.3. The initial shape still spans at least the
        // full distance, because createStrand takes the larger value.
        double desiredLength = Math.max(0.1, distance - retraction);
        // The factory runs only for a new key, so a changed length on later calls reaches the rope
        // through the extension goal alone, not through its point count.
        WaterworksLineStrand strand = strands.computeIfAbsent(
                key,
                ignored -> createStrand(level, key, start, end, desiredLength)
        );
        // Runs for existing strands too, so each call pushes the current fractional length, e.g.
        // 4.3 gives 0.3.
        strand.setExtensionGoal(extensionFor(desiredLength));
        // Attachments are recorded before addIfReady, because addition requires both ends to be
        // present and loaded.
        updateAttachments(level, strand, bollardPos, cleatPos);
        addIfReady(level, strand);
    }

    /**
     * Runs a chain from a point above the anchor block to a free point in the world, keeping at
     * most one chain per anchor.
     */
    public void ensureAnchorChain(
            ServerLevel level,
            BlockPos anchorPos,
            double anchorYOffset,
            Vec3 targetPoint,
            double cableLength
    ) {
        if (!isFinite(targetPoint) || cableLength <= 0.0 || !Double.isFinite(cableLength)) {
            removeAnchorChain(level, anchorPos);
            return;
        }

        // The target block is part of the key, so a target that moves into another block maps to a
        // different key and strand, and the anchor's old strand is dropped.
        BlockPos targetPos = BlockPos.containing(targetPoint);
        WaterworksLineKey key = new WaterworksLineKey(anchorPos, targetPos, WaterworksLineKind.ANCHOR_CHAIN);
        // A key that is not stored means the target block changed, so any other chain of this
        // anchor is removed before the new one is built.
        if (!strands.containsKey(key)) {
            removeAnchorChain(level, anchorPos);
        }
        // The anchor may sit inside a sub-level; projecting gives its world position for measuring
        // the distance and shaping the strand.
        Vec3 start = Sable.HELPER.projectOutOfSubLevel(
                level,
                new Vec3(anchorPos.getX() + 0.5, anchorPos.getY() + anchorYOffset, anchorPos.getZ() + 0.5)
        );
        if (!isFinite(start)) {
            remove(level, key);
            return;
        }

        double distance = start.distanceTo(targetPoint);
        // The chain is never shorter than the straight gap, so a cable shorter than the gap spans
        // it taut instead of being rejected.
        double desiredLength = Math.max(distance, cableLength);
        if (!Double.isFinite(desiredLength) || desiredLength <= 1.0E-5 || distance <= 1.0E-5) {
            remove(level, key);
            return;
        }

        WaterworksLineStrand strand = strands.computeIfAbsent(
                key,
                ignored -> createStrand(level, key, start, targetPoint, desiredLength)
        );
        strand.setExtensionGoal(extensionFor(desiredLength));
        updateAnchorAttachments(level, strand, anchorPos, anchorYOffset, targetPos, targetPoint);
        addIfReady(level, strand);
    }

    public void removeAnchorChain(ServerLevel level, BlockPos anchorPos) {
        // Removing through the iterator lets the map change during the scan; each strand leaves
        // the physics system before its entry is dropped.
        Iterator<Map.Entry<WaterworksLineKey, WaterworksLineStrand>> iterator = strands.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WaterworksLineKey, WaterworksLineStrand> entry = iterator.next();
            WaterworksLineKey key = entry.getKey();
            if (key.kind() == WaterworksLineKind.ANCHOR_CHAIN && key.owner().equals(anchorPos)) {
                remove(level, entry.getValue());
                iterator.remove();
            }
        }
    }

    /**
     * Drops this bollard's mooring ropes whose cleat is not in the set. An empty set removes all
     * of them, and ropes of other bollards and anchor chains are left alone.
     */
    public void retainMooringLinesFor(ServerLevel level, BlockPos bollardPos, Set<BlockPos> cleats) {
        Set<WaterworksLineKey> wanted = new HashSet<>();
        for (BlockPos cleat : cleats) {
            wanted.add(new WaterworksLineKey(bollardPos, cleat, WaterworksLineKind.MOORING_ROPE));
        }

        Iterator<Map.Entry<WaterworksLineKey, WaterworksLineStrand>> iterator = strands.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<WaterworksLineKey, WaterworksLineStrand> entry = iterator.next();
            WaterworksLineKey key = entry.getKey();
            if (key.kind() != WaterworksLineKind.MOORING_ROPE || !key.owner().equals(bollardPos) || wanted.contains(key)) {
                continue;
            }
            remove(level, entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Unlike the private overload, this also drops the map entry; an unknown key does nothing.
     */
    public void remove(ServerLevel level, WaterworksLineKey key) {
        WaterworksLineStrand strand = strands.remove(key);
        if (strand != null) {
            remove(level, strand);
        }
    }

    public void prePhysicsTick(SubLevelPhysicsSystem physicsSystem) {
        ServerLevel level = physicsSystem.getLevel();
        Iterator<Map.Entry<WaterworksLineKey, WaterworksLineStrand>> iterator = strands.entrySet().iterator();
        while (iterator.hasNext()) {
            WaterworksLineStrand strand = iterator.next().getValue();

            // A strand with an unloaded end leaves both the physics system and the map, and the
            // next ensure call for that line builds a fresh one.
            if (!strand.attachmentsLoaded(level)) {
                remove(level, strand);
                iterator.remove();
                continue;
            }

            strand.prePhysicsTick(physicsSystem);
        }
    }

    private static WaterworksLineStrand createStrand(
            ServerLevel level,
            WaterworksLineKey key,
            Vec3 start,
            Vec3 end,
            double desiredLength
    ) {
        double distance = start.distanceTo(end);
        // Both callers reject these cases first, so reaching the throw means that precondition was
        // broken.
        if (!Double.isFinite(distance) || distance <= 1.0E-5 || !Double.isFinite(desiredLength)) {
            throw new IllegalArgumentException("Invalid Waterworks line endpoints for " + key);
        }

        // Segments are one block long except the first, which takes the fractional remainder. E.g.
        // distance 3 and desired length 4.3 give five loop points at progress 0.3, 1.3, 2.3, 3 and
        // 3 after the start point. Progress is capped at the distance, so points past the straight
        // gap collapse onto the end.
        double simulatedLength = Math.max(distance, desiredLength);
        int fullSegments = Mth.floor(simulatedLength);
        int points = Math.max(1, fullSegments + 1);
        double shortSegmentLength = simulatedLength - fullSegments;

        Vec3 direction = end.subtract(start).normalize();
        ObjectArrayList<Vector3d> pointList = new ObjectArrayList<>();
        pointList.add(toJoml(start));

        for (int i = 0; i < points; i++) {
            double progress = Math.min(distance, i + shortSegmentLength);
            Vec3 point = start.add(direction.scale(progress));
            if (simulatedLength > distance && distance > 1.0E-5) {
                // Sag slack lines downwards along a sine arc, capped at 4 blocks
                double t = progress / distance;
                // In the 4.3 over 3 example the depth is min(4, 1.3 × 0.35) = 0.455, deepest at
                // mid-span and near zero at both ends, where the sine vanishes.
                double sag = Math.sin(Math.PI * t) * Math.min(4.0, (simulatedLength - distance) * 0.35);
                point = point.subtract(0.0, sag, 0.0);
            }
            pointList.add(toJoml(point));
        }

        WaterworksLineStrand strand = new WaterworksLineStrand(key, pointList, key.kind());
        // The ensure callers then overwrite this with the goal for their own desired length.
        strand.setExtensionGoal(extensionFor(simulatedLength));
        return strand;
    }

    private static void updateAttachments(
            ServerLevel level,
            WaterworksLineStrand strand,
            BlockPos bollardPos,
            BlockPos cleatPos
    ) {
        // A null sub-level id marks an end fixed in the world rather than riding a sub-level.
        SubLevel bollardSubLevel = Sable.HELPER.getContaining(level, bollardPos);
        SubLevel cleatSubLevel = Sable.HELPER.getContaining(level, cleatPos);

        strand.setAttachment(level, new WaterworksLineAttachment(
                WaterworksLineAttachmentPoint.START,
                bollardSubLevel == null ? null : bollardSubLevel.getUniqueId(),
                bollardPos,
                0.5,
                0.875,
                0.5
        ));
        strand.setAttachment(level, new WaterworksLineAttachment(
                WaterworksLineAttachmentPoint.END,
                cleatSubLevel == null ? null : cleatSubLevel.getUniqueId(),
                cleatPos,
                0.5,
                MooringLineSystem.getCleatAttachmentYOffset(level, cleatPos),
                0.5
        ));
    }

    private static void updateAnchorAttachments(
            ServerLevel level,
            WaterworksLineStrand strand,
            BlockPos anchorPos,
            double anchorYOffset,
            BlockPos targetPos,
            Vec3 targetPoint
    ) {
        // The end offsets are the target point's position inside its block, so block plus offset
        // rebuilds the point. E.g. (10.25, 64.7, -3.4) gives block (10, 64, -4) and offsets (0.25,
        // 0.7, 0.6); the end always has a null sub-level.
        SubLevel anchorSubLevel = Sable.HELPER.getContaining(level, anchorPos);
        strand.setAttachment(level, new WaterworksLineAttachment(
                WaterworksLineAttachmentPoint.START,
                anchorSubLevel == null ? null : anchorSubLevel.getUniqueId(),
                anchorPos,
                0.5,
                anchorYOffset,
                0.5
        ));
        strand.setAttachment(level, new WaterworksLineAttachment(
                WaterworksLineAttachmentPoint.END,
                null,
                targetPos,
                targetPoint.x - targetPos.getX(),
                targetPoint.y - targetPos.getY(),
                targetPoint.z - targetPos.getZ()
        ));
    }

    private void addIfReady(ServerLevel level, WaterworksLineStrand strand) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        SubLevelPhysicsSystem physicsSystem = container.physicsSystem();
        // A strand is added only when both ends are loaded and the ticket manager would keep it
        // loaded; otherwise a later ensure call tries again. An already active strand just has its
        // pose updated.
        if (!strand.isActive()
                && strand.attachmentsLoaded(level)
                && physicsSystem.getTicketManager().wouldBeLoaded(level, strand)) {
            physicsSystem.addObject(strand);
        }

        if (strand.isActive()) {
            strand.updatePose();
        }
    }

    private static double extensionFor(double lineLength) {
        // Fractional part of the length, clamped to 0.05 through 1, so a whole length like 4.0
        // gives 0.05, not 0.
        double fullSegments = Math.floor(lineLength);
        return Mth.clamp(lineLength - fullSegments, 0.05, 1.0);
    }

    private static Vector3d toJoml(Vec3 vec) {
        return new Vector3d(vec.x, vec.y, vec.z);
    }

    public static boolean isFinite(Vec3 vec) {
        // Null counts as not finite, so lookup results can be passed straight in.
        return vec != null && Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    /**
     * Leaves the map untouched; callers drop the entry themselves. An inactive strand was never
     * added, so nothing is removed from physics.
     */
    private static void remove(ServerLevel level, WaterworksLineStrand strand) {
        if (!strand.isActive()) {
            return;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            container.physicsSystem().removeObject(strand);
        }
    }
}
