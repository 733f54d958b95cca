/*
 * Rates how deep a block may go: getFor returns a HullProperty holding a maximum safe Y and an
 * implosion chance. These are fixed for four specific blocks and otherwise derived from hardness,
 * explosion resistance and sound type. pressureLimit turns that Y into a pressure threshold
 * measured from the level's sea level.
 */
package dev.belsatra.waterworks.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public final class WaterworksHullStrength {
    private WaterworksHullStrength() {
    }

    public static HullProperty getFor(ServerLevel level, BlockPos pos, BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Air and unregistered blocks get the default rating of Y 24 and a 0.5 chance.
        if (id == null || state.isAir()) return HullProperty.DEFAULT;

        if (id.equals(ResourceLocation.withDefaultNamespace("obsidian"))) {
            return new HullProperty(-150, 0.08f);
        }
        if (id.equals(ResourceLocation.withDefaultNamespace("reinforced_deepslate"))) {
            return new HullProperty(-250, 0.01f);
        }
        if (id.equals(ResourceLocation.withDefaultNamespace("bedrock"))) {
            return new HullProperty(-500, 0.0f);
        }
        if (id.equals(ResourceLocation.fromNamespaceAndPath("waterworks", "glass_pressurizer"))) {
            return new HullProperty(-150, 0.05f);
        }

        Block block = state.getBlock();
        float hardness = Math.max(0f, state.getDestroySpeed(level, pos));
        float resistance = Math.max(0f, block.getExplosionResistance());
        // Example: hardness 1.5 and resistance 6 give 12 + 24 = 36. A stone sound raises that to
        // 39.6, so maxDepthY is (int)(64 - 99) = -35 and the chance is 1 - 0.33 = 0.67.
        double strength = (hardness * 8.0) + (resistance * 4.0);

        SoundType soundType = state.getSoundType();
        if (soundType == SoundType.METAL || soundType == SoundType.COPPER ||
            soundType == SoundType.CHAIN || soundType == SoundType.ANVIL ||
            soundType == SoundType.LANTERN || soundType == SoundType.NETHERITE_BLOCK) {
            strength *= 1.8;
        } else if (soundType == SoundType.GLASS) {
            strength *= 0.3;
        } else if (soundType == SoundType.WOOD || soundType == SoundType.NETHER_WOOD ||
            soundType == SoundType.BAMBOO || soundType == SoundType.BAMBOO_WOOD) {
            strength *= 0.6;
        } else if (soundType == SoundType.STONE || soundType == SoundType.DEEPSLATE) {
            strength *= 1.1;
        }

        // The floor of 15 caps the shallowest rating at Y 26 (64 - 37.5, truncated) and holds the
        // chance at its 0.85 ceiling.
        if (strength < 15.0) {
            strength = 15.0;
        }

        int maxDepthY = (int) (64.0 - (strength * 2.5));

        // Blocks outside the waterworks namespace cannot be rated deeper than Y -36.
        if (!id.getNamespace().equals("waterworks") && maxDepthY < -36) {
            maxDepthY = -36;
        }

        float implosionChance = (float) Math.max(0.05, Math.min(0.85, 1.0 - (strength / 120.0)));

        return new HullProperty(maxDepthY, implosionChance);
    }

    public record HullProperty(int maxDepthY, float implosionChance) {
        private static final HullProperty DEFAULT = new HullProperty(24, 0.5f);

        /**
         * Adds depthScale for each block between sea level and the centre of maxDepthY, so a
         * rating at or above sea level gives 1.0. Example: sea level 63, maxDepthY -35 and scale
         * 0.1 give 1 + 97.5 × 0.1 = 10.75.
         */
        public double pressureLimit(ServerLevel level, double depthScale) {
            double ratedDepth = Math.max(0.0, (double) level.getSeaLevel() - ((double) this.maxDepthY + 0.5));
            return 1.0 + ratedDepth * depthScale;
        }
    }
}
