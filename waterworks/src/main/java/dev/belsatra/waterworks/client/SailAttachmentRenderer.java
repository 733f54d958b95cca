/*
 * Draws every rigged sail stored on a sail attachment block, animating each one from the local
 * wind and the helm's visual controls. For each sail, render turns its block points into centred
 * local vectors, derives a heading from the first edge, and combines wind angle, wind speed and
 * hoist into a force. It then passes smoothed boom, hoist and maneuver values to SailRenderer.
 * Those smoothed values live in the static VISUALS map shared by all instances, keyed by block,
 * sail index and point layout; pruneVisuals drops stale keys at most once per game tick, before
 * any lookup in that call.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belsatra.waterworks.content.SailAttachmentBlockEntity;
import dev.belsatra.waterworks.physics.wind_sails.OverworldWindModel;
import dev.belsatra.waterworks.physics.wind_sails.Sail;
import dev.belsatra.waterworks.physics.wind_sails.SailType;
import dev.belsatra.waterworks.physics.wind_sails.Wind;
import dev.belsatra.waterworks.physics.wind_sails.client.SailRenderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SailAttachmentRenderer implements BlockEntityRenderer<SailAttachmentBlockEntity> {

    public SailAttachmentRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(
            SailAttachmentBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        Level level = blockEntity.getLevel();
        if (level == null || blockEntity.getSails().isEmpty()) {
            return;
        }
        // Because this comes after the early return, stale entries are cleared only while some
        // attachment that has sails is being rendered.
        pruneVisuals(level);

        Wind wind =
                new OverworldWindModel(level).getWind(
                        blockEntity.getBlockPos()
                );

        // A NaN or infinite wind angle or speed skips every sail on this block, not just one.
        if (!Float.isFinite(wind.angle)
                || !Float.isFinite(wind.speed)) {
            return;
        }

        float animationTime =
                level.getGameTime() + partialTick;

        int sailIndex = 0;

        for (SailAttachmentBlockEntity.RiggedSail riggedSail
                : blockEntity.getSails()) {
            Vec3[] points =
                    toLocalPoints(
                            blockEntity.getBlockPos(),
                            riggedSail
                    );

            // Sails with fewer than three points are skipped, but the index still advances, so it
            // keeps matching each sail's position in getSails(); isLive relies on that when it
            // rebuilds keys.
            if (points.length < 3) {
                sailIndex++;
                continue;
            }
            float heading = heading(points);
            // Wind direction relative to the sail's heading, wrapped into -180 to 180 degrees; for
            // example, wind 10 and heading 350 give 20.
            float windDifference = Mth.wrapDegrees(wind.angle - heading);

            float hoist = Mth.clamp(riggedSail.hoist() + HelmSailControlClient.sheetVisual(), 0.0F, 1.0F);

            float windCatch = new Sail(riggedSail.type()).getSailForceMultiplier(windDifference);
            float speedCatch = Mth.clamp(wind.speed / 2.5F, 0.0F, 1.0F);
            // Wind speed alone guarantees a minimum fill. At speed 2.5 or more speedCatch is 1, so
            // the force is at least 0.45 times hoist even when the angle catch is lower; at hoist
            // 0.5 that floor is 0.225.
            float sailForce = Math.max(windCatch, speedCatch * 0.45F) * hoist;

            // Each sail gets its own smoothing state, created the first time it is seen; changing
            // the point list changes the key, so a reshaped sail starts from fresh values.
            SmoothSailVisual visual = VISUALS.computeIfAbsent(SailVisualKey.create(blockEntity.getBlockPos(), sailIndex, riggedSail), ignored -> new SmoothSailVisual());
            // Square sails always aim for a centred boom. Other types map boomRotation onto -1 to
            // 1 through controlVisual, add the helm's boom input and clamp again.
            float targetBoomVisual = riggedSail.type() == SailType.SQUARE ? 0.0F : Mth.clamp(controlVisual(riggedSail.boomRotation(), riggedSail.type().maxBoomAngle) + HelmSailControlClient.boomVisual(), -1.0F, 1.0F);
            // approach moves each value by a fixed step per rendered frame, not per tick; a boom
            // going from 0 to 1 takes ten frames at 0.10.
            visual.boom = approach(visual.boom, targetBoomVisual, 0.10F);
            visual.hoist = approach(visual.hoist, hoist, 0.08F);
            visual.maneuver = approach(visual.maneuver, riggedSail.type() == SailType.SQUARE ? 0.0F : HelmSailControlClient.maneuverVisual(), 0.12F);
            SailRenderer.renderRiggedSail(
                    poseStack,
                    bufferSource,
                    points,
                    riggedSail.type(),
                    sailIndex,
                    sailForce,
                    wind.speed,
                    wind.angle,
                    animationTime,
                    visual.boom,
                    visual.hoist,
                    visual.maneuver
            );

            sailIndex++;
        }
    }

    @Override
    public int getViewDistance() {
        return 160;
    }

    @Override
    public boolean shouldRenderOffScreen(
            SailAttachmentBlockEntity blockEntity
    ) {
        // Keeps drawing while the attachment block itself is off screen, as long as it holds at
        // least one sail.
        return !blockEntity.getSails().isEmpty();
    }

    @Override
    public AABB getRenderBoundingBox(
            SailAttachmentBlockEntity blockEntity
    ) {
        // The box starts as the attachment's own block and grows to include the full block cell of
        // every sail point. It is then padded by 2 blocks on every side.
        if (blockEntity.getSails().isEmpty()) {
            return new AABB(blockEntity.getBlockPos());
        }

        double minX = blockEntity.getBlockPos().getX();
        double minY = blockEntity.getBlockPos().getY();
        double minZ = blockEntity.getBlockPos().getZ();

        double maxX = minX + 1.0;
        double maxY = minY + 1.0;
        double maxZ = minZ + 1.0;

        for (SailAttachmentBlockEntity.RiggedSail sail
                : blockEntity.getSails()) {
            for (BlockPos point : sail.points()) {
                minX = Math.min(minX, point.getX());
                minY = Math.min(minY, point.getY());
                minZ = Math.min(minZ, point.getZ());

                maxX = Math.max(maxX, point.getX() + 1.0);
                maxY = Math.max(maxY, point.getY() + 1.0);
                maxZ = Math.max(maxZ, point.getZ() + 1.0);
            }
        }

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(2.0);
    }

    /**
     * Converts each world block position into a vector from the attachment block's corner to that
     * block's centre; a point one block east gives (1.5, 0.5, 0.5).
     */
    private static Vec3[] toLocalPoints(
            BlockPos origin,
            SailAttachmentBlockEntity.RiggedSail riggedSail
    ) {
        return riggedSail.points().stream()
                .map(point ->
                        new Vec3(
                                point.getX() - origin.getX() + 0.5,
                                point.getY() - origin.getY() + 0.5,
                                point.getZ() - origin.getZ() + 0.5
                        )
                )
                .toArray(Vec3[]::new);
    }

    /**
     * Heading is the compass angle of the first edge, with -Z giving 0 and +X giving 90,
     * normalised to 0 to 360. A missing or purely vertical first edge gives 0.
     */
    private static float heading(Vec3[] points) {
        if (points.length < 2) return 0;
        Vec3 edge = points[1].subtract(points[0]);
        if (edge.horizontalDistanceSqr() <= 1.0E-6) return 0;
        return normalizeDegrees((float) Math.toDegrees(Math.atan2(edge.x, -edge.z)));
    }

    /**
     * Expresses the boom rotation as a fraction of the type's limit; for example, 20 against a
     * maximum of 40 gives 0.5. A non-positive limit returns 0 instead of dividing by it.
     */
    private static float controlVisual(float boomRotation, float maxBoomAngle) {
        if (maxBoomAngle <= 0.0F) return 0.0F;
        return Mth.clamp(boomRotation / maxBoomAngle, -1.0F, 1.0F);
    }

    /**
     * Steps value toward target by at most maxDelta and never overshoots it.
     */
    private static float approach(float value, float target, float maxDelta) {
        if (value < target) return Math.min(target, value + maxDelta);
        return Math.max(target, value - maxDelta);
    }

    /**
     * wrapDegrees yields -180 to 180, so adding 360 and taking the remainder maps, for example,
     * -90 to 270.
     */
    private static float normalizeDegrees(float degrees) {
        return (Mth.wrapDegrees(degrees) + 360.0F) % 360.0F;
    }

    /**
     * Entries are added during render and removed only by pruneVisuals.
     */
    private static final Map<SailVisualKey, SmoothSailVisual> VISUALS = new HashMap<>();

    /**
     * Starting at Long.MIN_VALUE makes the first call prune whatever the game time is.
     */
    private static long lastPruneTime = Long.MIN_VALUE;

    /**
     * Once per game tick, drops state whose block, index or point layout no longer exists.
     */
    private static void pruneVisuals(Level level) {
        long time = level.getGameTime();
        if (time == lastPruneTime) return;
        lastPruneTime = time;
        VISUALS.keySet().removeIf(key -> !isLive(level, key));
    }

    /**
     * A key stays live only if the block at its origin is still an attachment and the sail at the
     * same index builds an equal key, so removing, reordering or reshaping a sail all drop the old
     * key.
     */
    private static boolean isLive(Level level, SailVisualKey key) {
        if (!(level.getBlockEntity(key.origin()) instanceof SailAttachmentBlockEntity blockEntity)) return false;
        int index = 0;
        for (SailAttachmentBlockEntity.RiggedSail sail : blockEntity.getSails()) {
            if (key.equals(SailVisualKey.create(key.origin(), index++, sail))) return true;
        }
        return false;
    }

    private static final class SmoothSailVisual {
        private float boom;
        /**
         * New visuals start fully hoisted, with a centred boom and zero maneuver, then ease toward
         * their targets.
         */
        private float hoist = 1.0F;
        private float maneuver;
    }

    private record SailVisualKey(BlockPos origin, int index, int pointsHash) {
        private static SailVisualKey create(BlockPos origin, int index, SailAttachmentBlockEntity.RiggedSail sail) {
            // immutable() stops a mutable position passed in from changing the key after it is
            // stored in the map.
            return new SailVisualKey(origin.immutable(), index, sail.points().hashCode());
        }
    }
}
