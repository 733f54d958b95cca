/*
 * Converts block positions, facings and water depth into world-space readings for blocks that may
 * sit on a Sable sub-level. Each public method first looks up the sub-level containing the block,
 * then applies that sub-level's logical pose to the block centre or to a unit facing vector. If no
 * sub-level is found, coordinates and directions pass through unchanged. The depth methods sound
 * straight down the world column under the resulting point.
 */
package dev.belsatra.waterworks.util;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public final class NavigationSensor {

    /**
     * Upper bound, in blocks, on any depth these methods report.
     */
    private static final int MAX_SOUNDING_DEPTH = 384;

    private NavigationSensor() {
    }

    /**
     * Takes the block centre, e.g. (3, 64, -2) becomes (3.5, 64.5, -1.5), and moves it through the
     * containing sub-level's full pose (rotation and translation) when one exists.
     */
    public static Vector3d worldPosition(final Level level, final BlockPos pos) {
        final Vector3d point = new Vector3d(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        final SubLevel subLevel = findContainingSubLevel(level, pos);
        if (subLevel != null) {
            subLevel.logicalPose().transformPosition(point);
        }
        return point;
    }

    public static BlockPos worldBlockPos(final Level level, final BlockPos pos) {
        final Vector3d world = worldPosition(level, pos);
        return BlockPos.containing(world.x, world.y, world.z);
    }

    /**
     * Returns 0 for north (-Z), 90 for east, 180 for south and 270 for west. The block's own
     * FACING property wins over fallbackFacing, which itself falls back to NORTH. Example: facing
     * EAST gives forward (1,0,0), and atan2(1, -0) is 90.
     */
    public static float headingDegrees(final Level level, final BlockPos pos, final Direction fallbackFacing) {
        Direction facing = fallbackFacing == null ? Direction.NORTH : fallbackFacing;
        if (level != null && pos != null) {
            final BlockState state = level.getBlockState(pos);
            if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = state.getValue(HorizontalDirectionalBlock.FACING);
            }
        }

        final Vector3d forward = vectorFromDirection(facing);
        final SubLevel subLevel = findContainingSubLevel(level, pos);
        if (subLevel != null) {
            // Only the orientation is applied, because a direction vector must not pick up the
            // pose's translation.
            subLevel.logicalPose().orientation().transform(forward);
        }
        return normalizeDegrees((float) Math.toDegrees(Math.atan2(forward.x, -forward.z)));
    }

    public static Vector3d rightVector(final Level level, final BlockPos pos, final Direction fallbackFacing) {
        Direction facing = fallbackFacing == null ? Direction.NORTH : fallbackFacing;
        if (level != null && pos != null) {
            final BlockState state = level.getBlockState(pos);
            if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
                facing = state.getValue(HorizontalDirectionalBlock.FACING);
            }
        }

        // Clockwise of the facing is the block's right side, e.g. NORTH becomes EAST, which is
        // (1,0,0).
        final Vector3d right = vectorFromDirection(facing.getClockWise());
        final SubLevel subLevel = findContainingSubLevel(level, pos);
        if (subLevel != null) {
            subLevel.logicalPose().orientation().transform(right);
        }
        // Flattens the vector to the horizontal plane. If rotation has tipped it nearly vertical,
        // its squared length drops to 1e-6 or below and +X is used instead of normalizing a
        // near-zero vector.
        right.y = 0.0D;
        if (right.lengthSquared() <= 1.0E-6D) {
            return new Vector3d(1.0D, 0.0D, 0.0D);
        }
        return right.normalize();
    }

    public static int depthBelow(final Level level, final BlockPos pos) {
        final Vector3d world = worldPosition(level, pos);
        return depthBelowWorld(level, world.x, world.y, world.z);
    }

    public static int depthBelowWorld(final Level level, final double worldX, final double worldY, final double worldZ) {
        if (level == null) {
            return 0;
        }

        final int x = Mth.floor(worldX);
        final int z = Mth.floor(worldZ);
        final int minY = level.getMinBuildHeight();
        // Clamps Y into the build range so the column scan never starts outside the world.
        int startY = Mth.floor(Math.min(Math.max(worldY, minY), level.getMaxBuildHeight() - 1));
        final int seaY = level.getSeaLevel();

        // Positions well above sea level start the sounding at sea level instead.
        if (startY > seaY + 4) {
            startY = seaY;
        }

        final int firstWaterY = findFirstWaterY(level, x, z, startY, minY);
        // With no water in the column, depth is measured from the clamped start height instead.
        final int soundingStartY = firstWaterY >= minY ? firstWaterY : startY;
        final int bottomY = findBottomY(level, x, z, soundingStartY, minY);
        if (bottomY < minY) {
            // Nothing solid down to the world floor, so the depth runs to the bottom of the build
            // range, still capped.
            return Math.min(MAX_SOUNDING_DEPTH, soundingStartY - minY);
        }
        // Example: water first found at y=62 and the first solid block at y=40 give a depth of 22.
        return Mth.clamp(soundingStartY - bottomY, 0, MAX_SOUNDING_DEPTH);
    }

    private static int findFirstWaterY(final Level level, final int x, final int z, final int startY, final int minY) {
        for (int y = startY; y >= minY; y--) {
            if (level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) {
                return y;
            }
        }
        return minY - 1;
    }

    private static int findBottomY(final Level level, final int x, final int z, final int startY, final int minY) {
        for (int y = startY; y >= minY; y--) {
            final BlockPos cursor = new BlockPos(x, y, z);
            final BlockState state = level.getBlockState(cursor);
            // Any block that is neither air nor water ends the scan, so lava or other fluids count
            // as the bottom.
            if (!state.isAir() && !level.getFluidState(cursor).is(FluidTags.WATER)) {
                return y;
            }
        }
        return minY - 1;
    }

    private static SubLevel findContainingSubLevel(final Level level, final BlockPos pos) {
        // Only server levels are searched, so on a client every position is treated as not being
        // on a sub-level.
        if (!(level instanceof ServerLevel serverLevel) || pos == null) {
            return null;
        }

        // Any Throwable from the helper is swallowed so the bounding-box scan below can still find
        // the sub-level.
        try {
            final SubLevel subLevel = Sable.HELPER.getContaining(serverLevel, pos);
            if (subLevel != null && !subLevel.isRemoved()) {
                return subLevel;
            }
        } catch (final Throwable ignored) {
            // Fall back to a bounding-box scan.
        }

        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }

        final double x = pos.getX() + 0.5D;
        final double y = pos.getY() + 0.5D;
        final double z = pos.getZ() + 0.5D;
        // Returns the first live sub-level whose bounding box contains the block centre.
        // Overlapping boxes resolve in iteration order.
        for (final SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel != null && !subLevel.isRemoved() && subLevel.boundingBox() != null && subLevel.boundingBox().contains(x, y, z)) {
                return subLevel;
            }
        }
        return null;
    }

    private static Vector3d vectorFromDirection(final Direction direction) {
        return switch (direction) {
            case EAST -> new Vector3d(1.0D, 0.0D, 0.0D);
            case SOUTH -> new Vector3d(0.0D, 0.0D, 1.0D);
            case WEST -> new Vector3d(-1.0D, 0.0D, 0.0D);
            default -> new Vector3d(0.0D, 0.0D, -1.0D);
        };
    }

    private static float normalizeDegrees(final float degrees) {
        // wrapDegrees yields a value in [-180, 180). Adding 360 and taking the remainder maps it
        // to [0, 360), e.g. -90 becomes 270.
        return (Mth.wrapDegrees(degrees) + 360.0F) % 360.0F;
    }
}
