package com.enterprise.alcosystems;

/**
 * Build settings of this flavor.
 */
public final class BuildConfig {
    public static final String FLAVOR = "alco_enterprise";
}
