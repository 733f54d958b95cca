/*
 * Replays an already built chunk water mesh with animated waves. The constructor decodes the mesh
 * buffer once into vertex records and merges vertices that share a local x/z into one sample
 * point. Each draw re-emits every vertex with its y raised by the wave height, an interpolated
 * normal and a foam-tinted colour. Points are sampled at most once per game tick, for that tick
 * and the next, and frames in between blend by the partial tick.
 */
package dev.belsatra.waterworks.client;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class OceanCompatibilityMesh {

    /**
     * Vertices with equal local x and z share one Point, so coincident corners of neighbouring
     * quads get identical heights and normals and the surface stays joined.
     */
    private record Key(float x, float z) {
    }

    private static final class Point {

        final double x;
        final double z;
        WaveSample now;
        WaveSample next;
        float foam;

        Point(final double x, final double z) {
            this.x = x;
            this.z = z;
        }
    }

    private record Vertex(float x, float y, float z, float r, float g, float b, float u, float v, int light,
                          Point point) {
    }

    private final Vertex[] vertices;

    private final Point[] points;

    /**
     * Sentinel meaning no tick has been sampled yet, so the first draw samples every point.
     */
    private long lastTick = Long.MIN_VALUE;

    OceanCompatibilityMesh(final MeshData mesh, final int chunkX, final int chunkZ) {
        // The duplicate lets the byte order be set to native without changing the mesh's own
        // buffer.
        final ByteBuffer data = mesh.vertexBuffer().duplicate().order(ByteOrder.nativeOrder());
        final VertexFormat format = mesh.drawState().format();
        final int stride = format.getVertexSize();
        final int position = format.getOffset(VertexFormatElement.POSITION);
        final int color = format.getOffset(VertexFormatElement.COLOR);
        final int uv = format.getOffset(VertexFormatElement.UV0);
        final int light = format.getOffset(VertexFormatElement.UV2);
        final Map<Key, Point> unique = new HashMap<>();
        final List<Vertex> list = new ArrayList<>();
        for (int i = 0; i < mesh.drawState().vertexCount(); i++) {
            final int o = i * stride;
            final float x = data.getFloat(o + position);
            final float y = data.getFloat(o + position + 4);
            final float z = data.getFloat(o + position + 8);
            final Point point = unique.computeIfAbsent(new Key(x, z),
                    k -> new Point(chunkX * 16.0 + x, chunkZ * 16.0 + z));
            // Masking with 255 reads each colour byte as unsigned, so 200 becomes about 0.78
            // rather than a negative value.
            list.add(new Vertex(x, y, z,
                    (data.get(o + color) & 255) / 255.0f,
                    (data.get(o + color + 1) & 255) / 255.0f,
                    (data.get(o + color + 2) & 255) / 255.0f,
                    data.getFloat(o + uv), data.getFloat(o + uv + 4), data.getInt(o + light), point));
        }
        this.vertices = list.toArray(Vertex[]::new);
        this.points = unique.values().toArray(Point[]::new);
    }

    int draw(final ClientLevel level, final VertexConsumer out, final Matrix4f transform,
             final Matrix3f normalTransform, final float partial) {
        final long tick = level.getGameTime();
        if (this.lastTick != tick) {
            for (final Point p : this.points) {
                // If the last draw was exactly one tick earlier, that tick's next sample is reused
                // as now. After a gap or on first use, both samples are taken fresh.
                p.now = this.lastTick == tick - 1L ? p.next : WaterworksPhysics.api().sampleWave(level, p.x, p.z, tick);
                p.next = WaterworksPhysics.api().sampleWave(level, p.x, p.z, tick + 1L);
                p.foam = OceanFoam.coverage(p.x, p.z);
            }
            this.lastTick = tick;
        }
        final Vector3f normal = new Vector3f();
        for (final Vertex v : this.vertices) {
            final Point p = v.point;
            // Linear blend between ticks: now 0.2, next 0.6 and partial 0.25 give 0.3.
            final double height = p.now.height() + (p.next.height() - p.now.height()) * partial;
            normal.set((float) (p.now.normal().x + (p.next.normal().x - p.now.normal().x) * partial),
                            (float) (p.now.normal().y + (p.next.normal().y - p.now.normal().y) * partial),
                            (float) (p.now.normal().z + (p.next.normal().z - p.now.normal().z) * partial))
                    .mul(normalTransform).normalize();
            // Coverage 0.1 with breaking intensity 1.0 gives max(0.1, 0.65) = 0.65, and no value
            // exceeds 0.85.
            final float foam = Math.min(0.85f, Math.max(p.foam, (float) p.now.breakingIntensity() * 0.65f));
            final float r = v.r;
            final float g = v.g;
            final float b = v.b;
            // Each channel moves toward a near-white colour by the foam fraction, so r 0.2 with
            // foam 0.5 gives 0.55.
            final float cr = r + (0.90f - r) * foam;
            final float cg = g + (0.95f - g) * foam;
            final float cb = b + (0.96f - b) * foam;
            // Only y is offset, and alpha comes from the configured ocean opacity.
            out.addVertex(transform, v.x, (float) (v.y + height), v.z)
                    .setColor(cr, cg, cb, (float) WaterworksConfig.oceanOpacity())
                    .setUv(v.u, v.v).setLight(v.light).setNormal(normal.x, normal.y, normal.z);
        }
        return this.vertices.length;
    }
}
