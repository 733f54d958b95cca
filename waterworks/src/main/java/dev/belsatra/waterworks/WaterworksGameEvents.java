/*
 * Gives players who wear one of three chest items a steady upward push while in water, and drops
 * per-level compartment and flood caches when a level unloads. After each player tick,
 * onPlayerTick skips spectators and unequipped or dry players, then adds a small upward velocity
 * capped at a fixed ceiling. Holding sneak swaps in a weaker push. hasFloatWearable only checks
 * the chest slot.
 */
package dev.belsatra.waterworks;

import dev.belsatra.waterworks.physics.CompartmentFloodingSystem;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.util.CachedCompartmentTracker;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = Waterworks.ID)
public final class WaterworksGameEvents {
    /**
     * Upward speed added per tick when not sneaking.
     */
    private static final double FLOAT_UPWARD_SPEED = 0.075D;
    /**
     * Weaker per-tick push used while sneaking.
     */
    private static final double FLOAT_SURFACE_SPEED = 0.035D;
    /**
     * Ceiling on vertical speed: the push never raises motion.y above this.
     */
    private static final double MAX_UPWARD_SPEED = 0.16D;

    private WaterworksGameEvents() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player == null || player.isSpectator()) {
            return;
        }
        if (!hasFloatWearable(player) || !player.isInWater()) {
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        double upward = player.isShiftKeyDown() ? FLOAT_SURFACE_SPEED : FLOAT_UPWARD_SPEED;
        // The push is skipped once rising at the cap, and the result is clamped, so velocity
        // cannot build up over ticks. With y = 0.1 and no sneak, 0.1 + 0.075 = 0.175 clamps to
        // 0.16.
        if (motion.y < MAX_UPWARD_SPEED) {
            player.setDeltaMovement(motion.x, Math.min(MAX_UPWARD_SPEED, motion.y + upward), motion.z);
        }
        // Clears accumulated fall distance so a buoyed player takes no fall damage from it.
        player.fallDistance = 0.0F;
    }

    /**
     * A level that unloads leaves the compartment and flood state kept for it.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // The event level is a LevelAccessor, so the pattern check skips anything that is not a
        // full Level.
        if (event.getLevel() instanceof Level level) {
            CachedCompartmentTracker.clear(level);
            CompartmentFloodingSystem.clear(level);
        }
    }

    private static boolean hasFloatWearable(Player player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        return chest.is(WaterworksItems.LIFE_JACKET.get())
                || chest.is(WaterworksItems.LIFE_JACKET_ALT.get())
                || chest.is(WaterworksItems.FLAMINGOS.get());
    }
}
