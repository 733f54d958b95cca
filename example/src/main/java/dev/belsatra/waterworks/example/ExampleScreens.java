package dev.belsatra.waterworks.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import dev.belsatra.waterworks.registry.WaterworksBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pictures of the mod's four screens. On a small ocean a player stands among a helm, a dive
 * controller wheel with a ballast tank ahead and one astern, a depth sounder console and a chart
 * plotter console; the client joins that player, the player uses each block as the game does, and
 * the screen that opens is drawn and saved as a PNG. The mod must already be loaded for the client.
 */
public final class ExampleScreens {
    private ExampleScreens() {
    }

    public static void save(Path dir) throws IOException {
        Files.createDirectories(dir);
        MinecraftServer server = new MinecraftServer(12345L);
        ServerLevel level = server.overworld();
        for (BlockPos pos : BlockPos.betweenClosed(-8, 40, -8, 7, 40, 7)) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (BlockPos pos : BlockPos.betweenClosed(-8, 41, -8, 7, level.getSeaLevel() - 1, 7)) {
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        BlockPos helm = new BlockPos(2, 63, 0);
        BlockPos wheel = new BlockPos(-2, 63, 0);
        BlockPos sounder = new BlockPos(0, 63, 2);
        BlockPos chart = new BlockPos(0, 63, -2);
        level.setBlock(helm, WaterworksBlocks.HELM.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(wheel, WaterworksBlocks.WHEEL.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(wheel.offset(0, 0, -3), WaterworksBlocks.BALLAST_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(wheel.offset(0, 0, 3), WaterworksBlocks.BALLAST_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(sounder, WaterworksBlocks.CONSOLE_BUTTONS.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(chart, WaterworksBlocks.CONSOLE_NAV.get().defaultBlockState(), Block.UPDATE_ALL);

        ServerPlayer player = new ServerPlayer(server, level, "Captain");
        player.setPos(0.5D, 64.0D, 0.5D);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinServer(player);

        saveScreenOf(server, level, player, helm, dir.resolve("helm.png"));
        saveScreenOf(server, level, player, wheel, dir.resolve("dive_controller.png"));
        saveScreenOf(server, level, player, sounder, dir.resolve("depth_sounder.png"));
        saveScreenOf(server, level, player, chart, dir.resolve("chart_plotter.png"));
        minecraft.setScreen(null);
    }

    /** Uses the block, lets one tick bring the menu's readings to the client, then draws one frame. */
    private static void saveScreenOf(MinecraftServer server, ServerLevel level, ServerPlayer player, BlockPos pos, Path file) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        if (minecraft.screen == null) {
            throw new IllegalStateException("No screen opened for " + level.getBlockState(pos) + "; are the mod's client screens registered?");
        }
        server.tickServer(() -> true);
        minecraft.tick();
        GuiGraphics graphics = new GuiGraphics(minecraft.getWindow());
        minecraft.screen.render(graphics, 0, 0, 0.0F);
        ImageIO.write(graphics.image(), "png", file.toFile());
        System.out.println("Saved " + file);
    }
}
