package dev.belsatra.waterworks.physics.wind_sails;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Represents a single sail on a vessel.
 * Contains the sail's type, activation state, orientation, rotations, and position.
 */
public class Sail {

    private final SailType type;
    private final BlockPos blockPos;
    private final float mountYaw;
    private final float areaScale;
    private boolean active;
    private float boomRotation; // Boom/beam angle offset in degrees (around the yaw axis)
    private float mainsheetLength; // Sheet trimming length (0.0 = fully extended, 1.0 = fully pulled in)

    /**
     * Creates a new sail with the given type.
     *
     * @param type the sail type
     */
    public Sail(SailType type) {
        this(type, null, 0.0f, 1.0f);
    }

    /**
     * Creates a new sail with the given type and mount yaw.
     *
     * @param type the sail type
     * @param blockPos the mast block position, when known
     * @param mountYaw the yaw offset of the mast relative to the vessel bow
     */
    public Sail(SailType type, BlockPos blockPos, float mountYaw) {
        this(type, blockPos, mountYaw, 1.0f);
    }

    /**
     * Creates a new sail with explicit physical scaling.
     *
     * @param type the sail type
     * @param blockPos the mast block position, when known
     * @param mountYaw the yaw offset of the mast relative to the vessel bow
     * @param areaScale relative sail area scale, at least 0.1
     */
    public Sail(SailType type, BlockPos blockPos, float mountYaw, float areaScale) {
        this.type = type;
        // Stores an immutable copy, so a mutable position the caller changes later does not move
        // the sail.
        this.blockPos = blockPos == null ? null : blockPos.immutable();
        this.mountYaw = mountYaw;
        // Area scale is floored at 0.1, so zero or negative input becomes 0.1.
        this.areaScale = Math.max(0.1f, areaScale);
        // New sails start inactive, with the boom centred and the sheet at 1.0.
        this.active = false;
        this.boomRotation = 0.0f;
        this.mainsheetLength = 1.0f; // Default: fully pulled in
    }

    public SailType getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public float getMountYaw() {
        return mountYaw;
    }

    public float getAreaScale() {
        return areaScale;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Gets the current boom rotation in degrees.
     * Represents the rotation of the boom around the Y axis (vertical).
     */
    public float getBoomRotation() {
        return boomRotation;
    }

    /**
     * Sets the boom rotation in degrees.
     * Will be clamped to the sail's max boom angle.
     */
    public void setBoomRotation(float rotation) {
        // The angle is wrapped before clamping: 200 wraps to -160, so a MAINSAIL clamps to -75,
        // not +75.
        this.boomRotation = Mth.clamp(Mth.wrapDegrees(rotation), -type.maxBoomAngle, type.maxBoomAngle);
    }

    /**
     * Gets the current mainsheet length.
     * 0.0 = sheet is fully extended
     * 1.0 = sheet is fully pulled in
     */
    public float getMainsheetLength() {
        return mainsheetLength;
    }

    /**
     * Sets the mainsheet length.
     * Will be clamped between 0.0 and 1.0.
     */
    public void setMainsheetLength(float length) {
        this.mainsheetLength = Mth.clamp(length, 0.0f, 1.0f);
    }

    /**
     * Tick the boom rotation towards a target angle.
     *
     * @param targetRotation the target boom rotation in degrees
     * @param maxChange maximum degrees to change this tick
     */
    public void tickBoomRotation(float targetRotation, float maxChange) {
        // The target is wrapped and clamped the same way. Mth.approach moves at most maxChange per
        // call and stops on the target without overshooting.
        float clampedTarget = Mth.clamp(Mth.wrapDegrees(targetRotation), -type.maxBoomAngle, type.maxBoomAngle);
        boomRotation = Mth.approach(boomRotation, clampedTarget, maxChange);
    }

    /**
     * Calculates the multiplier for this sail's force effectiveness based on relative wind angle.
     * Uses a fixed table of wind angle zones.
     *
     * @param relativeWindAngle the angle between vessel heading and wind direction (degrees)
     * @return force multiplier (0.0 in no-go zone, 1.0 at beam reach)
     */
    public float getSailForceMultiplier(float relativeWindAngle) {
        // The table is symmetric for port and starboard. Each zone includes its lower bound, so
        // exactly 15 gives 0.22857143. It peaks at 1.0 between 75 and 90.
        float absAngle = Math.abs(Mth.wrapDegrees(relativeWindAngle));
        if (absAngle < 15.0f) {
            return 0.0f;
        }
        if (absAngle < 20.0f) {
            return 0.22857143f;
        }
        if (absAngle < 25.0f) {
            return 0.42857143f;
        }
        if (absAngle < 30.0f) {
            return 0.5714286f;
        }
        if (absAngle < 45.0f) {
            return 0.6571429f;
        }
        if (absAngle < 60.0f) {
            return 0.7714286f;
        }
        if (absAngle < 75.0f) {
            return 0.9142857f;
        }
        if (absAngle < 90.0f) {
            return 1.0f;
        }
        if (absAngle < 105.0f) {
            return 0.9142857f;
        }
        if (absAngle < 120.0f) {
            return 0.85714287f;
        }
        if (absAngle < 135.0f) {
            return 0.7714286f;
        }
        if (absAngle < 150.0f) {
            return 0.5714286f;
        }
        if (absAngle < 165.0f) {
            return 0.2857143f;
        }
        if (absAngle < 180.0f) {
            return 0.0f;
        }
        // 180 itself wraps to -180 and ends up here, also giving 0.
        return 0.0f;
    }
}
