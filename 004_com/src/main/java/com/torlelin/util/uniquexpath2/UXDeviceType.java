package com.torlelin.util.uniquexpath2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The significant properties of each platform's elements, in order of preference.
 */
public enum UXDeviceType {
    /**
     * Order matters: the generator tries single conditions in this order, so id comes first.
     */
    ANDROID("id", "text", "hint", "class"),
    IOS("id", "text", "placeholder", "class", "XCElementType"),
    WEB("id", "text", "placeholder", "nodeName"),
    UNKNOWN("id", "text", "hint", "placeholder", "class", "nodeName");

    private static final String TEXT = "text";

    private final List<SignificantPropertyProvider.Property> properties;
    private final List<SignificantPropertyProvider.Property> propertiesWithoutText;

    UXDeviceType(String... names) {
        properties = Collections.unmodifiableList(Arrays.stream(names)
                .map(SignificantPropertyProvider.Property::new)
                .collect(Collectors.toList()));
        // e.g. ANDROID without text keeps id, hint and class, in that order.
        propertiesWithoutText = Collections.unmodifiableList(properties.stream()
                .filter(p -> !TEXT.equals(p.getName()))
                .collect(Collectors.toList()));
    }

    public <T> SignificantPropertyProvider<T> provider() {
        // The same unmodifiable list for every element.
        return element -> properties;
    }

    public <T> SignificantPropertyProvider<T> skipTextProvider() {
        return element -> propertiesWithoutText;
    }
}
