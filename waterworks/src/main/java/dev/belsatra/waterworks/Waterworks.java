/*
 * Bootstraps the mod. The constructor registers the server and client config specs and attaches
 * the deferred registries named here to the mod event bus. It then registers physics force groups,
 * installs a WaterworksPhysicsService as the public physics API, and subscribes three handlers.
 * The command handler goes on the game event bus, while the network payload and ballast tank
 * capability handlers go on the mod bus. Nothing beyond construction runs here until the loader
 * fires those events.
 */
package dev.belsatra.waterworks;

import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.client.WaterworksCreativeTabs;
import dev.belsatra.waterworks.command.PhysicsDebugCommands;
import dev.belsatra.waterworks.content.BallastTankBlockEntity;
import dev.belsatra.waterworks.network.FloodVisualPayload;
import dev.belsatra.waterworks.network.HelmControlPayload;
import dev.belsatra.waterworks.network.HelmNamePayload;
import dev.belsatra.waterworks.network.OceanHullPayload;
import dev.belsatra.waterworks.network.OceanStatePayload;
import dev.belsatra.waterworks.network.WaterworksCrackPayload;
import dev.belsatra.waterworks.physics.WaterworksForceGroups;
import dev.belsatra.waterworks.physics.WaterworksPhysicsService;
import dev.belsatra.waterworks.registry.WaterworksArmorMaterials;
import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.registry.WaterworksMenus;
import dev.belsatra.waterworks.registry.WaterworksParticles;
import dev.belsatra.waterworks.registry.WaterworksSounds;

import net.minecraft.world.level.block.entity.BlockEntityType;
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
    public static final String NAME = "Sable: WaterWorks";

    /**
     * The loader supplies the mod event bus, used for registries, payloads and capabilities, and
     * the container, which owns the configs.
     */
    public Waterworks(IEventBus modBus, ModContainer modContainer) {
        // SERVER config is held per world and synced to clients, while CLIENT config stays local
        // to each client.
        modContainer.registerConfig(ModConfig.Type.SERVER, WaterworksConfig.SERVER_SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, WaterworksConfig.CLIENT_SPEC);
        // Registries.
        WaterworksArmorMaterials.ARMOR_MATERIALS.register(modBus);
        // Each DeferredRegister only records its entries here, and the objects are created later
        // when the registry events fire.
        WaterworksBlocks.BLOCKS.register(modBus);
        WaterworksBlockEntities.BLOCK_ENTITY_TYPES.register(modBus);
        WaterworksItems.ITEMS.register(modBus);
        WaterworksMenus.MENUS.register(modBus);
        WaterworksSounds.SOUND_EVENTS.register(modBus);
        WaterworksParticles.TYPES.register(modBus);
        WaterworksCreativeTabs.CREATIVE_TABS.register(modBus);
        // Catching Throwable drops any failure from force group registration, including class
        // loading errors, and construction carries on regardless.
        try {
            WaterworksForceGroups.register();
        } catch (Throwable ignored) {
        }

        // Public API.
        WaterworksPhysics.setApi(new WaterworksPhysicsService());

        // Command tree.
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        // Network handlers.
        modBus.addListener(this::onRegisterPayloadHandlers);
        // Capabilities publication.
        modBus.addListener(this::onRegisterCapabilities);
    }

    /**
     * Fires on the game bus whenever a command dispatcher is built, so the debug commands are
     * added to each new dispatcher.
     */
    private void onRegisterCommands(final RegisterCommandsEvent event) {
        PhysicsDebugCommands.register(event.getDispatcher());
    }

    private void onRegisterPayloadHandlers(final RegisterPayloadHandlersEvent event) {
        // Both ends of a connection must register the same version string for these payloads to
        // match. The direction method, playToClient or playToServer, fixes which side may receive
        // each payload.
        event.registrar("1")
                // S2C ocean
                .playToClient(OceanHullPayload.TYPE, OceanHullPayload.STREAM_CODEC, (p, ctx) -> OceanHullPayload.handle(p, ctx))
                .playToClient(OceanStatePayload.TYPE, OceanStatePayload.STREAM_CODEC, (p, ctx) -> OceanStatePayload.handle(p, ctx))
                // C2S helm
                .playToServer(HelmNamePayload.TYPE, HelmNamePayload.STREAM_CODEC, (p, ctx) -> HelmNamePayload.handle(p, ctx))
                .playToServer(HelmControlPayload.TYPE, HelmControlPayload.STREAM_CODEC, (p, ctx) -> HelmControlPayload.handle(p, ctx))
                // S2C flood and crack visuals
                .playToClient(FloodVisualPayload.TYPE, FloodVisualPayload.STREAM_CODEC, (p, ctx) -> FloodVisualPayload.handle(p, ctx))
                .playToClient(WaterworksCrackPayload.TYPE, WaterworksCrackPayload.STREAM_CODEC, (p, ctx) -> WaterworksCrackPayload.handle(p, ctx));
    }

    /**
     * The registered type is cast to the ballast tank type so the lambda can call
     * getClusterFluidHandler with the queried side.
     */
    private void onRegisterCapabilities(final RegisterCapabilitiesEvent event) {
        // Exposing the cluster, NOT the individual block entities,
        // that way the entire segmented structure is treated as one tank.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                (BlockEntityType<BallastTankBlockEntity>) WaterworksBlockEntities.BALLAST_TANK.get(),
                (be, side) -> be.getClusterFluidHandler(side)
        );
    }
}
