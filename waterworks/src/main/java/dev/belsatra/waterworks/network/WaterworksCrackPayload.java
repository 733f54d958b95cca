/*
 * Carries a block position and a crack level. The handler passes them to
 * WaterworksCrackRenderer.updateCrack on the main thread of the receiving side.
 */
package dev.belsatra.waterworks.network;

import dev.belsatra.waterworks.client.WaterworksCrackRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WaterworksCrackPayload(BlockPos pos, int crackLevel) implements CustomPacketPayload {
    public static final Type<WaterworksCrackPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("waterworks", "crack"));
    public static final StreamCodec<FriendlyByteBuf, WaterworksCrackPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            WaterworksCrackPayload::new
    );

    private WaterworksCrackPayload(FriendlyByteBuf buffer) {
        // Position first, then the level as a varint; write emits the same order.
        this(buffer.readBlockPos(), buffer.readVarInt());
    }

    public static void handle(WaterworksCrackPayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) {
        // enqueueWork moves the renderer call off the network handler and onto the main thread.
        context.enqueueWork(() -> WaterworksCrackRenderer.updateCrack(payload.pos(), payload.crackLevel()));
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(this.pos);
        // The level goes out unchanged, so any range checking is left to updateCrack.
        buffer.writeVarInt(this.crackLevel);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
