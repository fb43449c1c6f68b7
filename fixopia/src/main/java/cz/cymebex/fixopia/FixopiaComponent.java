package cz.cymebex.fixopia;

import cz.cymebex.svninfo.VersionInfo;

import java.util.Properties;

/**
 * Facade for Fixopia work.
 */
public interface FixopiaComponent {

    /**
     * Verify given parameters and when the assertion fails, then send error mail, containing errorText.
     *
     * @param cond      condition to verify.
     * @param errorText message which will be included in mail report.
     * @return boolean value which is like <code>cond</code>.
     */
    boolean mailAssert(final boolean cond, final String errorText, final Object... args);

    /**
     * Send error mail containing error (defined in <code>identifier</code> or deducted from <code>exception</code>
     * or when both are <code>null</code>, then from <code>errorDescription</code>). Description can contain
     * comment from user, when is mail called from pressed button to report error form.
     *
     * @param identifier        error identification.
     * @param exception         which may be trouble cause.
     * @param attachs           attachments of user or <code>null</code>.
     * @param errorDescription  description brought from exception or generated when is called from "send error" button,
     *                          or <code>null</code> when none.
     * @param clientMail        mail address to answer on contact attempt.
     * @param descriptiveString description of error brought directly by user.
     * @param userConfirmed     confirmation of report by user and thus there is no need to send confirmation
     *                          mail in case of customer mailing.
     * @param isUserDescription used when user describes the error to prepare proper form of mail.
     */
    void sendErrorMail(final FixopiaIdentifier identifier, final Throwable exception,
                       final Attachment[] attachs, final String errorDescription, final String clientMail,
                       final String descriptiveString, final boolean userConfirmed, final boolean isUserDescription);

    /**
     * Send debug mail to configured debug mail addresses.
     *
     * @param msg  Message about debug report which will be not sent in case there are no debug debugAddresses
     *             configured. This message is also indetifier, but with possible confilcts.
     * @param args Arguments used for debugging.
     */
    void sendDebugMail(final String msg, final Object... args);

    /**
     * Send debug mail to configured debug mail addresses.
     *
     * @param fixopiaIdentifier Identifier of this debug report.
     * @param msg               Message about debug report.
     * @param args              Arguments used for debugging.
     */
    void sendDebugMail(final FixopiaIdentifier fixopiaIdentifier, final String msg, final Object... args);

    /**
     * Prepare map of values and enhance it with addons.
     * This method adds all technical values used by Fixopia, except attachements.
     *
     * @param errors             data used for report preparation along with already included informations.
     * @param errorDescription   string describing error.
     * @param clientMail         mail address to answer on contact attempt.
     * @param usersMessage       which was given by user.
     * @param stackTrace         stack trace for identification (when not <code>null</code>, then is used instead
     *                           of one contained in <code>cause</code>).
     * @param enableTechnicalArg Prepare values marked as technical too.
     * @return Map containing all prepared values for report.
     */
    FixopiaArgs prepareErrorMap(final FixopiaArgs errors, final String errorDescription, final String clientMail,
                                final String usersMessage, StackTraceElement[] stackTrace, final boolean enableTechnicalArg);

    /**
     * Generate HTML report from {@link FixopiaArgs}.
     *
     * @param args {@link FixopiaArgs} containing all necesary data.
     * @return HTML report.
     */
    String toHtml(final FixopiaArgs args);

    /**
     * Generate XML report from {@link FixopiaArgs}.
     *
     * @param args {@link FixopiaArgs} containing all necesary data.
     * @return XML report.
     */
    String toXML(final FixopiaArgs args);

    /**
     * Get global Fixopia {@link Properties}.
     *
     * @return Fixopia properties.
     */
    Properties getProperties();

    /**
     * Generate new error identifier.
     *
     * @return new error identifier.
     */
    FixopiaIdentifier generateIdentifier();

    /**
     * Return current project name.
     *
     * @return Project name.
     */
    String getProjectName();

    /**
     * Return current project version.
     *
     * @return Project version.
     */
    String getProjectVersion();

    /**
     * Get current Fixopia protocol version.
     *
     * @return Fixopia protocol version.
     */
    String getFixopiaProtocolVersion();

    /**
     * Get current Fixopia version.
     *
     * @return Fixopia version information.
     */
    VersionInfo getFixopiaVersion();
}
