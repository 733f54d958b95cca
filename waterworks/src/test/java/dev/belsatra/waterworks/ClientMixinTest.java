package dev.belsatra.waterworks;

import static dev.belsatra.waterworks.ClientRenderTest.frame;
import static dev.belsatra.waterworks.ClientRenderTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;

import org.junit.jupiter.api.Test;

/** The client mixins, as the Mixin library applied them to the host's renderer, camera, fog and client level. */
class ClientMixinTest {
    @Test
    void deepUnderwaterTheFogDarkensAndClosesInUnlessADivingTorchIsHeld() {
        TestHost host = new TestHost();
        host.operator.setPos(0.5, 45.0, 0.5);
        Minecraft minecraft = host.joinClient();
        minecraft.tick();
        frame(minecraft);
        assertEquals(FogType.WATER, minecraft.gameRenderer.getMainCamera().getFluidInCamera());
        // About 16 blocks down: the water fog colour (blue 0x33) is about halved, and the fog ends well short of 96.
        float dark = RenderSystem.getClearColor()[2];
        assertEquals(0x33 / 255.0F * 0.55F, dark, 0.02F);
        assertTrue(RenderSystem.getShaderFogEnd() < 60.0F, "fog end " + RenderSystem.getShaderFogEnd());

        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaterworksItems.DIVING_TORCH.get()));
        frame(minecraft);
        assertTrue(RenderSystem.getClearColor()[2] > dark * 1.5F, "torch-lit " + RenderSystem.getClearColor()[2]);
    }

    @Test
    void waterInsideADryHullIsNeitherDrawnNorFoggedAndItsEdgeIsClipped() {
        TestHost host = new TestHost();
        // The ship rides with its 3 x 3 x 3 hollow across the sea surface (y 61 to 63), the player's eyes inside it;
        // half a block east, so its hull spans x -1.5 to 3.5.
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        ship.logicalPose().position().add(0.5, 12.0, 0.0);
        ship.updateBoundingBox();
        host.operator.setPos(0.5, 61.0, 0.5);
        Minecraft minecraft = host.joinClient();
        run(minecraft, "wwphysics waves_surface");
        try {
            minecraft.tick();
            frame(minecraft);
            assertEquals(FogType.NONE, minecraft.gameRenderer.getMainCamera().getFluidInCamera());
            // Open sea draws its top; the sea inside the hollow draws nothing, nor does the sea under the hull's wall.
            assertEquals(4, minecraft.levelRenderer.getFluidGeometry(new BlockPos(4, 62, 0)).size());
            assertTrue(minecraft.levelRenderer.getFluidGeometry(new BlockPos(0, 62, 0)).isEmpty());
            assertTrue(minecraft.levelRenderer.getFluidGeometry(new BlockPos(-1, 62, 0)).isEmpty());
            // The cell half under the hull's east wall keeps only the top east of the hull's face at x 3.5 (the
            // quads are written in its section, which starts at x 0).
            assertEquals(List.of(3.5F, 4.0F), minecraft.levelRenderer.getFluidGeometry(new BlockPos(3, 62, 0)).stream()
                    .map(v -> v.x).distinct().sorted().toList());
        } finally {
            run(minecraft, "wwphysics waves_surface");
        }
    }

    @Test
    void aBlockChangeSeenByTheClientRemeshesTheWaveSurfaceAroundIt() {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        minecraft.tick();
        frame(minecraft);
        BlockPos sea = new BlockPos(3, 62, 3);
        assertTrue(minecraft.levelRenderer.getFluidGeometry(sea).isEmpty());

        // A block set on the water: the cell under it is no longer open sea, and vanilla draws its water again.
        host.level.setBlock(sea.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        minecraft.tick();
        frame(minecraft);
        assertTrue(run(minecraft, "wwphysics waves_status").getFirst().contains("cells=899 "));
        assertEquals(4, minecraft.levelRenderer.getFluidGeometry(sea).size());
    }
}
