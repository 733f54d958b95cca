/*
 * Keeps a bollard's mooring lines in step with the cleats it lists as connections. tickBollard
 * drops any connection whose block is no longer a small or big cleat, or whose attachment points
 * are more than 24 blocks apart. For each remaining cleat it asks WaterworksLineManager to ensure
 * a line using the bollard's rope retraction, then passes the kept set to the manager. Attachment
 * points are block centres raised by a per-block Y offset and projected by Sable out of any
 * sub-level before distances are measured. findLinkedBollard does the reverse lookup, scanning the
 * area around a cleat for a bollard that lists it.
 */
package dev.belsatra.waterworks.physics;

import dev.belsatra.waterworks.content.MooringBollardBlockEntity;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.ryanhcode.sable.Sable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class MooringLineSystem {
    public static final double BOLLARD_ATTACHMENT_Y = 0.875;
    private static final double MAX_LINE_LENGTH = 24.0;
    private static final int SEARCH_RADIUS = 24;
    private static final int SEARCH_VERTICAL = 8;

    private MooringLineSystem() {}

    /**
     * The manager's last call receives only the cleats kept in this pass, so any connection
     * removed above is left out of that set.
     */
    public static void tickBollard(ServerLevel level, MooringBollardBlockEntity bollard) {
        bollard.pruneMissingConnections();
        List<BlockPos> cleatConnections = bollard.getCleatConnections();
        Set<BlockPos> retained = new HashSet<>();
        for (BlockPos cleatPos : cleatConnections) {
            if (!isCleat(level, cleatPos)) {
                bollard.removeConnection(cleatPos);
                continue;
            }
            // Example: a bollard at (0,64,0) attaches at y 64.875 and a small cleat at (20,64,0)
            // at y 64.42, so the distance is about 20.005 and the connection is kept.
            if (!isWithinRange(level, bollard.getBlockPos(), cleatPos)) {
                bollard.removeConnection(cleatPos);
                continue;
            }
            retained.add(cleatPos);
            WaterworksLineManager.get(level).ensureMooringLine(level, bollard.getBlockPos(), cleatPos, bollard.getRopeRetraction(cleatPos));
        }

        WaterworksLineManager.get(level).retainMooringLinesFor(level, bollard.getBlockPos(), retained);
    }

    public static MooringBollardBlockEntity getBollard(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MooringBollardBlockEntity bollard ? bollard : null;
    }

    public static boolean isCleat(Level level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        return block == WaterworksBlocks.SMALL_CLEAT.get() || block == WaterworksBlocks.BIG_CLEAT.get();
    }

    public static boolean isWithinRange(Level level, BlockPos bollardPos, BlockPos cleatPos) {
        Vec3 bollard = getBollardAttachmentWorldPosition(level, bollardPos);
        Vec3 cleat = getCleatAttachmentWorldPosition(level, cleatPos);
        // A non-finite coordinate on either end counts as out of range, so the connection is
        // removed.
        return WaterworksLineManager.isFinite(bollard)
                && WaterworksLineManager.isFinite(cleat)
                && bollard.distanceTo(cleat) <= MAX_LINE_LENGTH;
    }

    /**
     * Scans a 49×17×49 box (40,817 positions) around the cleat and returns the first bollard in
     * iteration order that lists the cleat. A null ignoredBollard skips nothing, and null is
     * returned when no bollard matches.
     */
    public static BlockPos findLinkedBollard(Level level, BlockPos cleatPos, BlockPos ignoredBollard) {
        for (BlockPos scanPos : BlockPos.betweenClosed(
                cleatPos.offset(-SEARCH_RADIUS, -SEARCH_VERTICAL, -SEARCH_RADIUS),
                cleatPos.offset(SEARCH_RADIUS, SEARCH_VERTICAL, SEARCH_RADIUS)
        )) {
            if (ignoredBollard != null && scanPos.equals(ignoredBollard)) {
                continue;
            }
            MooringBollardBlockEntity bollard = getBollard(level, scanPos);
            if (bollard != null && bollard.hasConnection(cleatPos)) {
                // betweenClosed reuses one mutable position while iterating, so an immutable copy
                // is returned.
                return scanPos.immutable();
            }
        }

        return null;
    }

    public static Vec3 getBollardAttachmentWorldPosition(Level level, BlockPos bollardPos) {
        return getAttachmentWorldPosition(level, bollardPos, BOLLARD_ATTACHMENT_Y);
    }

    public static Vec3 getCleatAttachmentWorldPosition(Level level, BlockPos cleatPos) {
        return getAttachmentWorldPosition(level, cleatPos, getCleatAttachmentYOffset(level, cleatPos));
    }

    public static double getCleatAttachmentYOffset(Level level, BlockPos cleatPos) {
        // Big cleats attach higher, at 0.95. Every other block, small cleats included, uses 0.42.
        return level.getBlockState(cleatPos).is(WaterworksBlocks.BIG_CLEAT.get()) ? 0.95 : 0.42;
    }

    private static Vec3 getAttachmentWorldPosition(Level level, BlockPos pos, double yOffset) {
        return Sable.HELPER.projectOutOfSubLevel(level, new Vec3(pos.getX() + 0.5, pos.getY() + yOffset, pos.getZ() + 0.5));
    }
}
