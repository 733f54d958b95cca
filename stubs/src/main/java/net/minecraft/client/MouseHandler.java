// Stand-in for Minecraft's net.minecraft.client.MouseHandler: the mouse; grabbed, it turns the view instead of
// pointing at the GUI.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }
}
