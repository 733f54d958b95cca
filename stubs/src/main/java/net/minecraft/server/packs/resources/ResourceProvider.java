// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceProvider: opens a resource of the loaded packs.
// The stand-in's packs are the class path: namespace:path is read from assets/namespace/path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    /** The class path's assets. */
    ResourceProvider CLASSPATH = location -> {
        String name = "assets/" + location.getNamespace() + "/" + location.getPath();
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(location.toString());
        }
        return in;
    };

    InputStream open(ResourceLocation location) throws IOException;
}
