package com.belvivik.config;

/**
 * The cloud storage a SyncConfigInfo points to. The app reads none of its settings, so none are
 * bound here.
 */
public class CloudConfig {
}
