// Stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder: growable native memory that meshes are built
// into; closing it frees the memory.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocateDirect(Math.max(capacity, 64)).order(ByteOrder.nativeOrder());
    }

    /** Room for the given number of bytes more, growing the memory as needed; answers where they start. */
    ByteBuffer reserve(int bytes) {
        if (buffer == null) {
            throw new IllegalStateException("Buffer builder is closed");
        }
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        return buffer;
    }

    @Override
    public void close() {
        buffer = null;
    }
}
