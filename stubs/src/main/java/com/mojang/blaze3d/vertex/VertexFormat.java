// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat: the attributes of a vertex, laid out one after another.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
        this.offsets = new int[elements.size()];
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = offset;
            offset += elements.get(i).byteSize();
        }
        this.vertexSize = offset;
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    /** Byte offset of the element in a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int index = elements.indexOf(element);
        return index < 0 ? -1 : offsets[index];
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum Mode {
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
