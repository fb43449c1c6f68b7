package cz.cymebex.fixopia;

/**
 * A caller's own transporter, listed in the test services file, that fails on every send.
 */
public class FailingTransporter implements FixopiaTransporter {

    /** Sends tried so far. */
    static int sends;

    @Override
    public void send(final FixopiaComponent fixopia, final FixopiaArgs errors,
            final Attachment[] attachs, final boolean userConfirmed) {
        sends++;
        throw new IllegalStateException("transport down");
    }

    @Override
    public boolean isOnline() {
        return true;
    }
}
