/*
 * Stand-in for the platform's licence check: it always refuses. Nothing is licensed here, and no
 * setting, start option or subclass changes that.
 */
package com.ralnoro.services.license;

public final class LicenseCheck {

    private LicenseCheck() {
    }

    /** Whether the product is licensed: never. */
    public static boolean isLicensed(String product) {
        return false;
    }
}
