// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: the game window, here without a native window. It has
// a size and a GUI scale, a handle standing for the native window, and the keys held down on it (the host presses them).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Window {
    private static final int GLFW_RELEASE = 0;
    private static final int GLFW_PRESS = 1;
    private static final Map<Long, Window> BY_HANDLE = new HashMap<>();
    private static long nextHandle = 1L;

    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;
    private final Set<Integer> keysDown = new HashSet<>();

    /** A 960 x 540 window at GUI scale 2: the GUI is 480 x 270. */
    public Window() {
        this(960, 540, 2);
    }

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        synchronized (BY_HANDLE) {
            this.handle = nextHandle++;
            BY_HANDLE.put(handle, this);
        }
    }

    /** The handle of the native window, as GLFW calls take it. */
    public long getWindow() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    /** Host: a key (GLFW key code) goes down or comes up on this window. */
    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    /**
     * What GLFW's glfwGetKey(window, key) answers for a window of this host: GLFW_PRESS while the key is held,
     * GLFW_RELEASE otherwise. The host has no native window, so a caller of GLFW.glfwGetKey reaches the keys only
     * where the host routes that call here.
     */
    public static int glfwGetKey(long window, int key) {
        Window target;
        synchronized (BY_HANDLE) {
            target = BY_HANDLE.get(window);
        }
        return target != null && target.isKeyDown(key) ? GLFW_PRESS : GLFW_RELEASE;
    }
}
