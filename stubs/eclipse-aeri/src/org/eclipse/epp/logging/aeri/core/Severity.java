// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): how severe a reported problem is. The value is its
// rank, 1 for the most severe.
package org.eclipse.epp.logging.aeri.core;

public enum Severity {
    /** An error */
    MAJOR(2),
    /** A warning or less */
    MINOR(3);

    private final int value;

    Severity(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
