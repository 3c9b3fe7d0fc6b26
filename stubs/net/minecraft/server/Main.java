// Stand-in for the Minecraft dedicated server's launcher (Minecraft is not served by any registry):
// starts the stand-in server in the current folder and feeds it console lines from standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of(""));
        server.start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) server.console(line);
            } catch (IOException ignored) {
            }
            server.console("stop");
        }, "Console reader");
        console.setDaemon(true);
        console.start();
        server.join();
        System.exit(0);
    }
}
