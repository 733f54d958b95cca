package dev.belsatra.waterworks.util;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Each hull is built once, on the first tick its sub-level id is seen, and is never rebuilt while
 * the container exists.
 */
public class HullCache {
    //Cached ship hulls, keyed by sub-level id
    private HashMap<UUID, ShipHull> cachedHulls = new HashMap<>();

    public void tick(ServerLevel level) {
        //If there is no level or disabled in config, skip
        if (level == null || !WaterworksConfig.waterOcclusionEnabled()) {
            return;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);

        // With no container, every cached hull is dropped.
        if (container == null) {
            clearCache();
            return;
        }

        for (SubLevel subLevel : ((SubLevelContainer) container).getAllSubLevels()) {
            UUID key = subLevel.getUniqueId();
            if (!cachedHulls.containsKey(key)) {
                // Building a ShipHull can throw IllegalStateException; the id is then recorded
                // without a hull so the build is not repeated and later sub-levels still get theirs.
                try {
                    cachedHulls.put(key, new ShipHull(subLevel));
                } catch (IllegalStateException e) {
                    cachedHulls.put(key, null);
                }
            }
        }
    }

    public void clearCache() {
        cachedHulls.clear();
    }
}
