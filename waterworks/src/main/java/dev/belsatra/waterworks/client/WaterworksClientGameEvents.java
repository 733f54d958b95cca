/*
 * Draws the sail-control HUD while helm sail mode is active, and passes each post-tick client
 * event to HelmSailControlClient, which holds that mode's state. The render handler draws the key
 * legend, where arcade mode replaces the boom and auto-trim lines with a notice, and then draws
 * the wind readout. That readout samples the overworld wind model at the active helm, or at the
 * player when there is no helm. It takes a heading from the helm block's facing or the player's
 * look, and turns the difference into a points-of-sail hint and a two-needle compass.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.physics.wind_sails.OverworldWindModel;
import dev.belsatra.waterworks.physics.wind_sails.Wind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterworksClientGameEvents {
    private WaterworksClientGameEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        HelmSailControlClient.onClientTick(event);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!HelmSailControlClient.isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.font == null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int x = 10;
        int width = 202;
        int height = 104;
        // Keeps the panel top at least 10 px down; e.g. a 240 px tall GUI gives y = 126.
        int y = Math.max(10, graphics.guiHeight() - height - 10);
        graphics.fill(x - 4, y - 4, x + width, y + height, 0x99000000);
        graphics.fill(x - 4, y - 4, x + width, y - 3, 0xCCBCA66B);
        graphics.drawString(minecraft.font, "Sail Controls", x, y, 0xFFE9D99A, false);
        if (HelmSailControlClient.isActiveArcadeMode()) {
            graphics.drawString(minecraft.font, "Arcade mode", x, y + 13, 0xFFFFFFFF, false);
            graphics.drawString(minecraft.font, "W/S or Up/Down: raise", x, y + 24, 0xFFFFFFFF, false);
            graphics.drawString(minecraft.font, "A/D disabled", x, y + 35, 0xFFFFFFFF, false);
        } else {
            graphics.drawString(minecraft.font, "A/D or Left/Right: boom", x, y + 13, 0xFFFFFFFF, false);
            graphics.drawString(minecraft.font, "W/S or Up/Down: raise", x, y + 24, 0xFFFFFFFF, false);
            graphics.drawString(minecraft.font, "R: auto trim", x, y + 35, 0xFFFFFFFF, false);
        }
        graphics.drawString(minecraft.font, "X: exit sail mode", x, y + 46, 0xFFFFFFFF, false);
        // The wind block starts 15 px below the last legend line, which leaves room for its three
        // text rows inside the 104 px panel.
        drawWindTrim(graphics, minecraft, x, y + 61);
    }

    private static void drawWindTrim(GuiGraphics graphics, Minecraft minecraft, int x, int y) {
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        BlockPos helmPos = HelmSailControlClient.activeHelm();
        BlockPos samplePos = helmPos == null ? minecraft.player.blockPosition() : helmPos;
        Wind wind = new OverworldWindModel(minecraft.level).getWind(samplePos);
        float heading = helmHeading(minecraft, samplePos);
        // The relative angle is the wind direction minus the heading, wrapped to [-180, 180); e.g.
        // wind 350 and heading 20 gives -30, and trimHint and trimColor read only its magnitude.
        float relative = Mth.wrapDegrees(wind.angle - heading);
        String trim = trimHint(relative);

        graphics.drawString(minecraft.font, String.format("Wind %.1f  dir %.0f", wind.speed, normalize(wind.angle)), x, y, 0xFFBFE7FF, false);
        graphics.drawString(minecraft.font, String.format("Heading %.0f  rel %.0f", normalize(heading), relative), x, y + 11, 0xFFFFFFFF, false);
        graphics.drawString(minecraft.font, trim, x, y + 22, trimColor(relative), false);

        // The compass is a 31 px square centred 176 px right of the text, with crosshairs; the
        // gold needle is the heading and the blue one the wind, and 0 points up for both.
        int cx = x + 176;
        int cy = y + 11;
        graphics.fill(cx - 15, cy - 15, cx + 16, cy + 16, 0x66000000);
        graphics.hLine(cx - 13, cx + 13, cy, 0x88FFFFFF);
        graphics.vLine(cx, cy - 13, cy + 13, 0x88FFFFFF);
        drawNeedle(graphics, cx, cy, heading, 0xFFE9D99A);
        drawNeedle(graphics, cx, cy, wind.angle, 0xFF72C7FF);
    }

    /**
     * Uses the horizontal FACING of the block at the sample position. With no position or level,
     * or a block without that property, it falls back to the player's look bearing, and to 0 when
     * there is no player.
     */
    private static float helmHeading(Minecraft minecraft, BlockPos helmPos) {
        if (minecraft.level == null || helmPos == null) {
            return minecraft.player == null ? 0.0f : bearingFromVector(minecraft.player.getLookAngle());
        }

        BlockState state = minecraft.level.getBlockState(helmPos);
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return yawFromDirection(state.getValue(HorizontalDirectionalBlock.FACING));
        }

        return minecraft.player == null ? 0.0f : bearingFromVector(minecraft.player.getLookAngle());
    }

    private static float yawFromDirection(Direction direction) {
        return switch (direction) {
            case EAST -> 90.0f;
            case SOUTH -> 180.0f;
            case WEST -> 270.0f;
            default -> 0.0f;
        };
    }

    /**
     * Bands use the absolute relative angle with exclusive upper bounds: 24.9 is head to wind, 25
     * a close reach, 124.9 a beam reach, and 165 and above dead downwind.
     */
    private static String trimHint(float relative) {
        float abs = Math.abs(relative);
        if (abs < 25.0f) {
            return "Head to wind: bear away";
        }
        if (abs < 65.0f) {
            return "Close reach: trim in";
        }
        if (abs < 125.0f) {
            return "Beam reach: strong drive";
        }
        if (abs < 165.0f) {
            return "Running: ease boom";
        }
        return "Dead downwind: ease boom or angle off";
    }

    private static int trimColor(float relative) {
        float abs = Math.abs(relative);
        if (abs >= 65.0f && abs <= 125.0f) {
            return 0xFF9DFFB0;
        }
        return 0xFFFFE7A3;
    }

    /**
     * Shifts a wrapped angle into [0, 360) for display; e.g. -90 becomes 270.
     */
    private static float normalize(float angle) {
        float wrapped = Mth.wrapDegrees(angle);
        return wrapped < 0 ? wrapped + 360.0f : wrapped;
    }

    /**
     * The tip is 12 px from the centre, x by sine and y by negative cosine, so 0 points up and 90
     * right. The fill covers the whole box between centre and tip, so 90 draws a 13x1 bar and 45
     * (tip offset 8, -8) a 9x9 block.
     */
    private static void drawNeedle(GuiGraphics graphics, int cx, int cy, float angle, int color) {
        double radians = Math.toRadians(angle);
        int x = cx + Mth.floor(Math.sin(radians) * 12.0);
        int y = cy - Mth.floor(Math.cos(radians) * 12.0);
        graphics.fill(Math.min(cx, x), Math.min(cy, y), Math.max(cx, x) + 1, Math.max(cy, y) + 1, color);
    }

    /**
     * The bearing is atan2(x, -z), so looking toward -z gives 0 and toward +x gives 90; a vector
     * with almost no horizontal part, such as looking straight up, gives 0.
     */
    private static float bearingFromVector(Vec3 vector) {
        if (vector == null || (Math.abs(vector.x) < 0.000001 && Math.abs(vector.z) < 0.000001)) {
            return 0.0f;
        }
        return normalize((float) Math.toDegrees(Math.atan2(vector.x, -vector.z)));
    }
}
