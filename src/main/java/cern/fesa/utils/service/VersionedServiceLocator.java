package cern.fesa.utils.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the services that are built from the resources of one FESA framework version. A change of the framework
 * location makes them stale: {@link #clear()} forgets them and {@link #setForceReload(boolean)} makes every use
 * build them again from the resources.
 */
public final class VersionedServiceLocator {

    /**
     * A concurrent map, so clear needs no lock.
     */
    private static final Map<String, Map<Class<?>, Object>> SERVICES = new ConcurrentHashMap<>();
    /**
     * Volatile, so a change made in one thread is seen by the others without synchronization.
     */
    private static volatile boolean forceReload;

    private VersionedServiceLocator() {
    }

    public static void clear() {
        SERVICES.clear();
    }

    public static void setForceReload(final boolean force) {
        forceReload = force;
    }
}
