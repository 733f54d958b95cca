/*
 * Sends one swell frame, a tick plus a from and a to climate, from server to client for a given
 * dimension. handle applies it on the client thread only when the player's current level has that
 * dimension, passing the frame to OceanSwellState.accept.
 */
package dev.belsatra.waterworks.network;

import dev.belsatra.waterworks.physics.OceanSwellState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OceanStatePayload(ResourceLocation dimension, OceanSwellState.Frame frame)
        implements CustomPacketPayload {
    public static final Type<OceanStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waterworks", "ocean_state_v1"));
    public static final StreamCodec<FriendlyByteBuf, OceanStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(OceanStatePayload::write, OceanStatePayload::read);

    private static OceanStatePayload read(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first climate call decodes the from
        // climate and the second the to climate, matching the order write uses.
        return new OceanStatePayload(buffer.readResourceLocation(), new OceanSwellState.Frame(buffer.readLong(),
                climate(buffer), climate(buffer)));
    }

    private static OceanSwellState.Climate climate(FriendlyByteBuf buffer) {
        return new OceanSwellState.Climate(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * The six doubles go out in the order climate reads them back positionally; changing either
     * side alone shifts every later field.
     */
    private static void writeClimate(FriendlyByteBuf buffer, OceanSwellState.Climate climate) {
        buffer.writeDouble(climate.energy());
        buffer.writeDouble(climate.windX());
        buffer.writeDouble(climate.windZ());
        buffer.writeDouble(climate.windSpeed());
        buffer.writeDouble(climate.rain());
        buffer.writeDouble(climate.thunder());
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension);
        buffer.writeLong(frame.tick());
        writeClimate(buffer, frame.from());
        writeClimate(buffer, frame.to());
    }
    public static void handle(OceanStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Level level = context.player().level();
            if (level.dimension().location().equals(payload.dimension))
                OceanSwellState.accept(level, payload.frame);
        });
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
