/*
 * Registers five armor materials in a deferred register under the waterworks namespace, each built
 * lazily by a supplier when that register fires. The two wrapper helpers put one defense value
 * into either the chest or the head slot and pass zero for the other. registerMaterial then builds
 * the full armor-type map and fixes the shared stats: enchantability 12, the leather equip sound,
 * leather as the repair item, zero toughness and zero knockback resistance. ARMOR_MATERIALS must
 * stay declared above the holder fields, because static initializers run in textual order and each
 * holder calls register on it.
 */
package dev.belsatra.waterworks.registry;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Waterworks 衣甲材料注册表。
 */
public final class WaterworksArmorMaterials {
    /** 衣甲材料注册表。 */
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "waterworks");

    /** 救生衣材料。 */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> LIFE_JACKET =
            registerChestMaterial("life_jacket", 3);

    /** 替代款救生衣材料。 */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> LIFE_JACKET_ALT =
            registerChestMaterial("life_jacket_alt", 3);

    /** 火烈鸟套装材料。 */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> FLAMINGOS =
            registerChestMaterial("flamingos", 3);

    /** 船长帽装备材料。 */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CAPTAINS_HAT =
            registerHeadMaterial("captains_hat", 2);

    /** 三角帽装备材料。 */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> COCKED_HAT =
            registerHeadMaterial("cocked_hat", 2);

    /**
     * Only the static members are meant to be used, so the class is never instantiated.
     */
    private WaterworksArmorMaterials() {
    }

    /**
     * For example, "life_jacket" with 3 gives CHESTPLATE 3, BODY 3 and HELMET 0.
     */
    private static DeferredHolder<ArmorMaterial, ArmorMaterial> registerChestMaterial(String name, int chest) {
        return registerMaterial(name, 0, chest);
    }

    /**
     * For example, "captains_hat" with 2 gives HELMET 2, while CHESTPLATE and BODY are 0.
     */
    private static DeferredHolder<ArmorMaterial, ArmorMaterial> registerHeadMaterial(String name, int head) {
        return registerMaterial(name, head, 0);
    }

    private static DeferredHolder<ArmorMaterial, ArmorMaterial> registerMaterial(
            String name,
            int head,
            int chest
    ) {
        // The name is both the registry path and the texture layer id in the waterworks namespace,
        // so a layer texture must exist under that same name.
        return ARMOR_MATERIALS.register(name, () -> new ArmorMaterial(
                Util.make(new EnumMap<>(ArmorItem.Type.class), defense -> {
                    // BOOTS and LEGGINGS are zero for every material registered here.
                    defense.put(ArmorItem.Type.BOOTS, 0);
                    defense.put(ArmorItem.Type.LEGGINGS, 0);
                    defense.put(ArmorItem.Type.CHESTPLATE, chest);
                    defense.put(ArmorItem.Type.HELMET, head);
                    // BODY copies the chest value, so head materials also get 0 here.
                    defense.put(ArmorItem.Type.BODY, chest);
                }),
                12,
                SoundEvents.ARMOR_EQUIP_LEATHER,
                () -> Ingredient.of(Items.LEATHER),
                List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("waterworks", name))),
                0.0F,
                0.0F
        ));
    }
}
