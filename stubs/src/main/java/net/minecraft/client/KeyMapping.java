// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named control bound to a key, and whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private boolean down;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
    }

    /** Whether a key event (GLFW key code and the keyboard's scan code) is this control's key. */
    public boolean matches(int keyCode, int scanCode) {
        return keyCode == key;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    @Override
    public String toString() {
        return name;
    }
}
