/*
 * Stores the server level's ocean climate in the level's saved data under a versioned tag, so that
 * the climate carries over between sessions. OceanSwellState reads it when a level has no frame
 * yet, and writes each new target climate back, marking the data dirty.
 */
package dev.belsatra.waterworks.physics;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class OceanSavedData extends SavedData {
    OceanSwellState.Climate climate = OceanSwellState.Climate.calm();

    static OceanSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(OceanSavedData::new, OceanSavedData::load),
                "waterworks_ocean_v1"
        );
    }

    private static OceanSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        OceanSavedData data = new OceanSavedData();
        try {
            // Only version 1 is read. If the version differs, or if the Climate constructor throws
            // IllegalArgumentException because a stored value is out of range or not finite, the
            // calm climate is kept.
            if (tag.getInt("version") == 1) {
                data.climate = new OceanSwellState.Climate(
                        tag.getDouble("energy"),
                        tag.getDouble("windX"),
                        tag.getDouble("windZ"),
                        tag.getDouble("speed"),
                        tag.getDouble("rain"),
                        tag.getDouble("thunder")
                );
            }
        } catch (IllegalArgumentException ignored) {
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // These keys must match the ones read in load.
        tag.putInt("version", 1);
        tag.putDouble("energy", climate.energy());
        tag.putDouble("windX", climate.windX());
        tag.putDouble("windZ", climate.windZ());
        tag.putDouble("speed", climate.windSpeed());
        tag.putDouble("rain", climate.rain());
        tag.putDouble("thunder", climate.thunder());
        return tag;
    }
}
