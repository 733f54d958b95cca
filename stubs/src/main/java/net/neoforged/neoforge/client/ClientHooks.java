// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: the client's part of mod loading; posts the
// client registration events on the mod bus.
package net.neoforged.neoforge.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class ClientHooks {
    private ClientHooks() {
    }

    public static void onModLoaded(IEventBus modBus) {
        modBus.post(new RegisterMenuScreensEvent());
    }
}
