/*
 * Opens each block's screen the way a player would, by using the block as the operator on a joined
 * client, then draws the screen to a PNG and works its widgets. Each test asserts on the server
 * block entity or the client menu after the click, so it covers the path from widget to menu to
 * server and back. Helpers locate widgets by their label text and click at their centres with the
 * left button. Pixel reads assume GUI scale 2.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import dev.belsatra.waterworks.client.DepthSounderScreen;
import dev.belsatra.waterworks.client.DiveControllerScreen;
import dev.belsatra.waterworks.client.HelmScreen;
import dev.belsatra.waterworks.client.NavConsoleScreen;
import dev.belsatra.waterworks.content.BallastTankBlockEntity;
import dev.belsatra.waterworks.content.DepthSounderBlockEntity;
import dev.belsatra.waterworks.content.DiveControllerBlockEntity;
import dev.belsatra.waterworks.content.DiveControllerMenu;
import dev.belsatra.waterworks.content.HelmBlockEntity;
import dev.belsatra.waterworks.content.NavConsoleBlockEntity;
import dev.belsatra.waterworks.registry.WaterworksBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Using each block opens its screen from its menu; the screen draws
 * (saved as target/screens/*.png) and its widgets reach what the server acts on.
 */
class ScreensTest {
    /**
     * This is GLFW's key code for backspace, which Minecraft screens receive in keyPressed.
     */
    private static final int KEY_BACKSPACE = 259;

    /** Joins the client after the blocks are placed, then uses the block as the player. */
    private static Screen use(TestHost host, BlockPos pos) {
        Minecraft minecraft = host.joinClient();
        // Any screen left open by an earlier join is closed first, so the screen returned below is
        // the one this use opened, or null if none opened.
        minecraft.setScreen(null);
        host.level.getBlockState(pos).useWithoutItem(host.level, host.operator,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return minecraft.screen;
    }

    /** Draws the open screen as the game does each frame and saves the picture. */
    private static BufferedImage draw(String name) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(minecraft.getWindow());
        // The screen is rendered with the mouse at 0,0 and a partial tick of 0.
        minecraft.screen.render(graphics, 0, 0, 0.0F);
        // createDirectories does nothing if the folder already exists, so every draw call can make
        // it.
        Path dir = Files.createDirectories(Path.of("target", "screens"));
        ImageIO.write(graphics.image(), "png", dir.resolve(name + ".png").toFile());
        // The same image is returned so that callers can assert on pixels after it has been
        // written out.
        return graphics.image();
    }

    /**
     * Matches the exact label text and takes the first match in child order; if nothing matches,
     * the AssertionError names the missing label.
     */
    private static AbstractWidget widget(Screen screen, String text) {
        return screen.children().stream().filter(widget -> widget.getMessage().getString().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + text));
    }

    /**
     * Returns every match in child order, for labels such as "+10" that several widgets share.
     */
    private static List<AbstractWidget> widgets(Screen screen, String text) {
        return screen.children().stream().filter(widget -> widget.getMessage().getString().equals(text)).toList();
    }

    private static void click(Screen screen, AbstractWidget widget) {
        // Clicks the widget's centre with button 0, the left button, and fails unless the screen
        // reports the click as handled.
        assertTrue(screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0));
    }

    /** The colour at a GUI pixel of the picture (GUI scale 2). */
    private static int pixel(BufferedImage image, int x, int y) {
        // Each GUI pixel covers 2 x 2 image pixels at scale 2; for example, GUI point 82,103 reads
        // image pixel 164,206.
        return image.getRGB(x * 2, y * 2);
    }

    private static String lastMessage(TestHost host) {
        // Reads the newest chat message sent to the operator; it throws if no message has arrived
        // yet.
        return host.operator.messages.get(host.operator.messages.size() - 1).text().getString();
    }

    @Test
    void helmScreenRenamesTheShipAndRaisesTheDistressCall() throws IOException {
        TestHost host = new TestHost();
        BlockPos pos = new BlockPos(2, 64, 0);
        host.level.setBlock(pos, WaterworksBlocks.HELM.get().defaultBlockState(), Block.UPDATE_ALL);
        HelmScreen screen = assertInstanceOf(HelmScreen.class, use(host, pos));
        HelmBlockEntity helm = (HelmBlockEntity) host.level.getBlockEntity(pos);

        BufferedImage image = draw("helm");
        // The 326 x 184 plate is centred in the 480 x 270 GUI: its body colour just inside the brass edge.
        assertEquals(0xFF16282D, pixel(image, 77 + 5, 43 + 60));

        // The first EditBox among the children is taken to be the ship name field.
        EditBox name = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        click(screen, name);
        "Osprey".chars().forEach(c -> screen.charTyped((char) c, 0));
        assertEquals("Osprey", helm.getShipName());
        click(screen, widget(screen, "Distress"));
        assertEquals("Mayday! Distress signal from Osprey.", lastMessage(host));

        // Emptied, the name is sent as an empty name and the call goes out for an unnamed ship.
        click(screen, name);
        // Six backspaces delete the six letters of Osprey, leaving the field empty.
        for (int i = 0; i < 6; i++) {
            screen.keyPressed(KEY_BACKSPACE, 0, 0);
        }
        assertEquals("", helm.getShipName());
        click(screen, widget(screen, "Distress"));
        assertEquals("Mayday! Distress signal from an unnamed ship.", lastMessage(host));
    }

    @Test
    void diveControllerScreenSetsTargetsThenDivesAndSurfaces() throws IOException {
        TestHost host = new TestHost();
        BlockPos pos = new BlockPos(0, 64, 0);
        host.level.setBlock(pos, WaterworksBlocks.WHEEL.get().defaultBlockState(), Block.UPDATE_ALL);
        // The wheel faces north: the tank to the north is the front one, the tank to the south the rear one.
        host.level.setBlock(pos.offset(0, 0, -3), WaterworksBlocks.BALLAST_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        host.level.setBlock(pos.offset(0, 0, 3), WaterworksBlocks.BALLAST_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        DiveControllerScreen screen = assertInstanceOf(DiveControllerScreen.class, use(host, pos));
        DiveControllerBlockEntity controller = (DiveControllerBlockEntity) host.level.getBlockEntity(pos);
        BallastTankBlockEntity front = (BallastTankBlockEntity) host.level.getBlockEntity(pos.offset(0, 0, -3));

        // The first "+10" adjusts the front tank and the second the rear one; four clicks on the
        // front give 40 percent, checked below.
        AbstractWidget frontUp = widgets(screen, "+10").get(0);
        for (int i = 0; i < 4; i++) {
            click(screen, frontUp);
        }
        click(screen, widgets(screen, "+10").get(1));
        assertEquals(40, controller.getTargetFrontFill());
        assertEquals(10, controller.getTargetRearFill());
        // Dive becomes active once targets are set; clicking it fills the front cluster to its 40
        // percent target without a tick.
        assertTrue(widget(screen, "Dive").active);
        click(screen, widget(screen, "Dive"));
        assertEquals(40, front.getClusterFillPercent());
        draw("dive_controller");

        click(screen, widget(screen, "Surface"));
        // Surface both empties the tank and resets the targets, so the rear target is back at 0
        // before the crew member acts.
        assertEquals(0, front.getClusterFillPercent());
        assertEquals(0, controller.getTargetFrontFill());

        // A second player's step reaches the open screen.
        ServerPlayer crew = new ServerPlayer(host.server, host.level, "Crew");
        crew.setPos(0.5, 64.0, 1.5);
        host.server.getPlayerList().placeNewPlayer(crew);
        MenusTest.use(host.level, crew, pos);
        crew.handleContainerButtonClick(crew.containerMenu.containerId, DiveControllerMenu.REAR_UP_BUTTON);
        host.tick(1);
        assertEquals(10, screen.getMenu().getTargetRearFill());
    }

    @Test
    void depthSounderScreenPingsAndShowsTheDepth() throws IOException {
        TestHost host = new TestHost();
        BlockPos pos = new BlockPos(0, 63, 0);
        host.level.setBlock(pos, WaterworksBlocks.CONSOLE_BUTTONS.get().defaultBlockState(), Block.UPDATE_ALL);
        DepthSounderScreen screen = assertInstanceOf(DepthSounderScreen.class, use(host, pos));
        DepthSounderBlockEntity sounder = (DepthSounderBlockEntity) host.level.getBlockEntity(pos);
        // -1 is the menu's value before any ping has been made.
        assertEquals(-1, screen.getMenu().getLastDepth());

        click(screen, widget(screen, "Ping"));
        assertTrue(sounder.getLastDepth() > 0, "depth " + sounder.getLastDepth());
        // The server menu's data slots bring the reading to the screen.
        assertEquals(sounder.getLastDepth(), screen.getMenu().getLastDepth());
        draw("depth_sounder");
    }

    @Test
    void chartPlotterScreenMarksScalesUndoesAndPlotsAClick() throws IOException {
        TestHost host = new TestHost();
        BlockPos pos = new BlockPos(0, 63, 0);
        host.level.setBlock(pos, WaterworksBlocks.CONSOLE_NAV.get().defaultBlockState(), Block.UPDATE_ALL);
        NavConsoleScreen screen = assertInstanceOf(NavConsoleScreen.class, use(host, pos));
        NavConsoleBlockEntity console = (NavConsoleBlockEntity) host.level.getBlockEntity(pos);

        AbstractWidget mark = widget(screen, "Mark");
        click(screen, mark);
        assertEquals(1, console.getWaypointCount());
        click(screen, widget(screen, "Undo"));
        assertEquals(0, console.getWaypointCount());
        click(screen, widget(screen, "Scale"));
        // One Scale click sets the chart scale to 32 blocks per unit, which the click below relies
        // on.
        assertEquals(32, console.getChartScale());

        // A left click 52.8 px (one scale unit) right of the chart centre plots a waypoint 32 blocks east.
        int chartCenterX = mark.getX() + 105;
        int chartCenterY = mark.getY() - 210 + 48 + 66;
        // At scale 32, 52.8 px to the right is one unit, so the waypoint lands 32 east and 0 north
        // or south of the console.
        assertTrue(screen.mouseClicked(chartCenterX + 52.8, chartCenterY, 0));
        assertEquals(1, console.getWaypointCount());
        assertEquals(32, console.getWaypointRelativeX(0));
        assertEquals(0, console.getWaypointRelativeZ(0));
        assertEquals(1, screen.getMenu().getWaypointCount());
        // A click with button 2 is not consumed by the chart, so no further waypoint is plotted.
        assertFalse(screen.mouseClicked(chartCenterX + 52.8, chartCenterY, 2));
        draw("chart_plotter");
    }

    @Test
    void aRejoinedClientsChartPlotterHoldsTheRouteAndUndoes() {
        TestHost host = new TestHost();
        BlockPos pos = new BlockPos(0, 63, 0);
        host.level.setBlock(pos, WaterworksBlocks.CONSOLE_NAV.get().defaultBlockState(), Block.UPDATE_ALL);
        // Two waypoints are marked on the first client session, then the client joins again before
        // they are checked.
        Screen screen = use(host, pos);
        click(screen, widget(screen, "Mark"));
        click(screen, widget(screen, "Mark"));

        // use() joins the client again: its copy of the console comes from the server.
        screen = use(host, pos);
        // The rejoined client's block entity must already hold both waypoints, so the route
        // travels with the block data sent on join.
        assertEquals(2, ((NavConsoleBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos)).getWaypointCount());
        click(screen, widget(screen, "Undo"));
        // Undo on the rejoined screen removes one waypoint on the server, leaving one.
        assertEquals(1, ((NavConsoleBlockEntity) host.level.getBlockEntity(pos)).getWaypointCount());
    }
}
