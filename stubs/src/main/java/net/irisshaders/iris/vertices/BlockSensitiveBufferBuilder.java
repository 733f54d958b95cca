// Stand-in for Iris's net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder: a vertex buffer that tags the vertices
// of the block being written with the block's id for a shader pack.
package net.irisshaders.iris.vertices;

public interface BlockSensitiveBufferBuilder {
    void beginBlock(int block, byte renderType, byte blockEmission, int localPosX, int localPosY, int localPosZ);

    void endBlock();

    void ignoreMidBlock(boolean ignore);
}
