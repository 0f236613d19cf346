package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import java.util.Set;
import java.util.TreeSet;

/**
 * A version of the FESA framework found in a framework location, with what the plug-in knows about it.
 */
public class FwkVersion extends Version {

    /** The lowest plug-in version that supports this framework version */
    public final Version minPluginVersion;
    /** True if the framework comes from the local base resources location */
    public final boolean local;
    /** True if the framework is not released yet (only shown to administrators) */
    public final boolean unreleased;

    /**
     * A TreeSet keeps CPU names sorted and free of duplicates.
     */
    private final Set<String> compatibleCpus = new TreeSet<String>();

    /**
     * The name is parsed as a Version and may throw FesaException. Equality, hash and ordering
     * come from Version alone; the extra fields and CPUs are ignored.
     */
    public FwkVersion(String name, Version minPluginVersion, boolean local, boolean unreleased) throws FesaException {
        super(name);
        this.minPluginVersion = minPluginVersion;
        this.local = local;
        this.unreleased = unreleased;
    }

    /**
     * @return the CPUs for which this framework version is installed
     */
    public Set<String> getCompatibleCpus() {
        // This is the live set, so changes made by callers are seen by this version.
        return compatibleCpus;
    }

    public void addCompatibleCpu(String cpu) {
        compatibleCpus.add(cpu);
    }
}
