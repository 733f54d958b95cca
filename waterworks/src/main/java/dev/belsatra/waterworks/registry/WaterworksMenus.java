/*
 * Declares the mod's menu types in a register for the built-in menu registry, each bound to its
 * menu class's constructor. IMenuTypeExtension.create builds a type whose client-side factory
 * receives the window id, the player inventory and a buffer of extra data that the server writes
 * when it opens the menu. Each menu class therefore needs a constructor of that shape, and the
 * server must write exactly what the client constructor reads, in the same order.
 */
package dev.belsatra.waterworks.registry;

import dev.belsatra.waterworks.content.DepthSounderMenu;
import dev.belsatra.waterworks.content.DiveControllerMenu;
import dev.belsatra.waterworks.content.HelmMenu;
import dev.belsatra.waterworks.content.NavConsoleMenu;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WaterworksMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(BuiltInRegistries.MENU, "waterworks");

    public static final DeferredHolder<MenuType<?>, MenuType<DiveControllerMenu>> DIVE_CONTROLLER =
        MENUS.register("dive_controller", () -> IMenuTypeExtension.create(DiveControllerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<HelmMenu>> HELM =
            MENUS.register("helm", () -> IMenuTypeExtension.create(HelmMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<NavConsoleMenu>> NAV_CONSOLE =
            MENUS.register("nav_console", () -> IMenuTypeExtension.create(NavConsoleMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DepthSounderMenu>> DEPTH_SOUNDER =
            MENUS.register("depth_sounder", () -> IMenuTypeExtension.create(DepthSounderMenu::new));

    private WaterworksMenus() {}
}
