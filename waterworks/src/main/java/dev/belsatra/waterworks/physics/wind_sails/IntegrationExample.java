package dev.belsatra.waterworks.physics.wind_sails;

/**
 * Placeholder for integration notes of the wind sails module.
 */
public class IntegrationExample {
}
