// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client. It starts with no world; the stand-in host
// joins it to a player on the in-process server, after which it mirrors that player's level and runs client ticks.
// Work handed to it from other threads runs on the client thread at its next tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private ClientPacketListener connection;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker timer = DeltaTracker.of(1.0F);
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    /** The stand-in client never pauses. */
    public boolean isPaused() {
        return false;
    }

    /** Hands work to the client thread, which runs it at the start of its next tick. */
    public void execute(Runnable work) {
        tasks.add(work);
    }

    public CompletableFuture<Void> submit(Runnable work) {
        return CompletableFuture.runAsync(work, this::execute);
    }

    /** Shows a screen, or none: the old screen is removed, the new one opened at the window's GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            mouseHandler.releaseMouse();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /**
     * Host: joins the client to a player on the in-process server. The client receives the chunks around the
     * player, block entities included, and from then on what the server sends that player; then the player logs in,
     * as in the game with its connection in place.
     */
    public void joinServer(ServerPlayer serverPlayer) {
        ServerLevel serverLevel = serverPlayer.serverLevel();
        level = new ClientLevel(serverLevel.dimension());
        level.setGameTime(serverLevel.getGameTime());
        SubLevelContainer.getContainer(level).syncFrom(SubLevelContainer.getContainer(serverLevel));
        player = new LocalPlayer(level, serverPlayer.getScoreboardName());
        followServerPlayer(serverPlayer);
        level.addFreshEntity(player);
        connection = new ClientPacketListener(this, serverPlayer);
        connection.trackChunks();
        gameMode = new MultiPlayerGameMode(connection);
        serverPlayer.connection = connection;
        ClientCommandHandler.init();
        serverPlayer.getServer().getPlayerList().placeNewPlayer(serverPlayer);
    }

    private void followServerPlayer(ServerPlayer serverPlayer) {
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
    }

    /** Opens the screen registered for a menu the server opened. */
    public void openMenuScreen(AbstractContainerMenu menu, Component title) {
        MenuScreens.create(menu, this, title);
    }

    /**
     * One client tick: the work handed to the client runs, the clock and the player follow the server, the chunks
     * around the player are received or forgotten, then the client level ticks.
     */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null && connection != null) {
            level.setGameTime(connection.getServerPlayer().level().getGameTime());
            SubLevelContainer.getContainer(level).syncFrom(SubLevelContainer.getContainer(connection.getServerPlayer().level()));
            followServerPlayer(connection.getServerPlayer());
            connection.trackChunks();
            level.tick();
        }
        if (screen != null) {
            screen.tick();
        }
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
