/*
 * Uses mod items the way a player would, by calling the item's useOn or use directly or by posting
 * events on a TestHost. It covers mooring lines between cleats and a bollard, sail canvas rigging,
 * life-jacket buoyancy, the wind compass readout, and creative-tab coverage of every registered
 * mod item. Each use step is checked through useOn, which returns the translation key of the
 * operator's latest message. Strand counts come from moorings, and each test ticks once before
 * counting. place and at are borrowed from MenusTest.
 */
package dev.belsatra.waterworks;

import static dev.belsatra.waterworks.MenusTest.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import dev.belsatra.waterworks.client.WaterworksCreativeTabs;
import dev.belsatra.waterworks.content.MooringBollardBlockEntity;
import dev.belsatra.waterworks.content.SailAttachmentBlockEntity;
import dev.belsatra.waterworks.content.SailBlockEntity;
import dev.belsatra.waterworks.physics.WaterworksLineKind;
import dev.belsatra.waterworks.physics.WaterworksLineStrand;
import dev.belsatra.waterworks.physics.wind_sails.OverworldWindModel;
import dev.belsatra.waterworks.physics.wind_sails.SailType;
import dev.belsatra.waterworks.physics.wind_sails.Wind;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.junit.jupiter.api.Test;

/** Items used on blocks or in the air, and what is worn. */
class ItemsTest {
    /** The item in the operator's hand is used on the top face of a block; answers the message key shown. */
    static String useOn(TestHost host, BlockPos pos) {
        // The hit is at the block centre on the UP face and is not inside the block.
        host.operator.getMainHandItem().getItem().useOn(new UseOnContext(host.operator, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        // An empty string is returned only while no message has ever been sent. After that, a call
        // that sends nothing returns the previous step's key.
        return host.operator.messages.isEmpty() ? "" : ((MutableComponent) host.operator.messages.getLast().text()).getKey();
    }

    private static long moorings(TestHost host) {
        // Every physics object is cast to WaterworksLineStrand, so any other object type in the
        // system would throw ClassCastException here.
        return SubLevelPhysicsSystem.get(host.level).getObjects().stream()
                .filter(line -> ((WaterworksLineStrand) line).key().kind() == WaterworksLineKind.MOORING_ROPE).count();
    }

    @Test
    void mooringLineTiesUpToFourCleatsInRangeAndReleasesWithARefund() {
        TestHost host = new TestHost();
        BlockPos bollard = place(host, new BlockPos(0, 63, 0), WaterworksBlocks.MOORING_BOLLARD.get());
        // Four cleats lie three blocks out along the axes. The fifth, diagonal one is there to hit
        // the bollard's four-line limit.
        List<BlockPos> cleats = List.of(new BlockPos(3, 63, 0), new BlockPos(-3, 63, 0), new BlockPos(0, 63, 3),
                new BlockPos(0, 63, -3), new BlockPos(3, 63, 3));
        cleats.forEach(cleat -> place(host, cleat, WaterworksBlocks.SMALL_CLEAT.get()));
        // This big cleat is 30 blocks out. Selecting it first makes the next bollard use report
        // the line as too far.
        BlockPos far = place(host, new BlockPos(0, 63, 30), WaterworksBlocks.BIG_CLEAT.get());
        host.operator.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaterworksItems.MOORING_LINE.get(), 16));

        useOn(host, far);
        assertEquals("message.waterworks.mooring_line_too_far", useOn(host, bollard));
        // Each of the first four cleats is selected and then fastened to the bollard, so the order
        // is cleat first, bollard second.
        for (BlockPos cleat : cleats.subList(0, 4)) {
            assertEquals("message.waterworks.mooring_line_selected_cleat", useOn(host, cleat));
            assertEquals("message.waterworks.mooring_line_fastened", useOn(host, bollard));
        }
        useOn(host, cleats.get(4));
        assertEquals("message.waterworks.mooring_line_bollard_full", useOn(host, bollard));
        // 16 lines minus four fastened leaves 12. The too-far and full attempts use none.
        assertEquals(12, host.operator.getMainHandItem().getCount());
        host.tick(1);
        assertEquals(4, moorings(host));

        // The order is reversed here, bollard then cleat, which releases that cleat's rope instead
        // of fastening another one.
        useOn(host, bollard);
        assertEquals("message.waterworks.mooring_line_released", useOn(host, cleats.get(0)));
        assertEquals(1, host.operator.getInventory().countItem(WaterworksItems.MOORING_LINE.get()));
        host.tick(1);
        assertEquals(3, moorings(host));
        MooringBollardBlockEntity reel = MenusTest.at(host.level, bollard);
        // The three remaining connections keep their original order once cleat 0 is removed.
        assertEquals(cleats.subList(1, 4), reel.getCleatConnections());

        // Create rotation reels the ropes in: 32 RPM gives 0.024 a tick.
        double before = reel.getRopeRetraction(cleats.get(1));
        reel.setSpeed(32.0F);
        host.tick(1);
        // The check is against the retraction read just before the tick, so only the one tick's
        // growth is measured.
        assertEquals(before + 0.024, reel.getRopeRetraction(cleats.get(1)), 1e-6);
    }

    @Test
    void breakingAMooringBollardLetsItsRopesGo() {
        TestHost host = new TestHost();
        BlockPos bollard = place(host, new BlockPos(0, 63, 0), WaterworksBlocks.MOORING_BOLLARD.get());
        // The connection is added straight on the block entity, with no item use, so only the
        // break path is under test.
        MenusTest.<MooringBollardBlockEntity>at(host.level, bollard).addConnection(place(host, new BlockPos(3, 63, 0), WaterworksBlocks.SMALL_CLEAT.get()));
        host.tick(1);
        assertEquals(1, moorings(host));

        // The bollard is destroyed without drops. After one tick no mooring strand is left.
        host.level.destroyBlock(bollard, false);
        host.tick(1);
        assertEquals(0, moorings(host));
    }

    @Test
    void sailCanvasRigsAJibOrASquareSailAndElsewherePlacesASailBlock() {
        TestHost host = new TestHost();
        // Two masts stand at x 0 and two at x 3, each pair at heights 63 and 66.
        List<BlockPos> masts = List.of(new BlockPos(0, 63, 0), new BlockPos(0, 66, 0), new BlockPos(3, 63, 0), new BlockPos(3, 66, 0));
        masts.forEach(mast -> place(host, mast, WaterworksBlocks.MAST.get()));
        host.operator.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaterworksItems.SAIL_ITEM.get(), 16));

        useOn(host, masts.get(0));
        useOn(host, masts.get(1));
        // With three points chosen and no sneaking, the item asks for another point or a finish
        // instead of rigging.
        assertEquals("message.waterworks.sail_point_selected_or_finish", useOn(host, masts.get(2)));
        host.operator.setShiftKeyDown(true);
        // Sneaking on the third point finishes a triangle, which the later assertion shows is a
        // jib.
        assertEquals("message.waterworks.sail_triangle_created", useOn(host, masts.get(2)));
        host.operator.setShiftKeyDown(false);
        // A fresh four-point selection, masts 3, 0, 1 and then 2, closes as a square sail.
        for (BlockPos mast : List.of(masts.get(3), masts.get(0), masts.get(1))) {
            useOn(host, mast);
        }
        assertEquals("message.waterworks.sail_square_created", useOn(host, masts.get(2)));
        // Each sail is stored on the block entity of the first point in its selection: masts 0 for
        // the jib and masts 3 for the square sail.
        assertEquals(SailType.JIB, MenusTest.<SailAttachmentBlockEntity>at(host.level, masts.get(0)).getSails().get(0).type());
        assertEquals(SailType.SQUARE, MenusTest.<SailAttachmentBlockEntity>at(host.level, masts.get(3)).getSails().get(0).type());
        // 16 canvases minus one per sail gives 14.
        assertEquals(14, host.operator.getMainHandItem().getCount());

        BlockPos deck = place(host, new BlockPos(6, 63, 0), Blocks.STONE);
        useOn(host, deck);
        // On a block that is not a mast, the item places a sail block on the face above and uses
        // one more canvas, leaving 13.
        assertInstanceOf(SailBlockEntity.class, host.level.getBlockEntity(deck.above()));
        assertEquals(13, host.operator.getMainHandItem().getCount());
    }

    @Test
    void lifeJacketLiftsAPlayerInWaterUpToTheCap() {
        TestHost host = new TestHost();
        // y 55 is below the water surface of the test world.
        host.operator.setPos(0.5, 55.0, 0.5);
        host.operator.setItemSlot(EquipmentSlot.CHEST, new ItemStack(WaterworksItems.LIFE_JACKET.get()));
        host.tick(1);
        // A full tick leaves the operator rising faster than 0.16. The cap checked below applies
        // only to the tick event's own lift.
        assertTrue(host.operator.getDeltaMovement().y > 0.16, "rises: " + host.operator.getDeltaMovement());

        // The player tick event alone: slow upward motion is raised, capped at 0.16.
        host.operator.setDeltaMovement(0.0, 0.1, 0.0);
        host.operator.fallDistance = 5.0F;
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(host.operator));
        assertEquals(0.16, host.operator.getDeltaMovement().y, 1e-9);
        // Wearing the jacket also clears fall distance.
        assertEquals(0.0F, host.operator.fallDistance);
        host.operator.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        host.operator.setDeltaMovement(0.0, 0.1, 0.0);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(host.operator));
        // Without the jacket the event leaves the upward speed at 0.1.
        assertEquals(0.1, host.operator.getDeltaMovement().y, 1e-9);
    }

    @Test
    void windCompassReadsTheWindModelAndEveryItemIsRegisteredAndInTheTab() {
        TestHost host = new TestHost();
        host.operator.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaterworksItems.WIND_COMPASS.get()));
        host.operator.getMainHandItem().getItem().use(host.level, host.operator, InteractionHand.MAIN_HAND);
        // A separate model built for the same level and position has to give the same wind the
        // compass reported.
        Wind wind = new OverworldWindModel(host.level).getWind(host.operator.blockPosition());
        MutableComponent shown = (MutableComponent) host.operator.messages.getLast().text();
        assertEquals("message.waterworks.wind_compass", shown.getKey());
        // The arguments are formatted with Locale.ROOT: speed to one decimal and angle to none.
        // For example, speed 4.56 and angle 127.4 give "4.6" and "127".
        assertEquals(List.of(String.format(Locale.ROOT, "%.1f", wind.speed), String.format(Locale.ROOT, "%.0f", wind.angle)),
                List.of(shown.getArgs()));
        // A positive speed keeps the formatting check from passing on an all-zero wind.
        assertTrue(wind.speed > 0.0F);

        assertEquals(ArmorItem.Type.HELMET, ((ArmorItem) item("captains_hat")).getType());
        assertEquals(ArmorItem.Type.HELMET, ((ArmorItem) item("cocked_hat")).getType());
        assertEquals(1, item("diving_torch").getDefaultMaxStackSize());
        Set<Item> registered = new HashSet<>();
        // Collects every item whose id is in the mod's namespace.
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getNamespace().equals(Waterworks.ID)) {
                registered.add(BuiltInRegistries.ITEM.get(id));
            }
        }
        Set<Item> listed = new HashSet<>();
        WaterworksCreativeTabs.WATERWORKS_TAB.get().getDisplayItems().forEach(stack -> listed.add(stack.getItem()));
        // Comparing sets shows that no registered item is missing from the tab and that the tab
        // holds no other item. Duplicate tab entries collapse.
        assertEquals(registered, listed);
    }

    private static Item item(String name) {
        // The item registry returns air for an unknown id, so a missing hat shows up as a failing
        // ArmorItem cast.
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(Waterworks.ID, name));
    }
}
