/*
 * Server-ticked mine that detonates when a non-spectator player, or the bounding box of any live
 * sub-level, comes within a short radius of it. It only arms and checks while its own position
 * holds water, and it must first spend a set number of submerged ticks arming. Detonation causes a
 * TNT-style explosion at the block centre and then removes the mine block.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SeaMineBlockEntity extends BlockEntity {
    private static final double TRIGGER_RADIUS = 0.85D;
    private static final float EXPLOSION_POWER = 10.0F;
    private static final int ARMING_TICKS = 20;

    /**
     * Counts down only on submerged ticks. It is not written to NBT, so a reloaded mine arms again
     * from 20.
     */
    private int armTicks = ARMING_TICKS;

    public SeaMineBlockEntity(BlockPos pos, BlockState state) {
        super(WaterworksBlockEntities.SEA_MINE.get(), pos, state);
    }

    /**
     * Static entry point in the shape a block entity ticker expects, forwarding to the instance.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SeaMineBlockEntity seaMine) {
        seaMine.tickServer();
    }

    private void tickServer() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Out of water the mine neither makes progress arming nor triggers, and the countdown
        // pauses rather than resets.
        if (!serverLevel.getFluidState(worldPosition).is(FluidTags.WATER)) {
            return;
        }

        if (armTicks > 0) {
            armTicks--;
            return;
        }

        // The box is the block's own cube grown by 0.85 on every side, so it spans 2.7 blocks
        // across each axis.
        AABB triggerBox = new AABB(worldPosition).inflate(TRIGGER_RADIUS);
        // Players are checked first, and the scan over sub-levels runs only when no player is
        // found.
        if (isTriggeredByPlayers(serverLevel, triggerBox) || isTriggeredBySubLevels(serverLevel)) {
            explode(serverLevel);
        }
    }

    private boolean isTriggeredByPlayers(ServerLevel level, AABB triggerBox) {
        return !level.getEntitiesOfClass(Player.class, triggerBox, player -> !player.isSpectator()).isEmpty();
    }

    private boolean isTriggeredBySubLevels(ServerLevel level) {
        // With no sub-level container for this level, only players can set the mine off.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }

        Vec3 minePos = Vec3.atCenterOf(worldPosition);
        // Comparing squared distances avoids a square root; 0.85 squared is 0.7225.
        double triggerRadiusSq = TRIGGER_RADIUS * TRIGGER_RADIUS;

        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved()) {
                continue;
            }

            BoundingBox3dc bounds = subLevel.boundingBox();
            if (bounds == null) {
                continue;
            }

            // Measures from the mine's centre to the nearest point of the box. A box 0.8 blocks
            // away on one axis gives 0.64, which is within 0.7225, so the mine fires.
            if (distanceSquaredToBox(minePos, bounds) <= triggerRadiusSq) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds up the squared per-axis gaps outside the box, so any point inside the box gives 0.
     */
    private static double distanceSquaredToBox(Vec3 point, BoundingBox3dc box) {
        double dx = clampedDelta(point.x, box.minX(), box.maxX());
        double dy = clampedDelta(point.y, box.minY(), box.maxY());
        double dz = clampedDelta(point.z, box.minZ(), box.maxZ());
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * For example, a value of 5 against a range of 6 to 8 gives 1, and a value of 7 gives 0.
     */
    private static double clampedDelta(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0D;
    }

    private void explode(ServerLevel level) {
        Vec3 pos = Vec3.atCenterOf(worldPosition);
        // The explosion has no source entity, and the TNT interaction makes it break blocks the
        // way TNT does.
        level.explode(null, pos.x, pos.y, pos.z, EXPLOSION_POWER, Level.ExplosionInteraction.TNT);
        // Removing the block ensures the mine cannot tick and detonate again if the explosion left
        // it standing.
        level.removeBlock(worldPosition, false);
    }
}
