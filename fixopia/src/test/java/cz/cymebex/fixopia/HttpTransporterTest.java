/*
 * Runs a local HTTPS report server and checks two things: that HttpTransporter posts a report the
 * server stores, and that StrictSSLProtocolSocketFactory checks the host name only when asked.
 * startServer uses the JDK's keytool to make a new self-signed key pair for localhost, picks a
 * free port, starts the server over a new folder, and writes a fixopia.cfg that points the
 * transporter at it. start then trusts that same key store through the javax.net.ssl system
 * properties, which UntrustedServerTest does not set when it reuses startServer.
 */
package cz.cymebex.fixopia;

import static cz.cymebex.fixopia.ReportFiles.cell;
import static cz.cymebex.fixopia.ReportFiles.html;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

import cz.cymebex.fixopia.impl.StrictSSLProtocolSocketFactory;

import reportserver.ReportServer;

/**
 * HttpTransporter posts a report to the report server stand-in, whose certificate the trust store
 * holds.
 */
class HttpTransporterTest {

    /**
     * Parent folder of each run's received folder and key store.
     */
    private static final File HTTPS = new File("target/https");
    private static HttpsServer server;
    private static int port;
    /** Server's key store. */
    static File keystore;
    /** Folder where the server stores reports. */
    static File received;

    /**
     * Start the report server stand-in with a new self-signed certificate for localhost, and point
     * Fixopia at it.
     */
    static void startServer() throws Exception {
        HTTPS.mkdirs();
        // A new folder for each run, so reports from earlier runs are never counted; the key store
        // sits beside it with the same name plus .p12.
        received = Files.createTempDirectory(HTTPS.toPath(), "received-").toFile();
        keystore = new File(received.getPath() + ".p12");
        // The certificate names localhost both as CN and as a DNS subject alternative name, which
        // endpoint identification matches against.
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
        // A non-zero exit means no key store was written, so the server could not start.
        assertEquals(0, keytool.waitFor());
        // Binding port 0 gives a port that is free at that moment; the socket is closed so the
        // server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = ReportServer.start(port, keystore, "changeit".toCharArray(), received);
        ReportFiles.configure("fixopia.transporter", "HttpTransporter",
                "fixopia.transporter.url", "https://localhost:" + port + "/report");
    }

    @BeforeAll
    static void start() throws Exception {
        startServer();
        // Set after startServer, once the key store path is known; the server's own self-signed
        // certificate then serves as the trusted one.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stop() {
        // A delay of zero stops the server at once.
        server.stop(0);
    }

    @Test
    void reportIsStoredByServer() throws Exception {
        // Null attachments and two false flags still produce one stored report, with the client
        // email kept as contactEmail.
        Fixopia.sendErrorMail(new FixopiaIdentifier("HTTP7"), new IllegalStateException("posted"),
                "Upload", "client@example.com", "It failed", false, false, null);

        // The server stores each report as a folder holding fields.properties and message.eml, and
        // the new folder must hold exactly one.
        final File[] reports = received.listFiles();
        assertEquals(1, reports.length);
        final Properties fields = new Properties();
        try (InputStream in = new FileInputStream(new File(reports[0], "fields.properties"))) {
            fields.load(in);
        }
        assertEquals("demo", fields.getProperty("projectName"));
        assertEquals("3.1.4", fields.getProperty("projectVersion"));
        assertEquals("HTTP7", fields.getProperty("uniqueId"));
        assertEquals("1.2", fields.getProperty("fixopiaProtocol"));
        assertEquals("1.2.0", fields.getProperty("fixopiaVersion"));
        assertEquals("client@example.com", fields.getProperty("contactEmail"));
        final MimeMessage message = ReportFiles.parse(new FileInputStream(new File(reports[0], "message.eml")));
        // The given identifier appears in brackets at the end of the subject.
        assertEquals("[DEMO 3.1.4] Fixopia error report - default-box [HTTP7]", message.getSubject());
        assertEquals("<h3>Upload: posted</h3>", cell(html(message), "message"));
        assertNotNull(ReportFiles.part(message, "fixopia.xml.gz"));
    }

    @Test
    void hostNameIsCheckedOnlyWhenAsked() throws Exception {
        // The certificate names localhost, not 127.0.0.1.
        try (SSLSocket socket = (SSLSocket) new StrictSSLProtocolSocketFactory(false).createSocket("127.0.0.1", port)) {
            // Without host checking, the handshake completes even though the certificate does not
            // name 127.0.0.1.
            socket.startHandshake();
        }
        try (SSLSocket socket = (SSLSocket) new StrictSSLProtocolSocketFactory(true).createSocket("127.0.0.1", port)) {
            // The failure comes at the handshake and not at socket creation, because strict only
            // sets parameters on the socket.
            assertThrows(SSLHandshakeException.class, socket::startHandshake);
        }
    }
}
