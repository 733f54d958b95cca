/*
 * Checks the client side by joining a client to a TestHost, rendering frames with frame, and
 * reading back what the host's renderer recorded: RenderSystem draws and their uniforms, vertices
 * per render type in the buffer source, vanilla fluid geometry, started sounds and spawned
 * particles. Client commands go through run, which returns only the lines that command printed, so
 * toggles and status reports can be checked by text. Payloads are sent from the server with
 * PacketDistributor, and the client then ticks or renders to show their effect. Settings a test
 * changes, such as the builder thread cap, the chunk builder mode, toggled visuals and the
 * shader-pack system property, are put back before it ends, several in finally blocks.
 */
package dev.belsatra.waterworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.content.AnchorBlockEntity;
import dev.belsatra.waterworks.content.MooringBollardBlockEntity;
import dev.belsatra.waterworks.content.SailAttachmentBlockEntity;
import dev.belsatra.waterworks.network.FloodVisualPayload;
import dev.belsatra.waterworks.network.OceanHullPayload;
import dev.belsatra.waterworks.network.WaterworksCrackPayload;
import dev.belsatra.waterworks.registry.WaterworksBlocks;
import dev.belsatra.waterworks.registry.WaterworksItems;
import dev.belsatra.waterworks.registry.WaterworksParticles;
import dev.belsatra.waterworks.registry.WaterworksSounds;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** What the client draws, plays and spawns, started as the client host starts it. */
class ClientRenderTest {
    /**
     * An open sea cell inside the test ocean whose water the wave surface takes over from vanilla.
     */
    private static final BlockPos SEA = new BlockPos(3, 62, 3);

    /** A client command typed by the player; answers what it printed. */
    static List<String> run(Minecraft minecraft, String command) {
        // The message count before the command marks where its output begins, so earlier chat is
        // left out.
        int seen = minecraft.player.messages.size();
        ClientCommandHandler.runCommand(minecraft.player, command);
        return minecraft.player.messages.subList(seen, minecraft.player.messages.size()).stream().map(m -> m.text().getString()).toList();
    }

    static void frame(Minecraft minecraft) {
        // One full frame at the client's current timer; what it drew is read back afterwards.
        minecraft.gameRenderer.render(minecraft.getTimer());
    }

    static List<BufferBuilder.Vertex> drawn(Minecraft minecraft, RenderType type) {
        // Vertices of one exact render type from the last frame, or an empty list when that type
        // drew nothing.
        return minecraft.renderBuffers().bufferSource().drawn().getOrDefault(type, List.of());
    }

    /** Vertices drawn this frame with a render type whose name starts so. */
    static int drawnCount(Minecraft minecraft, String typePrefix) {
        // Matches by the start of the type's text, e.g.
        // "entity_cutout_no_cull[minecraft:textures/block/white_wool.png]", and sums the vertices
        // of every type that matches.
        return minecraft.renderBuffers().bufferSource().drawn().entrySet().stream()
                .filter(e -> e.getKey().toString().startsWith(typePrefix)).mapToInt(e -> e.getValue().size()).sum();
    }

    static BlockPos place(TestHost host, BlockPos pos, Block block) {
        // Returns the position so a call can be placed inline, as in the cleat passed to
        // addConnection.
        host.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return pos;
    }

    @Test
    void waveSurfaceIsMeshedPerChunkAroundTheCameraAndTakesOverTheWaterTop() {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        frame(minecraft);
        minecraft.tick();
        // The mesh is checked on the frame after a client tick, not on the first frame.
        frame(minecraft);
        // The 32 x 32 ocean spans four chunks: one mesh each, drawn at its chunk origin with the configured opacity.
        List<RenderSystem.Draw> draws = RenderSystem.draws();
        // The WwOrigin x and z of the draws are chunk corners, so the four draws cover four
        // distinct chunks.
        assertEquals(Set.of("-16.0,-16.0", "-16.0,0.0", "0.0,-16.0", "0.0,0.0"), draws.stream()
                .map(d -> d.uniforms().get("WwOrigin")[0] + "," + d.uniforms().get("WwOrigin")[2]).collect(Collectors.toSet()));
        // Every draw carries the same opacity uniform, 0.94.
        draws.forEach(d -> assertEquals(0.94F, d.uniforms().get("WwOpacity")[0], 1e-6F));
        assertTrue(run(minecraft, "wwphysics waves_status").getFirst().contains("cells=900 draws=4"));
        // No vanilla fluid geometry is built for SEA while the wave surface owns it.
        assertTrue(minecraft.levelRenderer.getFluidGeometry(SEA).isEmpty(), "an owned cell is left to the surface");

        // The same command toggles; the first call turns the surface off.
        assertEquals(List.of("Waterworks GPU wave surface disabled"), run(minecraft, "wwphysics waves_surface"));
        minecraft.tick();
        frame(minecraft);
        assertTrue(RenderSystem.draws().isEmpty());
        // With the surface off, vanilla builds SEA's water again: four vertices, one quad.
        assertEquals(4, minecraft.levelRenderer.getFluidGeometry(SEA).size());
        // The second call turns the surface back on for later tests.
        assertEquals(List.of("Waterworks GPU wave surface enabled"), run(minecraft, "wwphysics waves_surface"));
    }

    @Test
    void threadedChunkBuilderStartsItsWorkersAndStopsThemOnLogout() throws InterruptedException {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        frame(minecraft);
        // A cap of 1 means one worker thread is expected.
        WaterworksConfig.BUILDER_THREAD_CAP.set(1);
        try {
            assertEquals(List.of("Using Waterworks \"threaded\" chunk builder"), run(minecraft, "wwphysics chunkbuilder threaded"));
            minecraft.tick();
            // Workers are found by thread name, across all live threads.
            List<Thread> workers = workers();
            assertEquals(1, workers.size());
            // Waits up to a second, in 10 ms steps, for the worker to go idle before the next
            // tick.
            for (int i = 0; i < 100 && workers.getFirst().getState() != Thread.State.WAITING; i++) {
                Thread.sleep(10);
            }
            minecraft.tick();
            frame(minecraft);
            // The threaded builder still produces all four chunk draws.
            assertEquals(4, RenderSystem.draws().size());
            assertEquals(List.of("Waterworks using \"threaded\" chunk builder"), run(minecraft, "wwphysics chunkbuilder"));

            // The logout event alone must stop the workers; join waits at most one second.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
            workers.getFirst().join(1000);
            assertTrue(workers().isEmpty());
        } finally {
            // Restores the cap to 4 and the builder to blocking, even when an assertion fails.
            WaterworksConfig.BUILDER_THREAD_CAP.set(4);
            run(minecraft, "wwphysics chunkbuilder blocking");
        }
    }

    @Test
    void aRefreshInEitherBuilderModeLeavesNoChunkOfTheRadiusUndrawn() throws InterruptedException {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        try {
            // The same refresh is checked in both modes, blocking first.
            for (String builder : List.of("blocking", "threaded")) {
                run(minecraft, "wwphysics chunkbuilder " + builder);
                minecraft.tick();
                // refresh is a subcommand of chunkbuilder and prints its own confirmation.
                assertEquals(List.of("Rebuilt Waterworks position cache"), run(minecraft, "wwphysics chunkbuilder refresh"));
                frame(minecraft);
                // The threaded builder's workers hand each chunk to the client thread's next tick.
                for (int i = 0; i < 200 && RenderSystem.draws().size() < 4; i++) {
                    minecraft.tick();
                    Thread.sleep(5);
                    frame(minecraft);
                }
                // The builder name is the failure message, so a failure shows which mode left a
                // chunk undrawn.
                assertEquals(4, RenderSystem.draws().size(), builder);
            }
        } finally {
            // Logout stops any threaded workers started in the loop before the mode is reset.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
            run(minecraft, "wwphysics chunkbuilder blocking");
        }
    }

    @Test
    void withAShaderPackInUseTheSurfaceIsTheCompatibilityMeshLiftedByTheWaves() {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        // This system property alone switches the surface to the compatibility mesh; it is cleared
        // in finally.
        System.setProperty("iris.shaderPackInUse", "true");
        try {
            frame(minecraft);
            minecraft.tick();
            frame(minecraft);
            List<BufferBuilder.Vertex> surface = drawn(minecraft, RenderType.translucent());
            // Four vertices for each of the 900 cells, all in the vanilla translucent type.
            assertEquals(900 * 4, surface.size());
            // Drawn from the camera; a source's top (8/9, less 0.001) raised by the wave height of the frame's
            // time, whose partial tick is 1.
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
            BufferBuilder.Vertex corner = surface.getFirst();
            // Sampled at game time plus one, matching a frame whose partial tick is 1.
            double wave = WaterworksPhysics.api().sampleWaveHeight(minecraft.level, corner.x + camera.x, corner.z + camera.z,
                    minecraft.level.getGameTime() + 1);
            // Worked value: 62 + 8/9 - 0.001 is about 62.8879, to which the sampled wave height is
            // added.
            assertEquals(62 + 8 / 9.0 - 0.001 + wave, corner.y + camera.y, 1e-4);
            // A wave too small to see would let the lift pass unchecked, so a visible height is
            // required.
            assertTrue(Math.abs(wave) > 0.01, "wave " + wave);
        } finally {
            // Clears the property and ticks once, so the client runs again without it.
            System.clearProperty("iris.shaderPackInUse");
            minecraft.tick();
        }
    }

    /**
     * Any live thread whose name starts with "Chunk Builder Worker" is counted.
     */
    private static List<Thread> workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Chunk Builder Worker")).toList();
    }

    @Test
    void waveDebugOverlayDrawsItsGridOnlyWhileOn() {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        run(minecraft, "wwphysics waves_debug on");
        frame(minecraft);
        // 33 lines of 32 segments each way.
        assertEquals(2 * 33 * 32 * 2, drawn(minecraft, RenderType.lines()).size());
        run(minecraft, "wwphysics waves_debug off");
        frame(minecraft);
        assertTrue(drawn(minecraft, RenderType.lines()).isEmpty());
        // The occlusion toggle prints its state; calling it twice leaves it as it was.
        assertEquals(List.of("Waterworks occlusion debug enabled"), run(minecraft, "wwphysics occlusion_debug"));
        assertEquals(List.of("Waterworks occlusion debug disabled"), run(minecraft, "wwphysics occlusion_debug"));
    }

    @Test
    void hullTelemetryMakesWakeSprayAndHullWashAndAStormRaisesItsLayerAndThickensTheFog() {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        frame(minecraft);
        // Calm fog end, saved before the storm for the comparison below.
        float calmFog = RenderSystem.getShaderFogEnd();
        PacketDistributor.sendToPlayer(host.operator, new OceanHullPayload(Level.OVERWORLD.location(), UUID.randomUUID(),
                host.level.getGameTime(), 2.0, 62.5, 2.0, 4.0F, 0.0F, 3.0F, 5.0F, 0.6F, 3.0, 62.5, 2.0));
        // Four ticks on both sides let the payload arrive and its effects start.
        for (int i = 0; i < 4; i++) {
            host.tick(1);
            minecraft.tick();
        }
        List<ParticleOptions> particles = minecraft.level.spawnedParticles.stream().map(Level.SpawnedParticle::particle).toList();
        assertTrue(particles.contains(WaterworksParticles.SPRAY.get()) && particles.contains(WaterworksParticles.MIST.get()), particles.toString());
        // The slam sound only has to have been started at least once.
        assertTrue(played(minecraft, WaterworksSounds.OCEAN_SLAM.get()) != null);
        AbstractSoundInstance wash = played(minecraft, WaterworksSounds.OCEAN_HULL_WASH.get());
        // The wash plays at x 2.0 and is audible.
        assertTrue(wash.getVolume() > 0.001F && wash.getX() == 2.0, "wash at the hull: " + wash.getVolume() + " " + wash.getX());

        // The storm sound is already playing in calm weather, so its volume is recorded as the
        // baseline.
        AbstractSoundInstance storm = played(minecraft, WaterworksSounds.OCEAN_STORM.get());
        float calmStorm = storm.getVolume();
        // A server command switches the ocean to storm, then twenty client ticks let the volume
        // climb.
        host.command("wwphysics ocean storm");
        for (int i = 0; i < 20; i++) {
            minecraft.tick();
        }
        assertTrue(storm.getVolume() > calmStorm + 0.01F, calmStorm + " -> " + storm.getVolume());
        frame(minecraft);
        // Under storm the fog ends at less than three quarters of its calm distance.
        assertTrue(RenderSystem.getShaderFogEnd() < calmFog * 0.75F, calmFog + " -> " + RenderSystem.getShaderFogEnd());
        // Returns the ocean to auto for later tests.
        host.command("wwphysics ocean auto");
    }

    /** The latest sound of that event the client started. */
    private static AbstractSoundInstance played(Minecraft minecraft, SoundEvent sound) {
        // Searches newest first, so the most recent instance of a repeated sound is returned.
        for (SoundInstance instance : minecraft.getSoundManager().played.reversed()) {
            if (instance.getLocation().equals(sound.location())) {
                return (AbstractSoundInstance) instance;
            }
        }
        // Null when the sound was never started; callers that read its volume need it present.
        return null;
    }

    @Test
    void floodPayloadIsDrawnAsWaterWithSkirtsUntilTurnedOff() {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        // Flood water is drawn with the vanilla still-water texture in an entity translucent type.
        RenderType water = RenderType.entityTranslucent(ResourceLocation.withDefaultNamespace("textures/block/water_still.png"));
        // A single flood entry, named "hold", with its visual flags on and every list empty.
        PacketDistributor.sendToPlayer(host.operator, new FloodVisualPayload(List.of(new FloodVisualPayload.Entry("hold", 1, 63, 1, 5, 66, 5,
                0.5F, 0.0F, 0.0F, true, 0, 0, 0, 0, List.of(), List.of(), List.of(), List.of()))));
        frame(minecraft);
        // Five quads of four vertices: the top surface and four side skirts.
        assertEquals(5 * 4, drawn(minecraft, water).size(), "surface and four skirts");

        assertEquals(List.of("WW Flood visual skirts disabled"), run(minecraft, "wwphysics flood_visuals skirts"));
        frame(minecraft);
        // With skirts off only the top quad remains; the next command turns skirts back on.
        assertEquals(4, drawn(minecraft, water).size());
        run(minecraft, "wwphysics flood_visuals skirts");

        assertEquals(List.of("WW Flood visuals disabled"), run(minecraft, "wwphysics flood_visuals toggle"));
        frame(minecraft);
        // With flood visuals toggled off nothing is drawn; the toggle is then restored.
        assertTrue(drawn(minecraft, water).isEmpty());
        run(minecraft, "wwphysics flood_visuals toggle");
    }

    @Test
    void crackPayloadShowsTheCrackUntilTheBlockBreaks() {
        TestHost host = new TestHost();
        Minecraft minecraft = host.joinClient();
        BlockPos wall = new BlockPos(3, 40, 3);
        RenderType stage6 = RenderType.entityTranslucent(ResourceLocation.withDefaultNamespace("textures/block/destroy_stage_6.png"));
        // A stage of 2 is sent; the crack is expected in the destroy_stage_6 texture.
        PacketDistributor.sendToPlayer(host.operator, new WaterworksCrackPayload(wall, 2));
        frame(minecraft);
        // Six faces of four vertices each, one per side of the cracked block.
        assertEquals(6 * 4, drawn(minecraft, stage6).size());
        // A stage of -1 removes the crack overlay.
        PacketDistributor.sendToPlayer(host.operator, new WaterworksCrackPayload(wall, -1));
        frame(minecraft);
        assertTrue(drawn(minecraft, stage6).isEmpty());
    }

    @Test
    void blockEntityRenderersDrawTheMooringLineSailsAndADeployedAnchor() {
        TestHost host = new TestHost();
        BlockPos bollard = place(host, new BlockPos(2, 63, 2), WaterworksBlocks.MOORING_BOLLARD.get());
        ((MooringBollardBlockEntity) host.level.getBlockEntity(bollard)).addConnection(place(host, new BlockPos(6, 63, 2), WaterworksBlocks.SMALL_CLEAT.get()));
        place(host, new BlockPos(-3, 63, 2), WaterworksBlocks.SAIL.get());
        List<BlockPos> masts = List.of(new BlockPos(0, 63, -3), new BlockPos(0, 66, -3), new BlockPos(3, 63, -3));
        masts.forEach(mast -> place(host, mast, WaterworksBlocks.MAST.get()));
        ((SailAttachmentBlockEntity) host.level.getBlockEntity(masts.getFirst())).addSail(masts);
        ServerSubLevel ship = host.hollowShip(Blocks.STONE);
        // Placed with the plain helper on the ship's plot, without deploying it.
        BlockPos anchor = place(host, ship.getPlot().getCenterBlock(53), WaterworksBlocks.BRUCE_ANCHOR.get());
        // The client joins after everything is placed, so its first frame already holds these
        // blocks.
        Minecraft minecraft = host.joinClient();
        frame(minecraft);
        // The bollard's cable: 32 segments of six lines, and a cross at each end.
        assertEquals((32 * 6 + 2 * 3) * 2, drawn(minecraft, RenderType.lines()).size());
        // Sail cloth (the sail block's and the rigged jib's) and the sail block's wind vane.
        assertTrue(drawnCount(minecraft, "entity_cutout_no_cull[minecraft:textures/block/white_wool.png]") > 0);
        // That buffer takes quads: each four vertices are one face of the cloth, with one normal.
        List<BufferBuilder.Vertex> cloth = minecraft.renderBuffers().bufferSource().drawn().entrySet().stream()
                .filter(e -> e.getKey().toString().startsWith("entity_cutout_no_cull[minecraft:textures/block/white_wool.png]"))
                .flatMap(e -> e.getValue().stream()).toList();
        // A vertex count that is a multiple of four means the cloth arrives as whole quads.
        assertEquals(0, cloth.size() % 4);
        for (int i = 0; i < cloth.size(); i += 4) {
            // Each quad has one distinct normal z, so no face mixes normals.
            assertEquals(1, cloth.subList(i, i + 4).stream().map(vertex -> vertex.normalZ).distinct().count(), "face " + i / 4);
        }
        // The wind vane draws in a translucent oak-planks type.
        assertTrue(drawnCount(minecraft, "entity_translucent[minecraft:textures/block/oak_planks.png]") > 0);

        // Near the anchor, on the ship: nothing until it is deployed, then its chain and the anchor itself.
        host.operator.setPos(anchor.getX() + 0.5, anchor.getY() + 1.0, anchor.getZ() - 3.5);
        minecraft.tick();
        frame(minecraft);
        // Before deployment no line vertices are drawn from here.
        assertTrue(drawn(minecraft, RenderType.lines()).isEmpty());
        // The use is made on the server; the client level must show the deployment at once.
        host.level.getBlockState(anchor).useWithoutItem(host.level, host.operator, new BlockHitResult(Vec3.atCenterOf(anchor), Direction.UP, anchor, false));
        assertTrue(((AnchorBlockEntity) minecraft.level.getBlockEntity(anchor)).isDeployed());
        frame(minecraft);
        // (28 times 4 plus 2 times 3) segments times 2 vertices gives 236 line vertices for the
        // chain.
        assertEquals((28 * 4 + 2 * 3) * 2, drawn(minecraft, RenderType.lines()).size());
        // The anchor body is six faces of four vertices in the block atlas.
        assertEquals(6 * 4, drawnCount(minecraft, "entity_cutout_no_cull[minecraft:textures/atlas/blocks.png]"));
    }

    @Test
    void armourModelsBakeFromTheirLayersAndShowOnlyTheWornPart() {
        TestHost host = new TestHost();
        // A baked humanoid armour model with an inflation of 1.0 on a 64 by 32 texture serves as
        // the default model passed in.
        HumanoidModel<?> armour = new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32).bakeRoot());
        ItemStack hat = new ItemStack(WaterworksItems.CAPTAINS_HAT.get());
        HumanoidModel<?> hatModel = IClientItemExtensions.of(hat).getHumanoidArmorModel(host.operator, hat, EquipmentSlot.HEAD, armour);
        // The hat replaces the default model with its own.
        assertNotSame(armour, hatModel);
        // Crown and brim, and the visor under them.
        assertEquals(3 * 24, wornVertices(host, hat, EquipmentSlot.HEAD, hatModel));

        ItemStack jacket = new ItemStack(WaterworksItems.LIFE_JACKET.get());
        HumanoidModel<?> jacketModel = IClientItemExtensions.of(jacket).getHumanoidArmorModel(host.operator, jacket, EquipmentSlot.CHEST, armour);
        // The jacket keeps the armour model; only its body box shows.
        assertEquals(24, wornVertices(host, jacket, EquipmentSlot.CHEST, jacketModel));
        assertFalse(jacketModel.head.visible || jacketModel.rightArm.visible || jacketModel.leftLeg.visible);
    }

    /** The armour layer: the item's extensions set the model up, then the model is drawn. */
    private static int wornVertices(TestHost host, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> model) {
        // Runs the item's model setup with all angles and times at zero before drawing.
        IClientItemExtensions.of(stack).setupModelAnimations(host.operator, stack, slot, model, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        BufferBuilder buffer = new BufferBuilder();
        // Draws into a fresh buffer with a fixed light and colour, so the count holds only this
        // model's vertices.
        model.renderToBuffer(new PoseStack(), buffer, 0xF000F0, OverlayTexture.NO_OVERLAY, -1);
        return buffer.vertices().size();
    }
}
