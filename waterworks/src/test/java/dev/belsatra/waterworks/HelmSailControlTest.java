/*
 * Drives one helm sail-control session through the test client. It builds a ship with a helm and a
 * boom mount carrying a three-point sail, clicks the helm screen's "Sails: Sim" button, and checks
 * that key presses move the first sail's boom rotation and hoist. The test method puts the sailing
 * mode into simulation and, in finally, moves the operator away, ticks once so an open session
 * closes, and restores the default mode. The assertions count on each press call producing exactly
 * one step.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import dev.belsatra.waterworks.client.HelmSailControlClient;
import dev.belsatra.waterworks.content.SailAttachmentBlockEntity;
import dev.belsatra.waterworks.physics.wind_sails.SailingMode;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The helm screen's sail button starts keyboard sail control; each client tick reads the keys and sends
 * HelmControlPayload, which trims the rigged sail on the ship.
 */
class HelmSailControlTest {
    @Test
    void sailKeysTrimTheBoomAndTheSheet() throws IOException {
        TestHost host = new TestHost();
        // The button found later is labelled "Sails: Sim", so the mode has to be set before the
        // helm screen opens.
        WaterworksConfig.SAILING_MODE.set(SailingMode.SIMULATION);
        try {
            sailFromTheHelm(host);
        } finally {
            // Back ashore: the next client tick ends a session left open, far from the helm.
            host.operator.setPos(0.5D, 64.0D, 100.5D);
            Minecraft.getInstance().tick();
            // The sailing mode is static config that every later test in the same run reads, so it
            // is reset even when an assertion above has failed.
            WaterworksConfig.SAILING_MODE.set(WaterworksConfig.DEFAULT_SAILING_MODE);
        }
    }

    private static void sailFromTheHelm(TestHost host) throws IOException {
        // The helm sits at the plot's centre block at height 50, and the boom mount is the block
        // east of it.
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        BlockPos helm = ship.getPlot().getCenterBlock(50);
        BlockPos mount = helm.east();
        host.level.setBlock(helm, WaterworksBlocks.HELM.get().defaultBlockState(), Block.UPDATE_ALL);
        host.level.setBlock(mount, WaterworksBlocks.BOOM_MOUNT.get().defaultBlockState(), Block.UPDATE_ALL);
        SailAttachmentBlockEntity rig = (SailAttachmentBlockEntity) host.level.getBlockEntity(mount);
        // The sail spans the mount, the block above it and the block south of that. It is stored
        // on the mount's block entity and read back as sail 0.
        rig.addSail(List.of(mount, mount.above(), mount.above().south()));
        // The operator stands near the helm in world coordinates. The finally block moves them far
        // away to end the session.
        host.operator.setPos(0.5, 50.0, -0.5);

        Minecraft minecraft = host.joinClient();
        // Clears any screen left over from joining, so minecraft.screen can only be the one opened
        // by using the helm.
        minecraft.setScreen(null);
        host.level.getBlockState(helm).useWithoutItem(host.level, host.operator,
                new BlockHitResult(Vec3.atCenterOf(helm), Direction.UP, helm, false));
        // The button is found by its rendered label. orElseThrow fails the test if the label or
        // mode differs.
        AbstractWidget sailButton = minecraft.screen.children().stream()
                .filter(widget -> widget.getMessage().getString().equals("Sails: Sim")).findFirst().orElseThrow();
        // Clicks one pixel inside the button's top-left corner with mouse button 0.
        minecraft.screen.mouseClicked(sailButton.getX() + 1, sailButton.getY() + 1, 0);
        // The click has to close the screen, record this helm as active and grab the mouse, so
        // that later keys reach sail control rather than a GUI.
        assertNull(minecraft.screen);
        assertEquals(helm, HelmSailControlClient.activeHelm());
        assertTrue(minecraft.mouseHandler.isMouseGrabbed());

        // The sail-control panel is drawn over the HUD, at the bottom left.
        GuiGraphics graphics = new GuiGraphics(minecraft.getWindow());
        // Posting the HUD render event with a zero partial tick draws the overlays into graphics.
        // The image is also saved under target/screens.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.of(0.0F)));
        ImageIO.write(graphics.image(), "png", Files.createDirectories(Path.of("target", "screens")).resolve("sail_controls.png").toFile());
        BufferedImage image = graphics.image();
        // The probe coordinate is doubled before sampling the image. Any colour other than opaque
        // black shows that the panel was drawn there.
        assertNotEquals(0xFF000000, image.getRGB(20 * 2, (270 - 104 - 10 - 4) * 2));

        press(minecraft, GLFW.GLFW_KEY_A);
        // One A press moves the boom from 0 to -3.
        assertEquals(-3.0F, rig.getSails().get(0).boomRotation(), 1.0E-4F);
        press(minecraft, GLFW.GLFW_KEY_W);
        assertEquals(0.12F, rig.getSails().get(0).hoist(), 1.0E-4F);

        // X ends the session; keys then send nothing.
        press(minecraft, GLFW.GLFW_KEY_X);
        press(minecraft, GLFW.GLFW_KEY_W);
        assertNull(HelmSailControlClient.activeHelm());
        // The W pressed after X leaves the hoist at 0.12, which shows that no payload was sent
        // once the session ended.
        assertEquals(0.12F, rig.getSails().get(0).hoist(), 1.0E-4F);
    }

    /** Holds the key for one client tick, then lets two ticks pass, the repeat delay of a held key. */
    private static void press(Minecraft minecraft, int key) {
        minecraft.getWindow().setKeyDown(key, true);
        minecraft.tick();
        minecraft.getWindow().setKeyDown(key, false);
        minecraft.tick();
        minecraft.tick();
    }
}
