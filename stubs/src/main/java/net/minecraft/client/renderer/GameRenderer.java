// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: draws frames.
package net.minecraft.client.renderer;

public class GameRenderer {
}
