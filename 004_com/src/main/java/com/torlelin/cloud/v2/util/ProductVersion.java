package com.torlelin.cloud.v2.util;

/**
 * Version of the product.
 */
public class ProductVersion {
    /**
     * ComparableVersion.parse reads this as three integer components, 20, 8 and 0.
     */
    public static final String VERSION = "20.8.0";
}
