/*
 * Confirms that loading the mod registers its blocks, items, menus, block entity types and
 * creative tab contents, its wwphysics command, its ocean state payload codec, and the fluid
 * handler capability on ballast tanks. A single test builds a TestHost and then checks each
 * registration through the game's own lookup paths: the registries, the command dispatcher,
 * NetworkRegistry and Capabilities.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belsatra.waterworks.client.WaterworksCreativeTabs;
import dev.belsatra.waterworks.network.OceanStatePayload;
import dev.belsatra.waterworks.physics.OceanSwellState;
import dev.belsatra.waterworks.registry.WaterworksBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Loading the mod fills the registries and registers its command, payloads and capability. */
class ModLoadTest {
    /**
     * Builds an id in the waterworks namespace, so each registry check below looks up the mod's
     * own entries.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("waterworks", path);
    }

    @Test
    void modLoadsItsContent() {
        TestHost host = new TestHost();
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("helm")) && BuiltInRegistries.BLOCK.containsKey(id("sea_mine")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("life_jacket")) && BuiltInRegistries.ITEM.containsKey(id("wind_compass")));
        assertTrue(BuiltInRegistries.MENU.containsKey(id("helm")) && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("ballast_tank")));
        // More than 40 display items means the tab lists the mod's content, not just a few
        // entries.
        assertTrue(WaterworksCreativeTabs.WATERWORKS_TAB.get().getDisplayItems().size() > 40);

        assertNotNull(host.server.getCommands().getDispatcher().getRoot().getChild("wwphysics"));
        // The payload is encoded and decoded through NetworkRegistry, which fails unless its codec
        // was registered; only the dimension is compared after the round trip.
        OceanStatePayload payload = new OceanStatePayload(Level.OVERWORLD.location(), OceanSwellState.snapshot(host.level));
        assertEquals(payload.dimension(), NetworkRegistry.encodeAndDecode(payload, true).dimension());

        BlockPos tank = new BlockPos(0, 70, 0);
        host.level.setBlock(tank, WaterworksBlocks.BALLAST_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        // The capability is looked up from the top face of a freshly placed tank; a registered
        // handler must come back with exactly one tank.
        IFluidHandler handler = Capabilities.FluidHandler.BLOCK.getCapability(host.level, tank, Direction.UP);
        assertInstanceOf(IFluidHandler.class, handler);
        assertEquals(1, handler.getTanks());
    }
}
