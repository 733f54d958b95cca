// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat: the vertex formats the game draws with.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    /** Terrain: position, colour, texture, light and normal (32 bytes). */
    public static final VertexFormat BLOCK = new VertexFormat(List.of(VertexFormatElement.POSITION, VertexFormatElement.COLOR,
            VertexFormatElement.UV0, VertexFormatElement.UV2, VertexFormatElement.NORMAL));

    private DefaultVertexFormat() {
    }
}
