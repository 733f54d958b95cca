package dev.belsatra.waterworks.physics.wind_sails;

import net.minecraft.util.Mth;

/**
 * Horizontal wind: a speed and the bearing it blows toward, in degrees (0 is -Z, 90 is +X, as
 * atan2(x, -z) gives elsewhere).
 */
public class Wind {
    public static final Wind ZERO = new Wind(0.0F, 0.0F);

    public final float speed;
    public final float angle;

    public Wind(float speed, float angle) {
        this.speed = speed;
        this.angle = angle;
    }

    /**
     * Builds the wind from its x and z components; no wind keeps bearing 0.
     */
    public static Wind fromComponents(float x, float z) {
        float speed = Mth.sqrt(x * x + z * z);
        if (speed <= 0.0F) {
            return ZERO;
        }
        float angle = (float) Math.toDegrees(Math.atan2(x, -z));
        return new Wind(speed, (Mth.wrapDegrees(angle) + 360.0F) % 360.0F);
    }

    public float getX() {
        return speed * Mth.sin(angle * Mth.DEG_TO_RAD);
    }

    public float getZ() {
        return -speed * Mth.cos(angle * Mth.DEG_TO_RAD);
    }
}
