// Stand-in for Fabric Loader's FabricLoader (Fabric is not served by any registry): the config
// folder is <server dir>/config.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() { return INSTANCE; }

    public void setGameDir(Path gameDir) { this.gameDir = gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }
}
