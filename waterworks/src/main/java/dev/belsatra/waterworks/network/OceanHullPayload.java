/*
 * Carries per-ship hull telemetry from server to client and keeps, per client level, the latest
 * packet for each ship. The compact constructor validates every field, so both construction and
 * decoding reject bad data. handle stores accepted packets on the client thread in a bounded
 * insertion-ordered map, and active prunes entries more than 30 ticks old before returning what
 * remains.
 */
package dev.belsatra.waterworks.network;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OceanHullPayload(ResourceLocation dimension, UUID ship, long tick, double x, double y, double z,
                               float vx, float vz, float width, float length, float impact,
                               double impactX, double impactY, double impactZ)
        implements CustomPacketPayload {
    public static final Type<OceanHullPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("waterworks", "ocean_hull_v1"));
    public static final StreamCodec<FriendlyByteBuf, OceanHullPayload> STREAM_CODEC =
            CustomPacketPayload.codec(OceanHullPayload::write, OceanHullPayload::read);

    /**
     * Runs for every construction, including read, so a decoded packet with a non-finite
     * coordinate, a velocity magnitude above 100, a width outside 0 to 96, a length outside 0 to
     * 128 or an impact outside 0 to 1 throws IllegalArgumentException instead of reaching handle;
     * the negated range tests also reject NaN.
     */
    public OceanHullPayload {
        if (!Double.isFinite(impactX) || !Double.isFinite(impactY) || !Double.isFinite(impactZ)
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 3.0000001E07 || Math.abs(z) > 3.0000001E07
                || !Float.isFinite(vx) || !Float.isFinite(vz)
                || Math.abs(vx) > 100F || Math.abs(vz) > 100F
                || !(width >= 0F && width <= 96F) || !(length >= 0F && length <= 128F)
                || !(impact >= 0F && impact <= 1F)) {
            throw new IllegalArgumentException("Invalid ocean hull telemetry");
        }
    }

    private static OceanHullPayload read(FriendlyByteBuf buffer) {
        return new OceanHullPayload(buffer.readResourceLocation(), buffer.readUUID(), buffer.readLong(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Field order here must match read exactly, or every later field decodes into the wrong slot.
     */
    private void write(FriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension);
        buffer.writeUUID(ship);
        buffer.writeLong(tick);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(vx);
        buffer.writeFloat(vz);
        buffer.writeFloat(width);
        buffer.writeFloat(length);
        buffer.writeFloat(impact);
        buffer.writeDouble(impactX);
        buffer.writeDouble(impactY);
        buffer.writeDouble(impactZ);
    }

    public static void handle(OceanHullPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Level level = context.player().level();
            if (!level.dimension().location().equals(payload.dimension)) return;
            LinkedHashMap<UUID, OceanHullPayload> map = CLIENT
                    .computeIfAbsent(level, ignored -> new LinkedHashMap<>());
            // Putting a ship already present updates its value but keeps its original position, so
            // the entry removed below is the ship first seen, not the one updated longest ago.
            map.put(payload.ship, payload);
            // Keep at most 128 hulls per level, dropping the oldest entry.
            if (map.size() > 128) map.remove(map.keySet().iterator().next());
        });
    }

    public static Collection<OceanHullPayload> active(Level level) {
        LinkedHashMap<UUID, OceanHullPayload> map = CLIENT.get(level);
        if (map == null) return List.of();
        // Example: at game time 1000, a hull stamped 969 is 31 ticks old and removed, while one
        // stamped 970 is kept; the result is the map's live values view, not a copy.
        map.values().removeIf(hull -> level.getGameTime() - hull.tick > 30L);
        return map.values();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Weak keys let a level's hull map be dropped once the level itself is no longer referenced.
     */
    private static final Map<Level, LinkedHashMap<UUID, OceanHullPayload>> CLIENT = new WeakHashMap<>();
}
