// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: what the camera can see; the stand-in
// frustum sees everything.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
