package cz.cymebex.fixopia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * HttpTransporter sends nothing to a server whose certificate the platform's trust store does not
 * hold.
 */
class UntrustedServerTest {

    @Test
    void untrustedServerReceivesNothing() throws Exception {
        HttpTransporterTest.startServer();

        Fixopia.sendErrorMail(new IllegalStateException("secret"));

        assertEquals(0, HttpTransporterTest.received.listFiles().length);
    }
}
