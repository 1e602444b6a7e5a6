package com.torlelin.cloud.v2.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An opaque version with support for basic comparison in order to determine which instance is higher.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ComparableVersion implements Comparable<ComparableVersion> {
    // Each entry is either an Integer or a String, and compareTo and category rely on that.
    private final Comparable<?>[] components;

    private ComparableVersion(Comparable<?>[] components) {
        this.components = components;
    }

    @Override
    public boolean equals(Object o) {
        return (this == o) || (o != null) && (getClass() == o.getClass())
                && Arrays.equals(this.components, ((ComparableVersion) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.components);
    }

    /**
     * Compares the components pairwise. Components of the same type order naturally; when the types differ,
     * the category decides, so a string component is smaller than an integer one. If all shared components
     * are equal, the version with fewer components is smaller.
     */
    @Override
    public int compareTo(ComparableVersion o) {
        final int minLen = Math.min(this.components.length, o.components.length);
        for (int i = 0; i < minLen; i++) {
            Comparable<?> component = this.components[i];
            Comparable<?> otherComponent = o.components[i];
            if (component.getClass() != otherComponent.getClass()) {
                // Integer is category 1 and String is 0, so "1.beta" sorts below "1.2".
                return category(component) - category(otherComponent);
            }
            int result = ((Comparable) component).compareTo(otherComponent);
            if (result != 0) {
                return result;
            }
        }
        // With equal shared components the shorter version is lower: "1.2" is below "1.2.0".
        return this.components.length - o.components.length;
    }

    // Strings and missing positions both read as 0, so parse("2.x").get(1) and get(5) return 0.
    public int get(int index) {
        if (index < components.length) {
            Comparable<?> component = components[index];
            return (component instanceof Integer) ? (Integer) component : 0;
        } else {
            return 0;
        }
    }

    public boolean isLowerThan(int major, int minor) {
        // For 3.0.5, isLowerThan(3, 1) is true; for 3.1 and for 3.1.0 it is false.
        return compareTo(new ComparableVersion(new Comparable[]{major, minor})) < 0;
    }

    /**
     * Defines an order between the categories of the items in {@link #components}.
     */
    private static int category(Comparable<?> component) {
        return component instanceof Integer ? 1 : 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object component : components) {
            if (sb.length() != 0) {
                sb.append('.');
            }
            sb.append(component);
        }
        return sb.toString();
    }

    public static final ComparableVersion EMPTY = new ComparableVersion(new Comparable[0]);

    /**
     * Parses a version string where the tokens are delimited by {@code '.'}.
     * <p>
     * Numeric tokens shorter than 8 characters become integers; all other tokens, and every token following a
     * string token, are kept as strings.
     */
    public static ComparableVersion parse(String s) {
        // Null and "" both return the shared EMPTY instance, which has no components.
        if (s == null || s.isEmpty()) {
            return EMPTY;
        }

        List<Comparable<?>> components = new ArrayList<>();
        // split drops trailing empty tokens, so "1.2." gives two components, while "1..2" keeps ""
        // as a string component.
        for (String component : s.split("\\.")) {
            // Once a string component appears, every later token stays a string, so in "1.beta.2"
            // the 2 is text.
            boolean lastIsString = !components.isEmpty()
                    && components.get(components.size() - 1) instanceof String;

            // long numbers are kept as strings
            if (!lastIsString && component.length() < 8 && isNumber(component)) {
                try {
                    components.add(new Integer(component));
                } catch (NumberFormatException ex) {
                    components.add(component);
                }
            } else
                components.add(component);
        }

        return new ComparableVersion(components.toArray(new Comparable<?>[components.size()]));
    }

    private static boolean isNumber(String component) {
        return component.matches("\\d+");
    }

    /**
     * Parser which caches versions. Not thread-safe.
     */
    public static class CachingParser {
        /**
         * A size-limited, least-recently-used cache for the parsed versions.
         */
        private final Map<String, ComparableVersion> cache;

        public CachingParser(final int cacheSize) {
            // The map uses access order, so eviction drops the least recently read entry; capacity
            // cacheSize*4/3 (100 gives 133) stays under the 0.75 load factor.
            cache = new LinkedHashMap<String, ComparableVersion>(cacheSize * 4 / 3, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ComparableVersion> eldest) {
                    return size() > cacheSize;
                }
            };
        }

        /**
         * Parses a version string.
         */
        public ComparableVersion parse(String value) {
            // A null value is a valid key here and caches EMPTY.
            ComparableVersion version = cache.get(value);
            if (version == null) {
                cache.put(value, version = ComparableVersion.parse(value));
            }
            return version;
        }
    }

    /**
     * Creates a comparable version from a list of literal numeric components.
     *
     * @param input The numeric version components, must not be {@code null}.
     * @return The version, never {@code null}.
     */
    public static ComparableVersion valueOf(int... input) {
        int length = input.length;
        if (length == 0)
            return EMPTY;

        Comparable<?>[] components = new Comparable[length];

        for (int i = 0; i < length; i++) {
            components[i] = Integer.valueOf(input[i]);
        }
        return new ComparableVersion(components);
    }

    public static ComparableVersion valueOf(int major, String qualifier) {
        // The qualifier sorts below any integer in the same position, so valueOf(2, "rc") is lower
        // than valueOf(2, 0).
        return new ComparableVersion(new Comparable[]{major, qualifier});
    }
}
