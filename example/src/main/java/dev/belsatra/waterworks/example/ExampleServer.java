package dev.belsatra.waterworks.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import dev.belsatra.waterworks.Waterworks;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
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

/**
 * The start: plays a dedicated server's part on the stand-in host. It loads the mod, opens an
 * ocean world with an operator in it, then runs each command typed on standard input, prints what
 * the command answered, and ticks the world once.
 */
public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) throws IOException {
        ModLoader.load(Waterworks.class, Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(12345L);
        ServerLevel level = server.overworld();
        buildOcean(level);

        ServerPlayer operator = new ServerPlayer(server, level, "Operator");
        operator.setPermissionLevel(2);
        operator.setPos(0.5D, 64.0D, 0.5D);
        server.getPlayerList().placeNewPlayer(operator);
        System.out.println("Waterworks example server ready. Type commands, e.g. wwphysics sample 0 64 0");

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

    /** One server tick, then Sable's physics step for each level. */
    private static void tick(MinecraftServer server) {
        server.tickServer(() -> true);
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(SubLevelPhysicsSystem.get(level), 0.05D));
        }
    }
}
