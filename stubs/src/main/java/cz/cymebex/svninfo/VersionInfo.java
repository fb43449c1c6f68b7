package cz.cymebex.svninfo;

/**
 * Stand-in for the maker's separate version library, which can't be had: the version of one
 * component, as {@link SVNInfo#fetchVersion(String)} finds it.
 */
public class VersionInfo {

    /** Version of the component. */
    private final String version;

    /**
     * Create version information.
     *
     * @param version of the component.
     */
    public VersionInfo(final String version) {
        this.version = version;
    }

    /**
     * @return version of the component.
     */
    public String getVersion() {
        return version;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return version;
    }
}
