package cz.cymebex.fixopia;

import cz.cymebex.fixopia.impl.FixopiaComponentImpl;

/**
 * Simple {@link FixopiaFactory} returning singleton of {@link #fixopia}.
 */
class SimpleFixopiaFactory implements FixopiaFactory {

    /** {@inheritDoc} */
    @Override
    public void done(final FixopiaComponent done) {
    }

    /**
     * Reusable {@link FixopiaComponent} variable which provides all methods for good use together
     * with other Fixopia components.
     */
    static FixopiaComponent fixopia = new FixopiaComponentImpl();

    /** {@inheritDoc} */
    @Override
    public FixopiaComponent getFixopia() {

        // Every caller gets the same shared instance, and done does nothing, so no per-call state
        // is released.
        return fixopia;
    }
}
