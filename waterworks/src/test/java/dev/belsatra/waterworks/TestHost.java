package dev.belsatra.waterworks;

import java.util.List;

import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The stand-in host for tests: the mod is loaded once per test run, as the game does at start;
 * each test opens a fresh server with an ocean and an operator.
 */
final class TestHost {
    static {
        ModLoader.load(Waterworks.class, Dist.CLIENT);
    }

    final MinecraftServer server = new MinecraftServer(12345L);
    final ServerLevel level = server.overworld();
    final ServerPlayer operator = new ServerPlayer(server, level, "Operator");

    /** A 32 x 32 ocean around the origin: stone at y 40, water up to sea level. */
    TestHost() {
        for (BlockPos pos : BlockPos.betweenClosed(-16, 40, -16, 15, 40, 15)) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (BlockPos pos : BlockPos.betweenClosed(-16, 41, -16, 15, level.getSeaLevel() - 1, 15)) {
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The test ships float 13 blocks deep, past what a stone compartment withstands: the pressure tests
        // turn compartment failure on.
        WaterworksConfig.COMPARTMENT_FAILURE_ENABLED.set(false);
        operator.setPermissionLevel(2);
        operator.setPos(0.5D, 64.0D, 0.5D);
        server.getPlayerList().placeNewPlayer(operator);
    }

    /** Joins the (single, in-process) client to the operator, as a player connecting to the server. */
    Minecraft joinClient() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinServer(operator);
        return minecraft;
    }

    /** Runs a command as the operator; answers the text of what it printed. */
    List<String> command(String command) {
        int seen = operator.messages.size();
        server.getCommands().performPrefixedCommand(operator.createCommandSourceStack(), command);
        return operator.messages.subList(seen, operator.messages.size()).stream().map(m -> m.text().getString()).toList();
    }

    /**
     * A ship: a sub-level whose plot holds a closed 5 x 5 x 5 box of the given block, hollow
     * inside, sitting in the world with its floor at y 48 and its hollow over blocks -1..1 in x and z.
     */
    ServerSubLevel hollowShip(Block hull) {
        return hollowShip(hull, 50);
    }

    /** The same ship with its hollow centred at the given height. */
    ServerSubLevel hollowShip(Block hull, int centerY) {
        ServerSubLevel ship = ServerSubLevelContainer.getContainer(level).allocateSubLevel(new Vector3d(0.0, 0.0, 0.0), new Quaterniond());
        BlockPos center = ship.getPlot().getCenterBlock(centerY);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -2, -2), center.offset(2, 2, 2))) {
            boolean wall = Math.abs(pos.getX() - center.getX()) == 2 || Math.abs(pos.getY() - center.getY()) == 2
                    || Math.abs(pos.getZ() - center.getZ()) == 2;
            if (wall) {
                level.setBlock(pos, hull.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        return ship;
    }

    /** Server ticks, each followed by Sable's physics step, as the host runs them. */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer(() -> true);
            // Sable applies the forces queued last step and starts the new step empty.
            ServerSubLevelContainer.getContainer(level).getAllSubLevels()
                    .forEach(ship -> ship.getQueuedForceGroups().values().forEach(QueuedForceGroup::clear));
            NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(SubLevelPhysicsSystem.get(level), 0.05D));
        }
    }
}
