// Stand-in for Minecraft's net.minecraft.core.particles.ParticleGroup: a cap on live particles of a group.
package net.minecraft.core.particles;

public record ParticleGroup(int limit) {
}
