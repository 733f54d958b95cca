/*
 * Draws the single mainsail and the wind indicator for a sail block, aiming the sail from the
 * local wind and the block's horizontal facing. render wraps renderSafe, which turns the facing
 * into a mast yaw and swings the boom toward the wind within 45 degrees. It then adds the helm's
 * boom input, looks up the resulting force on a shared mainsail Sail, and passes everything to
 * SailRenderer.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.belsatra.waterworks.content.SailBlockEntity;
import dev.belsatra.waterworks.physics.wind_sails.OverworldWindModel;
import dev.belsatra.waterworks.physics.wind_sails.Sail;
import dev.belsatra.waterworks.physics.wind_sails.SailType;
import dev.belsatra.waterworks.physics.wind_sails.Wind;
import dev.belsatra.waterworks.physics.wind_sails.client.SailRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SailBlockRenderer implements BlockEntityRenderer<SailBlockEntity> {

    public SailBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(SailBlockEntity be, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        try {
            renderSafe(be, partialTick, poseStack, buffer);
        } catch (RuntimeException ignored) {
            // Сбой рендера паруса молча пропускается.
        }
    }

    private static void renderSafe(SailBlockEntity be, float partialTick,
                                   PoseStack poseStack, MultiBufferSource buffer) {
        Level level = be.getLevel();
        if (level == null) return;

        BlockState state = be.getBlockState();
        // Blocks without a horizontal facing property are treated as facing north.
        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        float mastYaw = yawFromDirection(facing);

        Wind wind = new OverworldWindModel(level).getWind(be.getBlockPos());
        if (!Float.isFinite(wind.angle) || !Float.isFinite(wind.speed)) return;

        float windRelativeToMast = Mth.wrapDegrees(wind.angle - mastYaw);
        // The boom follows the wind relative to the mast but stops at 45 degrees either side, and
        // the helm input then adds up to 35 more. For a mast at 90 and wind at 180, the relative
        // wind of 90 clamps to 45, a boom input of 0.5 adds 17.5, and the sail points at 152.5.
        float boomRotation = Mth.clamp(windRelativeToMast, -45f, 45f);
        boomRotation += HelmSailControlClient.boomVisual() * 35f;
        float sailWorldRotation = Mth.wrapDegrees(mastYaw + boomRotation);

        // windAngle is the wind measured from the sail's own direction, 27.5 in that example, and
        // it drives both the force lookup and the renderer.
        float windAngle = Mth.wrapDegrees(wind.angle - sailWorldRotation);
        float sailForce = FORCE_LOOKUP.getSailForceMultiplier(windAngle);
        float time = (float) level.getGameTime() + partialTick;
        if (!Float.isFinite(sailForce) || !Float.isFinite(time)) return;

        // The sail is anchored at the block centre and raised by 0.65 times the helm's sheet
        // input.
        SailRenderer.renderSail(
            poseStack, buffer,
            SailType.MAINSAIL,
            new Vec3(0.5, 0.125 + HelmSailControlClient.sheetVisual() * 0.65, 0.5),
                sailWorldRotation,
                sailForce,
                wind.speed,
                windAngle,
                time
        );

        // The wind indicator sits 6.55 blocks up and uses the raw world wind angle rather than the
        // sail-relative one.
        SailRenderer.renderWindIndicator(
                poseStack, buffer,
                new Vec3(0.5, 6.55, 0.5),
                wind.angle,
                wind.speed
        );
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    /**
     * Maps facings to compass yaw, with north at 0 and clockwise steps of 90; north, up and down
     * all fall through to 0.
     */
    private static float yawFromDirection(Direction direction) {
        return switch (direction) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
    }

    /**
     * One shared mainsail instance serves the force lookups for every sail block.
     */
    private static final Sail FORCE_LOOKUP = new Sail(SailType.MAINSAIL);
}
