// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: draws blocks.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
