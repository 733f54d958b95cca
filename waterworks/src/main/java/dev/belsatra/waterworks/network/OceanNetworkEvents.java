/*
 * Subscribes static handlers to the NeoForge event bus. After each level tick on the server it
 * advances the ocean swell state, on neighbor block updates it invalidates the cached ocean
 * environment at that position, and on login, dimension change and respawn it sends the player a
 * full swell snapshot of their current level.
 */
package dev.belsatra.waterworks.network;

import dev.belsatra.waterworks.physics.OceanEnvironment;
import dev.belsatra.waterworks.physics.OceanSwellState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "waterworks")
public final class OceanNetworkEvents {
    private OceanNetworkEvents() {}

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) OceanSwellState.tick(level);
    }

    @SubscribeEvent
    public static void block(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel() instanceof Level level) OceanEnvironment.invalidate(level, event.getPos());
    }

    private static void sync(PlayerEvent event) {
        // Only server-side players are synced; the snapshot comes from the level the player is in
        // when the event fires, and the dimension id lets the client discard it if its own level
        // differs.
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLevel level = player.serverLevel();
            PacketDistributor.sendToPlayer(player,
                    new OceanStatePayload(level.dimension().location(), OceanSwellState.snapshot(level)));
        }
    }

    @SubscribeEvent
    public static void join(PlayerEvent.PlayerLoggedInEvent event) {
        sync(event);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        sync(event);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        sync(event);
    }
}
