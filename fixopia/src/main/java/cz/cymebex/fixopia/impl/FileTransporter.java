/*
 * Writes a report to disk as a MIME message. send builds a subject from the project name, the
 * version and the installation name, and renders the report as HTML and XML. MailUtil assembles
 * the message, which is then written into a new, uniquely named file under the configured
 * directory. Every failure is caught and logged, so the caller never sees an exception, and
 * isOnline reports false.
 */
package cz.cymebex.fixopia.impl;

import cz.cymebex.fixopia.Attachment;
import cz.cymebex.fixopia.FixopiaArgs;
import cz.cymebex.fixopia.FixopiaComponent;
import cz.cymebex.fixopia.FixopiaTransporter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;

import javax.mail.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fixopia transport hook, writing the fixopia as a MIME message into a file
 * inside the directory given by the 'fixopia.file.directory' property.
 */
public class FileTransporter implements FixopiaTransporter {
    private static final transient Log LOG = LogFactory
            .getLog(FileTransporter.class.getName());

    public FileTransporter() {
    }

    /**
     * Stores given fixopia into a new file. Never throw any exceptions.
     */
    public void send(final FixopiaComponent fixopia, final FixopiaArgs args,
            final Attachment[] attachs, final boolean isUserDescription) {
        if (LOG.isDebugEnabled())
            LOG.debug("send(" + fixopia + "," + args + ","
                    + Arrays.toString(attachs) + "," + isUserDescription + ")");
        // never fails
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String hostname = addr.getHostName();
            String instName = fixopia.getProperties().getProperty(
                    FixopiaComponentImpl.FIXOPIA_INSTALLATION);
            // A missing or blank installation name falls back to the local host name, so a blank
            // name with host srv1 gives a subject ending in "error report - srv1".
            if (instName == null || instName.trim().isEmpty())
                instName = hostname;

            // Example: project shop, version 1.2 and a user description give "[SHOP 1.2] Fixopia
            // user error report - srv1"; no identifier is appended here, unlike the HTTP and mail
            // subjects.
            String subject = "["
                    + fixopia.getProjectName().toUpperCase(Locale.US) + " "
                    + fixopia.getProjectVersion() + "] Fixopia ";
            if (isUserDescription)
                subject += "user ";
            subject += "error report - " + instName;

            String content = fixopia.toHtml(args);
            String xml = fixopia.toXML(args);
            MailUtil mailUtil = new MailUtil(fixopia.getProperties(), fixopia
                    .getProjectName(), subject, content, xml, attachs);
            Message createdMessage = mailUtil.createMessage();

            String directory = fixopia.getProperties().getProperty(
                    FixopiaComponentImpl.FIXOPIA_FILE_DIRECTORY);
            // Without the directory property, new File(null) throws a NullPointerException that
            // the outer catch logs. The result of mkdirs is ignored, because a directory that
            // cannot be made causes createTempFile to throw an IOException, which is caught the
            // same way.
            File dir = new File(directory);
            dir.mkdirs();
            // createTempFile inserts a generated part between the prefix and the suffix and always
            // creates a new file, so reports do not overwrite one another.
            File f = File.createTempFile("fixopia-", ".mail", dir);
            FileOutputStream os = new FileOutputStream(f);
            // The finally closes the file even when writeTo throws, before that exception reaches
            // the outer catch.
            try {
                createdMessage.writeTo(os);
            } finally {
                os.close();
            }
        } catch (Throwable e) {
            LOG.error("exception: " + e.getMessage(), e);
            // ignored, we can't crash anything
        }
    } // send

    public boolean isOnline() {
        return false;
    }
}
