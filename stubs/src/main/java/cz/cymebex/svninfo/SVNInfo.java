package cz.cymebex.svninfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's separate version library, which can't be had. The version of a
 * component named NAME is the key "version" of the classpath resource svninfo/NAME.properties.
 */
public final class SVNInfo {

    /**
     * Private constructor.
     */
    private SVNInfo() {

    }

    /**
     * Find the version of the named component.
     *
     * @param name of the component, may be <code>null</code>.
     * @return {@link VersionInfo} of the component, or <code>null</code> when it has none.
     */
    public static VersionInfo fetchVersion(final String name) {
        if (name == null) {
            return null;
        }
        final String resource = "/svninfo/" + name + ".properties";
        try (InputStream in = SVNInfo.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            final Properties p = new Properties();
            p.load(in);
            final String version = p.getProperty("version");
            return version != null ? new VersionInfo(version) : null;
        } catch (final IOException e) {
            return null;
        }
    }
}
