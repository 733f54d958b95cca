/*
 * Checks Waterworks blocks by driving them through the same calls a player's use or item use
 * makes, through the MenusTest and ItemsTest helpers, then advancing server ticks and reading back
 * block states, block entities, chat replies and physics objects. Each test builds its own
 * TestHost, so no world state carries between tests. The local use helper reduces the operator's
 * newest message to one string, its translation key followed by its first argument, so each reply
 * is compared whole. Ship tests first build a hollow stone ship and then place blocks onto its
 * plot with onShip.
 */
package dev.belsatra.waterworks;

import static dev.belsatra.waterworks.MenusTest.at;
import static dev.belsatra.waterworks.MenusTest.onShip;
import static dev.belsatra.waterworks.MenusTest.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.belsatra.waterworks.content.AnchorBlockEntity;
import dev.belsatra.waterworks.content.BallastTankBlock;
import dev.belsatra.waterworks.content.BallastTankBlockEntity;
import dev.belsatra.waterworks.content.WeightedBallastBlock;
import dev.belsatra.waterworks.physics.MooringLineSystem;
import dev.belsatra.waterworks.physics.WaterworksForceGroups;
import dev.belsatra.waterworks.physics.WaterworksLineKind;
import dev.belsatra.waterworks.physics.WaterworksLineStrand;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.util.WaterworksShipTracker;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Blocks used by a player as the game does, and the server ticks that follow. */
class BlocksTest {
    /** The operator uses the block; answers the key and first argument of what the block told them. */
    private static String use(TestHost host, BlockPos pos) {
        // The block's reply is taken to be the newest message, so this use must make the block say
        // something.
        MenusTest.use(host.level, host.operator, pos);
        // Only the key and the first argument are read, so any further arguments never reach an
        // assertion.
        MutableComponent said = (MutableComponent) host.operator.messages.getLast().text();
        // With no arguments the result ends in a bare space, as in
        // "message.waterworks.ballast_controller_unlinked " below.
        Object arg = said.getArgs().length == 0 ? "" : said.getArgs()[0];
        // A component argument contributes its key, e.g. "message.waterworks.ballast_role.front",
        // while any other value is concatenated as text, e.g. the integer 2 gives
        // "message.waterworks.weighted_ballast_set 2".
        return said.getKey() + " " + (arg instanceof MutableComponent text ? text.getKey() : arg);
    }

    /**
     * Reads the FILL_LEVEL block state property, which the tank updates as water moves.
     */
    private static int fillLevel(TestHost host, BlockPos pos) {
        return host.level.getBlockState(pos).getValue(BallastTankBlock.FILL_LEVEL);
    }

    @Test
    void ballastTankLinksCyclesItsRoleShowsItsFillAndActsAsOneTank() {
        TestHost host = new TestHost();
        place(host, new BlockPos(0, 63, 0), WaterworksBlocks.WHEEL.get());
        // Two tanks side by side at x 3 and 4 form one cluster, placed within reach of the wheel
        // at the origin.
        BlockPos a = place(host, new BlockPos(3, 63, 0), WaterworksBlocks.BALLAST_TANK.get());
        BlockPos b = place(host, new BlockPos(4, 63, 0), WaterworksBlocks.BALLAST_TANK.get());
        BallastTankBlockEntity tank = at(host.level, a);

        assertEquals("message.waterworks.ballast_controller_linked 0", use(host, a));
        assertEquals(new BlockPos(0, 63, 0), tank.getLinkedControllerPos());
        // A second plain use on a linked tank drops the link, so plain use toggles between linked
        // and unlinked.
        assertEquals("message.waterworks.ballast_controller_unlinked ", use(host, a));
        assertNull(tank.getLinkedControllerPos());
        host.operator.setShiftKeyDown(true);
        // With shift held, each use steps the role in the fixed order front, rear, auto.
        for (String role : List.of("front", "rear", "auto")) {
            assertEquals("message.waterworks.ballast_role_set message.waterworks.ballast_role." + role, use(host, a));
        }
        host.operator.setShiftKeyDown(false);
        // This tank is far from the only wheel, so linking has no controller to find.
        BlockPos alone = place(host, new BlockPos(60, 63, 60), WaterworksBlocks.BALLAST_TANK.get());
        assertEquals("message.waterworks.ballast_controller_missing ", use(host, alone));

        // The capability is taken from b alone, yet it reports and moves water for both tanks.
        IFluidHandler cluster = Capabilities.FluidHandler.BLOCK.getCapability(host.level, b, Direction.UP);
        // 16000 is the capacity of the two-tank cluster, not of b by itself.
        assertEquals(16000, cluster.getTankCapacity(0));
        assertEquals(8000, cluster.fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        // Right after the fill, b reads 8 and a reads 0: the water first lands in the tank the
        // handler came from.
        assertEquals(List.of(0, 8), List.of(fillLevel(host, a), fillLevel(host, b)));
        host.tick(4);
        // After four ticks the levels have evened out to 4 and 4.
        assertEquals(List.of(4, 4), List.of(fillLevel(host, a), fillLevel(host, b)));
        // Asking for 20000 drains only the 8000 the cluster holds, and both fill levels fall back
        // to 0.
        assertEquals(8000, cluster.drain(20000, IFluidHandler.FluidAction.EXECUTE).getAmount());
        assertEquals(List.of(0, 0), List.of(fillLevel(host, a), fillLevel(host, b)));
    }

    @Test
    void weightedBallastStepsOneKilogramWithinItsRange() {
        TestHost host = new TestHost();
        BlockPos weight = place(host, new BlockPos(0, 63, 0), WaterworksBlocks.WEIGHTED_BALLAST.get());
        // Each plain use adds one kilogram: 0 to 1, then 1 to 2.
        assertEquals("message.waterworks.weighted_ballast_set 1", use(host, weight));
        assertEquals("message.waterworks.weighted_ballast_set 2", use(host, weight));
        host.operator.setShiftKeyDown(true);
        // Shift lowers the weight one kilogram at a time: 2 to 1, then the next use goes 1 to 0.
        assertEquals("message.waterworks.weighted_ballast_set 1", use(host, weight));
        use(host, weight);
        // At 0 a further lowering is refused, and the reply reports the unchanged weight.
        assertEquals("message.waterworks.weighted_ballast_unchanged 0", use(host, weight));
        host.operator.setShiftKeyDown(false);
        // Sets the weight straight to 64 through the block state so the upper limit can be tested
        // without 64 uses.
        host.level.setBlock(weight, host.level.getBlockState(weight).setValue(WeightedBallastBlock.KG, 64), Block.UPDATE_ALL);
        // Raising from 64 is refused, so 64 is the top of the range, and the state keeps 64.
        assertEquals("message.waterworks.weighted_ballast_unchanged 64", use(host, weight));
        assertEquals(64, host.level.getBlockState(weight).getValue(WeightedBallastBlock.KG));
    }

    @Test
    void anchorDeploysOnlyOnAShipLandsChainsAndIsRetrieved() {
        TestHost host = new TestHost();
        BlockPos ashore = place(host, new BlockPos(8, 63, 8), WaterworksBlocks.BRUCE_ANCHOR.get());
        // On plain ground the anchor refuses to deploy.
        assertEquals("message.waterworks.anchor_not_on_ship Bruce anchor", use(host, ashore));

        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        // Placed through onShip so the anchor's block entity belongs to the ship's plot.
        BlockPos pos = onShip(host, ship, ship.getPlot().getCenterBlock(53), WaterworksBlocks.BRUCE_ANCHOR.get());
        // The client joins after the anchor is placed, so the anchor is already in the level it
        // receives.
        Minecraft minecraft = host.joinClient();
        assertEquals("message.waterworks.anchor_deployed Bruce anchor", use(host, pos));
        AnchorBlockEntity anchor = at(host.level, pos);
        AnchorBlockEntity seen = at(minecraft.level, pos);
        // Just after deployment the client already shows the anchor deployed, while the server has
        // not yet landed it.
        assertTrue(seen.isDeployed() && !anchor.hasLanded());

        // Thirty ticks give the falling anchor time to reach the sea floor.
        host.tick(30);
        assertTrue(anchor.hasLanded() && seen.hasLanded());
        assertEquals(41.35, seen.getDroppedAnchorPoint().y, 1e-9, "just above the stone sea floor at y 40");
        // The cast assumes every object in the physics system here is a line strand; only anchor
        // chains are kept.
        List<WaterworksLineStrand> chains = SubLevelPhysicsSystem.get(host.level).getObjects().stream()
                .map(WaterworksLineStrand.class::cast).filter(line -> line.key().kind() == WaterworksLineKind.ANCHOR_CHAIN).toList();
        // Exactly one chain exists, so deploying does not add a second line.
        assertEquals(1, chains.size());

        assertEquals("message.waterworks.anchor_retrieved Bruce anchor", use(host, pos));
        assertEquals("Bruce anchor retrieved", host.operator.messages.getLast().text().getString());
        // After retrieval the client no longer shows the anchor deployed, and the chain strand is
        // inactive.
        assertFalse(seen.isDeployed() || chains.get(0).isActive());
    }

    @Test
    void seaMineInWaterArmsThenExplodesNextToAPlayer() {
        TestHost host = new TestHost();
        // The player stands at the wet mine's cell, next to both mines.
        host.operator.setPos(0.5, 60.0, 0.5);
        BlockPos wet = new BlockPos(0, 60, 0);
        // The cell at y 61 is set to air so that the second mine is placed dry.
        BlockPos dry = place(host, new BlockPos(1, 61, 0), Blocks.AIR);
        // Two mines in hand, one for each useOn below.
        host.operator.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaterworksItems.SEA_MINE_ITEM.get(), 2));
        ItemsTest.useOn(host, wet);
        ItemsTest.useOn(host, dry);
        assertTrue(host.level.getBlockState(wet).getValue(BlockStateProperties.WATERLOGGED));
        assertFalse(host.level.getBlockState(dry).getValue(BlockStateProperties.WATERLOGGED));

        // After twenty ticks neither mine has gone off.
        host.tick(20);
        assertTrue(host.level.explosions.isEmpty(), "still arming");
        // On the twenty-first tick the wet mine explodes at its block centre.
        host.tick(1);
        // Only the mine in the water goes off; the dry one beside the player never arms.
        assertEquals(List.of(Vec3.atCenterOf(wet)), host.level.explosions);
        // The mine block is gone after the explosion.
        assertFalse(host.level.getBlockState(wet).is(WaterworksBlocks.SEA_MINE.get()));
    }

    @Test
    void portholeRudderAndCleatsAreRecognisedByTheCodeThatReadsThem() {
        TestHost host = new TestHost();
        BlockPos porthole = place(host, new BlockPos(0, 60, 0), WaterworksBlocks.PORTHOLE_BRASS.get());
        // The porthole sits in water at y 60, and every one of its six faces touches water.
        WaterworksShipTracker.WindowWaterQuery window = WaterworksShipTracker.queryWindowWater(host.level, porthole);
        assertEquals(List.of(6, 4.0), List.of(window.waterFaces(), window.exteriorDepth()));
        // y 40 is the stone sea floor, so a query there finds no exterior water.
        assertFalse(WaterworksShipTracker.queryWindowWater(host.level, new BlockPos(0, 40, 0)).exteriorWater());

        assertTrue(MooringLineSystem.isCleat(host.level, place(host, new BlockPos(3, 63, 0), WaterworksBlocks.SMALL_CLEAT.get())));
        assertTrue(MooringLineSystem.isCleat(host.level, place(host, new BlockPos(4, 63, 0), WaterworksBlocks.BIG_CLEAT.get())));
        // A plain floor block is not a cleat.
        assertFalse(MooringLineSystem.isCleat(host.level, new BlockPos(0, 40, 0)));

        // A ship drifting sideways: its submerged rudder pushes back across the motion.
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        // The rudder sits one block east of the plot's centre at height 50, below the surface the
        // ship rides on.
        BlockPos rudder = onShip(host, ship, ship.getPlot().getCenterBlock(50).east(), WaterworksBlocks.RUDDER.get());
        // A sideways velocity of 2 along +x is imposed directly on the ship's physics body.
        SubLevelPhysicsSystem.get(host.level).getPipeline().setLinearVelocity(ship, new Vector3d(2.0, 0.0, 0.0));
        host.tick(1);
        // The force is expected at the centre of the rudder's block.
        Vector3d point = new Vector3d(rudder.getX() + 0.5, rudder.getY() + 0.5, rudder.getZ() + 0.5);
        // The rudder's force lands in the ballast force group: it opposes the +x motion and has no
        // vertical part.
        assertTrue(ship.getOrCreateQueuedForceGroup(WaterworksForceGroups.ballast()).getRecordedPointForces().stream()
                .anyMatch(f -> f.point().equals(point, 1e-9) && f.force().x < 0.0 && f.force().y == 0.0));
    }
}
