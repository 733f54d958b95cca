/*
 * Keeps a fixed ring of 192 foam patches reused round-robin, so each new patch overwrites the slot
 * after the last one written. Each client tick ages the live patches and drifts them with the
 * sampled wave's horizontal motion; when waves are off or the VFX budget is zero, they are
 * cleared. upload packs up to sixteen nearby patches into shader uniforms, and coverage evaluates
 * the same elliptical mask on the CPU. The whole pool resets whenever the client level changes.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.WaterworksConfig;
import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.api.WaveSample;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Lifecycle and shader upload for pooled foam patches. */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class OceanFoam {

    /**
     * Patches with life 0 are free; every slot is allocated once.
     */
    private static final Patch[] POOL = new Patch[192];
    private static ClientLevel owner;
    /**
     * The next slot to overwrite; the newest patch sits at cursor - 1.
     */
    private static int cursor;
    /**
     * Sixteen patches of eight floats each, the layout written by upload.
     */
    private static final float[] UNIFORMS = new float[128];

    static {
        for (int i = 0; i < POOL.length; i++) POOL[i] = new Patch();
    }

    private OceanFoam() {
    }

    /**
     * A level change frees every patch and restarts the ring at slot 0.
     */
    private static void level(ClientLevel level) {
        if (owner == level) return;
        owner = level;
        cursor = 0;
        for (Patch patch : POOL) patch.life = 0;
    }

    public static void add(ClientLevel level, double x, double z) {
        WaveSample wave = WaterworksPhysics.api().sampleWave(
                level, x, z, level.getGameTime());
        // The foam lies along the wave crest, perpendicular to the travel direction (directionX,
        // directionZ).
        addStreak(level, x, z, -wave.directionZ(), wave.directionX(), 1.8, 0.30);
    }

    public static void addStreak(ClientLevel level, double x, double z,
            double dx, double dz, double length, double width) {
        level(level);
        Patch patch = POOL[cursor];
        // The ring wraps, overwriting the oldest slot even if it is still live.
        cursor = (cursor + 1) % POOL.length;
        patch.x = x;
        patch.z = z;
        // Each patch lives 70 to 119 ticks.
        patch.life = 70 + level.random.nextInt(50);
        double norm = Math.hypot(dx, dz);
        // A near-zero direction falls back to +X, so dx and dz always form a unit vector.
        patch.dx = norm > 0.001 ? dx / norm : 1.0;
        patch.dz = norm > 0.001 ? dz / norm : 0.0;
        patch.age = 0;
        patch.size = Math.clamp(length, 0.2, 12.0);
        patch.width = Math.clamp(width, 0.08, 3.0);
    }

    public static int count() {
        int n = 0;
        for (Patch patch : POOL) if (patch.life > 0) n++;
        return n;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        level(mc.level);
        // level runs before the null check, so leaving a world clears the pool.
        if (owner == null || mc.isPaused()) return;
        for (Patch patch : POOL) {
            if (patch.life <= 0) continue;
            if (!WaterworksConfig.wavesEnabled()
                    || WaterworksConfig.oceanVfxBudget() == 0) {
                patch.life = 0;
                continue;
            }
            patch.life--;
            patch.age++;
            WaveSample wave = WaterworksPhysics.api().sampleWave(
                    owner, patch.x, patch.z, owner.getGameTime());
            // Each tick moves a patch by one twentieth of the sampled horizontal wave motion.
            patch.x += wave.horizontalX() / 20.0;
            patch.z += wave.horizontalZ() / 20.0;
        }
    }

    /** Uploads up to sixteen live patches near the origin, newest first, as shader uniforms. */
    public static void upload(ShaderInstance shader, double originX, double originZ) {
        Arrays.fill(UNIFORMS, 0.0F);
        int count = 0;
        for (int index = 0; index < POOL.length; index++) {
            // Walks back from cursor - 1, newest first, so the sixteen-patch cap keeps the most
            // recent patches.
            Patch patch = POOL[Math.floorMod(cursor - 1 - index, POOL.length)];
            if (patch.life <= 0) continue;
            // The length grows 0.6 percent per tick of age; for example, age 50 gives 1.3 times
            // size.
            double radius = patch.size * (1.0 + patch.age * 0.006);
            double x = patch.x - originX;
            double z = patch.z - originZ;
            // Keeps patches whose extent overlaps the window from -6 to 22 blocks around the
            // origin on each axis.
            if (x + radius < -6.0 || x - radius > 22.0
                    || z + radius < -6.0 || z - radius > 22.0) continue;
            int offset = count * 8;
            UNIFORMS[offset] = (float) x;
            UNIFORMS[offset + 1] = (float) z;
            UNIFORMS[offset + 2] = (float) radius;
            // Fades in over the first 10 ticks and out over the last 45 ticks of life. For
            // example, age 5 and life 90 gives 0.5.
            UNIFORMS[offset + 3] = (float) (Math.min(1.0, patch.age / 10.0)
                    * Math.min(1.0, patch.life / 45.0));
            UNIFORMS[offset + 4] = (float) patch.dx;
            UNIFORMS[offset + 5] = (float) patch.dz;
            UNIFORMS[offset + 6] = (float) (patch.width * (1.0 + patch.age * 0.012));
            UNIFORMS[offset + 7] = patch.age;
            count++;
            if (count == 16) break;
        }
        shader.getUniform("WwFoamCount").set(count);
        shader.getUniform("WwFoam").set(UNIFORMS);
    }

    /** CPU-side foam coverage at a point, using the same elliptical patch mask. */
    public static float coverage(double x, double z) {
        double result = 0.0;
        for (Patch patch : POOL) {
            if (patch.life <= 0) continue;
            double rx = x - patch.x;
            double rz = z - patch.z;
            // Cheap reject for patches more than 16 blocks away on either axis.
            if (Math.abs(rx) > 16.0 || Math.abs(rz) > 16.0) continue;
            double along = (rx * patch.dx + rz * patch.dz)
                    / (patch.size * (1.0 + patch.age * 0.006));
            double across = (-rx * patch.dz + rz * patch.dx)
                    / (patch.width * (1.0 + patch.age * 0.012));
            // 1 at the patch centre, falling to 0 at the ellipse edge. The largest patch value
            // wins rather than summing.
            double mask = Math.max(0.0, 1.0 - along * along - across * across);
            result = Math.max(result, mask * Math.min(1.0, patch.age / 10.0)
                    * Math.min(1.0, patch.life / 45.0));
        }
        return (float) result;
    }

    private static final class Patch {
        double x;
        double z;
        double size;
        double width;
        double dx;
        double dz;
        int age;
        int life;
    }
}
