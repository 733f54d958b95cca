/*
 * Client screen for the navigation console, drawn entirely from values read off NavConsoleMenu: a
 * chart with grid, fixed coastline art, a depth contour, the heading arrow and the waypoint route,
 * plus text readouts and a seabed profile. All input goes through pressMenuButton, which runs the
 * menu's clickMenuButton locally and, only if that accepts, sends the same id to the server. A
 * left-click on the chart turns the pixel offset from the chart centre into block offsets and
 * packs them into a button id with addPointButtonId. Drawing and click conversion share
 * chartPixelsPerScale and the menu's chart scale, so the two mappings are inverses.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.content.NavConsoleMenu;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class NavConsoleScreen extends AbstractContainerScreen<NavConsoleMenu> {
    /**
     * Chart rectangle offsets from leftPos/topPos, shared by drawing and by the click hit test in
     * mouseClicked.
     */
    private static final int CHART_X = 18;
    private static final int CHART_Y = 48;
    private static final int CHART_WIDTH = 210;
    private static final int CHART_HEIGHT = 132;

    public NavConsoleScreen(NavConsoleMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // super.init centres leftPos/topPos using these sizes, so they must be set before init
        // runs.
        this.imageWidth = 330;
        this.imageHeight = 236;
        // Pushes the inventory label off-screen
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // A row of buttons sits at y 210 below the chart, each sending a fixed id; the menu
        // decides what each id does.
        this.addRenderableWidget(new BrassButtonWidget(
                this.leftPos + CHART_X,
                this.topPos + 210,
                58,
                18,
                Component.translatable("screen.waterworks.chart_mark"),
                () -> pressMenuButton(0),
                Component.translatable("screen.waterworks.chart_mark")));
        this.addRenderableWidget(new BrassButtonWidget(
                this.leftPos + CHART_X + 64,
                this.topPos + 210,
                58,
                18,
                Component.translatable("screen.waterworks.chart_route"),
                () -> pressMenuButton(1),
                Component.translatable("screen.waterworks.chart_clear")));
        this.addRenderableWidget(new BrassButtonWidget(
                this.leftPos + CHART_X + 128,
                this.topPos + 210,
                58,
                18,
                Component.translatable("screen.waterworks.chart_scale"),
                () -> pressMenuButton(2),
                Component.translatable("screen.waterworks.chart_scale")));
        this.addRenderableWidget(new BrassButtonWidget(
                this.leftPos + CHART_X + 192,
                this.topPos + 210,
                48,
                18,
                Component.translatable("screen.waterworks.chart_measure"),
                () -> pressMenuButton(3),
                Component.translatable("screen.waterworks.chart_undo")));
        this.addRenderableWidget(new BrassButtonWidget(
                this.leftPos + CHART_X + 246,
                this.topPos + 210,
                48,
                18,
                Component.translatable("screen.waterworks.chart_logbook"),
                () -> pressMenuButton(0),
                Component.translatable("screen.waterworks.chart_logbook")));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so tooltips appear above widgets and slots.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        WaterworksGuiTheme.screen(guiGraphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        WaterworksGuiTheme.header(
                guiGraphics,
                this.leftPos + 16,
                this.topPos + 12,
                298,
                this.title,
                Component.translatable("screen.waterworks.chart_subtitle"));

        WaterworksGuiTheme.panel(guiGraphics, this.leftPos + CHART_X - 2, this.topPos + CHART_Y - 2, CHART_WIDTH + 4,
                CHART_HEIGHT + 4);
        WaterworksGuiTheme.panel(guiGraphics, this.leftPos + 240, this.topPos + 48, 74, 82);
        WaterworksGuiTheme.panel(guiGraphics, this.leftPos + 240, this.topPos + 138, 74, 46);

        // Chart content is drawn here in absolute screen coordinates, after the panels, so it sits
        // on top of them.
        drawChart(guiGraphics, this.leftPos + CHART_X, this.topPos + CHART_Y, CHART_WIDTH, CHART_HEIGHT);
        drawReadouts(guiGraphics, this.leftPos + 248, this.topPos + 58);
        drawTopography(guiGraphics, this.leftPos + 248, this.topPos + 147, 58, 28);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // renderLabels runs with the pose already shifted by leftPos/topPos, so these coordinates
        // are relative to the screen corner.
        guiGraphics.drawString(this.font, Component.translatable("screen.waterworks.chart_plot"), CHART_X, 33,
                0xFFB7C3BE, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.waterworks.chart_data"), 248, 33,
                0xFFB7C3BE, false);
    }

    private void drawChart(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xFF15211B);
        // Grid lines every 18 px; with width 210 the last vertical line is at 198 and with height
        // 132 the last horizontal line is at 126.
        for (int gx = 0; gx <= width; gx += 18) {
            guiGraphics.vLine(x + gx, y, y + height, 0x335B6D50);
        }
        for (int gy = 0; gy <= height; gy += 18) {
            guiGraphics.hLine(x, x + width, y + gy, 0x335B6D50);
        }

        drawCoastline(guiGraphics, x, y, width, height);
        drawDepthContours(guiGraphics, x, y, width, height);

        // Crosshair through the chart centre, where the vessel is always drawn.
        guiGraphics.hLine(x, x + width, y + height / 2, 0x6688A48A);
        guiGraphics.vLine(x + width / 2, y, y + height, 0x6688A48A);

        int cx = x + width / 2;
        int cy = y + height / 2;
        drawHeadingArrow(guiGraphics, cx, cy, menu.getHeadingDegrees(), 24, 0xFFD0A85E);
        WaterworksGuiTheme.fillCircle(guiGraphics, cx, cy, 3, 0xFFE0BC70);

        int count = menu.getWaypointCount();
        int previousX = cx;
        int previousY = cy;
        for (int index = 0; index < count; index++) {
            // Block offset divided by chart scale, times pixels per scale unit; the scale is
            // floored at 1 to avoid division by zero. For example, at scale 32 an x offset of 64
            // gives 64/32*52.8 ≈ 106 px, which the clamp below cuts to 101 because the right edge
            // is 105 px from centre.
            int px = cx + Math.round(menu.getWaypointRelativeX(index)
                    / (float) Math.max(1, menu.getChartScale())
                    * chartPixelsPerScale(width, height));
            int py = cy + Math.round(menu.getWaypointRelativeZ(index)
                    / (float) Math.max(1, menu.getChartScale())
                    * chartPixelsPerScale(width, height));
            // Off-chart waypoints are pinned 4 px inside the edge so they stay visible instead of
            // disappearing.
            px = Mth.clamp(px, x + 4, x + width - 4);
            py = Mth.clamp(py, y + 4, y + height - 4);

            // The route starts at the vessel and joins each waypoint to the previous one; the last
            // waypoint takes the heading colour.
            WaterworksGuiTheme.drawThickLine(guiGraphics, previousX, previousY, px, py, 0xFF69D2DF);
            WaterworksGuiTheme.fillCircle(guiGraphics, px, py, 3, index == count - 1 ? 0xFFD0A85E : 0xFF69D2DF);
            guiGraphics.drawString(this.font, Component.literal(Integer.toString(index + 1)), px + 4, py - 4,
                    0xFFF2F5EF, false);
            previousX = px;
            previousY = py;
        }

        guiGraphics.drawString(this.font, Component.literal("Scale " + menu.getChartScale() + "m"), x + 6,
                y + height - 12, 0xFFB7C3BE, false);
        guiGraphics.drawString(this.font, Component.literal("X " + menu.getWorldX() + " Z " + menu.getWorldZ()),
                x + 86, y + height - 12, 0xFF7F8E8B, false);
    }

    private void drawCoastline(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // Fixed decorative shape anchored 48 px from the chart's right edge; it does not use any
        // world data.
        int baseX = x + width - 48;
        WaterworksGuiTheme.drawThickLine(guiGraphics, baseX, y + 5, baseX + 14, y + 23, 0xFF8F6B32);
        WaterworksGuiTheme.drawThickLine(guiGraphics, baseX + 14, y + 23, baseX + 5, y + 49, 0xFF8F6B32);
        WaterworksGuiTheme.drawThickLine(guiGraphics, baseX + 5, y + 49, baseX + 25, y + 76, 0xFF8F6B32);
        WaterworksGuiTheme.drawThickLine(guiGraphics, baseX + 25, y + 76, baseX + 8, y + height - 8, 0xFF8F6B32);
        guiGraphics.fill(baseX + 18, y + 8, x + width - 4, y + height - 5, 0x221C1309);
    }

    private void drawDepthContours(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // Thirteen depth samples are spaced width/14 apart around the centre; with width 210 that
        // is 15 px, running from 90 px left of centre to 90 px right.
        final int samples = 13;
        final int center = samples / 2;
        int previousX = x + width / 2 + Math.round(((0 - center) * width) / (float) (samples + 1));
        int previousY = contourY(y, height, menu.getTopographyDepth(0));
        for (int index = 1; index < samples; index++) {
            int px = x + width / 2 + Math.round(((index - center) * width) / (float) (samples + 1));
            int py = contourY(y, height, menu.getTopographyDepth(index));
            WaterworksGuiTheme.drawThickLine(guiGraphics, previousX, previousY, px, py, 0x665B7E78);
            previousX = px;
            previousY = py;
        }
    }

    /**
     * Readout lines are stacked 13 px apart.
     */
    private void drawReadouts(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.drawString(this.font, Component.literal("HDG " + formatHeading(menu.getHeadingDegrees())), x, y,
                0xFFD0A85E, false);
        guiGraphics.drawString(this.font, Component.literal("Depth " + menu.getDepthBelow() + "m"), x, y + 13,
                0xFFF2F5EF, false);
        guiGraphics.drawString(this.font,
                Component.literal("SOG " + String.format(Locale.ROOT, "%.1f", menu.getSpeedBlocksPerSecond())), x,
                y + 26, 0xFFF2F5EF, false);
        guiGraphics.drawString(this.font, Component.literal("COG " + formatHeading(menu.getCourseDegrees())), x,
                y + 39, 0xFFF2F5EF, false);
        guiGraphics.drawString(this.font, Component.literal("Route " + menu.getWaypointCount() + "/8"), x, y + 52,
                0xFFF2F5EF, false);
        String leg = currentLegBearing();
        guiGraphics.drawString(this.font, Component.literal(leg), x, y + 65, 0xFF69D2DF, false);
    }

    private void drawTopography(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // Profile line at y+8 marks the surface, and samples spread evenly over width-1; with
        // width 58 the step is 57/12 = 4.75 px.
        guiGraphics.fill(x, y, x + width, y + height, 0xFF071A20);
        guiGraphics.hLine(x, x + width, y + 8, 0x6672C7FF);
        final int samples = 13;
        int previousX = x;
        int previousY = depthY(y, height, menu.getTopographyDepth(0));
        for (int index = 1; index < samples; index++) {
            int px = x + Math.round(index * (width - 1) / (float) (samples - 1));
            int py = depthY(y, height, menu.getTopographyDepth(index));
            WaterworksGuiTheme.drawThickLine(guiGraphics, previousX, previousY, px, py, 0xFFE0BC70);
            previousX = px;
            previousY = py;
        }
        guiGraphics.drawString(this.font, Component.translatable("screen.waterworks.chart_seabed"), x + 3, y + 3,
                0xFFB7C3BE, false);
    }

    private int depthY(int y, int height, int depth) {
        // Maps depth 0..80 onto y+10 .. y+height-4, clamping anything deeper; with height 28 that
        // is 10 to 24 px down.
        float normalized = Mth.clamp(depth / 80.0F, 0.0F, 1.0F);
        return y + 10 + Math.round(normalized * (height - 14));
    }

    private int contourY(int y, int height, int depth) {
        // Maps depth 0..96 onto y+15 .. y+height-19; with height 132 that is 15 to 113 px down,
        // leaving room for the text at the bottom.
        float normalized = Mth.clamp(depth / 96.0F, 0.0F, 1.0F);
        return y + 15 + Math.round(normalized * (height - 34));
    }

    /**
     * Gives the bearing from the vessel to the last waypoint, measured clockwise from north
     * (negative Z). A point at z = -10 gives atan2(0, 10) = 0, shown as "000"; x = 10, z = 0 gives
     * 90, shown as "090".
     */
    private String currentLegBearing() {
        int count = menu.getWaypointCount();
        if (count <= 0) {
            return "No route";
        }

        int x = menu.getWaypointRelativeX(count - 1);
        int z = menu.getWaypointRelativeZ(count - 1);
        // A zero offset has no direction, so it gets its own text instead of a bearing.
        if (x == 0 && z == 0) {
            return "On mark";
        }

        float bearing = normalizeDegrees((float) Math.toDegrees(Math.atan2(x, -z)));
        return "BRG " + formatHeading(bearing);
    }

    private static void drawHeadingArrow(GuiGraphics guiGraphics, int x, int y, float heading, int length, int color) {
        // Heading 0 points up the screen (y decreases) and 90 points right, the same convention as
        // currentLegBearing.
        double radians = Math.toRadians(heading);
        int tipX = x + (int) Math.round(Math.sin(radians) * length);
        int tipY = y - (int) Math.round(Math.cos(radians) * length);
        WaterworksGuiTheme.drawThickLine(guiGraphics, x, y, tipX, tipY, color);
        WaterworksGuiTheme.fillCircle(guiGraphics, tipX, tipY, 2, color);
    }

    private void pressMenuButton(int id) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or game mode there is no connection to send the click to, so the press
        // is ignored.
        if (minecraft.player == null || minecraft.gameMode == null) {
            return;
        }

        // The menu applies the click locally first; the sound and server packet follow only when
        // it accepts the id, so both sides run the same action.
        if (this.menu.clickMenuButton(minecraft.player, id)) {
            minecraft.getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int chartX = this.leftPos + CHART_X;
        int chartY = this.topPos + CHART_Y;
        // The hit test includes the chart's edges on all sides.
        if (mouseX >= chartX && mouseX <= chartX + CHART_WIDTH
                && mouseY >= chartY && mouseY <= chartY + CHART_HEIGHT) {
            if (button == 0) {
                // Inverse of the waypoint mapping in drawChart: pixel offset from the centre
                // divided by pixels per scale unit, then times the scale. At scale 32, a click
                // 52.8 px right of centre gives an x offset of 32 blocks.
                int relativeX = Math.round(
                        (float) ((mouseX - (chartX + CHART_WIDTH / 2.0)) / chartPixelsPerScale(CHART_WIDTH,
                                CHART_HEIGHT) * menu.getChartScale()));
                int relativeZ = Math.round(
                        (float) ((mouseY - (chartY + CHART_HEIGHT / 2.0)) / chartPixelsPerScale(CHART_WIDTH,
                                CHART_HEIGHT) * menu.getChartScale()));
                pressMenuButton(NavConsoleMenu.addPointButtonId(relativeX, relativeZ));
                return true;
            }
            if (button == 1) {
                // Right-click on the chart sends id 3, the same id as the fourth button.
                pressMenuButton(3);
                return true;
            }
        }

        // Clicks outside the chart, or with other mouse buttons, fall through to the widgets and
        // slots.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private static float chartPixelsPerScale(int width, int height) {
        // Pixels per scale unit are 40% of the shorter chart side, with a floor of 24; for 210x132
        // that is 52.8.
        return Math.max(24.0F, Math.min(width, height) * 0.40F);
    }

    private static String formatHeading(float headingDegrees) {
        // Zero-pads to three digits with no decimals, so 5.4 becomes "005".
        return String.format(Locale.ROOT, "%03.0f", normalizeDegrees(headingDegrees));
    }

    private static float normalizeDegrees(float degrees) {
        // wrapDegrees gives roughly -180..180; adding 360 and taking the remainder moves the
        // result into 0..360, e.g. -90 becomes 270.
        return (Mth.wrapDegrees(degrees) + 360.0F) % 360.0F;
    }
}
