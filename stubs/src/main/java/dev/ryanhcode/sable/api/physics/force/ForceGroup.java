// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.ForceGroup: a named kind of force (ballast, sails...)
// that queued forces are filed under.
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.network.chat.Component;

public class ForceGroup {
    private final Component name;
    private final Component description;
    private final int color;
    private final boolean defaultEnabled;

    /** color is 0xRRGGBB; defaultEnabled is the flag the mod passes (true) and is only kept. */
    public ForceGroup(Component name, Component description, int color, boolean defaultEnabled) {
        this.name = name;
        this.description = description;
        this.color = color;
        this.defaultEnabled = defaultEnabled;
    }

    public Component getName() {
        return name;
    }

    public Component getDescription() {
        return description;
    }

    public int getColor() {
        return color;
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }
}
