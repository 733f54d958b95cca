// Stand-in for Sable's dev.ryanhcode.sable.api.SubLevelAssemblyHelper: gathers connected blocks and moves them
// into a new sub-level.
package dev.ryanhcode.sable.api;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Flood-fills from start across block faces to non-air blocks the predicate accepts. More than maxBlocks
     * blocks gives TOO_MANY_BLOCKS; an air start gives NO_BLOCKS.
     */
    public static GatherResult gatherConnectedBlocks(BlockPos start, ServerLevel level, int maxBlocks, ConnectionPredicate predicate) {
        BlockState startState = level.getBlockState(start);
        if (startState.isAir()) {
            return new GatherResult(GatherResult.State.NO_BLOCKS, Set.of(), null);
        }
        Set<BlockPos> blocks = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        BlockPos first = start.immutable();
        blocks.add(first);
        queue.add(first);
        BoundingBox3i box = new BoundingBox3i(first.getX(), first.getY(), first.getZ(), first.getX(), first.getY(), first.getZ());
        while (!queue.isEmpty()) {
            BlockPos from = queue.poll();
            BlockState fromState = level.getBlockState(from);
            for (Direction face : Direction.values()) {
                BlockPos to = from.relative(face);
                if (blocks.contains(to)) {
                    continue;
                }
                BlockState toState = level.getBlockState(to);
                if (toState.isAir() || !predicate.test(from, fromState, to, toState, face)) {
                    continue;
                }
                blocks.add(to);
                if (blocks.size() > maxBlocks) {
                    return new GatherResult(GatherResult.State.TOO_MANY_BLOCKS, Set.copyOf(blocks), box.include(to.getX(), to.getY(), to.getZ()));
                }
                box.include(to.getX(), to.getY(), to.getZ());
                queue.add(to);
            }
        }
        return new GatherResult(GatherResult.State.SUCCESS, blocks, box);
    }

    /**
     * Moves the blocks (states and block entity data) into a new sub-level's plot and clears them where they
     * were. The new sub-level's pose keeps them at the same world place: if the anchor lies in a sub-level's
     * plot, through that sub-level's pose. Answers null for no blocks or blocks that do not fit in a plot.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Set<BlockPos> blocks, BoundingBox3i boundingBox) {
        int plotBlocks = LevelPlot.SIZE_CHUNKS * 16;
        if (blocks.isEmpty() || boundingBox.maxX() - boundingBox.minX() >= plotBlocks || boundingBox.maxZ() - boundingBox.minZ() >= plotBlocks) {
            return null;
        }
        SubLevel source = Sable.HELPER.getContaining(level, anchor);
        Pose3dc sourcePose = source == null ? new Pose3d() : source.logicalPose();

        ServerSubLevelContainer container = ServerSubLevelContainer.getContainer(level);
        Vector3d anchorCenter = new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        ServerSubLevel subLevel = container.allocateSubLevel(sourcePose.transformPosition(new Vector3d(anchorCenter)),
                new Quaterniond(sourcePose.orientation()));
        LevelPlot plot = subLevel.getPlot();
        BlockPos center = plot.getCenterBlock(anchor.getY());
        subLevel.logicalPose().rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        BlockPos offset = center.subtract(anchor);

        Map<BlockPos, BlockState> states = new HashMap<>();
        Map<BlockPos, CompoundTag> blockEntityTags = new HashMap<>();
        for (BlockPos pos : blocks) {
            states.put(pos, level.getBlockState(pos));
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                blockEntityTags.put(pos, blockEntity.saveWithoutMetadata(HolderLookup.Provider.EMPTY));
            }
        }
        for (BlockPos pos : blocks) {
            BlockPos target = pos.offset(offset);
            BlockState state = states.get(pos);
            level.setBlock(target, state, Block.UPDATE_ALL);
            CompoundTag tag = blockEntityTags.get(pos);
            BlockEntity moved = tag == null ? null : level.getBlockEntity(target);
            if (moved != null) {
                moved.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
            }
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        for (BlockPos pos : blocks) {
            level.setBlock(pos, air, Block.UPDATE_ALL);
        }
        subLevel.updateLastPose();
        return subLevel;
    }

    /**
     * Gives the new sub-level the motion it had as part of the source: the source's angular velocity, and its
     * linear velocity plus the turning part (angular x offset between the two poses' positions).
     */
    public static void kickFromContainingSubLevel(ServerLevel level, SubLevelPhysicsSystem physicsSystem, PhysicsPipeline pipeline,
            ServerSubLevel subLevel, ServerSubLevel source) {
        if (source == null) {
            return;
        }
        Vector3d linear = pipeline.getLinearVelocity(source, new Vector3d());
        Vector3d angular = pipeline.getAngularVelocity(source, new Vector3d());
        Vector3d arm = new Vector3d(subLevel.logicalPose().position()).sub(source.logicalPose().position());
        linear.add(new Vector3d(angular).cross(arm));
        pipeline.setLinearVelocity(subLevel, linear);
        pipeline.setAngularVelocity(subLevel, angular);
    }

    /** Whether the flood fill may step from one block to its neighbour across the given face. */
    @FunctionalInterface
    public interface ConnectionPredicate {
        boolean test(BlockPos fromPos, BlockState fromState, BlockPos toPos, BlockState toState, Direction face);
    }

    /** For NO_BLOCKS, blocks is empty and boundingBox null. */
    public record GatherResult(State assemblyState, Set<BlockPos> blocks, BoundingBox3i boundingBox) {
        public enum State {
            SUCCESS,
            TOO_MANY_BLOCKS,
            NO_BLOCKS
        }
    }
}
