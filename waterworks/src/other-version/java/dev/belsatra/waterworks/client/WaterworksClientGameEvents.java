/*
 * Handles client game-bus events: each post-tick is forwarded to HelmSailControlClient, and after
 * the GUI renders a sail-control panel is drawn while that controller reports sail mode as active.
 * The panel lists the key bindings for the current mode. It then computes a wind readout locally
 * from OverworldWindModel at the active helm, or at the player when no helm is known. The heading
 * comes from the helm block's facing, or else from the player's look direction. The relative angle
 * between wind and heading selects a trim hint and its color, and a small compass draws both as
 * needles. All sail-mode state is read from HelmSailControlClient; this class keeps none.
 */
package dev.belsatra.waterworks.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** Client-side game-bus subscriptions (tick + GUI overlays). */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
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
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        // The font can be null early in client startup, before any GUI drawing is possible.
        if (minecraft.font == null) {
            return;
        }
        net.minecraft.client.gui.GuiGraphics graphics = event.getGuiGraphics();
        int left = 10;
        int screenHeight = graphics.guiHeight();
        // Anchors the panel near the bottom of the GUI but never above y = 10; for a 240-high GUI,
        // top is 240 - 78 = 162.
        int top = Math.max(10, screenHeight - 78);
        int panelWidth = 202, panelHeight = 104;
        // The background extends 4 pixels left of and above the text origin; the colour is
        // semi-transparent black in ARGB.
        graphics.fill(left - 4, top - 4, left + panelWidth, top + panelHeight, 0x99000000);
        // A one-pixel strip (top - 4 to top - 3) forms the accent line along the panel's top edge.
        graphics.fill(left - 4, top - 4, left + panelWidth, top - 3, 0xCCBCA66B);
        graphics.drawString(minecraft.font, "Sail Controls", left, top,
                0xFFE9D99A, false);
        int lineY = top + 13;
        if (HelmSailControlClient.isActiveArcadeMode()) {
            graphics.drawString(minecraft.font, "Arcade mode", left, lineY, 0xFFFFFFFF, false);
            graphics.drawString(minecraft.font, "W/S or Up/Down: raise", left, lineY + 11, 0xFFFFFFFF, false);
            graphics.drawString(minecraft.font, "A/D disabled", left, lineY + 22, 0xFFFFFFFF, false);
        } else {
            graphics.drawString(minecraft.font, "A/D or Left/Right: boom", left, lineY, 0xFFFFFFFF, false);
            graphics.drawString(minecraft.font, "W/S or Up/Down: raise", left, lineY + 11, 0xFFFFFFFF, false);
            graphics.drawString(minecraft.font, "R: auto trim", left, lineY + 22, 0xFFFFFFFF, false);
        }
        graphics.drawString(minecraft.font, "X: exit sail mode", left, lineY + 33, 0xFFFFFFFF, false);
        // The wind block starts at top + 61, below the last key line at top + 46, leaving room for
        // its height.
        drawWindTrim(graphics, minecraft, left, top + 61);
    }

    private static void drawWindTrim(net.minecraft.client.gui.GuiGraphics graphics,
            net.minecraft.client.Minecraft minecraft, int left, int top) {
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        net.minecraft.core.BlockPos helm = HelmSailControlClient.activeHelm();
        net.minecraft.core.BlockPos measurePos = helm != null ? helm : minecraft.player.blockPosition();
        dev.belsatra.waterworks.physics.wind_sails.Wind wind =
                new dev.belsatra.waterworks.physics.wind_sails
                        .OverworldWindModel(minecraft.level).getWind(measurePos);
        float heading = helmHeading(minecraft, measurePos);
        // Wraps into -180..180 degrees; for example, wind at 30 and heading 300 gives -270, which
        // wraps to 90, a beam reach.
        float relative = net.minecraft.util.Mth.wrapDegrees(wind.angle - heading);
        String hint = trimHint(relative);
        graphics.drawString(minecraft.font,
                String.format("Wind %.1f  dir %.0f", wind.speed, normalize(wind.angle)),
                left, top, 0xFFBFE7FF, false);
        graphics.drawString(minecraft.font,
                String.format("Heading %.0f  rel %.0f", normalize(heading), relative),
                left, top + 11, 0xFFFFFFFF, false);
        graphics.drawString(minecraft.font, hint, left, top + 22, trimColor(relative), false);
        // The compass box is centered 176 pixels right of the text and spans 31 by 31 pixels
        // around (cx, cy).
        int cx = left + 176;
        int cy = top + 11;
        graphics.fill(cx - 15, cy - 15, cx + 16, cy + 16, 0x66000000);
        graphics.hLine(cx - 13, cx + 13, cy, 0x88FFFFFF);
        graphics.vLine(cx, cy - 13, cy + 13, 0x88FFFFFF);
        // The heading needle is drawn first, so the wind needle paints over it where they overlap.
        drawNeedle(graphics, cx, cy, heading, 0xFFE9D99A);
        drawNeedle(graphics, cx, cy, wind.angle, 0xFF72C7FF);
    }

    /**
     * Uses the FACING property of the block at the helm position when present; otherwise it falls
     * back to the player's look bearing, or 0 with no player.
     */
    private static float helmHeading(net.minecraft.client.Minecraft minecraft, net.minecraft.core.BlockPos helm) {
        if (minecraft.level != null && helm != null) {
            net.minecraft.world.level.block.state.BlockState state = minecraft.level.getBlockState(helm);
            if (state.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)) {
                net.minecraft.core.Direction facing = state.getValue(
                        net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING);
                return yawFromDirection(facing);
            }
        }
        return minecraft.player == null ? 0.0F : bearingFromVector(minecraft.player.getLookAngle());
    }

    /**
     * Angles run clockwise from north: NORTH, and any direction without its own case, maps to 0.
     */
    private static float yawFromDirection(net.minecraft.core.Direction direction) {
        return switch (direction) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Bands test the absolute relative angle with strict upper bounds, so a value of exactly 25,
     * 65, 125 or 165 falls into the next band; for example, 125 yields the running hint.
     */
    private static String trimHint(float relative) {
        float abs = Math.abs(relative);
        if (abs < 25.0F) {
            return "Head to wind: bear away";
        }
        if (abs < 65.0F) {
            return "Close reach: trim in";
        }
        if (abs < 125.0F) {
            return "Beam reach: strong drive";
        }
        if (abs < 165.0F) {
            return "Running: ease boom";
        }
        return "Dead downwind: ease boom or angle off";
    }

    /**
     * Green covers 65 to 125 inclusive and amber covers everything else, so a relative angle of
     * exactly 125 shows the running hint in green.
     */
    private static int trimColor(float relative) {
        float abs = Math.abs(relative);
        return abs >= 65.0F && abs <= 125.0F ? 0xFF9DFFB0 : 0xFFFFE7A3;
    }

    /**
     * Shifts the -180..180 result of wrapDegrees into 0..360; for example, -90 becomes 270.
     */
    private static float normalize(float angle) {
        float wrapped = net.minecraft.util.Mth.wrapDegrees(angle);
        return wrapped < 0.0F ? wrapped + 360.0F : wrapped;
    }

    /**
     * The endpoint lies 12 pixels from the centre, with 0 degrees pointing up and angles turning
     * clockwise. The fill covers the rectangle between the centre and the endpoint: 90 degrees
     * gives a 13-by-1 horizontal bar, while 45 degrees (offsets 8 and 8) gives a 9-by-9 square.
     */
    private static void drawNeedle(net.minecraft.client.gui.GuiGraphics graphics,
            int cx, int cy, float angle, int color) {
        double radians = Math.toRadians(angle);
        int x = cx + net.minecraft.util.Mth.floor(Math.sin(radians) * 12.0);
        int y = cy - net.minecraft.util.Mth.floor(Math.cos(radians) * 12.0);
        graphics.fill(Math.min(cx, x), Math.min(cy, y), Math.max(cx, x) + 1, Math.max(cy, y) + 1, color);
    }

    /**
     * A vector that is null or nearly vertical has no horizontal bearing and yields 0. Otherwise
     * atan2(x, -z) uses the same convention as yawFromDirection: a look along -z gives 0 and a
     * look along +x gives 90.
     */
    private static float bearingFromVector(net.minecraft.world.phys.Vec3 vector) {
        if (vector == null || (Math.abs(vector.x) < 1.0E-6 && Math.abs(vector.z) < 1.0E-6)) {
            return 0.0F;
        }
        return normalize((float) Math.toDegrees(Math.atan2(vector.x, -vector.z)));
    }
}
