// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a named way of drawing (texture, blending).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType LINES = new RenderType("lines");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");

    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent[" + texture + "]");
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull[" + texture + "]");
    }

    /**
     * Equal by name, so repeat calls for one texture match; the game returns one cached instance
     * per texture instead.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && other.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
