/*
 * Single registration entry point that delegates to LbCommand's callback-based command
 * registration.
 */
package bravidex.mitraleaderboardmod.command;

public class CommandRegistry {
    public static void registerAll() {
        LbCommand.register();
    }
}
