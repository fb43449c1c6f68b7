/*
 * Collects environment details into the report's argument map. getMap appends entries for the
 * current date, the report's unique ID, the operating system, the platform and the JVM. It then
 * adds a Properties block of selected system properties and, last, the local address and canonical
 * host name, and returns the same map it was given. addSystemProperty only serves as a filter
 * while the properties block is built.
 */
package cz.cymebex.fixopia.impl;

import cz.cymebex.fixopia.FixopiaAddon;
import cz.cymebex.fixopia.FixopiaArg;
import cz.cymebex.fixopia.FixopiaArgs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

public class DefaultAddon implements FixopiaAddon {

    /**
     * Skips properties that are not set, because Properties is a Hashtable and rejects null values
     * with a NullPointerException; the block therefore holds only keys that have values.
     */
    private void addSystemProperty(String propertyName, Properties properties) {
        String prop = System.getProperty(propertyName);
        if (prop != null)
            properties.put(propertyName, prop);

    }

    public FixopiaArgs getMap(FixopiaArgs map) {
        map.add(new FixopiaArg("date", "Date", new Date(), true));
        // The check runs only with assertions enabled; without them a null identifier fails at
        // getId() below with a NullPointerException.
        assert map.getIdentifier() != null;
        map.add(new FixopiaArg("uniqueId", "Unique ID",
                map.getIdentifier().getId(), true));
        // Joins three properties with single spaces, so Linux, 6.1 and amd64 give "Linux 6.1
        // amd64"; an unset property shows up as the text null.
        map.add(new FixopiaArg("osVersion", "Operating system", System
                .getProperty("os.name")
                + " "
                + System.getProperty("os.version")
                + " "
                + System.getProperty("os.arch"), true));
        map.add(new FixopiaArg("platform", "Language platform", "java", true));
        map.add(new FixopiaArg("jvmVersion", "JVM", System
                .getProperty("java.vendor")
                + " " + System.getProperty("java.version"), true));

        Properties properties = new Properties();
        addSystemProperty("os.arch", properties);
        addSystemProperty("os.name", properties);
        addSystemProperty("os.version", properties);
        addSystemProperty("java.home", properties);
        addSystemProperty("java.vendor", properties);
        addSystemProperty("java.version", properties);
        addSystemProperty("java.class.path", properties);
        addSystemProperty("user.dir", properties);
        addSystemProperty("user.home", properties);
        addSystemProperty("user.name", properties);
        addSystemProperty("user.region", properties);
        addSystemProperty("user.timezone", properties);

        map.add(new FixopiaArg("properties", FixopiaArg.Style.TT, "Properties", properties, true));

        // If the local host lookup fails, both address entries are left out and the map is still
        // returned.
        try {
            InetAddress addr = InetAddress.getLocalHost();

            map.add(new FixopiaArg("fixopiaAddr", "Address", addr.toString(), true));
            map.add(new FixopiaArg("fixopiaHost", "Host", addr
                    .getCanonicalHostName(), true));
        } catch (UnknownHostException e) {
            // shouldn't occurs usually
        }
        return map;
    } // getMap
}
