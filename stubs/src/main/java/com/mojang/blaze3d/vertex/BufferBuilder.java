// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder: collects vertices; the stand-in keeps them as
// records a caller can read, and a builder made for a vertex format writes them into its memory as a mesh. As Iris
// makes it, it is a BlockSensitiveBufferBuilder: vertices written between beginBlock and endBlock carry that block's
// id (the stand-in writes no mid-block attribute).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;

public class BufferBuilder implements VertexConsumer, BlockSensitiveBufferBuilder {
    private final List<Vertex> vertices = new ArrayList<>();
    private int block = -1;
    private final ByteBufferBuilder memory;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;

    public BufferBuilder() {
        this(null, VertexFormat.Mode.QUADS, null);
    }

    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
        this.memory = memory;
        this.mode = mode;
        this.format = format;
    }

    public List<Vertex> vertices() {
        return vertices;
    }

    private Vertex last() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("Not building a vertex");
        }
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        Vertex vertex = new Vertex(x, y, z);
        vertex.block = block;
        vertices.add(vertex);
        return this;
    }

    /**
     * Only the block id is kept. The render type, light emission and local position are ignored in
     * this stub, while Iris writes them into its extra vertex attributes.
     */
    @Override
    public void beginBlock(int block, byte renderType, byte blockEmission, int localPosX, int localPosY, int localPosZ) {
        this.block = block;
    }

    @Override
    public void endBlock() {
        block = -1;
    }

    @Override
    public void ignoreMidBlock(boolean ignore) {
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        last().color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last().u = u;
        last().v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        last().overlay = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        last().light = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        last().normalX = x;
        last().normalY = y;
        last().normalZ = z;
        return this;
    }

    /** Writes the vertices, whole primitives only, into the memory in the builder's format. */
    public MeshData buildOrThrow() {
        if (format == null || memory == null) {
            throw new IllegalStateException("Builder has no vertex format");
        }
        // Unlike the game, where each vertex must fill every element of its format, this stub
        // never checks that. An attribute that was never set is written from its default, so a
        // vertex with no colour comes out as opaque white.
        if (vertices.isEmpty() || vertices.size() % mode.primitiveLength != 0) {
            throw new IllegalStateException("Mesh has " + vertices.size() + " vertices, not whole primitives");
        }
        int stride = format.getVertexSize();
        ByteBuffer out = memory.reserve(stride * vertices.size());
        int start = out.position();
        for (Vertex vertex : vertices) {
            int base = out.position();
            for (VertexFormatElement element : format.getElements()) {
                out.position(base + format.getOffset(element));
                if (element == VertexFormatElement.POSITION) {
                    out.putFloat(vertex.x).putFloat(vertex.y).putFloat(vertex.z);
                } else if (element == VertexFormatElement.COLOR) {
                    out.put((byte) (vertex.color >> 16)).put((byte) (vertex.color >> 8)).put((byte) vertex.color).put((byte) (vertex.color >>> 24));
                } else if (element == VertexFormatElement.UV0) {
                    out.putFloat(vertex.u).putFloat(vertex.v);
                } else if (element == VertexFormatElement.UV1) {
                    out.putInt(vertex.overlay);
                } else if (element == VertexFormatElement.UV2) {
                    out.putInt(vertex.light);
                } else if (element == VertexFormatElement.NORMAL) {
                    out.put(normalByte(vertex.normalX)).put(normalByte(vertex.normalY)).put(normalByte(vertex.normalZ)).put((byte) 0);
                }
            }
            out.position(base + stride);
        }
        ByteBuffer mesh = out.duplicate().position(start).limit(out.position()).slice().order(out.order());
        return new MeshData(mesh, new MeshData.DrawState(format, vertices.size(), mode));
    }

    /**
     * This stub rounds, so 0.5 gives 63.5 and then 64. The game's BufferBuilder truncates the same
     * product to 63, so the normal bytes can differ by one.
     */
    private static byte normalByte(float value) {
        return (byte) Math.round(Math.clamp(value, -1.0F, 1.0F) * 127.0F);
    }

    /** One vertex with its attributes; colour is packed ARGB, block is the Iris block id (-1 for none). */
    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public int color = -1;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;
        public int block;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
