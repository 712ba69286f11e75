package com.belvivik.config;

/**
 * A company's gatekeeper configuration, as GatekeeperConfigInfo carries it. The app reads none of
 * its settings, so none are bound here.
 */
public class GatekeeperConfig {
}
