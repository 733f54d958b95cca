// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexBuffer: a mesh uploaded for drawing. A draw while it is bound
// is recorded by RenderSystem with the shader in use.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;

    private final Usage usage;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        if (closed) {
            throw new IllegalStateException("Vertex buffer is closed");
        }
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    /** Takes the mesh's vertices; the buffer must be bound. */
    public void upload(MeshData mesh) {
        requireBound();
        vertexCount = mesh.drawState().vertexCount();
        mesh.close();
    }

    /** Draws the uploaded vertices with the shader in use; the buffer must be bound. */
    public void draw() {
        requireBound();
        RenderSystem.recordDraw(vertexCount);
    }

    private void requireBound() {
        if (bound != this) {
            throw new IllegalStateException("Vertex buffer is not bound");
        }
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) {
            bound = null;
        }
    }

    public enum Usage {
        STATIC
    }
}
