// Stand-in for Minecraft's Identifier (Minecraft is not served by any registry): namespace:path,
// with the namespace "minecraft" when none is given.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    private static final String NAMESPACE_CHARS = "[a-z0-9_.-]+";
    private static final String PATH_CHARS = "[a-z0-9_./-]+";

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!namespace.matches(NAMESPACE_CHARS) || !path.matches(PATH_CHARS)) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** Null when the text is not a valid identifier. */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        String namespace = colon <= 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        return namespace.matches(NAMESPACE_CHARS) && path.matches(PATH_CHARS) ? new Identifier(namespace, path) : null;
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
