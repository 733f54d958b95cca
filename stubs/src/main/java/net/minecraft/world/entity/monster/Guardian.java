// Stand-in for Minecraft's net.minecraft.world.entity.monster.Guardian: an underwater mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Guardian extends LivingEntity {
    public Guardian(Level level) {
        super(level, 0.85F, 0.85F, 0.425F);
    }
}
