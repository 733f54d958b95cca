/*
 * Opens helm, dive-wheel and console blocks with useWithoutItem, as a player click does, and
 * drives their menus with button ids and network payloads. Results are checked on the server level
 * and on the joined client. The static helpers are shared with ItemsTest. place sets a block with
 * UPDATE_ALL. at casts the block entity at a position to the caller's type. use clicks a block's
 * top face. click sends a button id through the client's game mode, so it reaches the server menu
 * the way a real click does. Tests that change the sailing mode restore it in finally because the
 * config is shared.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.belsatra.waterworks.content.BallastTankBlockEntity;
import dev.belsatra.waterworks.content.DepthSounderMenu;
import dev.belsatra.waterworks.content.DiveControllerMenu;
import dev.belsatra.waterworks.content.HelmBlockEntity;
import dev.belsatra.waterworks.content.HelmMenu;
import dev.belsatra.waterworks.content.NavConsoleMenu;
import dev.belsatra.waterworks.content.SailAttachmentBlockEntity;
import dev.belsatra.waterworks.network.HelmControlPayload;
import dev.belsatra.waterworks.network.HelmNamePayload;
import dev.belsatra.waterworks.physics.wind_sails.SailingMode;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.registry.WaterworksSounds;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The helm, dive wheel and consoles used as the game does; menu buttons and helm payloads. */
class MenusTest {
    static InteractionResult use(Level level, Player player, BlockPos pos) {
        // The hit is at the block centre on the UP face, and the interaction result is returned
        // for the tests to assert.
        return level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static BlockPos place(TestHost host, BlockPos pos, Block block) {
        // UPDATE_ALL notifies neighbours and sends the change to clients, so a joined client sees
        // the block.
        host.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return pos;
    }

    /** A block on the ship: it goes into the ship's plot. */
    static BlockPos onShip(TestHost host, ServerSubLevel ship, BlockPos pos, Block block) {
        place(host, pos, block);
        return pos;
    }

    @SuppressWarnings("unchecked")
    static <T> T at(Level level, BlockPos pos) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // caller assigns the result. A position with no block entity gives null.
        return (T) level.getBlockEntity(pos);
    }

    private static long played(TestHost host, SoundEvent sound) {
        // Counts the sounds the test level has recorded that are the very same SoundEvent
        // instance.
        return host.level.playedSounds.stream().filter(s -> s.sound() == sound).count();
    }

    private static void click(Minecraft minecraft, int id) {
        // Targets whatever container the client player has open, so a menu has to be opened first.
        minecraft.gameMode.handleInventoryButtonClick(minecraft.player.containerMenu.containerId, id);
    }

    /** A helm on the ship's deck (above world block 0, 53, 0), the operator standing at it. */
    private static BlockPos helmOn(TestHost host, ServerSubLevel ship) {
        // The helm is at the plot's centre block at height 53, and the operator stands at world
        // (0.5, 53, 2.5) beside it.
        BlockPos helm = onShip(host, ship, ship.getPlot().getCenterBlock(53), WaterworksBlocks.HELM.get());
        host.operator.setPos(0.5, 53.0, 2.5);
        return helm;
    }

    @Test
    void helmRenamesTheShipSoundsBroadcastsAndTogglesAutoTrim() {
        TestHost host = new TestHost();
        BlockPos helm = helmOn(host, host.hollowShip(Blocks.STONE));
        // A second player is added so that broadcasts from the helm can be read from their message
        // list.
        ServerPlayer crew = new ServerPlayer(host.server, host.level, "Crew");
        host.server.getPlayerList().placeNewPlayer(crew);
        ((HelmBlockEntity) at(host.level, helm)).setShipName("Osprey");
        Minecraft minecraft = host.joinClient();

        // The client-side use answers SUCCESS and the server-side use CONSUME. The server call is
        // what opens the HelmMenu the client then holds.
        assertEquals(InteractionResult.SUCCESS, use(minecraft.level, minecraft.player, helm));
        assertEquals(InteractionResult.CONSUME, use(host.level, host.operator, helm));
        HelmMenu menu = (HelmMenu) minecraft.player.containerMenu;
        assertEquals("Osprey", menu.getInitialShipName());
        // Surrounding spaces are trimmed, so "  Sea Otter " is stored as "Sea Otter".
        PacketDistributor.sendToServer(new HelmNamePayload(helm, "  Sea Otter "));
        // The position above the helm has no helm, so this payload changes nothing.
        PacketDistributor.sendToServer(new HelmNamePayload(helm.above(), "Not this helm"));
        assertEquals("Sea Otter", ((HelmBlockEntity) at(host.level, helm)).getShipName());
        // The client block entity also has the new name, so the rename was sent back to clients.
        assertEquals("Sea Otter", ((HelmBlockEntity) at(minecraft.level, helm)).getShipName());

        click(minecraft, HelmMenu.HORN_BUTTON);
        click(minecraft, HelmMenu.ABANDON_SHIP_BUTTON);
        click(minecraft, HelmMenu.DISTRESS_BUTTON);
        assertEquals(1, played(host, WaterworksSounds.SHIP_HORN.get()));
        // The horn plays once, and abandon-ship and distress each sound the klaxon, so the klaxon
        // count is 2.
        assertEquals(2, played(host, WaterworksSounds.ALARM_KLAXON.get()));
        assertEquals(List.of("message.waterworks.abandon_ship", "message.waterworks.distress"),
                crew.messages.stream().map(m -> ((MutableComponent) m.text()).getKey()).toList());
        // The distress text uses the current ship name, so the rename above is already in effect.
        assertEquals("Mayday! Distress signal from Sea Otter.", crew.messages.getLast().text().getString());
        assertFalse(crew.messages.getLast().actionBar(), "a chat line");

        // Auto trim starts on, and each press of the button flips it.
        assertTrue(menu.isSailAutoTrim());
        click(minecraft, HelmMenu.SAIL_AUTO_BUTTON);
        assertFalse(menu.isSailAutoTrim());
        click(minecraft, HelmMenu.SAIL_AUTO_BUTTON);
        assertTrue(menu.isSailAutoTrim());
    }

    @Test
    void helmControlPayloadTrimsTheRiggedSailUnlessSentFromAfar() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        BlockPos helm = helmOn(host, ship);
        // Three masts stand two blocks north of the helm: the base, three blocks above it, and two
        // blocks east of the base.
        List<BlockPos> points = List.of(helm.offset(0, 0, -2), helm.offset(0, 3, -2), helm.offset(2, 0, -2));
        points.forEach(point -> onShip(host, ship, point, WaterworksBlocks.MAST.get()));
        SailAttachmentBlockEntity mast = at(host.level, points.get(0));
        mast.addSail(points);
        host.joinClient();

        // The default mode is arcade, and in arcade the boom buttons are ignored.
        PacketDistributor.sendToServer(new HelmControlPayload(helm, HelmMenu.SAIL_BOOM_STARBOARD_BUTTON));
        assertEquals(0.0F, mast.getSails().get(0).boomRotation(), "arcade sailing leaves the boom alone");
        // Sheet in raises the hoist from 0 to 0.12.
        PacketDistributor.sendToServer(new HelmControlPayload(helm, HelmMenu.SAIL_SHEET_IN_BUTTON));
        assertEquals(0.12F, mast.getSails().get(0).hoist(), 1e-6);
        PacketDistributor.sendToServer(new HelmControlPayload(helm, HelmMenu.SAIL_TACK_BUTTON));
        // Tack sets the boom and hoist outright, to -42 and 0.75, whatever they were before.
        assertEquals(List.of(-42.0F, 0.75F), List.of(mast.getSails().get(0).boomRotation(), mast.getSails().get(0).hoist()));
        PacketDistributor.sendToServer(new HelmControlPayload(helm, HelmMenu.SAIL_JIBE_BUTTON));
        // Jibe moves the boom to the opposite side, +42.
        assertEquals(42.0F, mast.getSails().get(0).boomRotation());
        // In simulation, boom port steps the boom by -3, from 42 to 39.
        WaterworksConfig.SAILING_MODE.set(SailingMode.SIMULATION);
        try {
            PacketDistributor.sendToServer(new HelmControlPayload(helm, HelmMenu.SAIL_BOOM_PORT_BUTTON));
        } finally {
            WaterworksConfig.SAILING_MODE.set(WaterworksConfig.DEFAULT_SAILING_MODE);
        }
        assertEquals(39.0F, mast.getSails().get(0).boomRotation());

        // At z 20 the operator is too far from the helm, so the following sheet-out leaves the
        // hoist at 0.75.
        host.operator.setPos(0.5, 53.0, 20.0);
        PacketDistributor.sendToServer(new HelmControlPayload(helm, HelmMenu.SAIL_SHEET_OUT_BUTTON));
        assertEquals(0.75F, mast.getSails().get(0).hoist());
    }

    @Test
    void helmTrimHoldsOnASailBeyondTheHelmScan() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        BlockPos helm = helmOn(host, ship);
        // The helm scans 32 blocks around itself; past that the whole ship is scanned.
        BlockPos sail = onShip(host, ship, helm.offset(40, 0, 0), WaterworksBlocks.SAIL.get());
        host.joinClient();

        PacketDistributor.sendToServer(new HelmControlPayload(helm, HelmMenu.SAIL_SHEET_OUT_BUTTON));
        PacketDistributor.sendToServer(new HelmControlPayload(helm, HelmMenu.SAIL_SHEET_OUT_BUTTON));
        // The sail's state is read back through the wwphysics command at its coordinates, from the
        // first output line. A changed hoist shows that the sail outside the scan radius was
        // trimmed.
        String report = host.command("wwphysics sails " + sail.getX() + " " + sail.getY() + " " + sail.getZ()).get(0);
        assertTrue(report.contains("hoist=0.76"), report);
    }

    @Test
    void diveControllerStepsTargetsFillsAndEmptiesItsTanks() {
        TestHost host = new TestHost();
        BlockPos wheel = place(host, new BlockPos(0, 63, 0), WaterworksBlocks.WHEEL.get());
        // The wheel faces north: the two tanks ahead are the front cluster, the one behind the rear.
        BallastTankBlockEntity front = at(host.level, place(host, new BlockPos(0, 63, -2), WaterworksBlocks.BALLAST_TANK.get()));
        place(host, new BlockPos(1, 63, -2), WaterworksBlocks.BALLAST_TANK.get());
        BallastTankBlockEntity rear = at(host.level, place(host, new BlockPos(0, 63, 2), WaterworksBlocks.BALLAST_TANK.get()));
        use(host.level, host.operator, wheel);
        DiveControllerMenu server = (DiveControllerMenu) host.operator.containerMenu;
        // Twelve presses on the front target leave it at 100. Rear up, up, down leaves the rear at
        // 10.
        for (int i = 0; i < 12; i++) {
            host.operator.handleContainerButtonClick(server.containerId, DiveControllerMenu.FRONT_UP_BUTTON);
        }
        for (int id : new int[] {DiveControllerMenu.REAR_UP_BUTTON, DiveControllerMenu.REAR_UP_BUTTON, DiveControllerMenu.REAR_DOWN_BUTTON}) {
            host.operator.handleContainerButtonClick(server.containerId, id);
        }
        // The menu counts two tanks in the front cluster.
        assertEquals(List.of(100, 10, 2), List.of(server.getTargetFrontFill(), server.getTargetRearFill(), server.getFrontTankCount()));

        // After the client joins, using the wheel again opens the menu on the client, which shows
        // the server's target of 100.
        Minecraft minecraft = host.joinClient();
        use(host.level, host.operator, wheel);
        DiveControllerMenu client = (DiveControllerMenu) minecraft.player.containerMenu;
        assertEquals(100, client.getTargetFrontFill());
        click(minecraft, DiveControllerMenu.DIVE_BUTTON);
        // The amounts match a tank capacity of 8000: two front tanks at 100 give 16000, and one
        // rear tank at 10 gives 800.
        assertEquals(List.of(16000, 800), List.of(front.getClusterTotalAmount(), rear.getFluidAmount()));
        assertEquals(1, played(host, WaterworksSounds.SUBMERGE_ALARM.get()));
        assertEquals(List.of(100, 10), List.of(client.getCurrentFrontFill(), client.getCurrentRearFill()));

        click(minecraft, DiveControllerMenu.SURFACE_BUTTON);
        // Surface empties both the front cluster and the rear tank.
        assertEquals(List.of(0, 0), List.of(front.getClusterTotalAmount(), rear.getFluidAmount()));

        use(host.level, host.operator, place(host, new BlockPos(60, 63, 60), WaterworksBlocks.WHEEL.get()));
        // The wheel at (60, 63, 60) has no tanks around it, so dive is refused.
        assertFalse(host.operator.containerMenu.clickMenuButton(host.operator, DiveControllerMenu.DIVE_BUTTON), "no tanks");
    }

    @Test
    void depthSounderPingsTheDepthBelowAndKeepsTheKeelOffsetInRange() {
        TestHost host = new TestHost();
        BlockPos console = place(host, new BlockPos(0, 63, 0), WaterworksBlocks.CONSOLE_BUTTONS.get());
        Minecraft minecraft = host.joinClient();
        use(host.level, host.operator, console);
        DepthSounderMenu menu = (DepthSounderMenu) minecraft.player.containerMenu;
        // The last depth reads -1 until the first ping.
        assertEquals(-1, menu.getLastDepth());

        click(minecraft, DepthSounderMenu.PING_BUTTON);
        assertEquals(22, menu.getLastDepth(), "water from y 62 down to the stone at y 40");
        // Keel down is refused at the starting offset, so the offset cannot go below it.
        assertFalse(host.operator.containerMenu.clickMenuButton(host.operator, DepthSounderMenu.KEEL_DOWN_BUTTON));
        // Forty keel-up presses stop at an offset of 32, so 32 is the upper limit.
        for (int i = 0; i < 40; i++) {
            click(minecraft, DepthSounderMenu.KEEL_UP_BUTTON);
        }
        assertEquals(List.of(32, 0), List.of(menu.getKeelOffset(), menu.getKeelClearance()));
    }

    @Test
    void chartPlotterMarksAddsUndoesScalesAndClears() {
        TestHost host = new TestHost();
        BlockPos console = place(host, new BlockPos(0, 63, 0), WaterworksBlocks.CONSOLE_NAV.get());
        Minecraft minecraft = host.joinClient();
        use(host.level, host.operator, console);
        NavConsoleMenu menu = (NavConsoleMenu) minecraft.player.containerMenu;

        // Mark adds the current position as waypoint 0 at relative (0, 0). addPointButtonId packs
        // the relative point (5, -3) into a button id.
        click(minecraft, NavConsoleMenu.MARK_BUTTON);
        click(minecraft, NavConsoleMenu.addPointButtonId(5, -3));
        assertEquals(List.of(2, 0, 0, 5, -3), List.of(menu.getWaypointCount(), menu.getWaypointRelativeX(0),
                menu.getWaypointRelativeZ(0), menu.getWaypointRelativeX(1), menu.getWaypointRelativeZ(1)));
        click(minecraft, NavConsoleMenu.REMOVE_LAST_BUTTON);
        assertEquals(1, menu.getWaypointCount());
        // Three scale presses give 32, then 64, then back to 16.
        for (int scale : new int[] {32, 64, 16}) {
            click(minecraft, NavConsoleMenu.SCALE_BUTTON);
            assertEquals(scale, menu.getChartScale());
        }
        click(minecraft, NavConsoleMenu.CLEAR_BUTTON);
        assertEquals(0, menu.getWaypointCount());
    }

    @Test
    void chartPlotterShowsWorldCoordinatesBeyondSixteenBits() {
        TestHost host = new TestHost();
        // 40000 and -40000 lie outside a signed 16-bit range of -32768 to 32767, but the client
        // menu still reports them in full.
        BlockPos console = place(host, new BlockPos(40000, 63, -40000), WaterworksBlocks.CONSOLE_NAV.get());
        host.operator.setPos(40000.5, 64.0, -39998.5);
        Minecraft minecraft = host.joinClient();
        use(host.level, host.operator, console);
        NavConsoleMenu menu = (NavConsoleMenu) minecraft.player.containerMenu;
        assertEquals(List.of(40000, -40000), List.of(menu.getWorldX(), menu.getWorldZ()));
    }

    @Test
    void chartPlotterShowsTheCourseOverGroundOfAMovingShip() {
        TestHost host = new TestHost();
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        BlockPos console = onShip(host, ship, ship.getPlot().getCenterBlock(53), WaterworksBlocks.CONSOLE_NAV.get());
        host.operator.setPos(0.5, 53.0, 2.5);
        Minecraft minecraft = host.joinClient();
        use(host.level, host.operator, console);
        NavConsoleMenu menu = (NavConsoleMenu) minecraft.player.containerMenu;

        // The ship, heading north, moves east 0.25 block a tick.
        ship.logicalPose().position().add(0.25, 0.0, 0.0);
        host.tick(1);
        assertEquals(List.of(0.0F, 5.0F, 90.0F), List.of(menu.getHeadingDegrees(), menu.getSpeedBlocksPerSecond(), menu.getCourseDegrees()));
    }
}
