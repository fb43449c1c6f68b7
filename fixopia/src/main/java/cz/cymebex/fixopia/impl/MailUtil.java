/*
 * Assembles a report as a JavaMail message. The constructor stores the subject, the HTML content,
 * the mail properties and the attachments, and wraps the XML in a data source. createMessage then
 * turns these into a multipart MIME message whose sender and recipient come from the properties.
 * The nested data sources adapt the XML, a Message and each Attachment to the activation
 * DataSource interface, and none of them supports writing.
 */
package cz.cymebex.fixopia.impl;

import cz.cymebex.fixopia.Attachment;
import cz.cymebex.svninfo.SVNInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailUtil {
    private static final transient Log LOG = LogFactory
            .getLog(MailUtil.class.getName());

    /**
     * Stays null when no attachments are given; createMessage checks for null and for an empty
     * array.
     */
    private Attachment[] attachments;
    private DataSource xml;
    private final String subject;
    private final String content;
    private final Properties props;
    private final String projectName;

    public MailUtil(final Properties props, final String project,
            final String subject, final String content, final String xml,
            final Attachment[] attachments) {
        if (LOG.isTraceEnabled())
            LOG.trace("MailUtil(" + props + "," + project + "," + subject + ","
                    + content + "," + xml + "," + Arrays.toString(attachments)
                    + ")");
        this.props = props;
        this.subject = subject;
        this.content = content;
        this.projectName = project;
        // Without XML, no compressed XML part is added to the message.
        if (xml != null)
            this.xml = new XMLDataSource(xml);
        if (attachments != null)
            this.attachments = attachments;
    }

    /**
     * Serves the XML as gzip-compressed UTF-8 bytes, compressing again on every getInputStream
     * call, so each reader gets a complete stream from the start.
     */
    static class XMLDataSource implements DataSource {
        private static final transient Log LOG = LogFactory
                .getLog(XMLDataSource.class.getName());
        String xml;

        XMLDataSource(final String xml) {
            this.xml = xml;
        }

        public String getContentType() {
            return "application/x-gzip";
        }

        public InputStream getInputStream() throws IOException {
            if (LOG.isTraceEnabled())
                LOG.trace("getInputStream()");

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            GZIPOutputStream gzout = new GZIPOutputStream(out);
            byte[] b = xml.getBytes("utf-8");
            gzout.write(b);
            // close writes the gzip trailer, so the bytes are taken from out only afterwards.
            gzout.close();

            return new ByteArrayInputStream(out.toByteArray());
        }

        public String getName() {
            return "fixopia.xml.gz";
        }

        public OutputStream getOutputStream() throws IOException {
            return null; // we don't support write
        }
    }

    static class MessageDataSource implements DataSource {
        private static final transient Log LOG = LogFactory
                .getLog(MessageDataSource.class.getName());
        Message msg;

        MessageDataSource(final Message msg) {
            if (LOG.isTraceEnabled())
                LOG.trace("MessageDataSource(" + msg + ")");
            assert msg != null : "Msg can't be null";
            this.msg = msg;
        }

        public String getContentType() {
            return "text/html";
        }

        public InputStream getInputStream() throws IOException {
            try {
                return msg.getInputStream();
            } catch (MessagingException e) {
                // Wraps MessagingException in an IOException, the only checked exception
                // DataSource.getInputStream may throw.
                throw new IOException(e.toString(), e);
            }
        }

        public String getName() {
            return "message.eml";
        }

        public OutputStream getOutputStream() throws IOException {
            return null; // we don't support write
        }
    }

    /**
     * Passes the Attachment's own content type, name and stream through unchanged.
     */
    public static class AttachmentDataSource implements DataSource {
        private static final transient Log LOG = LogFactory
                .getLog(AttachmentDataSource.class.getName());
        Attachment attach;

        public AttachmentDataSource(final Attachment attach) {
            if (LOG.isTraceEnabled())
                LOG.trace("AttachmentDataSource(" + attach + ")");
            assert attach != null : "attach can't be null";
            this.attach = attach;
        }

        public String getContentType() {
            return attach.getContentType();
        }

        public InputStream getInputStream() throws IOException {
            return attach.getInputStream();
        }

        public String getName() {
            return attach.getName();
        }

        public OutputStream getOutputStream() throws IOException {
            return null; // we don't support write
        }
    }

    public Message createMessage() throws MessagingException {
        if (LOG.isTraceEnabled())
            LOG.trace("createMessage()");
        // The session is built from the report properties with no authenticator, so the mail
        // settings come only from those properties.
        Session mailSession = null;
        // FIXME: DIC
        mailSession = Session.getInstance(props, null);

        mailSession.setDebug(false);

        Message msg = new MimeMessage(mailSession);
        msg.addHeader("X-Generated-by", "CymeBex fixopia/"
                + SVNInfo.fetchVersion("cymebex-fixopia"));
        msg.setFrom(new InternetAddress(props.getProperty(FixopiaComponentImpl.FIXOPIA_FROM)));
        // The recipient is prefix + lower-cased project name + suffix, e.g. prefix fix-, project
        // Shop and suffix -list give fix-shop-list; a missing prefix or suffix becomes the text
        // null.
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(props
                .getProperty(FixopiaComponentImpl.FIXOPIA_TO_PREFIX)
                + projectName.toLowerCase(Locale.US)
                + props.getProperty(FixopiaComponentImpl.FIXOPIA_TO_SUFFIX)));
        msg.setSentDate(new Date());
        msg.setSubject(subject);

        // Part order is the HTML body first, then the attachments in array order, then the gzipped
        // XML last.
        Multipart mp = new MimeMultipart();

        MimeBodyPart text = new MimeBodyPart();

        // set first message part
        text.setContent(content, "text/html; charset=UTF-8; format=flowed");
        mp.addBodyPart(text);

        if (attachments != null && attachments.length > 0) {
            for (Attachment attachment : attachments) {
                // Null entries in the attachment array are skipped instead of failing the message.
                if (attachment != null) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(new DataHandler(
                            new AttachmentDataSource(attachment)));
                    // The part's file name is taken from the attachment itself.
                    part.setFileName(attachment.getName());

                    // add parts to multi part
                    mp.addBodyPart(part);
                }
            }
        }

        if (xml != null) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(xml));
            part.setFileName(xml.getName());
            mp.addBodyPart(part);
        }

        msg.setContent(mp);
        return msg;
    }
}
