/*
 * Sends one report e-mail on the thread that MailTransporter starts for it. The constructor wraps
 * the report data in a MailUtil, and run builds the message, then sends it while holding a permit.
 * The single fair permit is static, so at most one SendIt sends at a time and waiting senders go
 * in arrival order.
 */
package cz.cymebex.fixopia.impl;

import cz.cymebex.fixopia.Attachment;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SendIt implements Runnable {
    private static final transient Log LOG = LogFactory.getLog(SendIt.class
            .getName());
    private static final transient Semaphore SEND_SEMAPHORE = new Semaphore(1,
            true);
    private final MailUtil mailUtil;

    public SendIt(final Properties props, final String projectName,
            final String subject, final String content, final String xml,
            final Attachment[] attachments) {
        this.mailUtil = new MailUtil(props, projectName, subject, content, xml,
                attachments);
    }

    public void run() {
        try {
            // The message is built before the permit is taken, so building it does not hold up
            // other senders.
            Message msg = mailUtil.createMessage();
            try {
                SEND_SEMAPHORE.acquire();
            } catch (InterruptedException e) {
                // Without the permit nothing is sent or released; the thread keeps its interrupt.
                LOG.error(e, e);
                Thread.currentThread().interrupt();
                return;
            }
            try {
                Transport.send(msg);
            } finally {
                // Released in finally, so a failed send does not leave later senders waiting.
                SEND_SEMAPHORE.release();
            }
            LOG.info("An E-mail has been sent to "
                    + Arrays.toString(msg.getAllRecipients()));
        } catch (MessagingException e) {
            // Only MessagingException is logged here; a runtime exception leaves run and ends the
            // thread.
            LOG.error("Error during send", e);
        }
    }
}
