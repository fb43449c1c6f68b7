package cz.cymebex.fixopia;

/**
 * Addon for Fixopia, which is included as a service from client application. It allows custom actions on
 * error report. As an example may serve including user database content to report.
 */
public interface FixopiaAddon {

    /**
     * Addon processed on error report map for enhancing it.
     *
     * @param errors {@link FixopiaArgs} containing all necesary data.
     * @return Enhanced {@link FixopiaArgs}.
     */
    FixopiaArgs getMap(final FixopiaArgs errors);
}
