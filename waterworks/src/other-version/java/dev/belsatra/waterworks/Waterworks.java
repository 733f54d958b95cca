/*
 * Mod entry point: the constructor registers server and client configs and attaches every deferred
 * registry to the mod bus. It then registers physics force groups, installs the physics service as
 * the global API, and hooks three event listeners. Commands are added on the game event bus, while
 * network payloads and capabilities are added on the mod bus. Until the constructor sets it,
 * WaterworksPhysics answers with its no-op API.
 */
package dev.belsatra.waterworks;

import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.client.WaterworksCreativeTabs;
import dev.belsatra.waterworks.command.PhysicsDebugCommands;
import dev.belsatra.waterworks.content.BallastTankBlockEntity;
import dev.belsatra.waterworks.network.FloodVisualPayload;
import dev.belsatra.waterworks.network.HelmControlPayload;
import dev.belsatra.waterworks.network.HelmNamePayload;
import dev.belsatra.waterworks.network.WaterworksCrackPayload;
import dev.belsatra.waterworks.physics.WaterworksForceGroups;
import dev.belsatra.waterworks.physics.WaterworksPhysicsService;
import dev.belsatra.waterworks.registry.WaterworksArmorMaterials;
import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.registry.WaterworksMenus;
import dev.belsatra.waterworks.registry.WaterworksSounds;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod(Waterworks.ID)
public class Waterworks {
    public static final String ID = "waterworks";
    /**
     * Display name string, separate from the ID used for registration.
     */
    public static final String NAME = "Sable: WaterWorks";

    public Waterworks(IEventBus modBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, WaterworksConfig.SERVER_SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, WaterworksConfig.CLIENT_SPEC);
        WaterworksArmorMaterials.ARMOR_MATERIALS.register(modBus);
        WaterworksBlocks.BLOCKS.register(modBus);
        WaterworksBlockEntities.BLOCK_ENTITY_TYPES.register(modBus);
        WaterworksItems.ITEMS.register(modBus);
        WaterworksMenus.MENUS.register(modBus);
        WaterworksSounds.SOUND_EVENTS.register(modBus);
        WaterworksCreativeTabs.CREATIVE_TABS.register(modBus);
        try {
            WaterworksForceGroups.register();
        } catch (Throwable ignored) {
            // Failures while registering force groups are ignored.
        }
        // Replaces the NOOP default, so callers of WaterworksPhysics.api() reach the real service
        // from here on.
        WaterworksPhysics.setApi(new WaterworksPhysicsService());

        // Command registration fires on the game bus, unlike the other two listeners.
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        modBus.addListener(this::onRegisterPayloadHandlers);
        modBus.addListener(this::onRegisterCapabilities);
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        PhysicsDebugCommands.register(event.getDispatcher());
    }

    private void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Registrar version "1" labels this payload set. Two payloads go client to server (helm
        // name and helm control) and two go server to client (flood visuals and crack effects).
        event.registrar("1")
                .playToServer(HelmNamePayload.TYPE, HelmNamePayload.STREAM_CODEC, HelmNamePayload::handle)
                .playToServer(HelmControlPayload.TYPE, HelmControlPayload.STREAM_CODEC, HelmControlPayload::handle)
                .playToClient(FloodVisualPayload.TYPE, FloodVisualPayload.STREAM_CODEC, FloodVisualPayload::handle)
                .playToClient(WaterworksCrackPayload.TYPE, WaterworksCrackPayload.STREAM_CODEC, WaterworksCrackPayload::handle);
    }

    private void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // Exposes a fluid handler on ballast tank block entities that returns the tank cluster's
        // handler for the queried side. The cast relies on this provider being registered only for
        // the BALLAST_TANK type.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                WaterworksBlockEntities.BALLAST_TANK.get(),
                (blockEntity, side) -> ((BallastTankBlockEntity) blockEntity).getClusterFluidHandler(side)
        );
    }
}
