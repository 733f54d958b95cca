/*
 * Declares a deferred register for creative mode tabs and registers a single tab in it, with id
 * waterworks in the waterworks namespace. The tab's title, icon and contents are all supplied by
 * lambdas, so the items are looked up only when the tab is built. That happens after item
 * registration has filled the WaterworksItems holders. The order of the accept calls is the order
 * the items appear in the tab. The empty init method lets other code force this class to load,
 * which runs the static registration.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.registry.WaterworksItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The "Waterworks" creative tab: every maritime part grouped together. */
public final class WaterworksCreativeTabs {

    /**
     * Entries added to this register take effect only once the register is attached to a mod event
     * bus; until then the holder below cannot resolve.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(BuiltInRegistries.CREATIVE_MODE_TAB, "waterworks");

    /**
     * The icon supplier and the displayItems lambda both call get() on item holders, so they must
     * not run before item registration; building the tab lazily is what keeps that order.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> WATERWORKS_TAB =
            CREATIVE_TABS.register("waterworks", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.waterworks"))
                    .icon(() -> new ItemStack(WaterworksItems.HELM_ITEM.get()))
                    .displayItems((params, output) -> {
                        // Items are listed in display order: helm and sail rigging first, then
                        // hull fittings, anchors and mines, ballast, building blocks, machinery,
                        // consoles, tools and worn items. The vanilla display builder throws an
                        // exception if the same item stack is accepted twice, so each item must
                        // appear only once.
                        output.accept(WaterworksItems.HELM_ITEM.get());
                        output.accept(WaterworksItems.WHEEL_ITEM.get());
                        output.accept(WaterworksItems.TELEGRAPH_ITEM.get());
                        output.accept(WaterworksItems.SAIL_ITEM.get());
                        output.accept(WaterworksItems.MAST_ITEM.get());
                        output.accept(WaterworksItems.SAIL_MOUNT_ITEM.get());
                        output.accept(WaterworksItems.BOOM_MOUNT_ITEM.get());
                        output.accept(WaterworksItems.BOOM_ITEM.get());
                        output.accept(WaterworksItems.JIB_STAY_ITEM.get());
                        output.accept(WaterworksItems.SAIL_CANVAS_ITEM.get());
                        output.accept(WaterworksItems.PORTHOLE_ITEM.get());
                        output.accept(WaterworksItems.PORTHOLE_BRASS_ITEM.get());
                        output.accept(WaterworksItems.PORTHOLE_REINFORCED_ITEM.get());
                        output.accept(WaterworksItems.RUDDER_ITEM.get());
                        output.accept(WaterworksItems.SMALL_CLEAT_ITEM.get());
                        output.accept(WaterworksItems.BIG_CLEAT_ITEM.get());
                        output.accept(WaterworksItems.MOORING_BOLLARD_ITEM.get());
                        output.accept(WaterworksItems.BRUCE_ANCHOR_ITEM.get());
                        output.accept(WaterworksItems.HALL_ANCHOR_ITEM.get());
                        output.accept(WaterworksItems.SEA_MINE_CHAIN_ITEM.get());
                        output.accept(WaterworksItems.SEA_MINE_ITEM.get());
                        output.accept(WaterworksItems.BALLAST_TANK_ITEM.get());
                        output.accept(WaterworksItems.WEIGHTED_BALLAST_ITEM.get());
                        output.accept(WaterworksItems.FLOATER_ITEM.get());
                        output.accept(WaterworksItems.MARITIME_ALLOY_BLOCK_ITEM.get());
                        output.accept(WaterworksItems.MARITIME_CASING_ITEM.get());
                        output.accept(WaterworksItems.INDUSTRIAL_ALARM_ITEM.get());
                        output.accept(WaterworksItems.BILGE_PUMP_ITEM.get());
                        output.accept(WaterworksItems.BULKHEAD_HATCH_ITEM.get());
                        output.accept(WaterworksItems.GYRO_ITEM.get());
                        output.accept(WaterworksItems.HYDROPHONE_ITEM.get());
                        output.accept(WaterworksItems.PERISCOPE_ITEM.get());
                        output.accept(WaterworksItems.PERISCOPE_MAST_ITEM.get());
                        output.accept(WaterworksItems.SONAR_ITEM.get());
                        output.accept(WaterworksItems.CONSOLE_BUTTONS_ITEM.get());
                        output.accept(WaterworksItems.CONSOLE_COMMS_ITEM.get());
                        output.accept(WaterworksItems.CONSOLE_NAV_ITEM.get());
                        output.accept(WaterworksItems.CONSOLE_STEERING_ITEM.get());
                        output.accept(WaterworksItems.CONSOLE_SWITCHBOARD_ITEM.get());
                        output.accept(WaterworksItems.MOORING_LINE.get());
                        output.accept(WaterworksItems.DIVING_TORCH.get());
                        output.accept(WaterworksItems.WIND_COMPASS.get());
                        // The worn items here are the ones that get custom armor models or part
                        // hiding in WaterworksClient.
                        output.accept(WaterworksItems.LIFE_JACKET.get());
                        output.accept(WaterworksItems.LIFE_JACKET_ALT.get());
                        output.accept(WaterworksItems.FLAMINGOS.get());
                        output.accept(WaterworksItems.CAPTAINS_HAT.get());
                        output.accept(WaterworksItems.COCKED_HAT.get());
                    }).build());

    private WaterworksCreativeTabs() {
    }

    /** Forces class loading so the static registrations run. */
    public static void init() {
    }
}
