/*
 * Registers the operator-only "/wwphysics" command tree and the handlers behind each leaf, which
 * read or change the mod's ocean, flooding, sail, displacement and ship-interior state and report
 * it in chat. Brigadier routes each literal or argument path to one private static handler; the
 * "AtFeet" variants turn the source's position into a block position and delegate to the
 * positional variant. Handlers that need a server level report a failure and return 0 when the
 * source's level is not a ServerLevel. Each handler's integer return value becomes the command
 * result, and several of them encode the new state or a count in it.
 */
package dev.belsatra.waterworks.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;
import dev.belsatra.waterworks.physics.CompartmentFloodingSystem;
import dev.belsatra.waterworks.physics.OceanSwellState;
import dev.belsatra.waterworks.physics.WaterworksPhysicsService;
import dev.belsatra.waterworks.physics.wind_sails.WindSailForceSystem;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;
import dev.belsatra.waterworks.util.WaterworksShipTracker;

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
     * Builds the whole tree in one register call, so it must run once against the server's
     * dispatcher. The ocean presets map to swell energies of 0.0, 0.45 and 1.0, and "auto" passes
     * -1.0, which forceOcean treats as the automatic mode. Brigadier rejects quad budgets outside
     * 16 to 1024 and ranges outside 16 to 256 blocks before any handler runs. Positional arguments
     * use getLoadedBlockPos, which makes Brigadier reject positions in unloaded chunks.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("wwphysics")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("ocean")
                    .then(Commands.literal("calm")
                        .executes(ctx -> forceOcean(ctx.getSource(), 0.0)))
                    .then(Commands.literal("moderate")
                        .executes(ctx -> forceOcean(ctx.getSource(), 0.45)))
                    .then(Commands.literal("storm")
                        .executes(ctx -> forceOcean(ctx.getSource(), 1.0)))
                    .then(Commands.literal("auto")
                        .executes(ctx -> forceOcean(ctx.getSource(), -1.0))))
                .then(Commands.literal("sample")
                    .executes(ctx -> sampleAtFeet(ctx.getSource()))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> sampleAt(ctx.getSource(), BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))
                .then(Commands.literal("flooding")
                    .then(Commands.literal("status")
                        .executes(ctx -> floodingStatus(ctx.getSource())))
                    .then(Commands.literal("debug")
                        .executes(ctx -> toggleFloodingDebug(ctx.getSource())))
                    .then(Commands.literal("visuals")
                        .executes(ctx -> floodingVisualsStatus(ctx.getSource()))
                        .then(Commands.literal("toggle")
                            .executes(ctx -> toggleFloodingVisuals(ctx.getSource())))
                        .then(Commands.literal("quads")
                            .then(Commands.argument("value", IntegerArgumentType.integer(16, 1024))
                                .executes(ctx -> setFloodingVisualQuads(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value")))))
                        .then(Commands.literal("range")
                            .then(Commands.argument("blocks", DoubleArgumentType.doubleArg(16.0, 256.0))
                                .executes(ctx -> setFloodingVisualRange(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "blocks"))))))
                )
                .then(Commands.literal("sails")
                    .executes(ctx -> sailsAtFeet(ctx.getSource()))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> sailsAt(ctx.getSource(), BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))
                .then(Commands.literal("displacement")
                    .then(Commands.literal("status")
                        .executes(ctx -> displacementStatus(ctx.getSource()))))
                .then(Commands.literal("interior")
                    .executes(ctx -> interiorAtFeet(ctx.getSource()))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> interiorAt(ctx.getSource(), BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))
        );
    }

    /**
     * Passes the energy straight to the swell state. A negative value selects the "automatic"
     * message and any other value selects the "forced" message, so "calm" (0.0) still counts as a
     * forced state.
     */
    private static int forceOcean(CommandSourceStack source, double energy) {
        OceanSwellState.force(source.getLevel(), energy);
        source.sendSuccess(() -> Component.literal("Ocean debug state " + (energy < 0.0 ? "automatic" : "forced for 60 seconds")), false);
        return 1;
    }

    /**
     * BlockPos.containing floors each coordinate of the source position, so a player standing at
     * x=-0.3 samples block -1.
     */
    private static int sampleAtFeet(CommandSourceStack source) {
        var pos = BlockPos.containing(source.getPosition());
        return sampleAt(source, pos);
    }

    /**
     * Most samplers take the block's horizontal centre (x + 0.5, z + 0.5) plus the current game
     * tick, while pressure and the dry-interior checks take the BlockPos itself. The instanceof
     * pattern binds the level once, so every sampler sees the same level and tick.
     */
    private static int sampleAt(CommandSourceStack source, BlockPos pos) {
        if (source.getLevel() instanceof ServerLevel level) {
            long tick = level.getGameTime();
            Vector3d current = WaterworksPhysics.api().sampleCurrent(level, pos.getX() + 0.5, pos.getZ() + 0.5, tick);
            Vector3d wind = WaterworksPhysics.api().sampleWind(level, pos.getX() + 0.5, pos.getZ() + 0.5, tick);
            double pressure = WaterworksPhysics.api().samplePressure(level, pos);
            WaveSample wave = WaterworksPhysics.api().sampleWave(level, pos.getX() + 0.5, pos.getZ() + 0.5, tick);
            boolean dryInterior = WaterworksPhysics.api().isDryInterior(level, pos);
            WaterworksPhysicsService.DryInteriorDebugResult debug = WaterworksPhysicsService.debugDryInterior(level, pos);
            // Only the x and z components of current and wind are printed, so any vertical
            // component is not shown.
            source.sendSuccess(() -> Component.literal(String.format(
                "WW Physics @ %d %d %d | current=(%.3f, %.3f) wind=(%.3f, %.3f) pressure=%.3f waveHeight=%.3f waveEnergy=%.3f dryInterior=%s",
                pos.getX(), pos.getY(), pos.getZ(), current.x(), current.z(), wind.x(), wind.z(), pressure, wave.height(),
                wave.energy(), dryInterior)), false);
            // The waterVelocity triple is printed in x, y, z order: horizontalX, then
            // verticalVelocity, then horizontalZ.
            source.sendSuccess(() -> Component.literal(String.format(
                "WW Wave | normal=(%.3f, %.3f, %.3f) slope=(%.3f, %.3f) waterVelocity=(%.3f, %.3f, %.3f) direction=(%.3f, %.3f) steepness=%.3f crest=%.3f breaking=%.3f",
                wave.normal().x(), wave.normal().y(), wave.normal().z(), wave.slopeX(), wave.slopeZ(),
                wave.horizontalX(), wave.verticalVelocity(), wave.horizontalZ(), wave.directionX(), wave.directionZ(),
                wave.steepness(), wave.crestIntensity(), wave.breakingIntensity())), false);
            // The cull-debug line is sent only when the debug result and its bounds are both
            // present. Without this guard, reading minX and the other bounds fields would throw.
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
        source.sendFailure(Component.literal("Server level required."));
        return 0;
    }

    /**
     * Lists the active flooding compartments with one chat line each, after a header that also
     * counts the sealed compartments known to the cached tracker and shows the configured scan
     * interval and block limit.
     */
    private static int floodingStatus(CommandSourceStack source) {
        if (source.getLevel() instanceof ServerLevel level) {
            var floods = CompartmentFloodingSystem.debugInfo(level);
            int dryCompartments = CachedCompartmentTracker.sealedCompartments(level).size();
            String scanInfo = String.format(" scan=%dt/%d blocks",
                WaterworksConfig.compartmentScanIntervalTicks(),
                WaterworksConfig.compartmentScanMaxBlocks());
            // With no flooding the handler returns 1 rather than the count of 0, so the command
            // still reports success.
            if (floods.isEmpty()) {
                source.sendSuccess(() -> Component.literal("WW Flooding: no active flooding compartments. Dry compartments detected="
                    + dryCompartments + scanInfo), false);
                return 1;
            }
            source.sendSuccess(() -> Component.literal("WW Flooding: " + floods.size()
                + " active compartment(s). Dry compartments detected=" + dryCompartments + scanInfo), false);
            for (var flood : floods) {
                // Only the first leak point is printed, and "none" stands in when the list is
                // empty. The list's getFirst would throw on an empty list.
                String firstLeak = flood.leakPoints().isEmpty() ? "none" : formatPos(flood.leakPoints().getFirst());
                // The fill fraction is scaled and rounded to a whole percent, so 0.374 prints as
                // 37%. The drain, transfer and leak lists are printed only as counts.
                source.sendSuccess(() -> Component.literal(String.format(
                    " - %s fill=%d%% water=%d/%d air=%d flooding=%s leaks=%d kind=%s strength=%.2f drains=%d transfers=%d pumps=%d slosh=(%.2f,%.2f) firstLeak=%s",
                    flood.id(),
                    Math.round(flood.fillPercent() * 100.0),
                    flood.waterBlocks(),
                    flood.maxVolume(),
                    flood.airVolume(),
                    flood.flooding(),
                    flood.leakPoints().size(),
                    flood.leakKind(),
                    flood.leakStrength(),
                    flood.drainPoints().size(),
                    flood.transferPoints().size(),
                    flood.pumpCount(),
                    flood.sloshX(),
                    flood.sloshZ(),
                    firstLeak)), false);
            }
            // Returns the number of flooding compartments, so a caller reading the result gets the
            // count, for example 3 for three entries.
            return floods.size();
        }
        source.sendFailure(Component.literal("Server level required."));
        return 0;
    }

    /**
     * Reads the current flag, inverts it and writes it back. The result is 1 when logging ends up
     * enabled and 0 when it ends up disabled.
     */
    private static int toggleFloodingDebug(CommandSourceStack source) {
        boolean enabled = !CompartmentFloodingSystem.isDebugLogging();
        CompartmentFloodingSystem.setDebugLogging(enabled);
        source.sendSuccess(() -> Component.literal("WW Flooding debug logging " + (enabled ? "enabled" : "disabled")), false);
        return enabled ? 1 : 0;
    }

    /**
     * Reads all three visual settings live from the flooding system. The range is printed with no
     * decimals, so 64.6 shows as 65.
     */
    private static int floodingVisualsStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(String.format(
            "WW Flooding visuals sync: %s, quads=%d per compartment, range=%.0f blocks",
            CompartmentFloodingSystem.isVisualSyncEnabled() ? "enabled" : "disabled",
            CompartmentFloodingSystem.visualQuadBudget(),
            CompartmentFloodingSystem.visualSyncRange()
        )), false);
        return 1;
    }

    /**
     * Works the same way as the debug toggle: the inverted flag is stored, and the result is 1 for
     * enabled and 0 for disabled.
     */
    private static int toggleFloodingVisuals(CommandSourceStack source) {
        boolean enabled = !CompartmentFloodingSystem.isVisualSyncEnabled();
        CompartmentFloodingSystem.setVisualSyncEnabled(enabled);
        source.sendSuccess(() -> Component.literal("WW Flooding visual sync " + (enabled ? "enabled" : "disabled")), false);
        return enabled ? 1 : 0;
    }

    /**
     * The message and the return value both read the budget back from the flooding system after
     * the setter runs, so they show whatever value that system stored.
     */
    private static int setFloodingVisualQuads(CommandSourceStack source, int value) {
        CompartmentFloodingSystem.setVisualQuadBudget(value);
        source.sendSuccess(() -> Component.literal("WW Flooding visual quad budget set to "
            + CompartmentFloodingSystem.visualQuadBudget() + " per compartment"), false);
        return CompartmentFloodingSystem.visualQuadBudget();
    }

    /**
     * The return value is the stored range rounded to an int, so a stored 40.5 returns 41 and 40.4
     * returns 40.
     */
    private static int setFloodingVisualRange(CommandSourceStack source, double blocks) {
        CompartmentFloodingSystem.setVisualSyncRange(blocks);
        source.sendSuccess(() -> Component.literal(String.format(
            "WW Flooding visual sync range set to %.0f blocks",
            CompartmentFloodingSystem.visualSyncRange()
        )), false);
        return (int) Math.round(CompartmentFloodingSystem.visualSyncRange());
    }

    /**
     * Prints only config values and changes nothing. The last field says "bypassed" whenever
     * displacement is enabled and "available" when it is disabled. The result is 1 when
     * displacement is enabled and 0 otherwise.
     */
    private static int displacementStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(String.format(
            "WW Displacement: %s forcePerBlock=%.1f maxForcePerMass=%.2f damping=%.2f sampleBudget=%d oldCompartmentLift=%s",
            WaterworksConfig.waterDisplacementEnabled() ? "enabled" : "disabled",
            WaterworksConfig.displacementForcePerBlock(),
            WaterworksConfig.displacementMaxForcePerMass(),
            WaterworksConfig.displacementVerticalDamping(),
            WaterworksConfig.displacementSampleBudget(),
            WaterworksConfig.waterDisplacementEnabled() ? "bypassed" : "available"
        )), false);
        return WaterworksConfig.waterDisplacementEnabled() ? 1 : 0;
    }

    private static int sailsAtFeet(CommandSourceStack source) {
        return sailsAt(source, BlockPos.containing(source.getPosition()));
    }

    /**
     * Sends the text built by the sail force system unchanged, and returns 1 regardless of whether
     * any sail was found there.
     */
    private static int sailsAt(CommandSourceStack source, BlockPos pos) {
        if (source.getLevel() instanceof ServerLevel level) {
            source.sendSuccess(() -> Component.literal(WindSailForceSystem.debugSailsAt(level, pos)), false);
            return 1;
        }
        source.sendFailure(Component.literal("Server level required."));
        return 0;
    }

    private static int interiorAtFeet(CommandSourceStack source) {
        return interiorAt(source, BlockPos.containing(source.getPosition()));
    }

    /**
     * Combines two tracker queries at the same position: the interior state supplies inside, dry,
     * flooded, fill and camera-in-water, and the window query supplies the exterior water flag and
     * its depth. The flood fraction is rounded to a percent, so 0.5 prints as 50%, and the depth
     * is printed to one decimal place.
     */
    private static int interiorAt(CommandSourceStack source, BlockPos pos) {
        if (source.getLevel() instanceof ServerLevel level) {
            var interior = WaterworksShipTracker.query(level, pos);
            var window = WaterworksShipTracker.queryWindowWater(level, pos);
            source.sendSuccess(() -> Component.literal(String.format(
                "WW Interior @ %s | inside=%s dry=%s flooded=%s fill=%d%% cameraWater=%s windowWater=%s windowDepth=%.1f",
                formatPos(pos),
                interior.insideShip(),
                interior.dry(),
                interior.flooded(),
                Math.round(interior.floodPercent() * 100.0),
                interior.cameraInWater(),
                window.exteriorWater(),
                window.exteriorDepth()
            )), false);
            return 1;
        }
        source.sendFailure(Component.literal("Server level required."));
        return 0;
    }

    /**
     * Joins the coordinates with commas and no spaces, so a block at (10, 64, -3) prints as
     * "10,64,-3".
     */
    private static String formatPos(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
