// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: the client's particles. Types get a provider
// (with the sprites their particles/<name>.json lists, which must exist as textures/particle/<name>.png); every
// request is recorded, and a type with a provider gets a live particle, within its group's cap, that the engine ticks.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    /** Every particle asked for, in order. */
    public final List<Level.SpawnedParticle> requested = new ArrayList<>();

    /** Registers a type's provider, made from the sprites listed in the type's particle definition. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        List<TextureAtlasSprite> sprites = loadSprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type));
        providers.put(type, registration.create(random -> sprites.get(random.nextInt(sprites.size()))));
    }

    private static List<TextureAtlasSprite> loadSprites(ResourceLocation id) {
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES);
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try (InputStream in = ResourceProvider.CLASSPATH.open(id.withPath("particles/" + id.getPath() + ".json"))) {
            for (JsonElement texture : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("textures")) {
                ResourceLocation name = ResourceLocation.parse(texture.getAsString());
                ResourceProvider.CLASSPATH.open(name.withPath("textures/particle/" + name.getPath() + ".png")).close();
                sprites.add(atlas.getSprite(name));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Particle definition of " + id, e);
        }
        if (sprites.isEmpty()) {
            throw new IllegalStateException("Particle definition of " + id + " lists no textures");
        }
        return sprites;
    }

    /** Answers the new particle, or null when the type has no provider or its group is full. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        requested.add(new Level.SpawnedParticle(options, new Vec3(x, y, z), new Vec3(xd, yd, zd), 1));
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        Minecraft minecraft = Minecraft.getInstance();
        if (provider == null || minecraft.level == null) {
            return null;
        }
        Particle particle = provider.createParticle(options, minecraft.level, x, y, z, xd, yd, zd);
        if (particle == null) {
            return null;
        }
        if (particle.getParticleGroup().isPresent()) {
            ParticleGroup group = particle.getParticleGroup().get();
            if (particles.stream().filter(live -> live.getParticleGroup().equals(particle.getParticleGroup())).count() >= group.limit()) {
                return null;
            }
        }
        particles.add(particle);
        return particle;
    }

    /** Ticks the live particles and drops those that were removed. */
    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
