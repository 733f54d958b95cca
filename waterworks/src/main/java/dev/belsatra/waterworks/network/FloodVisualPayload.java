/*
 * Carries a list of per-compartment flood visuals, each with a bounding box, fill fraction, slosh
 * offsets, a flooding flag, four counters, three point lists and surface quads, and hands the
 * decoded list to FloodVisualRenderer.update. STREAM_CODEC encodes through write and decodes
 * through the private buffer constructor, which calls readEntries. The point lists go through
 * writePoints and readPoints. The reader must consume fields in exactly the order the writer emits
 * them. Both sides clamp entries, points and quads to the same caps.
 */
package dev.belsatra.waterworks.network;

import dev.belsatra.waterworks.client.FloodVisualRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FloodVisualPayload(List<Entry> entries) implements CustomPacketPayload {
    /**
     * Wire identifier "waterworks:flood_visuals"; sender and receiver must agree on it for the
     * codec to be picked.
     */
    public static final Type<FloodVisualPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("waterworks", "flood_visuals"));
    /**
     * Pairs the instance write method with the private buffer constructor, so encoding and
     * decoding stay in this record.
     */
    public static final StreamCodec<FriendlyByteBuf, FloodVisualPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            FloodVisualPayload::new
    );

    /**
     * Caps shared by write and readEntries; anything past a cap is silently dropped, so 100
     * entries arrive as the first 64.
     */
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_QUADS_PER_ENTRY = 512;
    /**
     * Applied to each of the three point lists separately, so one entry can carry up to 3 × 24 =
     * 72 points.
     */
    private static final int MAX_POINTS_PER_ENTRY = 24;

    /**
     * Decoding entry point for STREAM_CODEC.
     */
    private FloodVisualPayload(FriendlyByteBuf buffer) {
        this(readEntries(buffer));
    }

    public static void handle(FloodVisualPayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) {
        // enqueueWork defers the renderer update to the main thread of the receiving side instead
        // of running it in the network handler.
        context.enqueueWork(() -> FloodVisualRenderer.update(payload.entries()));
    }

    private void write(FriendlyByteBuf buffer) {
        // The clamped count is what goes on the wire, so the reader's loop matches the number of
        // entries actually serialized.
        int count = Math.min(MAX_ENTRIES, this.entries.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Entry entry = this.entries.get(i);
            // Ids longer than 96 characters make writeUtf throw rather than truncate.
            buffer.writeUtf(entry.id(), 96);
            buffer.writeDouble(entry.minX());
            buffer.writeDouble(entry.minY());
            buffer.writeDouble(entry.minZ());
            buffer.writeDouble(entry.maxX());
            buffer.writeDouble(entry.maxY());
            buffer.writeDouble(entry.maxZ());
            buffer.writeFloat(entry.fillPercent());
            buffer.writeFloat(entry.sloshX());
            buffer.writeFloat(entry.sloshZ());
            buffer.writeBoolean(entry.flooding());
            // Counters travel separately from the point lists, so they can exceed the number of
            // points sent; pumpCount has no point list at all.
            buffer.writeVarInt(entry.leakCount());
            buffer.writeVarInt(entry.drainCount());
            buffer.writeVarInt(entry.transferCount());
            buffer.writeVarInt(entry.pumpCount());
            writePoints(buffer, entry.leakPoints());
            writePoints(buffer, entry.drainPoints());
            writePoints(buffer, entry.transferPoints());
            // Each quad is 12 floats (48 bytes), so at most 512 × 48 = 24,576 bytes of quad data
            // per entry.
            int quadCount = Math.min(MAX_QUADS_PER_ENTRY, entry.quads().size());
            buffer.writeVarInt(quadCount);
            for (int q = 0; q < quadCount; q++) {
                Quad quad = entry.quads().get(q);
                buffer.writeFloat(quad.x0());
                buffer.writeFloat(quad.y0());
                buffer.writeFloat(quad.z0());
                buffer.writeFloat(quad.x1());
                buffer.writeFloat(quad.y1());
                buffer.writeFloat(quad.z1());
                buffer.writeFloat(quad.x2());
                buffer.writeFloat(quad.y2());
                buffer.writeFloat(quad.z2());
                buffer.writeFloat(quad.x3());
                buffer.writeFloat(quad.y3());
                buffer.writeFloat(quad.z3());
            }
        }
    }

    private static List<Entry> readEntries(FriendlyByteBuf buffer) {
        // Clamping here bounds the list capacity and the loop, whatever count arrives.
        int count = Math.min(MAX_ENTRIES, buffer.readVarInt());
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Must mirror the field order in write; changing one side without the other misaligns
            // every later read.
            String id = buffer.readUtf(96);
            double minX = buffer.readDouble();
            double minY = buffer.readDouble();
            double minZ = buffer.readDouble();
            double maxX = buffer.readDouble();
            double maxY = buffer.readDouble();
            double maxZ = buffer.readDouble();
            float fillPercent = buffer.readFloat();
            float sloshX = buffer.readFloat();
            float sloshZ = buffer.readFloat();
            boolean flooding = buffer.readBoolean();
            int leakCount = buffer.readVarInt();
            int drainCount = buffer.readVarInt();
            int transferCount = buffer.readVarInt();
            int pumpCount = buffer.readVarInt();
            List<Point> leakPoints = readPoints(buffer);
            List<Point> drainPoints = readPoints(buffer);
            List<Point> transferPoints = readPoints(buffer);
            int quadCount = Math.min(MAX_QUADS_PER_ENTRY, buffer.readVarInt());
            List<Quad> quads = new ArrayList<>(quadCount);
            for (int q = 0; q < quadCount; q++) {
                // Java evaluates the arguments left to right, so the twelve floats fill x0 through
                // z3 in the order write emitted them.
                quads.add(new Quad(
                        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                        buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                        buffer.readFloat(), buffer.readFloat(), buffer.readFloat()
                ));
            }
            // quads is wrapped with List.copyOf so each decoded Entry holds an unmodifiable list.
            entries.add(new Entry(id, minX, minY, minZ, maxX, maxY, maxZ, fillPercent, sloshX, sloshZ, flooding,
                    leakCount, drainCount, transferCount, pumpCount, leakPoints, drainPoints, transferPoints, List.copyOf(quads)));
        }
        return List.copyOf(entries);
    }

    private static void writePoints(FriendlyByteBuf buffer, List<Point> points) {
        // A list over 24 points sends only its first 24, and the written count stays equal to the
        // points that follow.
        int count = Math.min(MAX_POINTS_PER_ENTRY, points.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Point point = points.get(i);
            buffer.writeFloat(point.x());
            buffer.writeFloat(point.y());
            buffer.writeFloat(point.z());
            buffer.writeFloat(point.strength());
        }
    }

    private static List<Point> readPoints(FriendlyByteBuf buffer) {
        int count = Math.min(MAX_POINTS_PER_ENTRY, buffer.readVarInt());
        List<Point> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            points.add(new Point(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
        }
        // Returns an unmodifiable copy, so the renderer cannot change decoded points.
        return List.copyOf(points);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * min and max doubles span the compartment's box; fillPercent and the slosh offsets are floats
     * and go on the wire at float precision.
     */
    public record Entry(String id, double minX, double minY, double minZ,
                        double maxX, double maxY, double maxZ, float fillPercent,
                        float sloshX, float sloshZ, boolean flooding,
                        int leakCount, int drainCount, int transferCount, int pumpCount,
                        List<Point> leakPoints, List<Point> drainPoints, List<Point> transferPoints,
                        List<Quad> quads) {
    }

    /**
     * Position plus a per-point strength value, four floats on the wire.
     */
    public record Point(float x, float y, float z, float strength) {
    }

    /**
     * Four corners in order 0 to 3.
     */
    public record Quad(float x0, float y0, float z0,
                       float x1, float y1, float z1,
                       float x2, float y2, float z2,
                       float x3, float y3, float z3) {
    }
}
