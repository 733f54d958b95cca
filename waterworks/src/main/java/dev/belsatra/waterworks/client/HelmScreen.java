/*
 * Client screen for the helm container: it lays out a fixed 326 by 184 panel with a ship-name box,
 * brass buttons, a compass, an info panel, a crew lamp and four instrument readouts, then
 * refreshes them from the menu's int values on every tick. Wind, current and pressure arrive as
 * hundredths and go through magnitude, format and pressureColor before reaching any widget. The
 * compass and heading readout show a heading that is eased toward the menu heading each tick by
 * smoothDegrees. Buttons go through pressMenuButton, which first sends the typed name and then
 * checks the click against the local menu before forwarding it. The name is also sent on every
 * edit, on entering sail mode and when the screen closes.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.content.HelmMenu;
import dev.belsatra.waterworks.network.HelmNamePayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Helm container screen. Menu values arrive as ints scaled by 100 and are pushed into the widgets
 * on every tick.
 */
public class HelmScreen extends AbstractContainerScreen<HelmMenu> {
    /**
     * Packed ARGB colours. pressureColor returns these exact constants, and the status readout
     * tells them apart with ==, so that method must keep returning them rather than equal values
     * built elsewhere.
     */
    private static final int GREEN = 0xFF75A85B;
    private static final int AMBER = 0xFFD0A85E;
    private static final int RED = 0xFFC65B4D;
    /**
     * Null until init runs, which is why resize and syncShipName check it before use.
     */
    private EditBox shipNameBox;
    private CompassWidget compass;
    private ShipInfoPanelWidget infoPanel;
    private IndicatorLampWidget crewLamp;
    private BrassButtonWidget autoTrimButton;
    private BrassButtonWidget sailModeButton;
    private InstrumentDisplayWidget speedInstrument;
    private InstrumentDisplayWidget headingInstrument;
    private InstrumentDisplayWidget pressureInstrument;
    private InstrumentDisplayWidget statusInstrument;
    /**
     * The heading that the compass and heading readout actually show. It trails the menu heading,
     * closing part of the gap each tick.
     */
    private float displayedHeading;

    public HelmScreen(HelmMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // These must be set before super.init, which centres the screen and sets leftPos and
        // topPos from them. Every widget offset below is relative to those two values.
        this.imageWidth = 326;
        this.imageHeight = 184;
        // Moves the inherited inventory label far below the visible area.
        this.inventoryLabelY = 10000;
    }

    @Override
    protected void init() {
        super.init();
        // Starts at the real heading so the compass does not sweep in from 0 on open.
        this.displayedHeading = this.menu.getHeadingDegrees();
        int left = this.leftPos;
        int top = this.topPos;

        // The box spans x 94 to 232 and y 12 to 26 relative to the screen. That puts it inside the
        // dark strip drawn by drawTopBar and above its one-pixel accent line at y 26.
        this.shipNameBox = this.addRenderableWidget(new EditBox(
                this.font,
                left + 94,
                top + 12,
                138,
                14,
                Component.translatable("screen.waterworks.ship_name")
        ));
        // The limit is set before the initial value, so it applies to the name loaded from the
        // menu as well.
        this.shipNameBox.setMaxLength(48);
        // The value is set before the responder is attached, so the initial name is not sent back.
        this.shipNameBox.setValue(this.menu.getInitialShipName());
        // Sends the name to the server on every edit, not only on close.
        this.shipNameBox.setResponder(value -> this.syncShipName());
        this.shipNameBox.setTextColor(0xFFF2F5EF);
        this.shipNameBox.setTextColorUneditable(0xFFB7C3BE);
        this.shipNameBox.setBordered(false);
        this.shipNameBox.setCanLoseFocus(true);
        // Starting unfocused means keys reach the screen until the player clicks the box, because
        // keyPressed only lets the box consume keys while it has focus.
        this.shipNameBox.setFocused(false);

        // Button ids must match what HelmMenu.clickMenuButton and the server handle for the same
        // id.
        this.addRenderableWidget(new BrassButtonWidget(
                left + 14,
                top + 9,
                48,
                18,
                Component.translatable("screen.waterworks.ship_horn"),
                () -> this.pressMenuButton(HelmMenu.HORN_BUTTON),
                Component.translatable("screen.waterworks.ship_horn")
        ));
        this.addRenderableWidget(new BrassButtonWidget(
                left + 264,
                top + 9,
                48,
                18,
                Component.literal("CFG"),
                () -> {
                },
                Component.translatable("screen.waterworks.settings_future")
        ));
        // The lamp has no click action. updateWidgetData recolours it each tick from pressureColor
        // and keeps it lit.
        this.crewLamp = this.addRenderableWidget(new IndicatorLampWidget(
                left + 239,
                top + 12,
                Component.translatable("screen.waterworks.crew_status")
        ));

        this.infoPanel = this.addRenderableWidget(new ShipInfoPanelWidget(left + 12, top + 39, 84, 83));
        this.compass = this.addRenderableWidget(new CompassWidget(left + 104, top + 34, 116));

        // The control column is 84 wide, so it ends at x 314. Its buttons are 18 high and start 22
        // apart (39, 61, 83, 105), which leaves a 4-pixel gap between them.
        int controlsX = left + 230;
        // Built with the current mode label. The label is refreshed every tick because the menu's
        // sailing mode can change while the screen is open.
        this.sailModeButton = this.addRenderableWidget(new BrassButtonWidget(
                controlsX,
                top + 39,
                84,
                18,
                this.sailModeLabel(),
                this::enterSailControlMode,
                Component.translatable("screen.waterworks.sail_keyboard")
        ));
        this.autoTrimButton = this.addRenderableWidget(new BrassButtonWidget(
                controlsX,
                top + 61,
                84,
                18,
                this.autoTrimLabel(),
                () -> this.pressMenuButton(HelmMenu.SAIL_AUTO_BUTTON),
                Component.translatable("screen.waterworks.sail_auto")
        ));
        this.addRenderableWidget(new BrassButtonWidget(
                controlsX,
                top + 83,
                84,
                18,
                Component.translatable("screen.waterworks.distress"),
                () -> this.pressMenuButton(HelmMenu.DISTRESS_BUTTON),
                Component.translatable("screen.waterworks.distress")
        ));
        this.addRenderableWidget(new BrassButtonWidget(
                controlsX,
                top + 105,
                84,
                18,
                Component.translatable("screen.waterworks.abandon_ship"),
                () -> this.pressMenuButton(HelmMenu.ABANDON_SHIP_BUTTON),
                Component.translatable("screen.waterworks.abandon_ship")
        ));

        // The strip panel in renderBg covers y 136 to 176, and these 32-high readouts fill y 140
        // to 172. They start at x 14, 88, 162 and 236, 74 apart, and the last one is 76 wide so it
        // ends at 312, inside the panel's right edge at 316.
        int stripY = top + 140;
        this.speedInstrument = this.addRenderableWidget(new InstrumentDisplayWidget(
                left + 14,
                stripY,
                70,
                32,
                Component.translatable("screen.waterworks.speed")
        ));
        this.headingInstrument = this.addRenderableWidget(new InstrumentDisplayWidget(
                left + 88,
                stripY,
                70,
                32,
                Component.translatable("screen.waterworks.heading")
        ));
        this.pressureInstrument = this.addRenderableWidget(new InstrumentDisplayWidget(
                left + 162,
                stripY,
                70,
                32,
                Component.translatable("screen.waterworks.hull_pressure")
        ));
        this.statusInstrument = this.addRenderableWidget(new InstrumentDisplayWidget(
                left + 236,
                stripY,
                76,
                32,
                Component.translatable("screen.waterworks.status_short")
        ));
        // Fills the widgets at once so the first frame does not show the "--" placeholders.
        this.updateWidgetData();
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // super.resize rebuilds the widgets through init, so the typed name is captured first and
        // restored after.
        String shipName = this.shipNameBox == null ? this.menu.getInitialShipName() : this.shipNameBox.getValue();
        super.resize(minecraft, width, height);
        // The box here is the new one created by the init call inside super.resize.
        if (this.shipNameBox != null) {
            this.shipNameBox.setValue(shipName);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Eases 22% of the shortest-arc gap per tick.
        this.displayedHeading = smoothDegrees(this.displayedHeading, this.menu.getHeadingDegrees(), 0.22F);
        this.updateWidgetData();
    }

    /**
     * Pushes fresh values into every widget from the current menu state. It is called once at the
     * end of init and then on every tick, and each widget is skipped while it is still null.
     */
    private void updateWidgetData() {
        if (this.compass != null) {
            this.compass.setData(this.displayedHeading,
                    this.menu.getWindX(),
                    this.menu.getWindZ(),
                    this.menu.getCurrentX(),
                    this.menu.getCurrentZ());
        }
        if (this.infoPanel != null) {
            // The list is replaced as a whole on every tick. The wind value turns amber at a
            // magnitude of 0.01 or less, so scaled (1, 0) is still amber while (2, 0), which gives
            // 0.02, is shown in the normal colour.
            this.infoPanel.setRows(List.of(
                    new ShipInfoPanelWidget.Row(Component.translatable("screen.waterworks.wind_strength"),
                            Component.literal(formatMagnitude(this.menu.getWindX(), this.menu.getWindZ())),
                            0xFF9FD18B,
                            this.windMagnitude() <= 0.01 ? AMBER : 0xFFF2F5EF),
                    new ShipInfoPanelWidget.Row(Component.translatable("screen.waterworks.current_strength"),
                            Component.literal(formatMagnitude(this.menu.getCurrentX(), this.menu.getCurrentZ())),
                            0xFF69D2DF,
                            0xFFF2F5EF),
                    new ShipInfoPanelWidget.Row(Component.translatable("screen.waterworks.hull_pressure"),
                            Component.literal(format(this.menu.getPressureScaled()) + " atm"),
                            this.pressureColor(),
                            0xFFF2F5EF)
            ));
        }
        if (this.crewLamp != null) {
            // Always lit. Only its colour tracks hull pressure.
            this.crewLamp.setState(this.pressureColor(), true);
        }
        if (this.sailModeButton != null) {
            this.sailModeButton.setMessage(this.sailModeLabel());
        }
        if (this.autoTrimButton != null) {
            this.autoTrimButton.setMessage(this.autoTrimLabel());
            // Auto-trim cannot be toggled in arcade mode.
            this.autoTrimButton.active = !this.menu.isArcadeSailingMode();
        }
        this.updateInstruments();
    }

    private void updateInstruments() {
        // The speed readout is the magnitude of the menu's current vector; its lamp lights above
        // 0.05.
        double currentSpeed = magnitude(this.menu.getCurrentX(), this.menu.getCurrentZ());
        if (this.speedInstrument != null) {
            this.speedInstrument.setDisplay(Component.translatable("screen.waterworks.speed"),
                    Component.literal(String.format(Locale.ROOT, "%.1f", currentSpeed)),
                    GREEN,
                    currentSpeed > 0.05);
        }
        if (this.headingInstrument != null) {
            this.headingInstrument.setDisplay(Component.translatable("screen.waterworks.heading"),
                    Component.literal(formatHeading(this.displayedHeading)),
                    GREEN,
                    true);
        }
        if (this.pressureInstrument != null) {
            this.pressureInstrument.setDisplay(Component.translatable("screen.waterworks.hull_pressure"),
                    Component.literal(format(this.menu.getPressureScaled())),
                    this.pressureColor(),
                    true);
        }
        if (this.statusInstrument != null) {
            // Each status word is chosen by the colour: scaled pressure 180 gives AMBER and "WRN",
            // 230 gives RED and "FLT", and anything below 170 gives "OK".
            int color = this.pressureColor();
            this.statusInstrument.setDisplay(Component.translatable("screen.waterworks.status_short"),
                    Component.literal(color == RED ? "FLT" : color == AMBER ? "WRN" : "OK"),
                    color,
                    true);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn last so the tooltip sits above all widgets.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Draw order matters here: first the outer frame, then the top bar, the panel behind the
        // compass and the instrument strip panel. The widgets are drawn afterwards, on top of all
        // of it.
        WaterworksGuiTheme.screen(guiGraphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        this.drawTopBar(guiGraphics);
        WaterworksGuiTheme.panel(guiGraphics, this.leftPos + 100, this.topPos + 30, 124, 106);
        WaterworksGuiTheme.panel(guiGraphics, this.leftPos + 10, this.topPos + 136, 306, 40);
    }

    private void drawTopBar(GuiGraphics graphics) {
        WaterworksGuiTheme.panel(graphics, this.leftPos + 8, this.topPos + 6, this.imageWidth - 16, 24);
        // The dark backing for the name box, and beneath it a brass line one pixel high at y 26,
        // matching the box's 94 to 232 span.
        graphics.fill(this.leftPos + 88, this.topPos + 10, this.leftPos + 238, this.topPos + 27, 0xEE0B171D);
        graphics.fill(this.leftPos + 94, this.topPos + 26, this.leftPos + 232, this.topPos + 27, 0xFF8F6B32);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Label coordinates are relative to leftPos/topPos.
        guiGraphics.drawCenteredString(this.font, Component.translatable("screen.waterworks.helm"), this.imageWidth / 2, 2, AMBER);
        // These legend colours match the wind and current row colours in the info panel, so the
        // panel rows and the compass legend read together.
        guiGraphics.drawString(this.font, Component.literal("WND"), 114, 119, 0xFF9FD18B, false);
        guiGraphics.drawString(this.font, Component.literal("CUR"), 190, 119, 0xFF69D2DF, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.waterworks.controls"), 236, 28, 0xFFB7C3BE, false);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The name box gets keys first; it only consumes them while focused.
        if (this.shipNameBox != null && this.shipNameBox.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // The inventory key is swallowed so it never closes this screen, which also lets that
        // letter be typed into the name box through charTyped.
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters are offered to the name box first, in the same way as key presses.
        if (this.shipNameBox != null && this.shipNameBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void removed() {
        // A final name sync whenever the screen closes, including when sail mode closes it.
        this.syncShipName();
        // The name is sent before the superclass teardown runs.
        super.removed();
    }

    private void pressMenuButton(int id) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or game mode, nothing happens: no name sync, no sound and no packet.
        if (minecraft.player == null || minecraft.gameMode == null) {
            return;
        }
        // The name is synced before any button so the server sees the latest text.
        this.syncShipName();
        // The click sound plays and the click is forwarded to the server only if the local menu
        // accepts the id.
        if (this.menu.clickMenuButton(minecraft.player, id)) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            // This sends the container id and button id to the server, which handles the click
            // again with the same id.
            minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    private void syncShipName() {
        if (this.shipNameBox == null) {
            return;
        }
        // Each call sends the helm's block position and the box's whole current text, even when
        // that text is empty or unchanged. One keystroke produces one packet.
        PacketDistributor.sendToServer(new HelmNamePayload(this.menu.getBlockPos(), this.shipNameBox.getValue()));
    }

    private void enterSailControlMode() {
        this.syncShipName();
        // activate closes this screen, which runs removed() and syncs the name once more.
        HelmSailControlClient.activate(this.menu.getBlockPos(), this.menu.isArcadeSailingMode());
    }

    private Component autoTrimLabel() {
        // In arcade mode this label wins regardless of the auto-trim flag, which matches the
        // button being disabled in that mode.
        if (this.menu.isArcadeSailingMode()) {
            return Component.translatable("screen.waterworks.sail_auto_disabled");
        }
        return Component.translatable(this.menu.isSailAutoTrim() ? "screen.waterworks.sail_auto_on" : "screen.waterworks.sail_auto_off");
    }

    private Component sailModeLabel() {
        return Component.translatable(this.menu.isArcadeSailingMode()
                ? "screen.waterworks.sail_keyboard_arcade"
                : "screen.waterworks.sail_keyboard_simulation");
    }

    /**
     * Scaled pressure of 220 or more (2.20) is red, 170 or more (1.70) is amber, and anything
     * lower is green.
     */
    private int pressureColor() {
        // The boundaries are inclusive: 219 is amber, 220 is red, 169 is green and 170 is amber.
        if (this.menu.getPressureScaled() >= 220) {
            return RED;
        }
        if (this.menu.getPressureScaled() >= 170) {
            return AMBER;
        }
        return GREEN;
    }

    private double windMagnitude() {
        return magnitude(this.menu.getWindX(), this.menu.getWindZ());
    }

    /**
     * Components are hundredths: (300, 400) gives 5.0.
     */
    private static double magnitude(int scaledX, int scaledZ) {
        // Dividing by 100.0 gives double division, so odd hundredths such as 1 become 0.01 instead
        // of truncating to 0.
        double x = scaledX / 100.0;
        double z = scaledZ / 100.0;
        return Math.sqrt(x * x + z * z);
    }

    private static float smoothDegrees(float current, float target, float factor) {
        // wrapDegrees brings the difference into the range -180 to 180, so the eased value always
        // turns the short way around the circle.
        float delta = Mth.wrapDegrees(target - current);
        // wrapDegrees gives the shortest signed gap, and +360 % 360 keeps the result in [0, 360).
        // From 350 toward 10 the gap is 20, so the next value is 354.4.
        return (current + delta * factor + 360.0F) % 360.0F;
    }

    private static String formatHeading(float headingDegrees) {
        // Zero-padded to three digits: 7.4 prints as "007".
        return String.format(Locale.ROOT, "%03d", Math.round(headingDegrees) % 360);
    }

    private static String format(int scaled) {
        // Hundredths to two decimals: 123 prints as "1.23".
        return String.format(Locale.ROOT, "%.2f", scaled / 100.0);
    }

    private static String formatMagnitude(int scaledX, int scaledZ) {
        // This uses the same math as windMagnitude, so scaled (300, 400) is shown as "5.00" and
        // the amber check sees the same 5.0 that is displayed.
        return String.format(Locale.ROOT, "%.2f", magnitude(scaledX, scaledZ));
    }
}
