// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: the client's part of mod loading; posts the
// client registration events on the mod bus: menu screens, item client extensions, entity model layers, block entity
// renderers, particle providers and core shaders (read from the class path's assets).
package net.neoforged.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class ClientHooks {
    private ClientHooks() {
    }

    public static void onModLoaded(IEventBus modBus) {
        Minecraft minecraft = Minecraft.getInstance();
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(minecraft.getEntityModels()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        modBus.post(new RegisterShadersEvent(ResourceProvider.CLASSPATH));
    }
}
