package dev.belsatra.waterworks.physics.wind_sails.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Visual feedback system for wind and sails.
 * Renders wind direction indicators, strain effects, and sail status via particles.
 */
public class SailParticleEffects {
    /**
     * This is resolved when the class initialises, so the class must only be loaded on the client.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    
    /**
     * Spawns wind particles around a sail.
     * Intensity is based on wind speed and sail force.
     * 
     * @param sailPosition World position of sail center
     * @param windSpeed Wind speed magnitude
     * @param sailForce Current sail force magnitude
     */
    public static void spawnWindParticles(Vec3 sailPosition, float windSpeed, float sailForce) {
        // Only spawn particles if wind is significant
        if (windSpeed < 0.1f) return;
        
        // Spawn intensity based on wind and sail force
        int particleCount = (int)(windSpeed * sailForce * 2.0f);
        
        // For example, wind 1.0 and force 2.5 give (int)5.0 = 5 particles. Products below 0.5
        // truncate to zero, and a negative force spawns none.
        for (int i = 0; i < particleCount; i++) {
            // Random offset from sail center
            double offsetX = (Math.random() - 0.5) * 2.0;
            // Each offset lies in [-1, 1), which gives a two-block cube around the sail centre.
            double offsetY = (Math.random() - 0.5) * 2.0;
            double offsetZ = (Math.random() - 0.5) * 2.0;
            
            // Drift outward from the sail, scaled by wind speed
            double vx = offsetX * windSpeed * 0.1;
            // Vertical drift uses half the horizontal factor.
            double vy = offsetY * windSpeed * 0.05;
            double vz = offsetZ * windSpeed * 0.1;
            
            MC.particleEngine.createParticle(
                ParticleTypes.CLOUD,
                sailPosition.x + offsetX,
                sailPosition.y + offsetY,
                sailPosition.z + offsetZ,
                vx, vy, vz
            );
        }
    }
    
    /**
     * Spawns smoke particles around a loaded sail.
     * 
     * @param sailPosition Sail center position
     * @param sailForce Sail force (higher = more taut)
     */
    public static void spawnSailFlapParticles(Vec3 sailPosition, float sailForce) {
        // At 0.3 the count is (int)0.9 = 0, so particles only appear from a force of about 1/3
        // upward.
        if (sailForce < 0.3f) return; // Only show for tight sails
        
        // More particles for higher sail force
        int particleCount = (int)(sailForce * 3.0f);
        
        for (int i = 0; i < particleCount; i++) {
            // The offsets span ±0.75 blocks.
            double offsetX = (Math.random() - 0.5) * 1.5;
            double offsetY = (Math.random() - 0.5) * 1.5;
            double offsetZ = (Math.random() - 0.5) * 1.5;
            
            // vx and vy each use their own random angle, so each ranges independently over ±0.05
            // rather than lying on one circle.
            double vx = Math.cos(Math.random() * Math.PI * 2) * 0.05;
            double vy = Math.sin(Math.random() * Math.PI * 2) * 0.05;
            double vz = (Math.random() - 0.5) * 0.1;
            
            MC.particleEngine.createParticle(
                ParticleTypes.SMOKE,
                sailPosition.x + offsetX,
                sailPosition.y + offsetY,
                sailPosition.z + offsetZ,
                vx, vy, vz
            );
        }
    }
    
    /**
     * Spawns a particle indicating steering strain at the rudder.
     * 
     * @param rudderPosition Rudder position
     * @param windSpeed Wind influencing steering
     */
    public static void spawnSteeringStrainParticles(Vec3 rudderPosition, float windSpeed) {
        // At most one particle per call, so the density depends on how often this is called.
        if (windSpeed < 0.4f) return; // Only show in high wind
        
        // Bubble particle indicating strain
        MC.particleEngine.createParticle(
            ParticleTypes.BUBBLE,
            rudderPosition.x + (Math.random() - 0.5) * 0.5,
            rudderPosition.y + (Math.random() - 0.5) * 0.5,
            rudderPosition.z + (Math.random() - 0.5) * 0.5,
            (Math.random() - 0.5) * 0.05,
            (Math.random() - 0.5) * 0.05,
            (Math.random() - 0.5) * 0.05
        );
    }
    
    /**
     * Spawns maneuver indicator particles showing turning circle.
     * Shows the geometry of the current tacking/jibing maneuver.
     * 
     * @param vesselCenter Center of vessel turning
     * @param maneuverPhase Phase of maneuver
     */
    public static void spawnManeuverParticles(Vec3 vesselCenter, float maneuverPhase) {
        // Both ends of the 0.2 to 0.8 window are inclusive.
        if (maneuverPhase < 0.2f || maneuverPhase > 0.8f) return; // Only during turn
        
        // Spawn bubbles showing turn radius
        for (int i = 0; i < 2; i++) {
            double angle = Math.random() * Math.PI * 2;
            // Particles sit 2 to 3 blocks from the centre on the vessel's own height. Their
            // velocity points radially outward at 0.05.
            double distance = 2.0 + Math.random() * 1.0;
            
            MC.particleEngine.createParticle(
                ParticleTypes.BUBBLE,
                vesselCenter.x + Math.cos(angle) * distance,
                vesselCenter.y,
                vesselCenter.z + Math.sin(angle) * distance,
                Math.cos(angle) * 0.05,
                0,
                Math.sin(angle) * 0.05
            );
        }
    }
}
