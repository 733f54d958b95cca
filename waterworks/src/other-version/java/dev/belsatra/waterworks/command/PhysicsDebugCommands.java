/*
 * Registers an operator-only /wwphysics sample command that reports physics values at a block:
 * either the block holding the caller or a given loaded position. The no-argument branch turns the
 * source position into a block and delegates to sampleAt. sampleAt reads current, wind, pressure,
 * wave and dry-interior status through the API and sends them as one chat line. It then sends a
 * second line of dry-interior debug data when that result has bounds.
 */
package dev.belsatra.waterworks.command;

import com.mojang.brigadier.CommandDispatcher;

import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;
import dev.belsatra.waterworks.physics.WaterworksPhysicsService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public final class PhysicsDebugCommands {
    private PhysicsDebugCommands() {
    }

    /**
     * Permission level 2 limits the command to operators, and getLoadedBlockPos rejects positions
     * in unloaded chunks before sampleAt runs.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("wwphysics")
                .requires(source -> source.hasPermission(2))
                .then(
                    Commands.literal("sample")
                        .executes(ctx -> sampleAtFeet(ctx.getSource()))
                        .then(
                            Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> sampleAt(ctx.getSource(), BlockPosArgument.getLoadedBlockPos(ctx, "pos")))
                        )
                )
        );
    }

    /**
     * BlockPos.containing floors each coordinate, so a source at (-0.3, 64.0, 5.9) samples block
     * (-1, 64, 5).
     */
    private static int sampleAtFeet(CommandSourceStack source) {
        BlockPos pos = BlockPos.containing(source.getPosition());
        return sampleAt(source, pos);
    }

    /**
     * Returns 1 on success and 0 when the source has no server level, which Brigadier reports as
     * the command result.
     */
    private static int sampleAt(CommandSourceStack source, BlockPos pos) {
        if (!(source.getLevel() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Server level required."));
            return 0;
        }
        long tick = level.getGameTime();
        // Column samples use the block centre at the current game time, so block (3, 64, -2) is
        // sampled at x 3.5, z -1.5; pressure and dry-interior take the block itself.
        Vector3d current = WaterworksPhysics.api().sampleCurrent(level, pos.getX() + 0.5, pos.getZ() + 0.5, tick);
        Vector3d wind = WaterworksPhysics.api().sampleWind(level, pos.getX() + 0.5, pos.getZ() + 0.5, tick);
        double pressure = WaterworksPhysics.api().samplePressure(level, pos);
        WaveSample wave = WaterworksPhysics.api().sampleWave(level, pos.getX() + 0.5, pos.getZ() + 0.5, tick);
        boolean dryInterior = WaterworksPhysics.api().isDryInterior(level, pos);
        WaterworksPhysicsService.DryInteriorDebugResult debug = WaterworksPhysicsService.debugDryInterior(level, pos);

        // Only the x and z parts of current and wind are printed; false keeps the message from
        // being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(String.format(
            "WW Physics @ %d %d %d | current=(%.3f, %.3f) wind=(%.3f, %.3f) pressure=%.3f waveHeight=%.3f waveEnergy=%.3f dryInterior=%s",
            pos.getX(), pos.getY(), pos.getZ(),
            current.x, current.z,
            wind.x, wind.z,
            pressure, wave.height(), wave.energy(), dryInterior
        )), false);
        // The debug line is skipped when the result or its bounds is null, so the format never
        // reads a missing box.
        if (debug != null && debug.bounds() != null) {
            source.sendSuccess(() -> Component.literal(String.format(
                "WW Cull Debug | reason=%s visited=%d hitBoundary=%s hitLimit=%s bounds=[(%d,%d,%d)->(%d,%d,%d)]",
                debug.reason(),
                debug.visitedCount(),
                debug.hitBoundary(),
                debug.hitLimit(),
                debug.bounds().minX(),
                debug.bounds().minY(),
                debug.bounds().minZ(),
                debug.bounds().maxX(),
                debug.bounds().maxY(),
                debug.bounds().maxZ()
            )), false);
        }
        return 1;
    }
}
