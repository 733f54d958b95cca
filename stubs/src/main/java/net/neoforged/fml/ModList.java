// Stand-in for FML's net.neoforged.fml.ModList: which mods are loaded. Iris, which the stand-in host has, counts as
// loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.BusBuilder;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        add(new ModContainer("iris", BusBuilder.builder().build()));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
