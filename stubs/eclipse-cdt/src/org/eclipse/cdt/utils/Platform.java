// Stand-in for Eclipse CDT (org.eclipse.cdt.core): the bundle look-up of org.eclipse.cdt.utils.Platform.
package org.eclipse.cdt.utils;

import org.osgi.framework.Bundle;

public final class Platform {

    private Platform() {
    }

    /**
     * Returns the resolved bundle with the given symbolic name, or null.
     */
    public static Bundle getBundle(final String symbolicName) {
        return org.eclipse.core.runtime.Platform.getBundle(symbolicName);
    }
}
