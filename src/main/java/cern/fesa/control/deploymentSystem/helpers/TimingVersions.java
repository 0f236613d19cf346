package cern.fesa.control.deploymentSystem.helpers;

/**
 * A version of the timing library a FEC can use.
 */
public class TimingVersions {

    private final String timingVersion;

    /**
     * @param timingVersion the version of the timing library
     * @param details further values of the catalogue entry, not used by the plug-in
     */
    public TimingVersions(String timingVersion, String... details) {
        this.timingVersion = timingVersion;
    }

    public String getTimingVersion() {
        return timingVersion;
    }

}
