/*
 * Tests ship physics end to end: buoyancy, drag, floaters and ballast in the ballast force group;
 * flooding, draining and flood expiry; hull creaking, cracking and failure; sail force;
 * displacement switched off; and the ocean swell saved and synced to clients. Each test builds a
 * TestHost, usually a hollow stone hull, ticks it, and reads force groups, blocks, sounds,
 * explosions, payloads or command output. Tests that change static config put it back in a finally
 * block or rely on each test setting what it needs.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.network.FloodVisualPayload;
import dev.belsatra.waterworks.network.WaterworksCrackPayload;
import dev.belsatra.waterworks.physics.CompartmentFloodingSystem;
import dev.belsatra.waterworks.physics.OceanSwellState;
import dev.belsatra.waterworks.physics.WaterworksForceGroups;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Ship physics driven by Sable's pre-physics tick and the ServerLevel tick. */
class ShipPhysicsTest {
    /**
     * Buoyancy, drag and ballast forces are queued in this one group, so its totals reflect all of
     * them together.
     */
    private static QueuedForceGroup ballast(ServerSubLevel ship) {
        return ship.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast());
    }

    /** What the operator's client was sent. */
    private static List<CustomPacketPayload> recordPayloads(ServerPlayer player) {
        // The returned list fills as packets are sent, so it must be set up before the ticks whose
        // payloads are being checked.
        List<CustomPacketPayload> payloads = new ArrayList<>();
        player.connection = (Packet<?> packet) -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom) {
                payloads.add(custom.payload());
            }
        };
        return payloads;
    }

    private static void place(TestHost host, BlockPos pos, BlockState state) {
        host.level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Counts water in the 3 x 3 x 3 cube around the hull's centre at height 50, so the result
     * ranges from 0 to 27.
     */
    private static int waterInside(TestHost host, ServerSubLevel ship) {
        BlockPos center = ship.getPlot().getCenterBlock(50);
        int water = 0;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-1, -1, -1), center.offset(1, 1, 1))) {
            if (host.level.getFluidState(pos).is(Fluids.WATER)) {
                water++;
            }
        }
        return water;
    }

    @Test
    void hullInWaterIsBuoyedAndOutOfWaterIsNot() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        host.tick(1);
        // One tick with the hull in water is enough to queue an upward force.
        assertTrue(ballast(ship).getTotalForce().y() > 0.0);

        // The pose is moved 100 blocks up and the bounding box refreshed, so the next tick sees
        // the hull clear of the water and queues no lift.
        ship.logicalPose().position().add(0, 100, 0);
        ship.updateBoundingBox();
        host.tick(1);
        assertEquals(0.0, ballast(ship).getTotalForce().y());
    }

    @Test
    void dragOpposesMotionBallastSinksFloaterLiftsAndTheClientHearsTheHull() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        var minecraft = host.joinClient();
        // Moving at 2 along +x, the hull must get a drag force along -x within six ticks.
        SubLevelPhysicsSystem.get(host.level).getPipeline().setLinearVelocity(ship, new Vector3d(2.0, 0.0, 0.0));
        host.tick(6);
        assertTrue(ballast(ship).getTotalForce().x() < 0.0);
        // The client has to tick to handle the hull payload before its active hull list is read.
        minecraft.tick();
        assertFalse(dev.belsatra.waterworks.network.OceanHullPayload.active(minecraft.level).isEmpty());

        double plain = ballast(ship).getTotalForce().y();
        BlockPos floorInside = ship.getPlot().getCenterBlock(49);
        place(host, floorInside, WaterworksBlocks.FLOATER.get().defaultBlockState());
        host.tick(1);
        double withFloater = ballast(ship).getTotalForce().y();
        assertTrue(withFloater > plain, withFloater + " > " + plain);

        // The tank replaces the floater in the same floor cell, so filling it with 8000 water is
        // compared against the same plain baseline.
        place(host, floorInside, WaterworksBlocks.BALLAST_TANK.get().defaultBlockState());
        var tank = (dev.belsatra.waterworks.content.BallastTankBlockEntity) host.level.getBlockEntity(floorInside);
        tank.getClusterFluidHandler(null).fill(new net.neoforged.neoforge.fluids.FluidStack(Fluids.WATER, 8000),
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        host.tick(1);
        assertTrue(ballast(ship).getTotalForce().y() < plain, ballast(ship).getTotalForce().y() + " < " + plain);
    }

    @Test
    void breachedCompartmentFloodsAndAPumpDrainsIt() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        List<CustomPacketPayload> sent = recordPayloads(host.operator);
        // Ten ticks let the sealed compartment be detected before the wall is opened, so flooding
        // has a compartment to fill.
        host.tick(10);
        BlockPos wall = ship.getPlot().getCenterBlock(50).offset(2, 0, 0);
        place(host, wall, Blocks.AIR.defaultBlockState());
        host.tick(80);
        int flooded = waterInside(host, ship);
        assertTrue(flooded > 0, "water inside: " + flooded + " " + CompartmentFloodingSystem.debugInfo(host.level));
        assertTrue(sent.stream().anyMatch(p -> p instanceof FloodVisualPayload));
        // Flood water adds downward point forces, at least one stronger than -1 on y.
        assertTrue(ballast(ship).getRecordedPointForces().stream().anyMatch(f -> f.force().y() < -1.0));

        // The breach is closed before the pump is placed, so the drop in water comes from pumping
        // and not from water leaving through the hole.
        place(host, wall, Blocks.STONE.defaultBlockState());
        place(host, ship.getPlot().getCenterBlock(51).north(), WaterworksBlocks.BILGE_PUMP.get().defaultBlockState());
        host.tick(120);
        assertTrue(waterInside(host, ship) < flooded, waterInside(host, ship) + " < " + flooded);
    }

    @Test
    void aCompleteFloodIsDroppedAMinuteAfterItFilledAndLeavesItsWater() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        host.tick(10);
        place(host, ship.getPlot().getCenterBlock(50).offset(2, 0, 0), Blocks.AIR.defaultBlockState());
        // After 1200 ticks the breached compartment reads fully flooded, with a fill of 1.0.
        host.tick(1200);
        assertEquals(1.0, CompartmentFloodingSystem.debugInfo(host.level).get(0).fillPercent());
        host.tick(1300);
        assertTrue(CompartmentFloodingSystem.debugInfo(host.level).isEmpty());
        // All 27 cells of the cube still hold water after the flood entry is dropped, so dropping
        // it does not remove the water blocks.
        assertEquals(27, waterInside(host, ship));
    }

    @Test
    void anUnloadingLevelLeavesNoCompartmentOrFloodState() {
        TestHost host = new TestHost();
        // One sealed hull and one breached hull make sure both the tracker and the flooding system
        // hold state before the unload.
        host.hollowShip(Blocks.STONE, 58);
        ServerSubLevel breached = host.hollowShip(Blocks.STONE);
        host.tick(10);
        place(host, breached.getPlot().getCenterBlock(50).offset(2, 0, 0), Blocks.AIR.defaultBlockState());
        host.tick(20);
        assertFalse(CachedCompartmentTracker.sealedCompartments(host.level).isEmpty());
        assertFalse(CompartmentFloodingSystem.debugInfo(host.level).isEmpty());
        // Posting the Unload event clears both per-level stores without any further tick.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(host.level));
        assertTrue(CachedCompartmentTracker.sealedCompartments(host.level).isEmpty());
        assertTrue(CompartmentFloodingSystem.debugInfo(host.level).isEmpty());
    }

    @Test
    void deepSingleHullCreaksCracksAndRupturesItsOwnBlocks() {
        TestHost host = new TestHost();
        WaterworksConfig.COMPARTMENT_FAILURE_ENABLED.set(true);
        // Water is placed only with UPDATE_CLIENTS, which skips neighbour updates, filling a deep
        // column from y 5 to 40 before the hull is built in it.
        for (BlockPos pos : BlockPos.betweenClosed(-10, 5, -10, 10, 40, 10)) {
            host.level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        ServerSubLevel ship = host.hollowShip(Blocks.GLASS, 18);
        List<CustomPacketPayload> sent = recordPayloads(host.operator);
        host.tick(300);
        List<String> sounds = host.level.playedSounds.stream().map(played -> played.sound().location().getPath()).toList();
        assertTrue(sounds.contains("creak1") || sounds.contains("creak2"));
        assertTrue(sent.stream().anyMatch(p -> p instanceof WaterworksCrackPayload crack && crack.crackLevel() >= 1));
        assertTrue(sounds.contains("implosion") && !host.level.explosions.isEmpty());
        // An intact stone hull has a mass of 98, as the holding hull in the next test shows, so a
        // smaller mass means the glass hull lost blocks.
        assertTrue(ship.getMassTracker().getMass() < 98.0, "hull blocks left: " + ship.getMassTracker().getMass());
    }

    @Test
    void aHullFailingInOneScanLeavesAnotherSealedHullWhole() {
        TestHost host = new TestHost();
        WaterworksConfig.COMPARTMENT_FAILURE_ENABLED.set(true);
        // Six blocks down a stone hull holds; a second one, 13 down, fails at its first scan.
        ServerSubLevel holding = host.hollowShip(Blocks.STONE, 58);
        host.tick(20);
        // This hull uses the default height, the one whose failure the comment above describes.
        host.hollowShip(Blocks.STONE);
        host.tick(40);
        assertFalse(host.level.explosions.isEmpty(), "the deep hull failed");
        // A mass of exactly 98 shows the holding hull lost no blocks while the deep hull failed.
        assertEquals(98.0, holding.getMassTracker().getMass(), "hull blocks left");
    }

    @Test
    void aFailedHullBreaksUpInItsPlotAndSplitsOffAFragment() {
        TestHost host = new TestHost();
        WaterworksConfig.COMPARTMENT_FAILURE_ENABLED.set(true);
        // A stone hull resting on the seabed, with a plate against the lower rows of its west wall.
        ServerSubLevel ship = host.hollowShip(Blocks.STONE, 43);
        BlockPos center = ship.getPlot().getCenterBlock(43);
        // The plate is 3 high by 5 wide (15 blocks) at x - 3 from the centre, against the lower
        // rows of the west wall.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-3, -2, -2), center.offset(-3, 0, 2))) {
            place(host, pos, Blocks.STONE.defaultBlockState());
        }
        host.tick(60);
        // Two sub-levels remain: the original ship and the fragment split off with the plate.
        assertEquals(2, ServerSubLevelContainer.getContainer(host.level).getAllSubLevels().size(), "the plate split off");
        // Every cell of the hull's middle row at x and z from -2 to 2 must be cleared.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, 0, -2), center.offset(2, 0, 2))) {
            assertFalse(host.level.getBlockState(pos).is(Blocks.STONE), "mid-deck cut at " + pos);
        }
        // The seabed row at y 40 stays stone across the whole 32 x 32 area, so the failure broke
        // only the ship's own blocks.
        for (BlockPos pos : BlockPos.betweenClosed(-16, 40, -16, 15, 40, 15)) {
            assertTrue(host.level.getBlockState(pos).is(Blocks.STONE), "seabed at " + pos);
        }
    }

    @Test
    void windOnARiggedSailPushesTheSailsGroup() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        BlockPos deck = ship.getPlot().getCenterBlock(53);
        place(host, deck, WaterworksBlocks.SAIL.get().defaultBlockState());
        // Two ticks are enough for wind to reach a single sail, and no helm is needed.
        host.tick(2);
        Vector3d force = new Vector3d(ship.getOrCreateQueuedForceGroup(WaterworksForceGroups.sails()).getTotalForce());
        // Only the horizontal part is checked, since the sail is expected to push in x or z.
        assertTrue(force.x * force.x + force.z * force.z > 0.0, "sail force before any helm is used: " + force);
        List<String> report = host.command("wwphysics sails " + deck.getX() + " " + deck.getY() + " " + deck.getZ());
        assertTrue(report.get(0).contains("sails=1 active=1"), report.get(0));
    }

    @Test
    void withoutDisplacementAFullBallastTankSinksTheShip() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        BlockPos floorInside = ship.getPlot().getCenterBlock(49);
        place(host, floorInside, WaterworksBlocks.BALLAST_TANK.get().defaultBlockState());
        ((dev.belsatra.waterworks.content.BallastTankBlockEntity) host.level.getBlockEntity(floorInside)).getClusterFluidHandler(null)
                .fill(new net.neoforged.neoforge.fluids.FluidStack(Fluids.WATER, 8000), net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        // The config is static, so it is switched back on in finally even if an assertion fails.
        WaterworksConfig.WATER_DISPLACEMENT_ENABLED.set(false);
        try {
            double before = ship.logicalPose().position().y;
            host.tick(5);
            // The full tank is not offset by displaced water, so the ship's y must fall within
            // five ticks.
            assertTrue(ship.logicalPose().position().y < before, before + " -> " + ship.logicalPose().position().y);
            assertTrue(host.command("wwphysics displacement status").get(0).startsWith("WW Displacement: disabled"));
        } finally {
            WaterworksConfig.WATER_DISPLACEMENT_ENABLED.set(true);
        }
    }

    @Test
    void oceanSwellAdvancesIsSavedAndSentOnLogin() {
        TestHost host = new TestHost();
        // The swell's tick counter is read before and after 25 ticks to show the state advances
        // with the level.
        long first = OceanSwellState.snapshot(host.level).tick();
        host.tick(25);
        assertTrue(OceanSwellState.snapshot(host.level).tick() > first);
        host.command("wwphysics ocean storm");
        host.tick(40);
        host.level.save();
        // The saved energy is read from the level's saved data under the waterworks_ocean_v1 key,
        // and must be above 0.1 after the forced storm.
        double savedEnergy = host.server.getSaveFiles(host.level.dimension()).get("waterworks_ocean_v1").getCompound("data").getDouble("energy");
        assertTrue(savedEnergy > 0.1, "saved energy " + savedEnergy);

        var minecraft = host.joinClient();
        long now = host.level.getGameTime();
        // The client's climate at the same game time must match the server's, showing the swell
        // state arrives with the login.
        assertEquals(OceanSwellState.climate(host.level, now), OceanSwellState.climate(minecraft.level, now), "the client has the swell from its login");
    }
}
