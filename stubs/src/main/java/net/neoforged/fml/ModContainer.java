// Stand-in for FML's net.neoforged.fml.ModContainer: a loaded mod: its id, its event bus and its configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    /** Loads the configs of a type (the stand-in has no config files: every value starts at its default). */
    public void loadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.type() == type) {
                config.spec().load();
            }
        }
    }
}
