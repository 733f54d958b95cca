package dev.belsatra.waterworks.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import dev.belsatra.waterworks.Waterworks;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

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
 * The start: plays a dedicated server's part on the stand-in host. It loads the mod, opens an
 * ocean world with an operator in it, then runs each command typed on standard input, prints what
 * the command answered, and ticks the world once.
 */
public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 2 && args[0].equals("--screens")) {
            // The client side too: open each block's screen and save what it shows.
            ModLoader.load(Waterworks.class, Dist.CLIENT);
            ExampleScreens.save(Path.of(args[1]));
            return;
        }
        ModLoader.load(Waterworks.class, Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(12345L);
        ServerLevel level = server.overworld();
        buildOcean(level);
        BlockPos deck = buildBoat(level);

        ServerPlayer operator = new ServerPlayer(server, level, "Operator");
        operator.setPermissionLevel(2);
        operator.setPos(0.5D, 64.0D, 0.5D);
        server.getPlayerList().placeNewPlayer(operator);
        System.out.println("Waterworks example server ready. Type commands, e.g. wwphysics sample 0 64 0");
        String sail = deck.getX() + " " + deck.getY() + " " + deck.getZ();
        System.out.println("A boat floats at the origin with its sail at " + sail + " (try: wwphysics sails " + sail
                + ", wwphysics interior 0 63 0, wwphysics flooding status)");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            int seen = operator.messages.size();
            server.getCommands().performPrefixedCommand(operator.createCommandSourceStack(), line.trim());
            operator.messages.subList(seen, operator.messages.size()).forEach(message -> System.out.println(message.text().getString()));
            tick(server);
        }
    }

    /** A 48 x 48 ocean around the origin: a stone floor at y 40 and water up to sea level. */
    private static void buildOcean(ServerLevel level) {
        for (int x = -16; x < 32; x++) {
            for (int z = -16; z < 32; z++) {
                level.setBlock(new BlockPos(x, 40, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int y = 41; y < level.getSeaLevel(); y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * A Sable ship: a hollow 5 x 5 x 5 stone box whose hollow sits over blocks -1..1 at y 61..63,
     * half in the water, with a sail on its deck. Answers the sail's position (in the ship's plot).
     */
    private static BlockPos buildBoat(ServerLevel level) {
        ServerSubLevel boat = ServerSubLevelContainer.getContainer(level).allocateSubLevel(new Vector3d(), new Quaterniond());
        BlockPos center = boat.getPlot().getCenterBlock(62);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -2, -2), center.offset(2, 2, 2))) {
            if (Math.abs(pos.getX() - center.getX()) == 2 || Math.abs(pos.getY() - center.getY()) == 2
                    || Math.abs(pos.getZ() - center.getZ()) == 2) {
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        BlockPos deck = center.above(3);
        level.setBlock(deck, WaterworksBlocks.SAIL.get().defaultBlockState(), Block.UPDATE_ALL);
        return deck;
    }

    /** One server tick, then Sable's physics step for each level. */
    private static void tick(MinecraftServer server) {
        server.tickServer(() -> true);
        for (ServerLevel level : server.getAllLevels()) {
            // Sable applies the forces queued last step and starts the new step empty.
            ServerSubLevelContainer.getContainer(level).getAllSubLevels()
                    .forEach(ship -> ship.getQueuedForceGroups().values().forEach(QueuedForceGroup::clear));
            NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(SubLevelPhysicsSystem.get(level), 0.05D));
        }
    }
}
