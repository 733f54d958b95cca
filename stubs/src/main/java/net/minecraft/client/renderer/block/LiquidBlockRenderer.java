// Stand-in for Minecraft's net.minecraft.client.renderer.block.LiquidBlockRenderer: turns a fluid block into quads.
// Every face not toward the same fluid and not covered by its neighbour becomes one quad (the top at the fluid's
// height). As in the game, positions are written relative to the origin of the block's 16^3 section.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.textures.FluidSpriteCache;

public class LiquidBlockRenderer {
    public void tesselate(BlockAndTintGetter level, BlockPos pos, VertexConsumer consumer, BlockState blockState, FluidState fluidState) {
        // Only the first, still sprite is used, on every face; the game puts the flowing sprite on
        // the sides.
        TextureAtlasSprite sprite = FluidSpriteCache.getFluidSprites(level, pos, fluidState)[0];
        int color = IClientFluidTypeExtensions.of(fluidState).getTintColor(fluidState, level, pos);
        float red = (color >> 16 & 0xFF) / 255.0F;
        float green = (color >> 8 & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        int light = LevelRenderer.getLightColor(level, pos);
        float height = fluidState.getHeight(level, pos);
        // Every face gets the same tint with no per-side shading and a flat top; the game darkens
        // bottom and sides and slopes the top to neighbour heights.
        for (Direction side : Direction.values()) {
            BlockPos neighborPos = pos.relative(side);
            BlockState neighbor = level.getBlockState(neighborPos);
            if (neighbor.getFluidState().getType().isSame(fluidState.getType())
                    || isFaceOccludedByNeighbor(level, pos, side, height, neighbor)) {
                continue;
            }
            face(consumer, pos, side, height, red, green, blue, light, sprite);
        }
    }

    /** A face is hidden by a neighbour that fills its side (a top face only when the fluid reaches the block's top). */
    public static boolean isFaceOccludedByNeighbor(BlockGetter level, BlockPos pos, Direction side, float height, BlockState neighborState) {
        // blocksMotion stands in for the game's test, which compares the neighbour's occlusion
        // shape against the fluid face.
        return neighborState.blocksMotion() && (side != Direction.UP || height >= 1.0F);
    }

    private static void face(VertexConsumer consumer, BlockPos pos, Direction side, float height,
            float red, float green, float blue, int light, TextureAtlasSprite sprite) {
        float x0 = pos.getX() & 15;
        float y0 = pos.getY() & 15;
        float z0 = pos.getZ() & 15;
        float x1 = x0 + 1.0F;
        float y1 = y0 + height;
        float z1 = z0 + 1.0F;
        float[][] corners = switch (side) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        float[][] uvs = {{sprite.getU0(), sprite.getV0()}, {sprite.getU0(), sprite.getV1()},
                {sprite.getU1(), sprite.getV1()}, {sprite.getU1(), sprite.getV0()}};
        for (int i = 0; i < 4; i++) {
            consumer.addVertex(corners[i][0], corners[i][1], corners[i][2])
                    .setColor(red, green, blue, 1.0F)
                    .setUv(uvs[i][0], uvs[i][1])
                    .setLight(light)
                    .setNormal(side.getStepX(), side.getStepY(), side.getStepZ());
        }
    }
}
