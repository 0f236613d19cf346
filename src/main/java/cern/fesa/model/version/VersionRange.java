package cern.fesa.model.version;

/**
 * The range spanned by a set of versions, from the lowest to the highest.
 */
public class VersionRange {

    private Version min;
    private Version max;

    /**
     * @param versions the versions; null entries (versions that could not be parsed) are skipped
     */
    public VersionRange(Version[] versions) {
        for (Version version : versions) {
            if (version == null) {
                continue;
            }
            // A version equal to the current bound does not replace it; only strictly lower or
            // higher ones do.
            if (min == null || version.lowerThan(min)) {
                min = version;
            }
            if (max == null || version.greaterThan(max)) {
                max = version;
            }
        }
    }

    /**
     * @return true if the version lies within the range, bounds included
     */
    public boolean contains(Version version) {
        // A range without any non-null version contains nothing. The version tested must not be
        // null.
        return min != null && version.greaterOrEqual(min) && version.lowerOrEqual(max);
    }
}
