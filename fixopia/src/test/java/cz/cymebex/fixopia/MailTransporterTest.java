/*
 * Starts a GreenMail SMTP server on a free loopback port and points MailTransporter at it through
 * fixopia.cfg and the mail.smtp settings. It then checks that one sent report arrives with the
 * expected recipient, subject, HTML message row and XML part.
 */
package cz.cymebex.fixopia;

import static cz.cymebex.fixopia.ReportFiles.cell;
import static cz.cymebex.fixopia.ReportFiles.html;
import static cz.cymebex.fixopia.ReportFiles.part;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * MailTransporter delivers a report to an SMTP server on loopback.
 */
class MailTransporterTest {

    private static GreenMail smtp;

    @BeforeAll
    static void start() throws Exception {
        final int port;
        // Port 0 asks the system for a free port, which is released again so that GreenMail can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        ReportFiles.configure("fixopia.transporter", "MailTransporter",
                "mail.smtp.host", "127.0.0.1", "mail.smtp.port", String.valueOf(port));
    }

    @AfterAll
    static void stop() {
        smtp.stop();
    }

    @Test
    void reportIsDelivered() throws Exception {
        Fixopia.sendErrorMail(new FixopiaIdentifier("MAIL42"), new IllegalStateException("queue stuck"));

        // Delivery may finish after sendErrorMail returns, so the test waits up to ten seconds for
        // one message.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        final MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("bugs-demo@local.test", mail.getAllRecipients()[0].toString());
        // The installation is default-box because this class's cfg file does not set one, and the
        // given identifier ends the subject in brackets.
        assertEquals("[DEMO 3.1.4] Fixopia error report - default-box [MAIL42]", mail.getSubject());
        assertEquals("<h3>queue stuck</h3>", cell(html(mail), "message"));
        assertTrue(part(mail, "fixopia.xml.gz").contains("<detailMessage>queue stuck</detailMessage>"));
    }
}
