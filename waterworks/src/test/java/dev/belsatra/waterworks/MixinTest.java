/*
 * Checks behaviour that only exists once the mod's mixins are applied to the host: entities inside
 * a dry sealed hull are kept out of water, a life jacket pushes a swimmer up, the ServerLevel tick
 * keeps the compartment tracker current, setBlock schedules water ticks, and opening a hatch can
 * make a pressurised compartment fail. Each test builds its own TestHost and drives it with
 * host.tick or ServerLevel.tick directly. The last test reads Sable's block volume, which the mod
 * reports as zero.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;

/** The mod's mixins, and the ServerLevel tick they hook, as the Mixin library applied them to the host. */
class MixinTest {
    /**
     * The outside guardian is the control: it must be in water, which shows the inside one reads
     * dry because of the hull and not because the world has no water there.
     */
    @Test
    void entityInsideADrySealedHullIsNotInWater() {
        TestHost host = new TestHost();
        host.hollowShip(Blocks.STONE);
        Guardian inside = new Guardian(host.level);
        inside.setPos(0.5, 49.0, 0.5);
        Guardian outside = new Guardian(host.level);
        outside.setPos(8.5, 49.0, 8.5);
        host.level.addFreshEntity(inside);
        host.level.addFreshEntity(outside);
        host.tick(40);
        assertTrue(outside.isInWater());
        assertFalse(inside.isInWater());
        // A full air supply after 40 ticks shows the inside guardian never began to drown, not
        // just that it reads dry at this moment.
        assertEquals(inside.getMaxAirSupply(), inside.getAirSupply());
    }

    @Test
    void lifeJacketLiftsAPlayerInWater() {
        TestHost host = new TestHost();
        ServerPlayer swimmer = new ServerPlayer(host.server, host.level, "Swimmer");
        swimmer.setPos(4.5, 60.0, 4.5);
        swimmer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(WaterworksItems.LIFE_JACKET.get()));
        host.server.getPlayerList().placeNewPlayer(swimmer);
        // One tick is enough: the life jacket must act on the first tick the player spends in
        // water.
        host.tick(1);
        assertTrue(swimmer.isInWater());
        assertTrue(swimmer.getDeltaMovement().y > 0.0, "rises: " + swimmer.getDeltaMovement());
    }

    @Test
    void levelTickTracksTheHullAndSetBlockReschedulesWater() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        for (int i = 0; i < 25; i++) {
            // Calls the hooked ServerLevel tick itself, with a time supplier that always answers
            // true, so the mixin's tracking step runs 25 times.
            host.level.tick(() -> true);
        }
        assertEquals(1, CachedCompartmentTracker.sealedCompartments(host.level).size());

        // The block two above the hull's centre at height 50 is part of its shell, so removing it
        // should leave no sealed compartment once the level has ticked again.
        BlockPos wall = ship.getPlot().getCenterBlock(50).above(2);
        host.level.setBlock(wall, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 25; i++) {
            host.level.tick(() -> true);
        }
        assertTrue(CachedCompartmentTracker.sealedCompartments(host.level).isEmpty());

        // Placing a solid block must schedule a water tick for the block above it, at 3,56,3, so
        // that water beside the new block is re-evaluated.
        host.level.setBlock(new BlockPos(3, 55, 3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(host.level.getScheduledTicks().stream().anyMatch(t -> t.pos().equals(new BlockPos(3, 56, 3)) && t.fluid() == Fluids.WATER));
    }

    @Test
    void openingAHatchIntoAPressurisedShipCompartmentFailsIt() {
        TestHost host = new TestHost();
        // Hull failure is gated by this config switch, so it must be on before the hatch is
        // opened.
        WaterworksConfig.COMPARTMENT_FAILURE_ENABLED.set(true);
        ServerSubLevel ship = host.hollowShip(Blocks.STONE, 59);
        BlockPos hatch = ship.getPlot().getCenterBlock(61);
        host.level.setBlock(hatch, Blocks.OAK_TRAPDOOR.defaultBlockState(), Block.UPDATE_ALL);
        // Twenty ticks with the trapdoor shut and no explosion show that the closed hatch alone
        // does not fail the compartment.
        host.tick(20);
        assertTrue(host.level.explosions.isEmpty());
        // The explosion is expected straight after setBlock, without a further tick, so opening
        // the hatch fails the compartment within the block change itself.
        host.level.setBlock(hatch, host.level.getBlockState(hatch).setValue(TrapDoorBlock.OPEN, true), Block.UPDATE_ALL);
        assertEquals(1, host.level.explosions.size());
    }

    @Test
    void sableSeesNoBlockVolume() {
        // Stone reporting zero volume to Sable means Sable computes no buoyancy of its own for
        // ship blocks.
        assertEquals(0.0, PhysicsBlockPropertyHelper.getVolume(Blocks.STONE.defaultBlockState()));
    }
}
