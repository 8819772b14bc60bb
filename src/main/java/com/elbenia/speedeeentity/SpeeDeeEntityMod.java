/*
 * Runs at common initialisation and does one thing: it calls SpeeDeeEntityConfig.load(), so the
 * settings the mixins read come from the file.
 */
package com.elbenia.speedeeentity;

import com.elbenia.speedeeentity.config.SpeeDeeEntityConfig;

import net.fabricmc.api.ModInitializer;

/**
 * Common entrypoint: loads the configuration.
 */
public class SpeeDeeEntityMod implements ModInitializer {

    @Override
    public void onInitialize() {
        SpeeDeeEntityConfig.load();
    }
}
