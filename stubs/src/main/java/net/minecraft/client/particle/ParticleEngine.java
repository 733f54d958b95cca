// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: the client's particles.
package net.minecraft.client.particle;

public class ParticleEngine {
}
