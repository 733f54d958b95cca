// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: one vertex buffer per render type; the
// stand-in's endBatch keeps what was drawn so a caller can read it; an immediate source adds what it draws to the
// record of the client's shared buffers.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** A source that draws each render type's vertices when its batch ends, building them in the given memory. */
    static BufferSource immediate(ByteBufferBuilder memory) {
        return new BufferSource(Minecraft.getInstance().renderBuffers().bufferSource().drawn);
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();
        private final Map<RenderType, List<BufferBuilder.Vertex>> drawn;

        public BufferSource() {
            this(new LinkedHashMap<>());
        }

        private BufferSource(Map<RenderType, List<BufferBuilder.Vertex>> drawn) {
            this.drawn = drawn;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return building.computeIfAbsent(renderType, type -> new BufferBuilder());
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = building.remove(renderType);
            if (builder != null) {
                drawn.computeIfAbsent(renderType, type -> new ArrayList<>()).addAll(builder.vertices());
            }
        }

        public void endBatch() {
            for (RenderType renderType : List.copyOf(building.keySet())) {
                endBatch(renderType);
            }
        }

        /** Everything drawn so far, by render type. */
        public Map<RenderType, List<BufferBuilder.Vertex>> drawn() {
            return drawn;
        }
    }
}
