package com.torlelin.util.uniquexpath2;

import java.util.List;

/**
 * Tells which properties of an element take part in XPaths, in order of preference.
 */
@FunctionalInterface
public interface SignificantPropertyProvider<T> {

    /**
     * A null list means that every property of the element counts.
     */
    List<Property> getSignificantProperties(T element);

    static <T> SignificantPropertyProvider<T> getOpenPropertyProvider() {
        // Null for every element, so XpathEvaluator copies all properties instead of a chosen
        // list.
        return element -> null;
    }

    /**
     * Holds only a name; the value comes from TreeProvider.getProperty.
     */
    final class Property {
        private final String name;

        public Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
