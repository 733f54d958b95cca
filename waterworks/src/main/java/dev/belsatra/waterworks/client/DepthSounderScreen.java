/*
 * Draws the client-side depth sounder panel for a DepthSounderMenu and turns its four buttons into
 * menu button clicks. renderBg lays out a header, a trace panel and two readout panels. It then
 * calls drawSounderTrace, drawReadouts and drawBottomStatus, which read depth, clearance and ping
 * age from the menu on every frame, so the screen keeps no state of its own. depthY maps depths
 * from 0 to 80 m onto the trace height and places every depth marker. pressMenuButton applies a
 * click to the local menu first and sends it to the server only when that local call accepts it.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.content.DepthSounderMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class DepthSounderScreen extends AbstractContainerScreen<DepthSounderMenu> {
    public DepthSounderScreen(DepthSounderMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Sized to match the offsets used below; super.init centres leftPos and topPos from these
        // values.
        this.imageWidth = 334;
        this.imageHeight = 226;
        // Pushes the player inventory label out of view
        this.inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        super.init();
        // The four buttons share one row at y+198, each 68 wide with an 8 px gap, so their left
        // edges step by 76 from leftPos+18 to leftPos+246.
        addRenderableWidget(new BrassButtonWidget(leftPos + 18, topPos + 198, 68, 18,
                Component.translatable("screen.waterworks.depth_ping"),
                () -> pressMenuButton(DepthSounderMenu.PING_BUTTON),
                Component.translatable("screen.waterworks.depth_ping")
        ));
        addRenderableWidget(new BrassButtonWidget(leftPos + 94, topPos + 198, 68, 18,
                Component.translatable("screen.waterworks.depth_range"),
                () -> pressMenuButton(DepthSounderMenu.KEEL_DOWN_BUTTON),
                Component.translatable("screen.waterworks.depth_range")
        ));
        addRenderableWidget(new BrassButtonWidget(leftPos + 170, topPos + 198, 68, 18,
                Component.translatable("screen.waterworks.depth_gain"),
                () -> pressMenuButton(DepthSounderMenu.KEEL_UP_BUTTON),
                Component.translatable("screen.waterworks.depth_gain")
        ));
        addRenderableWidget(new BrassButtonWidget(leftPos + 246, topPos + 198, 68, 18,
                Component.translatable("screen.waterworks.depth_mode"),
                () -> pressMenuButton(DepthSounderMenu.PING_BUTTON),
                Component.translatable("screen.waterworks.depth_mode")
        ));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render so they sit above the background, widgets and
        // slots.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // The panels frame what the three helpers below draw; the 184 by 112 trace sits 10 px in
        // from the left and 12 px down inside the 204 by 140 left panel.
        WaterworksGuiTheme.screen(guiGraphics, leftPos, topPos, imageWidth, imageHeight);
        WaterworksGuiTheme.header(guiGraphics, leftPos + 16, topPos + 12, 302,
                title, Component.translatable("screen.waterworks.depth_subtitle"));

        WaterworksGuiTheme.panel(guiGraphics, leftPos + 16, topPos + 48, 204, 140);
        WaterworksGuiTheme.panel(guiGraphics, leftPos + 230, topPos + 48, 88, 74);
        WaterworksGuiTheme.panel(guiGraphics, leftPos + 230, topPos + 130, 88, 58);

        drawSounderTrace(guiGraphics, leftPos + 26, topPos + 60, 184, 112);
        drawReadouts(guiGraphics, leftPos + 240, topPos + 59);
        drawBottomStatus(guiGraphics, leftPos + 240, topPos + 139);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Label coordinates are relative to leftPos and topPos, so x 26 and 240 line up with the
        // trace and readout areas drawn in renderBg.
        guiGraphics.drawString(font, Component.translatable("screen.waterworks.depth_trace"), 26, 43, 0xFFB7C3BE, false);
        guiGraphics.drawString(font, Component.translatable("screen.waterworks.depth_readout"), 240, 43, 0xFFB7C3BE, false);
    }

    private void drawSounderTrace(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xFF06181E);
        // Grid rules run every 14 px down and every 16 px across; the <= bound adds a closing line
        // on the far edge when the size divides evenly, as 112 / 14 = 8 does.
        for (int gy = 0; gy <= height; gy += 14) {
            guiGraphics.hLine(x, x + width, y + gy, 0x334D8790);
        }
        for (int gx = 0; gx <= width; gx += 16) {
            guiGraphics.vLine(x + gx, y, y + height, 0x223A6F78);
        }

        // Fifteen profile samples, indexes 0 to 14, are joined by segments spread evenly so sample
        // 14 lands on x + width - 1; with width 184, px = x + round(i * 183 / 14), so i = 1 lands
        // at x + 13.
        int samples = 15;
        int previousX = x;
        int previousY = depthY(y, height, menu.getProfileDepth(0));
        for (int i = 1; i < samples; i++) {
            int px = x + Math.round((i * (width - 1)) / (float) (samples - 1));
            int py = depthY(y, height, menu.getProfileDepth(i));
            WaterworksGuiTheme.drawThickLine(guiGraphics, previousX, previousY, px, py, 0xFF69D2DF);
            previousX = px;
            previousY = py;
        }

        int liveY = depthY(y, height, menu.getLiveDepth());
        guiGraphics.hLine(x + 3, x + width - 3, liveY, 0x88E0BC70);

        // The ping sweep shows only during its first 40 ticks and moves right in proportion to
        // age: age 20 with width 184 puts the line at x + 92, and from age 40 on nothing is drawn.
        int pingAge = menu.getPingAgeTicks();
        if (pingAge < 40) {
            int sweepX = x + Math.round((pingAge / 40.0F) * width);
            guiGraphics.vLine(sweepX, y + 2, y + height - 2, 0xFF9FD18B);
            WaterworksGuiTheme.fillCircle(guiGraphics, sweepX, liveY, 2, 0xFF9FD18B);
        }

        int last = menu.getLastDepth();
        // A negative last depth means no reading, so the amber marker at the right edge is
        // skipped; the readouts print -- m for the same case.
        if (last >= 0) {
            int lastY = depthY(y, height, last);
            guiGraphics.fill(x + width - 8, lastY - 2, x + width - 3, lastY + 3, 0xFFD0A85E);
        }

        guiGraphics.drawString(font, Component.literal("0m"), x + 4, y + 4, 0xFF7F8E8B, false);
        guiGraphics.drawString(font, Component.literal("80m+"), x + 4, y + height - 12, 0xFF7F8E8B, false);

        int obstacleX = x + width - 34;
        // The red marker sits 3 m above the live depth but never shallower than 4 m, so a live
        // depth of 5 still places it at 4.
        int obstacleY = depthY(y, height, Math.max(4, menu.getLiveDepth() - 3));
        guiGraphics.fill(obstacleX, obstacleY - 2, obstacleX + 7, obstacleY + 3, 0xFFE07167);
    }

    private void drawReadouts(GuiGraphics guiGraphics, int x, int y) {
        int lastDepth = menu.getLastDepth();
        int clearance = menu.getKeelClearance();

        guiGraphics.drawString(font, Component.translatable("screen.waterworks.depth_last"), x, y, 0xFFB7C3BE, false);
        guiGraphics.drawString(font, Component.literal(lastDepth < 0 ? "-- m" : lastDepth + " m"), x, y + 11, 0xFFD0A85E, false);

        guiGraphics.drawString(font, Component.translatable("screen.waterworks.depth_live"), x, y + 25, 0xFFB7C3BE, false);
        guiGraphics.drawString(font, Component.literal(menu.getLiveDepth() + " m"), x, y + 36, 0xFFF2F5EF, false);

        guiGraphics.drawString(font, Component.translatable("screen.waterworks.depth_clearance"), x, y + 50, 0xFFB7C3BE, false);
        // Clearance from 0 to 7 m turns red; a negative clearance counts as no reading, keeps the
        // neutral colour and shows -- m.
        int clearanceColor = clearance < 8 && clearance >= 0 ? 0xFFE07167 : 0xFFF2F5EF;
        guiGraphics.drawString(font, Component.literal(clearance < 0 ? "-- m" : clearance + " m"), x, y + 61, clearanceColor, false);
    }

    private void drawBottomStatus(GuiGraphics guiGraphics, int x, int y) {
        // Dot colours come from menu values: the shallow alarm is red for clearance 0 to 7, the
        // deep alarm red past 80 m live depth, sonar green while the last ping is under 80 ticks
        // old and amber after, and the transducer a fixed green.
        drawStatusLine(guiGraphics, x, y, Component.translatable("screen.waterworks.depth_shallow_alarm"),
                menu.getKeelClearance() >= 0 && menu.getKeelClearance() < 8 ? 0xFFE07167 : 0xFF9FD18B);
        drawStatusLine(guiGraphics, x, y + 13, Component.translatable("screen.waterworks.depth_deep_alarm"),
                menu.getLiveDepth() > 80 ? 0xFFE07167 : 0xFF9FD18B);
        drawStatusLine(guiGraphics, x, y + 26, Component.translatable("screen.waterworks.depth_sonar_status"),
                menu.getPingAgeTicks() < 80 ? 0xFF9FD18B : 0xFFE0BC70);
        drawStatusLine(guiGraphics, x, y + 39, Component.translatable("screen.waterworks.depth_transducer"), 0xFF9FD18B);
    }

    private void drawStatusLine(GuiGraphics guiGraphics, int x, int y, Component label, int color) {
        WaterworksGuiTheme.fillCircle(guiGraphics, x + 4, y + 4, 3, color);
        guiGraphics.drawString(font, label, x + 11, y, 0xFFB7C3BE, false);
    }

    /**
     * Clamps depth to 0..80 m and maps it into the plot with 4 px spare at the top and 5 at the
     * bottom; with height 112, depth 40 gives 0.5 * 103 = 51.5, rounded to 52, so y + 56, and any
     * depth of 80 or more gives y + 107.
     */
    private int depthY(int y, int height, int depth) {
        float normalized = Mth.clamp(depth / 80.0F, 0.0F, 1.0F);
        return y + 4 + Math.round(normalized * (height - 9));
    }

    /**
     * Returns early without a player or game mode, since then neither a local click nor a packet
     * can be made. The local clickMenuButton result gates both the click sound and the
     * handleInventoryButtonClick packet, so a click the menu rejects is neither heard nor sent.
     */
    private void pressMenuButton(int id) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.gameMode == null) {
            return;
        }
        if (menu.clickMenuButton(minecraft.player, id)) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }
}
