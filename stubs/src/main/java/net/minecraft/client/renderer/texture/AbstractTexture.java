// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a loaded texture and its GL id.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    private final int id;

    public AbstractTexture(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
