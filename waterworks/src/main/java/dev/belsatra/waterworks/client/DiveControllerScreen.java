/*
 * Draws the client-side ballast and dive controls for a DiveControllerMenu and forwards its six
 * buttons as menu button clicks. Front and rear fill levels, targets and tank counts are read from
 * the menu on every frame, so the screen keeps no copy of them. renderBg draws the hull, tank
 * cards, fill columns and a trim gauge, and renderLabels prints the matching numbers at the same
 * panel-relative positions. The dive button is the only widget held in a field, because
 * updateButtonState enables it only while both tanks are present and runs after init and on every
 * container tick.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.content.DiveControllerMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class DiveControllerScreen extends AbstractContainerScreen<DiveControllerMenu> {
    /**
     * Held so its active flag can be changed later; it is null until init runs, which
     * updateButtonState checks for.
     */
    private Button diveButton;

    public DiveControllerScreen(DiveControllerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Sized so that leftPos and topPos, which super.init centres from these values, fit every
        // offset used below.
        this.imageWidth = 286;
        this.imageHeight = 226;
        // Pushes the player inventory label out of view
        this.inventoryLabelY = 10_000;
    }

    @Override
    protected void init() {
        super.init();

        int left = leftPos;
        int top = topPos;

        // The four trim buttons share one row at y+170: the left pair targets the front tank under
        // the front card, and the right pair the rear tank under the rear card.
        addRenderableWidget(Button.builder(Component.literal("-10"), button -> pressMenuButton(DiveControllerMenu.FRONT_DOWN_BUTTON))
                .bounds(left + 28, top + 170, 48, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("+10"), button -> pressMenuButton(DiveControllerMenu.FRONT_UP_BUTTON))
                .bounds(left + 82, top + 170, 48, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("-10"), button -> pressMenuButton(DiveControllerMenu.REAR_DOWN_BUTTON))
                .bounds(left + 156, top + 170, 48, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("+10"), button -> pressMenuButton(DiveControllerMenu.REAR_UP_BUTTON))
                .bounds(left + 210, top + 170, 48, 20)
                .build());
        // Only this button is kept, because its active state depends on tank presence.
        diveButton = addRenderableWidget(Button.builder(Component.translatable("screen.waterworks.dive"), button -> pressMenuButton(DiveControllerMenu.DIVE_BUTTON))
                .bounds(left + 28, top + 198, 108, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.waterworks.surface"), button -> pressMenuButton(DiveControllerMenu.SURFACE_BUTTON))
                .bounds(left + 150, top + 198, 108, 20)
                .build());

        // Runs at once so the dive button opens in the right state instead of waiting for the
        // first tick.
        updateButtonState();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Tank presence read from the menu can change while the screen is open, so the dive button
        // is checked again each tick.
        updateButtonState();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        WaterworksGuiTheme.screen(guiGraphics, leftPos, topPos, imageWidth, imageHeight);
        // The subtitle and the hull colour use the same readiness test as the dive button: both
        // tanks present.
        WaterworksGuiTheme.header(guiGraphics, leftPos + 16, topPos + 14, 254,
                title, menu.hasFrontTank() && menu.hasRearTank()
                        ? Component.translatable("screen.waterworks.ready_to_dive")
                        : Component.translatable("screen.waterworks.awaiting_ballast"));

        drawSubmarineStatus(guiGraphics, leftPos + 36, topPos + 56, 214, menu.hasFrontTank() && menu.hasRearTank());

        drawTankCard(guiGraphics, leftPos + 24, topPos + 78, 108, 82);
        drawTankCard(guiGraphics, leftPos + 154, topPos + 78, 108, 82);
        WaterworksGuiTheme.softPanel(guiGraphics, leftPos + 134, topPos + 82, 18, 74);

        // Columns are centred in their cards, at 24 + (108 - 34) / 2 = 61 and 154 + 37 = 191; the
        // trim gauge is centred on the 18 px soft panel at 134 + 9 = 143.
        drawBallastColumn(guiGraphics, leftPos + 61, topPos + 100, 34, 44, menu.getCurrentFrontFill(), menu.getTargetFrontFill());
        drawBallastColumn(guiGraphics, leftPos + 191, topPos + 100, 34, 44, menu.getCurrentRearFill(), menu.getTargetRearFill());
        drawTrimIndicator(guiGraphics, leftPos + 143, topPos + 118, menu.getTargetFrontFill(), menu.getTargetRearFill());
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // x 78 and 208 are the centres of the two tank cards and 143 is the gauge centre, since
        // these coordinates are relative to leftPos and topPos.
        guiGraphics.drawCenteredString(font, Component.translatable("screen.waterworks.front_tank"), 78, 84, 0xFFB7C3BE);
        guiGraphics.drawCenteredString(font, Component.translatable("screen.waterworks.rear_tank"), 208, 84, 0xFFB7C3BE);
        guiGraphics.drawCenteredString(font, Component.translatable("screen.waterworks.ballast_cluster", menu.getFrontTankCount()), 78, 94, 0xFF7F8E8B);
        guiGraphics.drawCenteredString(font, Component.translatable("screen.waterworks.ballast_cluster", menu.getRearTankCount()), 208, 94, 0xFF7F8E8B);
        guiGraphics.drawCenteredString(font, Component.literal(menu.getCurrentFrontFill() + "%"), 78, 147, 0xFFF2F5EF);
        guiGraphics.drawCenteredString(font, Component.literal("target " + menu.getTargetFrontFill() + "%"), 78, 157, 0xFFB7C3BE);
        guiGraphics.drawCenteredString(font, Component.literal(menu.getCurrentRearFill() + "%"), 208, 147, 0xFFF2F5EF);
        guiGraphics.drawCenteredString(font, Component.literal("target " + menu.getTargetRearFill() + "%"), 208, 157, 0xFFB7C3BE);
        guiGraphics.drawCenteredString(font, Component.literal("TRIM"), 143, 84, 0xFFB7C3BE);
        // The printed trim is the raw difference of the targets, while the gauge clamps it to
        // -100..100 before drawing.
        guiGraphics.drawCenteredString(font, Component.literal(Integer.toString(menu.getTargetFrontFill() - menu.getTargetRearFill())), 143, 157, 0xFFF2F5EF);

        if (!menu.hasFrontTank() || !menu.hasRearTank()) {
            guiGraphics.drawString(font, Component.translatable("screen.waterworks.ballast_missing"), 26, 62, 0xFFE07167, false);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key does not close this screen
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            // Returning true marks the key as handled so super.keyPressed never sees it; every
            // other key still goes to super.keyPressed.
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void drawTankCard(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        WaterworksGuiTheme.panel(guiGraphics, x, y, width, height);
        // A brass strip runs across the top of the card with a rivet at each end.
        guiGraphics.fill(x + 8, y + 7, x + width - 8, y + 8, 0xFF8F6B32);
        WaterworksGuiTheme.drawRivet(guiGraphics, x + 9, y + 8);
        WaterworksGuiTheme.drawRivet(guiGraphics, x + width - 10, y + 8);
    }

    /**
     * Draws the hull, tapered bow and stern lines, a conning tower and five portholes 22 px apart
     * from x + 52, green when ready and red otherwise; the strip under the hull repeats the
     * readiness colour.
     */
    private void drawSubmarineStatus(GuiGraphics guiGraphics, int x, int y, int width, boolean ready) {
        int hullColor = ready ? 0xFF3F7059 : 0xFF744447;
        guiGraphics.fill(x + 18, y + 2, x + width - 18, y + 16, hullColor);
        guiGraphics.fill(x + 8, y + 6, x + width - 8, y + 13, hullColor);
        WaterworksGuiTheme.drawLine(guiGraphics, x + 8, y + 9, x + 18, y + 2, hullColor);
        WaterworksGuiTheme.drawLine(guiGraphics, x + 8, y + 10, x + 18, y + 16, hullColor);
        WaterworksGuiTheme.drawLine(guiGraphics, x + width - 8, y + 9, x + width - 18, y + 2, hullColor);
        WaterworksGuiTheme.drawLine(guiGraphics, x + width - 8, y + 10, x + width - 18, y + 16, hullColor);
        guiGraphics.fill(x + 42, y - 4, x + 76, y + 2, 0xFF24424B);
        guiGraphics.fill(x + 57, y - 10, x + 64, y - 4, 0xFF8F6B32);
        guiGraphics.fill(x + 58, y - 12, x + 63, y - 10, 0xFFE0BC70);
        for (int port = 0; port < 5; port++) {
            WaterworksGuiTheme.fillCircle(guiGraphics, x + 52 + port * 22, y + 9, 2, 0xEE0B171D);
            WaterworksGuiTheme.fillCircle(guiGraphics, x + 52 + port * 22, y + 9, 1, 0xFF69D2DF);
        }
        int marker = ready ? 0xFF9FD18B : 0xFFE07167;
        guiGraphics.fill(x + 18, y + 17, x + width - 18, y + 18, marker);
    }

    private void drawBallastColumn(GuiGraphics guiGraphics, int x, int y, int width, int height, int currentFill, int targetFill) {
        guiGraphics.fill(x, y, x + width, y + height, 0xEE0B171D);
        guiGraphics.fill(x, y, x + width, y + 1, 0xFF8F6B32);
        guiGraphics.fill(x, y, x + 1, y + height, 0xFF24424B);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, 0xFF24424B);

        // Fills are clamped to 0..100 percent and mapped onto height - 6 px, leaving 3 px at each
        // end; with height 44, a 50 percent fill gives round(38 * 0.5) = 19 px, drawn up from y +
        // 41 to y + 22, and a 100 percent target puts the target line at y + 3.
        int currentHeight = Math.round((height - 6) * Mth.clamp(currentFill / 100.0F, 0.0F, 1.0F));
        int targetY = y + height - 3 - Math.round((height - 6) * Mth.clamp(targetFill / 100.0F, 0.0F, 1.0F));
        // A fill of 85 percent or more is drawn red.
        int fillColor = currentFill >= 85 ? 0xFFE07167 : 0xFF69D2DF;
        guiGraphics.fill(x + 4, y + height - 3 - currentHeight, x + width - 4, y + height - 3, fillColor);
        // A one-pixel highlight marks the top edge of the fill.
        guiGraphics.fill(x + 6, y + height - 3 - currentHeight, x + width - 8, y + height - 2 - currentHeight, 0x99F2F5EF);

        guiGraphics.fill(x + 2, targetY, x + width - 2, targetY + 1, 0xFFD0A85E);
        guiGraphics.fill(x + 2, targetY + 2, x + width - 2, targetY + 3, 0xFF8F6B32);

        // Quarter marks use integer division over height - 8; with height 44 they land at y + 13,
        // 22 and 31.
        for (int i = 1; i < 4; i++) {
            int markerY = y + 4 + i * (height - 8) / 4;
            guiGraphics.fill(x + 4, markerY, x + width - 4, markerY + 1, 0xFF7F8E8B);
        }

        // Tenth ticks run down the right edge, and the fifth is 5 px wide to mark the middle.
        for (int i = 1; i < 10; i++) {
            int markerY = y + 4 + i * (height - 8) / 10;
            int markerWidth = i % 5 == 0 ? 5 : 3;
            guiGraphics.fill(x + width - 2 - markerWidth, markerY, x + width - 2, markerY + 1, 0xFF24424B);
        }
    }

    private void drawTrimIndicator(GuiGraphics guiGraphics, int centerX, int centerY, int frontTarget, int rearTarget) {
        // Trim is the front target minus the rear target, clamped to -100..100, and the needle
        // moves 0.2 px per point, so at most 20 px from centre; trim 30 puts it at centerY - 6,
        // and since 30 exceeds 25 in magnitude it is drawn red.
        int trim = Mth.clamp(frontTarget - rearTarget, -100, 100);
        WaterworksGuiTheme.bezel(guiGraphics, centerX, centerY, 25);
        WaterworksGuiTheme.drawLine(guiGraphics, centerX, centerY - 18, centerX, centerY + 18, 0xFF24424B);
        WaterworksGuiTheme.drawLine(guiGraphics, centerX - 16, centerY, centerX + 16, centerY, 0xFF8F6B32);
        // Five fixed scale ticks at -40, -20, 0, 20 and 40 are scaled by 0.34, so 40 sits
        // round(13.6) = 14 px above centre; the zero tick is wider and brass coloured.
        for (int tick = -40; tick <= 40; tick += 20) {
            int markerY = centerY - Math.round(tick * 0.34F);
            int tickWidth = tick == 0 ? 9 : 5;
            guiGraphics.fill(centerX - tickWidth, markerY, centerX + tickWidth, markerY + 1, tick == 0 ? 0xFF8F6B32 : 0xFF7F8E8B);
        }
        int needleY = centerY - Math.round(trim * 0.2F);
        int needleColor = Math.abs(trim) > 25 ? 0xFFE07167 : 0xFFD0A85E;
        WaterworksGuiTheme.drawThickLine(guiGraphics, centerX - 11, needleY, centerX + 11, needleY, needleColor);
        WaterworksGuiTheme.fillCircle(guiGraphics, centerX, centerY, 2, 0xFFE0BC70);
    }

    /**
     * Skipped without a player or game mode; the menu's own clickMenuButton decides whether the
     * sound plays and whether the id is sent to the server with this container id.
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

    private void updateButtonState() {
        if (diveButton != null) {
            // Both tanks are required; if either is missing the dive button stays inactive and
            // cannot be pressed.
            diveButton.active = menu.hasFrontTank() && menu.hasRearTank();
        }
    }
}
