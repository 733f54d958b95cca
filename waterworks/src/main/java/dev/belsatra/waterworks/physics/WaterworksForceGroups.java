/*
 * Registers two force groups, ballast and sails, under the waterworks namespace and hands them out
 * through lazy accessors. register reuses an entry already in ForceGroups.REGISTRY under the same
 * id and only builds and registers a new group when none exists. The registered flag makes repeat
 * calls return at once, and either accessor triggers register on first use.
 */
package dev.belsatra.waterworks.physics;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class WaterworksForceGroups {
    /**
     * Set before the groups are resolved, so every later call to register returns immediately.
     */
    private static boolean registered = false;
    private static ForceGroup ballast;
    private static ForceGroup sails;

    private WaterworksForceGroups() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        ResourceLocation ballastId = ResourceLocation.fromNamespaceAndPath("waterworks", "ballast");
        ResourceLocation sailsId = ResourceLocation.fromNamespaceAndPath("waterworks", "sails");

        // Each new group gets a translatable name and description, a display colour and a true
        // flag passed to ForceGroup.
        ballast = ForceGroups.REGISTRY.getOptional(ballastId)
            .orElseGet(() -> Registry.register(ForceGroups.REGISTRY, ballastId, new ForceGroup(
                Component.translatable("force_group.waterworks.ballast"),
                Component.translatable("force_group.waterworks.ballast.description"),
                0x335577,
                true
            )));

        sails = ForceGroups.REGISTRY.getOptional(sailsId)
            .orElseGet(() -> Registry.register(ForceGroups.REGISTRY, sailsId, new ForceGroup(
                Component.translatable("force_group.waterworks.sails"),
                Component.translatable("force_group.waterworks.sails.description"),
                0x6CA65A,
                true
            )));
    }

    public static ForceGroup ballast() {
        if (!registered) {
            register();
        }
        return ballast;
    }

    public static ForceGroup sails() {
        if (!registered) {
            register();
        }
        return sails;
    }
}
