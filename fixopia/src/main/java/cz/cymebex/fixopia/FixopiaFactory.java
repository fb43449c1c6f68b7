package cz.cymebex.fixopia;

/**
 * Factory can be used for getting {@link FixopiaComponent} variable of desired service.
 */
public interface FixopiaFactory {

    /**
     * Get concrete {@link FixopiaComponent} variable prepared by this factory.
     *
     * @return {@link FixopiaComponent} with service functionality.
     */
    FixopiaComponent getFixopia();

    /**
     * Signalise that the component is no longer needed.
     *
     * @param done {@link FixopiaComponent} which should be uninitialized.
     */
    void done(FixopiaComponent done);
}
