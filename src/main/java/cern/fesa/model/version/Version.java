package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

/**
 * A version "major.minor.tiny", as used for FESA classes, deploy units, frameworks and the plug-in.
 * A development version of the framework carries the suffix {@value #DEV_SUFFIX} (e.g. "4.3.1-dev").
 * Versions are ordered by major, minor and tiny number; a development version comes before the release of the same
 * number.
 */
public class Version implements Comparable<Version> {

    public static final String DEV_SUFFIX = "-dev"; //$NON-NLS-1$

    public final int major;
    public final int minor;
    public final int tiny;
    private final boolean dev;

    /**
     * Parses a version.
     * @param version the text "major.minor.tiny", optionally followed by {@value #DEV_SUFFIX}
     * @throws FesaException if the text is not a version
     */
    public Version(String version) throws FesaException {
        if (version == null) {
            throw new FesaException("No version given");
        }
        String text = version.trim();
        // The suffix test ignores case, so "4.3.1-DEV" is also a development version.
        this.dev = text.toLowerCase().endsWith(DEV_SUFFIX);
        if (dev) {
            text = text.substring(0, text.length() - DEV_SUFFIX.length());
        }
        String[] parts = text.split("\\."); //$NON-NLS-1$
        if (parts.length != 3) {
            throw new FesaException("Invalid version '" + version + "', expected major.minor.tiny");
        }
        try {
            // parseInt accepts a leading sign: "+1.0.0" is read as 1.0.0, while "-1.0.0" parses
            // and is rejected by check.
            this.major = Integer.parseInt(parts[0]);
            this.minor = Integer.parseInt(parts[1]);
            this.tiny = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            throw new FesaException("Invalid version '" + version + "', expected major.minor.tiny", e);
        }
        check(major, minor, tiny);
    }

    public Version(int major, int minor, int tiny) throws FesaException {
        // The check has to follow the delegation, because this(...) must be the first statement.
        this(major, minor, tiny, false);
        check(major, minor, tiny);
    }

    private Version(int major, int minor, int tiny, boolean dev) {
        this.major = major;
        this.minor = minor;
        this.tiny = tiny;
        this.dev = dev;
    }

    /**
     * Creates a version without checking its numbers, for constants.
     */
    public static Version createVersionNoCheck(int major, int minor, int tiny) {
        // No check is made here, so negative numbers are possible; the dev flag is always false.
        return new Version(major, minor, tiny, false);
    }

    private static void check(int major, int minor, int tiny) throws FesaException {
        if (major < 0 || minor < 0 || tiny < 0) {
            throw new FesaException("Invalid version " + major + "." + minor + "." + tiny + ", numbers must not be negative");
        }
    }

    /**
     * @return true if this is a development version of the framework
     */
    public boolean isDev() {
        return dev;
    }

    /**
     * @return the name of the SVN tag folder of this version
     */
    public String toSVNFormat() {
        // The dev suffix is dropped, so 4.3.1-dev and 4.3.1 give the same tag folder name.
        return major + "." + minor + "." + tiny; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * other must not be null, since compareTo dereferences it.
     */
    public boolean greaterThan(Version other) {
        return compareTo(other) > 0;
    }

    public boolean greaterOrEqual(Version other) {
        return compareTo(other) >= 0;
    }

    public boolean lowerThan(Version other) {
        return compareTo(other) < 0;
    }

    public boolean lowerOrEqual(Version other) {
        return compareTo(other) <= 0;
    }

    @Override
    public int compareTo(Version other) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(tiny, other.tiny);
        }
        if (result == 0) {
            // The arguments are swapped so that a dev version sorts lower: 4.3.1-dev < 4.3.1 <
            // 4.3.2.
            result = Boolean.compare(other.dev, dev);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Consistent with compareTo: all three numbers and the dev flag must match.
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals uses, e.g. 4.3.1-dev gives ((4*31+3)*31+1)*2+1 =
        // 7877.
        return ((major * 31 + minor) * 31 + tiny) * 2 + (dev ? 1 : 0);
    }

    /**
     * @return "major.minor.tiny" (with the development suffix if any), the name of the framework and release folders
     */
    @Override
    public String toString() {
        return toSVNFormat() + (dev ? DEV_SUFFIX : ""); //$NON-NLS-1$
    }
}
