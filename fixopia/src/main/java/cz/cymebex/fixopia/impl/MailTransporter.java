package cz.cymebex.fixopia.impl;

import cz.cymebex.fixopia.Attachment;
import cz.cymebex.fixopia.FixopiaArgs;
import cz.cymebex.fixopia.FixopiaComponent;
import cz.cymebex.fixopia.FixopiaTransporter;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fixopia transport hook, sending e-mail through JavaMail configured by the
 * fixopia properties. The message is sent on a separate low priority thread.
 */
public class MailTransporter implements FixopiaTransporter {
    private static final transient Log LOG = LogFactory
            .getLog(MailTransporter.class.getName());

    public MailTransporter() {
    }

    /**
     * Sends given fixopia by e-mail. Never throw any exceptions.
     */
    public void send(final FixopiaComponent fixopia, final FixopiaArgs args,
            final Attachment[] attachs, final boolean isUserDescription) {
        if (LOG.isTraceEnabled())
            LOG.trace("send(" + fixopia + "," + args + ","
                    + Arrays.toString(attachs) + "," + isUserDescription + ")");

        // Everything, the thread start included, sits inside the catch, so send never throws to
        // its caller.
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String hostname = addr.getHostName();
            String instName = fixopia.getProperties().getProperty(
                    FixopiaComponentImpl.FIXOPIA_INSTALLATION);
            if (instName == null || instName.trim().isEmpty())
                instName = hostname;

            String subject = "["
                    + fixopia.getProjectName().toUpperCase(Locale.US) + " "
                    + fixopia.getProjectVersion() + "] Fixopia ";
            if (isUserDescription)
                subject += "user ";
            // For example "[DEMO 1.2] Fixopia error report - srv1 [id]", where the last part is
            // the report identifier.
            subject += "error report - " + instName + " ["
                    + args.getIdentifier() + "]";

            String content = fixopia.toHtml(args);
            String xml = fixopia.toXML(args);

            // SendIt builds and sends the message on its own thread, so send returns before
            // delivery, and delivery errors are only logged there.
            SendIt sendIt = new SendIt(fixopia.getProperties(), fixopia
                    .getProjectName(), subject, content, xml, attachs);
            Thread t = new Thread(sendIt);
            t.setName("fixopiaThread");
            t.setPriority(Thread.MIN_PRIORITY); // 1
            // As a non-daemon thread it keeps the JVM alive until the mail is sent, so a report in
            // flight is not cut off at exit.
            t.setDaemon(false); // make sure thread ends
            t.start();
        } catch (Throwable e) { // ThreadDeath is 'java.lang.Error'
            LOG.error("exception catched on fixopia message send:"
                    + e.getMessage(), e);
            // ignored as there is nothing we can do, we can't crash from
            // handler
        }
    } // send

    public boolean isOnline() {
        return true;
    }
}
