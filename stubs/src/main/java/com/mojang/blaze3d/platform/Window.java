// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: the game window.
package com.mojang.blaze3d.platform;

public class Window {
}
