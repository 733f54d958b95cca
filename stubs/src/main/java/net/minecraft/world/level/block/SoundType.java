// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the sounds a block makes.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType BAMBOO = new SoundType("bamboo");
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood");

    /**
     * Only break and hit sounds are kept, while vanilla also has step, place and fall sounds plus
     * volume and pitch.
     */
    private final SoundEvent breakSound;
    private final SoundEvent hitSound;

    private SoundType(String name) {
        this.breakSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + ".break"));
        this.hitSound = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + ".hit"));
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
