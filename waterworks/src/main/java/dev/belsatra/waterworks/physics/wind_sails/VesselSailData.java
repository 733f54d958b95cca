/*
 * Holds one vessel's sailing state (sail set, tacking manoeuvre, wind, heading, rudder, auto-trim,
 * tick counters and last helm position) behind plain accessors, and converts it to and from an NBT
 * compound. serializeNBT writes every part except the counters and helm position. deserializeNBT
 * reads back wind, heading, rudder, auto-trim and per-sail settings. It applies the sail settings
 * by list index onto sails already present, so the sail configuration must be built before it is
 * called.
 */
package dev.belsatra.waterworks.physics.wind_sails;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Data holder for a vessel configuration and its current state.
 * Tracks sails, wind, rudder, etc.
 */
public class VesselSailData {
    
    private SailConfiguration sailConfig = new SailConfiguration();
    private TackingManeuver tackingManeuver = new TackingManeuver();
    /**
     * Starts at Wind.ZERO until a caller sets it or a saved "Wind" compound is loaded.
     */
    private Wind currentWind = Wind.ZERO;
    private float vesselHeading = 0;
    private float rudderAngle = 0;
    private boolean autoTrim = true;
    
    // Timing counters (in ticks)
    private int windUpdateTicks = 0;
    /**
     * Like windUpdateTicks, this is only stored and exposed here; nothing in this class advances
     * it or saves it.
     */
    private int sailScanTicks = 0;
    
    // Last known positions
    private BlockPos lastHelmPos = null;
    
    // Getters and setters
    
    public SailConfiguration getSailConfiguration() {
        return sailConfig;
    }
    
    public void setSailConfiguration(SailConfiguration config) {
        this.sailConfig = config;
    }
    
    public TackingManeuver getTackingManeuver() {
        return tackingManeuver;
    }
    
    public Wind getCurrentWind() {
        return currentWind;
    }
    
    public void setCurrentWind(Wind wind) {
        this.currentWind = wind;
    }
    
    public float getVesselHeading() {
        return vesselHeading;
    }
    
    public void setVesselHeading(float heading) {
        this.vesselHeading = heading;
    }
    
    public float getRudderAngle() {
        return rudderAngle;
    }
    
    public void setRudderAngle(float angle) {
        this.rudderAngle = angle;
    }
    
    public boolean isAutoTrim() {
        return autoTrim;
    }
    
    public void setAutoTrim(boolean autoTrim) {
        this.autoTrim = autoTrim;
    }
    
    public int getWindUpdateTicks() {
        return windUpdateTicks;
    }
    
    public void setWindUpdateTicks(int ticks) {
        this.windUpdateTicks = ticks;
    }
    
    public int getSailScanTicks() {
        return sailScanTicks;
    }
    
    public void setSailScanTicks(int ticks) {
        this.sailScanTicks = ticks;
    }
    
    public BlockPos getLastHelmPos() {
        return lastHelmPos;
    }
    
    public void setLastHelmPos(BlockPos pos) {
        // BlockPos.immutable() stores a fixed copy, so a caller's mutable position that changes
        // later cannot alter the saved helm position.
        this.lastHelmPos = pos != null ? pos.immutable() : null;
    }
    
    // NBT serialization
    
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        
        // Serialize Wind
        CompoundTag windTag = new CompoundTag();
        // The Wind object's speed and angle fields go into a nested "Wind" compound, which
        // deserializeNBT requires to be a compound tag.
        windTag.putFloat("Speed", currentWind.speed);
        windTag.putFloat("Angle", currentWind.angle);
        tag.put("Wind", windTag);
        
        // Serialize vessel state
        tag.putFloat("VesselHeading", vesselHeading);
        tag.putFloat("RudderAngle", rudderAngle);
        tag.putBoolean("AutoTrim", autoTrim);
        
        // Serialize sails
        net.minecraft.nbt.ListTag sailsList = new net.minecraft.nbt.ListTag();
        for (Sail sail : sailConfig.getSails()) {
            CompoundTag sailTag = new CompoundTag();
            // Each sail's type goes in under its id string.
            sailTag.putString("Type", sail.getType().id);
            sailTag.putBoolean("Active", sail.isActive());
            sailTag.putFloat("BoomRotation", sail.getBoomRotation());
            sailTag.putFloat("MainsheetLength", sail.getMainsheetLength());
            sailsList.add(sailTag);
        }
        tag.put("Sails", sailsList);
        
        // Serialize maneuver state
        CompoundTag maneuverTag = new CompoundTag();
        // The manoeuvre state is written as its toString() text.
        maneuverTag.putString("State", tackingManeuver.getState().toString());
        tag.put("Maneuver", maneuverTag);
        
        return tag;
    }
    
    public void deserializeNBT(CompoundTag tag) {
        // Tag type 10 is a compound, so a "Wind" entry of any other type leaves the current wind
        // unchanged.
        if (tag.contains("Wind", 10)) {
            CompoundTag windTag = tag.getCompound("Wind");
            this.currentWind = new Wind(
                    windTag.getFloat("Speed"),
                    windTag.getFloat("Angle")
            );
        }
        
        // Each key is read only when present, so missing entries keep their current values rather
        // than being reset.
        if (tag.contains("VesselHeading")) {
            this.vesselHeading = tag.getFloat("VesselHeading");
        }
        
        if (tag.contains("RudderAngle")) {
            this.rudderAngle = tag.getFloat("RudderAngle");
        }
        
        if (tag.contains("AutoTrim")) {
            this.autoTrim = tag.getBoolean("AutoTrim");
        }
        
        if (tag.contains("Sails", 9)) { // 9 = ListTag
            // Elements are requested as type 10 (compound), the form serializeNBT writes for each
            // sail.
            net.minecraft.nbt.ListTag sailsList = tag.getList("Sails", 10);
            // The loop stops at the shorter of the saved list and the current sail list. For
            // example, 3 saved entries onto 2 sails restores only the first 2. 1 saved entry onto
            // 2 sails leaves the second sail as it was.
            for (int i = 0; i < sailsList.size() && i < sailConfig.getSails().size(); i++) {
                CompoundTag sailTag = sailsList.getCompound(i);
                Sail sail = sailConfig.getSails().get(i);
                sail.setActive(sailTag.getBoolean("Active"));
                sail.setBoomRotation(sailTag.getFloat("BoomRotation"));
                sail.setMainsheetLength(sailTag.getFloat("MainsheetLength"));
            }
        }
    }
}
