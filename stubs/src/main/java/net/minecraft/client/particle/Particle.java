// Stand-in for Minecraft's net.minecraft.client.particle.Particle: a short-lived client effect that moves, falls under
// gravity, slows by friction, lands on solid blocks and is removed when its lifetime is over.
package net.minecraft.client.particle;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected boolean onGround;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.lifetime = 20;
    }

    /** One tick: ages (removed once past its lifetime), falls by gravity, moves, slows by friction. */
    public void tick() {
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    /** Moves, stopping on top of a block that blocks motion when falling into it. */
    public void move(double dx, double dy, double dz) {
        double nextY = y + dy;
        BlockPos below = BlockPos.containing(x + dx, nextY, z + dz);
        if (dy < 0.0 && level.getBlockState(below).blocksMotion()) {
            nextY = below.getY() + 1.0;
            yd = 0.0;
            onGround = true;
        } else {
            onGround = false;
        }
        x += dx;
        y = nextY;
        z += dz;
    }

    public void setSize(float width, float height) {
        bbWidth = width;
        bbHeight = height;
    }

    public void setColor(float red, float green, float blue) {
        rCol = red;
        gCol = green;
        bCol = blue;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public abstract ParticleRenderType getRenderType();

    /** The group whose live count caps this particle, if any. */
    public Optional<ParticleGroup> getParticleGroup() {
        return Optional.empty();
    }
}
