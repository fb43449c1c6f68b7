package cz.cymebex.fixopia;

/**
 * Transporter can implement all needed methods for transport report.
 */
public interface FixopiaTransporter {

    /**
     * Send existing prepared report.
     *
     * @param fixopia {@link FixopiaComponent} responsible for methods needed for this moment.
     * @param errors  already prepared and built-in report.
     * @param attachs attachments to be included with message.
     * @param userConfirmed used in case of multimail to report confirmation by user.
     */
    void send( FixopiaComponent fixopia, FixopiaArgs errors, Attachment[] attachs, boolean userConfirmed );

    /**
     * Check whether the service is online - enables sending error reports.
     *
     * @return <code>true</code> when is this service online, otherwise <code>false</code>.
     */
    boolean isOnline();
}
