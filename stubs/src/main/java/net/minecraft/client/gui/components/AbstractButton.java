// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton: a widget pressed by a click, or by
// Enter or Space while focused. It draws as a plain raised box with its message centred.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    private static final int KEY_SPACE = 32;
    private static final int KEY_ENTER = 257;
    private static final int KEY_KP_ENTER = 335;

    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused() || (keyCode != KEY_SPACE && keyCode != KEY_ENTER && keyCode != KEY_KP_ENTER)) {
            return false;
        }
        // No click sound plays here, unlike Minecraft, which plays one before onPress.
        onPress();
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int face = !active ? 0xFF3A3A3A : isHovered ? 0xFF7C86B0 : 0xFF6F6F6F;
        guiGraphics.fill(x, y, x + width, y + height, 0xFF000000);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, face);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + 2, active ? 0xFFA8A8A8 : 0xFF505050);
        guiGraphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, 0xFF2E2E2E);
        guiGraphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + width / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
