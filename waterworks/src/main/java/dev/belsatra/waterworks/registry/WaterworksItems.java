/*
 * Declares the mod's items as deferred entries in a single item register. Most entries are block
 * items that place a block held in WaterworksBlocks. A few are custom or plain items, and five are
 * armor pieces built through two small helpers. Nothing is constructed when the class loads: each
 * supplier runs only once the register is attached to the mod event bus and the item registry
 * event fires, and after that the DeferredItem fields resolve to the live items. Static fields
 * initialise in textual order, so ITEMS must stay above every field and helper call that registers
 * into it.
 */
package dev.belsatra.waterworks.registry;

import dev.belsatra.waterworks.content.MooringLineItem;
import dev.belsatra.waterworks.content.SailCanvasItem;
import dev.belsatra.waterworks.content.WindCompassItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WaterworksItems {
    /**
     * Every id below becomes waterworks:<name>. This field must come first because the fields
     * under it call into it during static initialisation, and it would still be null if it were
     * declared after them.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("waterworks");

    /**
     * registerSimpleBlockItem names the item after the block's own registry id and gives it
     * default properties, so the item and its block share an id. The block holder is only read
     * when the supplier runs, and NeoForge registers blocks ahead of items, so the block exists by
     * then.
     */
    public static final DeferredItem<BlockItem> HELM_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.HELM);
        
    public static final DeferredItem<BlockItem> WHEEL_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.WHEEL);

    public static final DeferredItem<BlockItem> TELEGRAPH_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.TELEGRAPH);

    /**
     * Unlike its neighbours, this entry builds its own item class under an explicit "sail" id with
     * a stack limit of 16, rather than the block-derived id and the default stack size of 64.
     */
    public static final DeferredItem<BlockItem> SAIL_ITEM = ITEMS.register("sail",
            () -> new SailCanvasItem(new Item.Properties().stacksTo(16)));
    
    public static final DeferredItem<BlockItem> MAST_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.MAST);

    public static final DeferredItem<BlockItem> SAIL_MOUNT_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.SAIL_MOUNT);

    public static final DeferredItem<BlockItem> BOOM_MOUNT_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.BOOM_MOUNT);

    public static final DeferredItem<BlockItem> BOOM_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.BOOM);

    public static final DeferredItem<BlockItem> JIB_STAY_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.JIB_STAY);

    public static final DeferredItem<BlockItem> SAIL_CANVAS_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.SAIL_CANVAS);

    public static final DeferredItem<BlockItem> PORTHOLE_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.PORTHOLE);

    public static final DeferredItem<BlockItem> PORTHOLE_BRASS_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.PORTHOLE_BRASS);

    public static final DeferredItem<BlockItem> PORTHOLE_REINFORCED_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.PORTHOLE_REINFORCED);

    public static final DeferredItem<BlockItem> RUDDER_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.RUDDER);

    public static final DeferredItem<BlockItem> SMALL_CLEAT_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.SMALL_CLEAT);

    public static final DeferredItem<BlockItem> BIG_CLEAT_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.BIG_CLEAT);

    public static final DeferredItem<BlockItem> MOORING_BOLLARD_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.MOORING_BOLLARD);

    public static final DeferredItem<BlockItem> BRUCE_ANCHOR_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.BRUCE_ANCHOR);

    public static final DeferredItem<BlockItem> HALL_ANCHOR_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.HALL_ANCHOR);

    public static final DeferredItem<BlockItem> SEA_MINE_CHAIN_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.SEA_MINE_CHAIN);

    public static final DeferredItem<BlockItem> SEA_MINE_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.SEA_MINE);

    public static final DeferredItem<BlockItem> BALLAST_TANK_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.BALLAST_TANK);

    public static final DeferredItem<BlockItem> WEIGHTED_BALLAST_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.WEIGHTED_BALLAST);

    public static final DeferredItem<BlockItem> FLOATER_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.FLOATER);

    public static final DeferredItem<BlockItem> INDUSTRIAL_ALARM_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.INDUSTRIAL_ALARM);

    public static final DeferredItem<BlockItem> BILGE_PUMP_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.BILGE_PUMP);

    public static final DeferredItem<BlockItem> BULKHEAD_HATCH_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.BULKHEAD_HATCH);

    public static final DeferredItem<BlockItem> GYRO_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.GYRO);

    public static final DeferredItem<BlockItem> HYDROPHONE_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.HYDROPHONE);

    public static final DeferredItem<BlockItem> PERISCOPE_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.PERISCOPE);

    public static final DeferredItem<BlockItem> PERISCOPE_MAST_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.PERISCOPE_MAST);

    public static final DeferredItem<BlockItem> SONAR_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.SONAR);

    public static final DeferredItem<BlockItem> MARITIME_ALLOY_BLOCK_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.MARITIME_ALLOY_BLOCK);

    public static final DeferredItem<BlockItem> MARITIME_CASING_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.MARITIME_CASING);

    public static final DeferredItem<BlockItem> CONSOLE_BUTTONS_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.CONSOLE_BUTTONS);

    public static final DeferredItem<BlockItem> CONSOLE_COMMS_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.CONSOLE_COMMS);

    public static final DeferredItem<BlockItem> CONSOLE_NAV_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.CONSOLE_NAV);

    public static final DeferredItem<BlockItem> CONSOLE_STEERING_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.CONSOLE_STEERING);

    public static final DeferredItem<BlockItem> CONSOLE_SWITCHBOARD_ITEM =
        ITEMS.registerSimpleBlockItem(WaterworksBlocks.CONSOLE_SWITCHBOARD);

    /**
     * Behaviour lives in MooringLineItem. With a stack limit of 16, picking up 20 fills one slot
     * with 16 and a second slot with 4.
     */
    public static final DeferredItem<Item> MOORING_LINE =
        ITEMS.register("mooring_line", () -> new MooringLineItem(new Item.Properties().stacksTo(16)));
    /**
     * A plain Item with no behaviour of its own here. stacksTo(1) makes each torch take a whole
     * slot.
     */
    public static final DeferredItem<Item> DIVING_TORCH =
            ITEMS.register("diving_torch", () -> new Item(new Item.Properties().stacksTo(1)));

    /**
     * Single-stack item whose behaviour lives in WindCompassItem.
     */
    public static final DeferredItem<Item> WIND_COMPASS =
            ITEMS.register("wind_compass", () -> new WindCompassItem(new Item.Properties().stacksTo(1)));

    /**
     * Armor entries go through the helpers below, which fix the equipment slot and a stack size of
     * 1. The material is passed as a holder from WaterworksArmorMaterials rather than as a
     * resolved value.
     */
    public static final DeferredItem<ArmorItem> LIFE_JACKET =
            chestArmor("life_jacket", WaterworksArmorMaterials.LIFE_JACKET);

    public static final DeferredItem<ArmorItem> LIFE_JACKET_ALT =
            chestArmor("life_jacket_alt", WaterworksArmorMaterials.LIFE_JACKET_ALT);

    public static final DeferredItem<ArmorItem> FLAMINGOS =
            chestArmor("flamingos", WaterworksArmorMaterials.FLAMINGOS);

    /**
     * Helmet entries follow the same path as the chest pieces but go in the head slot.
     */
    public static final DeferredItem<ArmorItem> CAPTAINS_HAT =
            helmetArmor("captains_hat", WaterworksArmorMaterials.CAPTAINS_HAT);

    public static final DeferredItem<ArmorItem> COCKED_HAT =
            helmetArmor("cocked_hat", WaterworksArmorMaterials.COCKED_HAT);

    /**
     * The class holds only static registrations, so creating instances is blocked.
     */
    private WaterworksItems() {}

    /**
     * Registers a chestplate-slot ArmorItem under name with the given material. The lambda
     * captures both arguments, so the item is only built when the item registry event calls the
     * supplier.
     */
    private static DeferredItem<ArmorItem> chestArmor(String name, DeferredHolder<ArmorMaterial, ArmorMaterial> material) {
        return ITEMS.register(name, () -> new ArmorItem(material, ArmorItem.Type.CHESTPLATE, new Item.Properties().stacksTo(1)));
    }

    /**
     * Works like chestArmor but for the helmet slot. The slot is decided by which helper a field
     * calls, not by an argument.
     */
    private static DeferredItem<ArmorItem> helmetArmor(String name, DeferredHolder<ArmorMaterial, ArmorMaterial> material) {
        return ITEMS.register(name, () -> new ArmorItem(material, ArmorItem.Type.HELMET, new Item.Properties().stacksTo(1)));
    }
}
