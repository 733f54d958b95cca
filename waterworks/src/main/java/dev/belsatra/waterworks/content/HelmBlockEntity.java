/*
 * Stores a ship name and serves as the server-side target for helm actions: horn and alarm sounds,
 * server-wide chat broadcasts that name the ship, sail commands forwarded to WindSailForceSystem
 * under this block's position, and pressure, current and wind readings taken through
 * WaterworksPhysics. HelmMenu is created from this entity in createMenu, calls the action methods
 * when its buttons are clicked and reads the three samples whenever its data slots are queried on
 * the server. The ship name is normalized on every set and load, written to NBT only when
 * non-empty, and sent to clients through the update tag and packet after each change. Most actions
 * return false when there is no level, and the sail and distress actions also return false on a
 * client level.
 */
package dev.belsatra.waterworks.content;

import dev.belsatra.waterworks.api.WaterworksPhysics;
import dev.belsatra.waterworks.physics.wind_sails.WindSailForceSystem;
import dev.belsatra.waterworks.registry.WaterworksBlockEntities;
import dev.belsatra.waterworks.registry.WaterworksSounds;
import dev.belsatra.waterworks.util.NavigationSensor;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

public class HelmBlockEntity extends BlockEntity implements MenuProvider {
    private static final String SHIP_NAME_TAG = "ShipName";

    /**
     * An empty name means unnamed, and getShipNameComponent then substitutes a translated
     * placeholder in broadcasts.
     */
    private String shipName = "";

    public HelmBlockEntity(BlockPos pos, BlockState blockState) {
        super(WaterworksBlockEntities.HELM.get(), pos, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.waterworks.helm");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu built here takes its initial name straight from getShipName at the moment the
        // screen opens.
        return new HelmMenu(containerId, playerInventory, this);
    }

    public boolean soundHorn() {
        // Returns true whenever a level is attached, on client or server, because playing the
        // sound is the whole action.
        Level level = this.getLevel();
        if (level == null) {
            return false;
        }

        // With a null player the sound is not excluded for anyone, so every nearby listener hears
        // it, including whoever pressed the button.
        level.playSound(null, this.worldPosition, WaterworksSounds.SHIP_HORN.get(), SoundSource.BLOCKS, 1.35f, 1.0f);
        return true;
    }

    public boolean soundAbandonShip() {
        Level level = this.getLevel();
        if (level == null) {
            return false;
        }

        level.playSound(null, this.worldPosition, WaterworksSounds.ALARM_KLAXON.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        // The klaxon plays on any level, but the chat broadcast needs the server's player list, so
        // it only happens on a ServerLevel; false sends it to chat rather than the action bar.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.waterworks.abandon_ship", this.getShipNameComponent()),
                    false
            );
        }

        return true;
    }

    public boolean sendDistressSignal() {
        Level level = this.getLevel();
        // Unlike soundAbandonShip, nothing at all happens off the server, and the slightly lower
        // volume and higher pitch set the klaxon apart from the abandon-ship one.
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        level.playSound(null, this.worldPosition, WaterworksSounds.ALARM_KLAXON.get(), SoundSource.BLOCKS, 0.9f, 1.1f);
        serverLevel.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.waterworks.distress", this.getShipNameComponent()),
                false
        );
        return true;
    }

    public boolean setSailAutoTrim(boolean enabled) {
        // Each sail method short-circuits to false off the server without calling
        // WindSailForceSystem, and identifies the sail rig by this helm's block position rather
        // than a world position.
        Level level = this.getLevel();
        return level instanceof ServerLevel serverLevel
                && WindSailForceSystem.setAutoTrim(serverLevel, this.worldPosition, enabled);
    }

    public boolean toggleSailAutoTrim() {
        Level level = this.getLevel();
        return level instanceof ServerLevel serverLevel
                && WindSailForceSystem.toggleAutoTrim(serverLevel, this.worldPosition);
    }

    public boolean isSailAutoTrim() {
        Level level = this.getLevel();
        return level instanceof ServerLevel serverLevel
                && WindSailForceSystem.isAutoTrim(serverLevel, this.worldPosition);
    }

    public boolean adjustSailBoom(float input) {
        Level level = this.getLevel();
        return level instanceof ServerLevel serverLevel
                && WindSailForceSystem.adjustBoom(serverLevel, this.worldPosition, input);
    }

    public boolean adjustSailMainsheet(float input) {
        Level level = this.getLevel();
        return level instanceof ServerLevel serverLevel
                && WindSailForceSystem.adjustMainsheet(serverLevel, this.worldPosition, input);
    }

    public boolean startTack() {
        Level level = this.getLevel();
        return level instanceof ServerLevel serverLevel
                && WindSailForceSystem.startTack(serverLevel, this.worldPosition);
    }

    public boolean startJibe() {
        Level level = this.getLevel();
        return level instanceof ServerLevel serverLevel
                && WindSailForceSystem.startJibe(serverLevel, this.worldPosition);
    }

    public String getShipName() {
        return this.shipName;
    }

    public void setShipName(String shipName) {
        String normalizedName = normalizeShipName(shipName);
        // An unchanged name returns early, so re-submitting the same text neither marks the chunk
        // dirty nor sends a block update.
        if (this.shipName.equals(normalizedName)) {
            return;
        }

        this.shipName = normalizedName;
        this.setChanged();
        Level level = this.getLevel();
        if (level != null) {
            BlockState state = this.getBlockState();
            // Flag 3 triggers a block update that reaches clients through getUpdatePacket, which
            // is how the new name gets to other players.
            level.sendBlockUpdated(this.worldPosition, state, state, 3);
        }
    }

    public double getPressure() {
        Level level = this.getLevel();
        // The neutral fallback of 1.0 is what HelmMenu scales to 100.
        if (level == null) {
            return 1.0;
        }
        return WaterworksPhysics.api().samplePressure(level, NavigationSensor.worldBlockPos(level, this.worldPosition));
    }

    /**
     * Current is sampled at the block centre's world column at the current game time.
     */
    public Vector3d getCurrent() {
        Level level = this.getLevel();
        // Only x and z of the world position are used, and off the server the result is a zero
        // vector.
        if (level instanceof ServerLevel serverLevel) {
            Vector3d world = NavigationSensor.worldPosition(level, this.worldPosition);
            return WaterworksPhysics.api().sampleCurrent(serverLevel, world.x, world.z, level.getGameTime());
        }
        return new Vector3d();
    }

    public Vector3d getWind() {
        Level level = this.getLevel();
        if (level instanceof ServerLevel serverLevel) {
            // Wind is sampled at the centre of the containing sub-level rather than at this block,
            // so helms in the same sub-level get the same wind sample.
            Vector3d samplePos = this.getWorldSamplePosition(serverLevel);
            return WaterworksPhysics.api().sampleWind(serverLevel, samplePos.x, samplePos.z, level.getGameTime());
        }
        return new Vector3d();
    }

    private Vector3d getWorldSamplePosition(ServerLevel level) {
        SubLevel subLevel = this.findContainingSubLevel(level);
        // Box centre is the midpoint of each axis; bounds from x 10 to 30 give x 20.
        if (subLevel != null && subLevel.boundingBox() != null) {
            BoundingBox3dc bounds = subLevel.boundingBox();
            return new Vector3d(
                    (bounds.minX() + bounds.maxX()) * 0.5,
                    (bounds.minY() + bounds.maxY()) * 0.5,
                    (bounds.minZ() + bounds.maxZ()) * 0.5
            );
        }

        // Without a usable sub-level the block centre is used, e.g. block (4, 64, -3) samples at
        // (4.5, 64.5, -2.5).
        return new Vector3d(this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 0.5, this.worldPosition.getZ() + 0.5);
    }

    private SubLevel findContainingSubLevel(ServerLevel level) {
        // Sable's lookup is tried first, and any Throwable it raises is swallowed so a failure
        // there falls through to a manual search instead of breaking the sample.
        try {
            SubLevel subLevel = Sable.HELPER.getContaining(level, this.worldPosition);
            if (subLevel != null && !subLevel.isRemoved()) {
                return subLevel;
            }
        } catch (Throwable ignored) {
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }

        double x = this.worldPosition.getX() + 0.5;
        double y = this.worldPosition.getY() + 0.5;
        double z = this.worldPosition.getZ() + 0.5;
        // Scans every sub-level and returns the first non-removed one whose bounding box holds the
        // block centre; with overlapping boxes the iteration order decides the result.
        for (SubLevel subLevel : ((SubLevelContainer) container).getAllSubLevels()) {
            if (subLevel != null && !subLevel.isRemoved() && subLevel.boundingBox() != null
                    && subLevel.boundingBox().contains(x, y, z)) {
                return subLevel;
            }
        }

        return null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty name writes no key; loading then reads the missing key as an empty string, so
        // the round trip still gives "".
        if (!this.shipName.isEmpty()) {
            tag.putString(SHIP_NAME_TAG, this.shipName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.shipName = normalizeShipName(tag.getString(SHIP_NAME_TAG));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data, ship name included, with chunk data so clients see the name
        // as soon as the block loads.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so block updates and initial chunk sync carry the
        // same content.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private MutableComponent getShipNameComponent() {
        if (this.shipName.isBlank()) {
            return Component.translatable("message.waterworks.unnamed_ship");
        }

        return Component.literal(this.shipName);
    }

    private static String normalizeShipName(String shipName) {
        // Trims and then keeps at most 48 characters of the trimmed text, matching the
        // 48-character limit HelmMenu reads from the network; "  Ada  " becomes "Ada" and null
        // becomes "".
        return shipName == null ? "" : shipName.trim().substring(0, Math.min(shipName.trim().length(), 48));
    }
}
