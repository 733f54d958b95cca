/*
 * Puts the player into a helm control mode on the client. After activate stores a helm position,
 * each client tick reads raw GLFW keys and sends numbered button ids to the server in a
 * HelmControlPayload. It also eases three visual offsets (boom, sheet, maneuver) that other code
 * reads through the getters. All state is static and shared by every caller. The mode ends when X
 * is pressed, when the player is more than 64 blocks away, or when the player or level is missing.
 */
package dev.belsatra.waterworks.client;

import dev.belsatra.waterworks.network.HelmControlPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class HelmSailControlClient {
    /**
     * A null value means the mode is inactive, and send drops any button id while it is null.
     */
    private static BlockPos activeHelm;
    private static boolean activeArcadeMode;
    /**
     * The number of ticks left before a held movement key may send again.
     */
    private static int holdCooldown;
    /**
     * Each of these flags stores the key's state from the previous tick, so a press sends only on
     * the tick it goes down.
     */
    private static boolean autoWasDown;
    private static boolean exitWasDown;
    private static boolean tackWasDown;
    private static boolean jibeWasDown;
    /**
     * Each visual value is stepped toward its matching target by smoothVisuals.
     */
    private static float boomVisual;
    private static float boomVisualTarget;
    private static float sheetVisual;
    private static float sheetVisualTarget;
    private static float maneuverVisual;
    private static float maneuverVisualTarget;

    private HelmSailControlClient() {
    }

    /**
     * Only the targets are reset, so the current visual values ease in from wherever they were.
     * Any open screen is closed and the mouse grabbed, because onClientTick ignores input while a
     * screen is open.
     */
    public static void activate(BlockPos helmPos, boolean arcadeMode) {
        Minecraft minecraft = Minecraft.getInstance();
        // Stores an immutable copy, so a mutable position passed in cannot shift the helm later.
        activeHelm = helmPos.immutable();
        activeArcadeMode = arcadeMode;
        holdCooldown = 0;
        autoWasDown = false;
        exitWasDown = false;
        tackWasDown = false;
        jibeWasDown = false;
        boomVisualTarget = 0.0F;
        sheetVisualTarget = 0.0F;
        maneuverVisualTarget = 0.0F;
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
        minecraft.mouseHandler.grabMouse();
    }

    public static boolean isActive() {
        return activeHelm != null;
    }

    public static BlockPos activeHelm() {
        return activeHelm;
    }

    public static boolean isActiveArcadeMode() {
        return activeArcadeMode;
    }

    public static float boomVisual() {
        return boomVisual;
    }

    public static float sheetVisual() {
        return sheetVisual;
    }

    public static float maneuverVisual() {
        return maneuverVisual;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (activeHelm == null) {
            decayVisuals();
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            deactivate();
            return;
        }
        // While a screen is open the mode stays active, but no input is read and the visuals are
        // not updated.
        if (minecraft.screen != null) {
            return;
        }
        // Compares squared distance to the block centre against 64 squared, which avoids a square
        // root.
        if (minecraft.player.distanceToSqr(activeHelm.getX() + 0.5, activeHelm.getY() + 0.5, activeHelm.getZ() + 0.5) > 64.0 * 64.0) {
            deactivate();
            return;
        }

        long window = minecraft.getWindow().getWindow();
        boolean exitDown = keyDown(window, GLFW.GLFW_KEY_X);
        if (exitDown && !exitWasDown) {
            deactivate();
            exitWasDown = true;
            return;
        }
        exitWasDown = exitDown;

        // Clears the vanilla movement keys and the player's velocity each tick, so WASD steer the
        // helm instead of walking the player.
        freezePlayer(minecraft);
        // The cooldown is decremented before it is checked, so a held key sends on every second
        // tick. Set to 2, it falls to 1 (no send) and then to 0 (send).
        if (holdCooldown > 0) {
            holdCooldown--;
        }
        if (holdCooldown <= 0) {
            // Only one id is sent per tick, with priority left, right, up, down. In arcade mode
            // ids 6 and 7 are skipped, so A and D fall through to the W and S checks.
            if (!activeArcadeMode && (keyDown(window, GLFW.GLFW_KEY_A) || keyDown(window, GLFW.GLFW_KEY_LEFT))) {
                send(6);
                holdCooldown = 2;
            } else if (!activeArcadeMode && (keyDown(window, GLFW.GLFW_KEY_D) || keyDown(window, GLFW.GLFW_KEY_RIGHT))) {
                send(7);
                holdCooldown = 2;
            } else if (keyDown(window, GLFW.GLFW_KEY_W) || keyDown(window, GLFW.GLFW_KEY_UP)) {
                send(4);
                holdCooldown = 2;
            } else if (keyDown(window, GLFW.GLFW_KEY_S) || keyDown(window, GLFW.GLFW_KEY_DOWN)) {
                send(5);
                holdCooldown = 2;
            }
        }

        updateControlVisualTargets(window);
        smoothVisuals();

        if (!activeArcadeMode) {
            // R, Q and E send ids 3, 8 and 9 once per press. Q and E also kick the maneuver visual
            // negative or positive.
            autoWasDown = sendOnPress(window, GLFW.GLFW_KEY_R, autoWasDown, 3, 0.0F);
            tackWasDown = sendOnPress(window, GLFW.GLFW_KEY_Q, tackWasDown, 8, -1.0F);
            jibeWasDown = sendOnPress(window, GLFW.GLFW_KEY_E, jibeWasDown, 9, 1.0F);
        }

        // This decays the target by 0.88 on top of the 0.90 applied in smoothVisuals, so an active
        // tick shrinks it to about 0.79 of its value.
        decayManeuver();
    }

    private static void freezePlayer(Minecraft minecraft) {
        if (minecraft.player == null) {
            return;
        }
        minecraft.options.keyUp.setDown(false);
        minecraft.options.keyDown.setDown(false);
        minecraft.options.keyLeft.setDown(false);
        minecraft.options.keyRight.setDown(false);
        minecraft.options.keyJump.setDown(false);
        minecraft.options.keyShift.setDown(false);
        minecraft.player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Returns the current key state so the caller can store it as the new wasDown. A maneuver of 0
     * means the press gives no visual kick. Q gives maneuver -0.55 and boom -0.28.
     */
    private static boolean sendOnPress(long window, int key, boolean wasDown, int buttonId, float maneuver) {
        boolean down = keyDown(window, key);
        if (down && !wasDown) {
            send(buttonId);
            if (maneuver != 0.0F) {
                maneuverVisualTarget = maneuver * 0.55F;
                boomVisualTarget = maneuver * 0.28F;
            }
        }
        return down;
    }

    private static void send(int buttonId) {
        if (activeHelm != null) {
            PacketDistributor.sendToServer(new HelmControlPayload(activeHelm, buttonId));
        }
    }

    private static boolean keyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    private static void deactivate() {
        activeHelm = null;
        boomVisualTarget = 0.0F;
        sheetVisualTarget = 0.0F;
        maneuverVisualTarget = 0.0F;
    }

    private static void decayVisuals() {
        boomVisualTarget = 0.0F;
        sheetVisualTarget = 0.0F;
        maneuverVisualTarget = 0.0F;
        smoothVisuals();
    }

    /**
     * The boom target is ±0.45 only when exactly one of left or right is held and the mode is not
     * arcade. The sheet target is ±0.16 only when exactly one of up or down is held.
     */
    private static void updateControlVisualTargets(long window) {
        boolean left = keyDown(window, GLFW.GLFW_KEY_A) || keyDown(window, GLFW.GLFW_KEY_LEFT);
        boolean right = keyDown(window, GLFW.GLFW_KEY_D) || keyDown(window, GLFW.GLFW_KEY_RIGHT);
        boolean up = keyDown(window, GLFW.GLFW_KEY_W) || keyDown(window, GLFW.GLFW_KEY_UP);
        boolean down = keyDown(window, GLFW.GLFW_KEY_S) || keyDown(window, GLFW.GLFW_KEY_DOWN);
        boomVisualTarget = activeArcadeMode || left == right ? 0.0F : left ? -0.45F : 0.45F;
        sheetVisualTarget = up == down ? 0.0F : up ? 0.16F : -0.16F;
    }

    /**
     * Each value moves at most 0.055 or 0.08 per tick. Because boom is also scaled by 0.90 after
     * stepping, it settles below its target: at a target of 0.45 it holds at 0.405. Any magnitude
     * under 0.01 snaps to zero.
     */
    private static void smoothVisuals() {
        boomVisual = approach(boomVisual, boomVisualTarget, 0.055F);
        sheetVisual = approach(sheetVisual, sheetVisualTarget, 0.055F);
        maneuverVisual = approach(maneuverVisual, maneuverVisualTarget, 0.080F);
        maneuverVisualTarget *= 0.90F;
        boomVisual *= 0.90F;
        if (Math.abs(boomVisual) < 0.01F) {
            boomVisual = 0.0F;
        }
        if (Math.abs(sheetVisual) < 0.01F) {
            sheetVisual = 0.0F;
        }
        if (Math.abs(maneuverVisual) < 0.01F) {
            maneuverVisual = 0.0F;
        }
    }

    private static void decayManeuver() {
        maneuverVisualTarget *= 0.88F;
        if (Math.abs(maneuverVisual) < 0.01F) {
            maneuverVisual = 0.0F;
        }
    }

    /**
     * Steps toward the target by at most maxDelta and never overshoots. For example, approach(0.4,
     * 0.45, 0.055) returns 0.45.
     */
    private static float approach(float value, float target, float maxDelta) {
        if (value < target) {
            return Math.min(target, value + maxDelta);
        }
        return Math.max(target, value - maxDelta);
    }
}
