// Stand-in for Fabric API's ServerTickEvents (Fabric is not served by any registry).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public static final Event<Consumer<MinecraftServer>> START_SERVER_TICK = new Event<>();

    private ServerTickEvents() {}
}
