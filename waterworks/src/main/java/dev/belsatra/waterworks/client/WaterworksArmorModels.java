/*
 * Defines model layers and model classes for three wearable cosmetic models: two hats hung under
 * the humanoid hat part and a flamingo ring hung under the body part. Each create*Layer method
 * builds a full humanoid mesh, replaces one part with an empty pivot, adds the cosmetic cubes
 * beneath it and returns a LayerDefinition. The nested model classes and the show* helpers hide
 * every humanoid part except that one pivot, so only the cosmetic geometry renders.
 */
package dev.belsatra.waterworks.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class WaterworksArmorModels {
    /**
     * There is one location per cosmetic model, named after it, and all three use the layer name
     * main.
     */
    public static final ModelLayerLocation CAPTAINS_HAT_LAYER = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("waterworks", "captains_hat"),
        "main"
    );
    public static final ModelLayerLocation COCKED_HAT_LAYER = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("waterworks", "cocked_hat"),
        "main"
    );
    public static final ModelLayerLocation FLAMINGOS_LAYER = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("waterworks", "flamingos"),
        "main"
    );

    private WaterworksArmorModels() {
    }

    public static LayerDefinition createCaptainsHatLayer() {
        // Starting from the standard humanoid mesh keeps every part a HumanoidModel constructor
        // reads (head, hat, body, arms, legs) present, even though only one of them carries
        // geometry.
        MeshDefinition meshDefinition = HumanoidModel.createMesh(new CubeDeformation(0.0F), 0.0F);
        PartDefinition root = meshDefinition.getRoot();

        // Replaces the default hat part with an empty, unposed part, so the default hat cubes are
        // dropped and the cosmetic cubes become its children.
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition hat = root.getChild("hat");

        // Coordinates are in model pixels relative to the head pivot: the crown spans y -9 to -6
        // and is inflated by 0.55, and the brim plate spans z -6 to -2, in front of the face.
        PartDefinition captainsHat = hat.addOrReplaceChild("captains_hat",
            CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-4.0F, -9.0F, -4.0F, 8.0F, 3.0F, 8.0F, new CubeDeformation(0.55F))
                .texOffs(0, 19)
                .addBox(-5.0F, -6.425F, -6.0F, 10.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)),
            PartPose.ZERO
        );

        // The visor pivots at the top front of the crown and is tilted -0.48 rad about X; its 0.56
        // inflation is slightly larger than the crown's 0.55, so the two surfaces do not coincide.
        captainsHat.addOrReplaceChild("visor",
            CubeListBuilder.create()
                .texOffs(0, 11)
                .addBox(-4.0F, -2.0F, -2.0F, 8.0F, 2.0F, 6.0F, new CubeDeformation(0.56F)),
            PartPose.offsetAndRotation(0.0F, -9.375F, -3.8F, -0.48F, 0.0F, 0.0F)
        );

        // The texture offsets above must fit within this 32 by 32 texture; the other two layers
        // use 64 by 64.
        return LayerDefinition.create(meshDefinition, 32, 32);
    }

    public static LayerDefinition createCockedHatLayer() {
        MeshDefinition meshDefinition = HumanoidModel.createMesh(new CubeDeformation(0.0F), 0.0F);
        PartDefinition root = meshDefinition.getRoot();

        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition hat = root.getChild("hat");

        // Four boxes: the crown, a front brim section at z -5.5 to -0.5, a wider rear section at z
        // -0.5 to 5.5, and a small block reaching forward to z -9.2.
        PartDefinition cockedHat = hat.addOrReplaceChild("cocked_hat",
            CubeListBuilder.create()
                .texOffs(0, 9)
                .addBox(-4.0F, -9.05F, -4.0F, 8.0F, 3.0F, 8.0F, new CubeDeformation(0.525F))
                .texOffs(0, 20)
                .addBox(-5.5F, -7.45F, -5.5F, 11.0F, 3.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(0, 0)
                .addBox(-6.5F, -7.45F, -0.5F, 13.0F, 3.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(0, 28)
                .addBox(-2.0F, -8.45F, -9.2F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)),
            PartPose.ZERO
        );

        cockedHat.addOrReplaceChild("left_flap",
            CubeListBuilder.create()
                .texOffs(16, 28)
                .addBox(-2.0F, 0.0F, 0.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.01F)),
            PartPose.offsetAndRotation(-8.9731F, -8.45F, 5.775F, 3.1416F, 1.0472F, -3.1416F)
        );

        // Mirror image of left_flap: same Y and Z offset, negated X offset, and negated Y and Z
        // rotations; mirror() flips the texture, and mirror(false) resets the builder afterwards.
        cockedHat.addOrReplaceChild("right_flap",
            CubeListBuilder.create()
                .texOffs(16, 28)
                .mirror()
                .addBox(-2.0F, 0.0F, 0.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.01F))
                .mirror(false),
            PartPose.offsetAndRotation(8.9731F, -8.45F, 5.775F, 3.1416F, -1.0472F, 3.1416F)
        );

        return LayerDefinition.create(meshDefinition, 64, 64);
    }

    public static LayerDefinition createFlamingosLayer() {
        MeshDefinition meshDefinition = HumanoidModel.createMesh(new CubeDeformation(0.0F), 0.0F);
        PartDefinition root = meshDefinition.getRoot();

        root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition body = root.getChild("body");

        // Four boxes, each 4 pixels high at y 7 to 11, form a closed rectangular frame round the
        // waist. Two 14-long sides sit at x -7 to -3 and 3 to 7, joined by end pieces at z -7 to
        // -3 and 3 to 7, which leaves a 6 by 6 opening in the middle.
        PartDefinition flamingos = body.addOrReplaceChild("flamingos",
            CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-7.0F, 7.0F, -7.0F, 4.0F, 4.0F, 14.0F, new CubeDeformation(0.0F))
                .texOffs(0, 36)
                .addBox(-3.0F, 7.0F, -7.0F, 6.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(36, 0)
                .addBox(-3.0F, 7.0F, 3.0F, 6.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(0, 18)
                .addBox(3.0F, 7.0F, -7.0F, 4.0F, 4.0F, 14.0F, new CubeDeformation(0.0F)),
            PartPose.ZERO
        );

        // The three head cubes hang from a pivot near the front of the ring, tilted 0.7854 rad
        // about X.
        flamingos.addOrReplaceChild("head",
            CubeListBuilder.create()
                .texOffs(36, 23)
                .addBox(-1.5F, -10.0F, -4.75F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(36, 29)
                .addBox(-1.5F, -10.0F, -2.75F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(36, 8)
                .addBox(-2.5F, -11.0F, -0.75F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)),
            PartPose.offsetAndRotation(0.5F, 7.9763F, -2.5825F, 0.7854F, 0.0F, 0.0F)
        );

        flamingos.addOrReplaceChild("left_leg",
            CubeListBuilder.create()
                .texOffs(20, 36)
                .addBox(1.5F, -1.0F, -1.0F, 3.0F, 4.0F, 3.0F, new CubeDeformation(0.0F)),
            PartPose.offsetAndRotation(-3.0F, 3.3801F, -6.4716F, 0.7854F, 0.0F, 0.0F)
        );

        // Unlike left_leg, this box starts at y 1 instead of -1, is tilted the other way (-0.3054
        // rad) and is inflated by 0.01.
        flamingos.addOrReplaceChild("right_leg",
            CubeListBuilder.create()
                .texOffs(36, 16)
                .addBox(1.5F, 1.0F, -1.0F, 3.0F, 4.0F, 3.0F, new CubeDeformation(0.01F)),
            PartPose.offsetAndRotation(-3.0F, 2.5321F, -4.5427F, -0.3054F, 0.0F, 0.0F)
        );

        return LayerDefinition.create(meshDefinition, 64, 64);
    }

    /**
     * Forces visibility on for the hat part and hides the other six standard parts.
     */
    public static void showOnlyHat(HumanoidModel<?> model) {
        setOnlyHatVisible(model, true);
    }

    public static void showOnlyBody(HumanoidModel<?> model) {
        setOnlyBodyVisible(model, true);
    }

    public static final class CaptainsHatModel extends HumanoidModel<LivingEntity> {
        public CaptainsHatModel(ModelPart root) {
            super(root);
        }

        /**
         * super.setAllVisible first shows or hides every part; the call after it reapplies the
         * hat-only rule, so even setAllVisible(true) leaves just the hat part drawn.
         */
        @Override
        public void setAllVisible(boolean visible) {
            super.setAllVisible(visible);
            setOnlyHatVisible(this, visible);
        }
    }

    public static final class CockedHatModel extends HumanoidModel<LivingEntity> {
        public CockedHatModel(ModelPart root) {
            super(root);
        }

        @Override
        public void setAllVisible(boolean visible) {
            super.setAllVisible(visible);
            setOnlyHatVisible(this, visible);
        }
    }

    public static final class FlamingosModel extends HumanoidModel<LivingEntity> {
        public FlamingosModel(ModelPart root) {
            super(root);
        }

        @Override
        public void setAllVisible(boolean visible) {
            super.setAllVisible(visible);
            setOnlyBodyVisible(this, visible);
        }
    }

    /**
     * head is hidden too because the cosmetic cubes are children of hat, not head; with visible
     * false, all seven parts end up hidden.
     */
    private static void setOnlyHatVisible(HumanoidModel<?> model, boolean visible) {
        model.head.visible = false;
        model.hat.visible = visible;
        model.body.visible = false;
        model.rightArm.visible = false;
        model.leftArm.visible = false;
        model.rightLeg.visible = false;
        model.leftLeg.visible = false;
    }

    /**
     * Same rule as setOnlyHatVisible but for body, which is where the flamingo geometry is
     * attached.
     */
    private static void setOnlyBodyVisible(HumanoidModel<?> model, boolean visible) {
        model.head.visible = false;
        model.hat.visible = false;
        model.body.visible = visible;
        model.rightArm.visible = false;
        model.leftArm.visible = false;
        model.rightLeg.visible = false;
        model.leftLeg.visible = false;
    }
}
