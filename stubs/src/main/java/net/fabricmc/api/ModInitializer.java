package net.fabricmc.api;

/** Stand-in for the Fabric loader's main entrypoint type, written for this project's runs. */
public interface ModInitializer {

    void onInitialize();
}
