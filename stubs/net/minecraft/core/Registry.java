// Stand-in for Minecraft's Registry (Minecraft is not served by any registry): values by identifier.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> values = new LinkedHashMap<>();

    public T register(Identifier id, T value) {
        values.put(id, value);
        return value;
    }

    public boolean containsKey(Identifier id) { return values.containsKey(id); }
    public T getValue(Identifier id) { return values.get(id); }

    @Override
    public Iterator<T> iterator() { return values.values().iterator(); }
}
