/*
 * Connects the mod's menus, block entities and wearable items to their client-side screens,
 * renderers and models during client setup events. Menu types get screen factories, block entity
 * types get renderers, and three armor layer ids get their mesh definitions. Those same layer ids
 * are later baked into shared hat and flamingo models. Item extensions return those models for the
 * matching items and hide every part except the head or the body. The life jacket items keep the
 * default armor model and only have their visible parts trimmed.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.content.DepthSounderMenu;
import dev.belsatra.waterworks.content.DiveControllerMenu;
import dev.belsatra.waterworks.content.HelmMenu;
import dev.belsatra.waterworks.content.NavConsoleMenu;
import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.registry.WaterworksMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side mod-bus wiring: menu screens, armor layer definitions, block entity renderers
 * and the item {@link net.neoforged.neoforge.client.extensions.common.IClientItemExtensions} for each worn item.
 */
@EventBusSubscriber(modid = "waterworks", value = Dist.CLIENT)
public final class WaterworksClient {

    private WaterworksClient() {
    }

    /**
     * Each factory casts the incoming menu to the class the menu type is expected to create; if a
     * registered menu type produced any other menu class, opening it would fail with a
     * ClassCastException.
     */
    @SubscribeEvent
    public static void registerMenuScreens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent event) {
        // The method body is empty, so its only effect is to load WaterworksCreativeTabs and run
        // its static initializers, which create the tab register and its holder; it runs whenever
        // this screen-registration event fires.
        WaterworksCreativeTabs.init();
        event.register(WaterworksMenus.DIVE_CONTROLLER.get(),
                (menu, inventory, title) -> new DiveControllerScreen((DiveControllerMenu) menu, inventory, title));
        event.register(WaterworksMenus.HELM.get(),
                (menu, inventory, title) -> new HelmScreen((HelmMenu) menu, inventory, title));
        event.register(WaterworksMenus.NAV_CONSOLE.get(),
                (menu, inventory, title) -> new NavConsoleScreen((NavConsoleMenu) menu, inventory, title));
        event.register(WaterworksMenus.DEPTH_SOUNDER.get(),
                (menu, inventory, title) -> new DepthSounderScreen((DepthSounderMenu) menu, inventory, title));
    }

    /**
     * The layer ids registered here are the same ones the lazy models below pass to bakeLayer, so
     * a model can only be baked for an id that has a definition here.
     */
    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WaterworksArmorModels.CAPTAINS_HAT_LAYER, WaterworksArmorModels::createCaptainsHatLayer);
        event.registerLayerDefinition(WaterworksArmorModels.COCKED_HAT_LAYER, WaterworksArmorModels::createCockedHatLayer);
        event.registerLayerDefinition(WaterworksArmorModels.FLAMINGOS_LAYER, WaterworksArmorModels::createFlamingosLayer);
    }

    /**
     * Each constructor reference serves as the renderer provider for one block entity type; the
     * game calls it with its renderer context when it builds the renderers.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(WaterworksBlockEntities.ANCHOR.get(), AnchorBlockRenderer::new);
        event.registerBlockEntityRenderer(WaterworksBlockEntities.MOORING_BOLLARD.get(),
                MooringBollardRenderer::new);
        event.registerBlockEntityRenderer(WaterworksBlockEntities.SAIL.get(), SailBlockRenderer::new);
        event.registerBlockEntityRenderer(WaterworksBlockEntities.SAIL_ATTACHMENT.get(), SailAttachmentRenderer::new);
    }

    /**
     * The bake is deferred to the first get(), which the armor extensions below call while
     * rendering, after the entity model set exists and holds the layers from
     * registerLayerDefinitions. After that the same instance is shared by every entity wearing the
     * item, and its part visibility is changed on each render.
     */
    private static final net.neoforged.neoforge.common.util.Lazy<net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity>> CAPTAINS_HAT_MODEL =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new WaterworksArmorModels.CaptainsHatModel(
                    net.minecraft.client.Minecraft.getInstance().getEntityModels().bakeLayer(
                            WaterworksArmorModels.CAPTAINS_HAT_LAYER)));
    private static final net.neoforged.neoforge.common.util.Lazy<net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity>> COCKED_HAT_MODEL =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new WaterworksArmorModels.CockedHatModel(
                    net.minecraft.client.Minecraft.getInstance().getEntityModels().bakeLayer(
                            WaterworksArmorModels.COCKED_HAT_LAYER)));
    private static final net.neoforged.neoforge.common.util.Lazy<net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity>> FLAMINGOS_MODEL =
            net.neoforged.neoforge.common.util.Lazy.of(() -> new WaterworksArmorModels.FlamingosModel(
                    net.minecraft.client.Minecraft.getInstance().getEntityModels().bakeLayer(
                            WaterworksArmorModels.FLAMINGOS_LAYER)));

    /** Item client extensions: swap in the custom armor models and show only the worn part. */
    @SubscribeEvent
    public static void registerClientExtensions(net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent event) {
        // Each wearable item gets its own anonymous extension: one method supplies the replacement
        // model, the other hides every part the item does not cover.
        event.registerItem(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public net.minecraft.client.model.HumanoidModel<?> getHumanoidArmorModel(
                    net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
                    net.minecraft.world.entity.EquipmentSlot slot,
                    net.minecraft.client.model.HumanoidModel<?> original) {
                // Ignores the entity, slot and original model and returns the single shared
                // captain's hat instance on every call.
                return CAPTAINS_HAT_MODEL.get();
            }

            @Override
            public void setupModelAnimations(net.minecraft.world.entity.LivingEntity entity,
                    net.minecraft.world.item.ItemStack stack,
                    net.minecraft.world.entity.EquipmentSlot slot,
                    net.minecraft.client.model.Model model, float limbSwing,
                    float limbSwingAmount, float partialTick, float ageInTicks,
                    float netHeadYaw, float headPitch) {
                // Only humanoid models have head and body parts to toggle; for any other model
                // this does nothing and all parts stay as they were.
                if (model instanceof net.minecraft.client.model.HumanoidModel<?> humanoid) {
                    WaterworksArmorModels.showOnlyHat(humanoid);
                }
            }
        }, WaterworksItems.CAPTAINS_HAT.get());
        event.registerItem(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public net.minecraft.client.model.HumanoidModel<?> getHumanoidArmorModel(
                    net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
                    net.minecraft.world.entity.EquipmentSlot slot,
                    net.minecraft.client.model.HumanoidModel<?> original) {
                return COCKED_HAT_MODEL.get();
            }

            @Override
            public void setupModelAnimations(net.minecraft.world.entity.LivingEntity entity,
                    net.minecraft.world.item.ItemStack stack,
                    net.minecraft.world.entity.EquipmentSlot slot,
                    net.minecraft.client.model.Model model, float limbSwing,
                    float limbSwingAmount, float partialTick, float ageInTicks,
                    float netHeadYaw, float headPitch) {
                if (model instanceof net.minecraft.client.model.HumanoidModel<?> humanoid) {
                    WaterworksArmorModels.showOnlyHat(humanoid);
                }
            }
        }, WaterworksItems.COCKED_HAT.get());
        event.registerItem(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public net.minecraft.client.model.HumanoidModel<?> getHumanoidArmorModel(
                    net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
                    net.minecraft.world.entity.EquipmentSlot slot,
                    net.minecraft.client.model.HumanoidModel<?> original) {
                return FLAMINGOS_MODEL.get();
            }

            @Override
            public void setupModelAnimations(net.minecraft.world.entity.LivingEntity entity,
                    net.minecraft.world.item.ItemStack stack,
                    net.minecraft.world.entity.EquipmentSlot slot,
                    net.minecraft.client.model.Model model, float limbSwing,
                    float limbSwingAmount, float partialTick, float ageInTicks,
                    float netHeadYaw, float headPitch) {
                if (model instanceof net.minecraft.client.model.HumanoidModel<?> humanoid) {
                    // Flamingos use a custom model but show only the body part, like the life
                    // jackets below.
                    WaterworksArmorModels.showOnlyBody(humanoid);
                }
            }
        }, WaterworksItems.FLAMINGOS.get());
        // This extension does not override getHumanoidArmorModel, so the life jackets keep the
        // model the game would normally use and only their visible parts are changed to the body.
        net.neoforged.neoforge.client.extensions.common.IClientItemExtensions chestOnlyArmor =
                new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public void setupModelAnimations(net.minecraft.world.entity.LivingEntity entity,
                    net.minecraft.world.item.ItemStack stack,
                    net.minecraft.world.entity.EquipmentSlot slot,
                    net.minecraft.client.model.Model model, float limbSwing,
                    float limbSwingAmount, float partialTick, float ageInTicks,
                    float netHeadYaw, float headPitch) {
                if (model instanceof net.minecraft.client.model.HumanoidModel<?> humanoid) {
                    WaterworksArmorModels.showOnlyBody(humanoid);
                }
            }
        };

        // One extension instance serves both life jacket items, so any change to it applies to
        // both.
        event.registerItem(chestOnlyArmor, WaterworksItems.LIFE_JACKET.get(), WaterworksItems.LIFE_JACKET_ALT.get());
    }
}
