// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: only the members the program calls.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** A world's rule values; a rule not set has its default. */
public class GameRules {
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    /** Sets the rule; server, when given, is the server whose world it is. */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }
}
