// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: who a payload came to or from.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sender; on the client the local player. */
    Player player();

    /** Runs the work on the game thread; the stand-in host has one thread, so it runs now. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
