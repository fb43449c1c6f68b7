/*
 * Exercises the public Fixopia entry points end to end. Each test sends reports, which
 * FileTransporter writes as MIME files, and reads them back through ReportFiles to check the
 * subject, headers, HTML rows, attachments and the gzipped XML part. The installation name is
 * overridden in a fixopia.cfg file before the first send, so the tests also show how the default
 * file, fixopia.properties, the local file, that cfg file and the svninfo version resource
 * combine. The folder is cleared before every test, so only() finds exactly the report that test
 * sent.
 */
package cz.cymebex.fixopia;

import static cz.cymebex.fixopia.ReportFiles.cell;
import static cz.cymebex.fixopia.ReportFiles.html;
import static cz.cymebex.fixopia.ReportFiles.only;
import static cz.cymebex.fixopia.ReportFiles.part;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reports through {@link Fixopia}, written by FileTransporter, with the test settings on the
 * classpath and a fixopia.cfg file over them.
 */
class FixopiaTest {

    @BeforeAll
    static void settings() throws Exception {
        // Must run before Fixopia is first used in this JVM; cfg-box then replaces the default-box
        // seen in the other test classes.
        ReportFiles.configure("fixopia.installation", "cfg-box");
    }

    @BeforeEach
    void clear() {
        ReportFiles.clear();
    }

    @Test
    void sendErrorMailWithThrowable() throws Exception {
        Fixopia.sendErrorMail(new IllegalStateException("disk full"));

        final MimeMessage report = only();
        // The subject holds the upper-cased project and its version in brackets, the report kind
        // and the installation. Unlike the tests that pass an identifier to other transporters, it
        // does not end with the identifier in brackets.
        assertEquals("[DEMO 3.1.4] Fixopia error report - cfg-box", report.getSubject());
        assertEquals("CymeBex fixopia/1.2.0", report.getHeader("X-Generated-by")[0]);
        final String html = html(report);
        assertEquals("<h2>class java.lang.IllegalStateException</h2>", cell(html, "exception_type"));
        assertEquals("<h3>disk full</h3>", cell(html, "message"));
        assertEquals("1.2.0", cell(html, "fixopiaVersion"));
        final String xml = part(report, "fixopia.xml.gz");
        // The XML header carries protocol version 1.2, while fixopiaVersion is 1.2.0. The
        // exception is written field by field, which is why detailMessage appears.
        assertTrue(xml.startsWith("<?xml version=\"1.0\"?>\n<fixopia version=\"1.2\">"), xml);
        assertTrue(xml.contains("<detailMessage>disk full</detailMessage>"), xml);
        assertTrue(xml.contains("<version>1.2.0</version>"), xml);
    }

    @Test
    void exceptionOfAnotherJdkPackageIsWrittenAsFallbackText() throws Exception {
        // FileNotFoundException is in java.io rather than java.lang. For it, the XML holds only a
        // conversion error text instead of its fields, while the HTML still names its class.
        Fixopia.sendErrorMail(new FileNotFoundException("orders.db"));

        final MimeMessage report = only();
        assertEquals("<h2>class java.io.FileNotFoundException</h2>",
                cell(html(report), "exception_type"));
        final String xml = part(report, "fixopia.xml.gz");
        assertTrue(xml.contains("<i name=\"exception\" description=\"Exception\">\n<string>"
                + "Error during conversion: java.io.FileNotFoundException: orders.db</string></i>"),
                xml);
    }

    @Test
    void settingsAreLayered() throws Exception {
        Fixopia.sendErrorMail(new IllegalStateException("layers"));

        final MimeMessage report = only();
        // from: default file; project: fixopia.properties; to_suffix: local file;
        // installation: the fixopia.cfg file; version: the svninfo resource.
        assertEquals("fixopia@default.test", report.getFrom()[0].toString());
        assertEquals("bugs-demo@local.test", report.getAllRecipients()[0].toString());
        assertTrue(report.getSubject().endsWith("- cfg-box"), report.getSubject());
        // The installation row and the subject suffix both take the value from the cfg file.
        assertEquals("cfg-box", cell(html(report), "installation"));
        assertEquals("3.1.4", cell(html(report), "projectVersion"));
    }

    @Test
    void sendErrorMailWithMessage() throws Exception {
        // The cast picks the overload that takes an identifier and a message. A null identifier
        // still gives a ten-character uniqueId, and with no throwable the type row reads no error.
        Fixopia.sendErrorMail((FixopiaIdentifier) null, "Quota reached");

        final String html = html(only());
        assertEquals("<h2>no error</h2>", cell(html, "exception_type"));
        assertEquals("<h3>Quota reached</h3>", cell(html, "message"));
        assertEquals(10, cell(html, "uniqueId").length());
    }

    @Test
    void sendErrorMailWithIdentifier() throws Exception {
        // The given identifier replaces a generated one in both the HTML row and the XML.
        Fixopia.sendErrorMail(new FixopiaIdentifier("TRACK123"), new IllegalStateException("x"));

        final MimeMessage report = only();
        assertEquals("TRACK123", cell(html(report), "uniqueId"));
        assertTrue(part(report, "fixopia.xml.gz").contains("<string>TRACK123</string>"));
    }

    @Test
    void sendErrorMailWithUserDescriptionAndAttachment() throws Exception {
        // Unlike the next test, this one passes no client email and false as the last flag. Its
        // email row is absent and its subject lacks user error report.
        Fixopia.sendErrorMail(null, new IllegalStateException("save failed"), "Saving",
                "I pressed Save", true, false, ReportFiles.text("notes.txt", "note one"));

        final MimeMessage report = only();
        final String html = html(report);
        assertEquals("I pressed Save", cell(html, "userDescription"));
        assertEquals("<h3>Saving: save failed</h3>", cell(html, "message"));
        assertNull(cell(html, "email"));
        assertEquals("note one", part(report, "notes.txt"));
        assertFalse(report.getSubject().contains("user error report"));
    }

    @Test
    void sendErrorMailWithClientMailAndAttachments() throws Exception {
        // The null in the middle does not stop the send; only the two named parts are looked up.
        final Attachment[] attachs = { ReportFiles.text("a.txt", "first"), null,
            ReportFiles.text("b.txt", "second") };
        // With no identifier and no exception, the report still goes out, carrying the client
        // email and the description.
        Fixopia.sendErrorMail(null, null, "Import", "client@example.com", "Import hangs", true,
                true, attachs);

        final MimeMessage report = only();
        final String html = html(report);
        assertEquals("client@example.com", cell(html, "email"));
        assertEquals("Import hangs", cell(html, "userDescription"));
        assertEquals("first", part(report, "a.txt"));
        assertEquals("second", part(report, "b.txt"));
        assertTrue(report.getSubject().contains("Fixopia user error report"));
    }

    @Test
    void sendErrorDescriptionMail() throws Exception {
        // A description alone gives the user error report subject and fills the userDescription
        // row.
        Fixopia.sendErrorDescriptionMail(new FixopiaIdentifier("DESC1"), "The list is empty");

        final MimeMessage report = only();
        assertEquals("[DEMO 3.1.4] Fixopia user error report - cfg-box", report.getSubject());
        assertEquals("The list is empty", cell(html(report), "userDescription"));
    }

    @Test
    void sendDebugMailFormatsMessage() throws Exception {
        // The pattern is formatted with the arguments, so users and 3 give Cache users holds 3
        // items, while messageSymbol keeps the unformatted pattern.
        Fixopia.sendDebugMail("Cache %s holds %d items", "users", 3);

        final String html = html(only());
        assertEquals("Debug Message", cell(html, "exception_type"));
        assertEquals("<h3>Cache users holds 3 items</h3>", cell(html, "message"));
        assertEquals("Cache %s holds %d items", cell(html, "messageSymbol"));
    }

    @Test
    void mailAssertReportsOnlyFailedConditions() throws Exception {
        // A true condition returns true and sends nothing, as the empty folder confirms.
        assertTrue(Fixopia.mailAssert(true, "never sent"));
        assertTrue(Fixopia.assertTrue(true, "never sent %d", 1));
        assertTrue(ReportFiles.all().isEmpty());

        // Each false condition returns false and sends one report, formatted like a debug message:
        // -5 gives Balance -5 below zero.
        assertFalse(Fixopia.assertTrue(false, "Balance %d below zero", -5));
        assertFalse(Fixopia.mailAssert(false, "Stock empty"));

        final List<MimeMessage> reports = ReportFiles.all();
        assertEquals(2, reports.size());
        // The order of files in the folder is not fixed, so each report is matched against either
        // message.
        for (final MimeMessage report : reports) {
            final String html = html(report);
            assertEquals("Assert Message", cell(html, "exception_type"));
            final String message = cell(html, "message");
            assertTrue(message.equals("<h3>Balance -5 below zero</h3>")
                    || message.equals("<h3>Stock empty</h3>"), message);
        }
    }

    @Test
    void generateIdentifier() {
        final FixopiaIdentifier id = Fixopia.generateIdentifier();
        assertTrue(id.getId().matches("[A-HJ-NP-Z2-9]{10}"), id.getId());
        assertEquals(id.getId(), id.toString());
        assertNotEquals(id.getId(), Fixopia.generateIdentifier().getId());
    }

    @Test
    void toHtmlHidesTechnicalRowsUnlessAskedFor() {
        final FixopiaIdentifier id = new FixopiaIdentifier("MAP1");
        final Exception e = new IllegalStateException("disk full");

        // With true as the last argument, the map still holds the joined message and the exception
        // object, but the HTML shows the email row and hides exception_type and uniqueId.
        final FixopiaArgs hidden = Fixopia.prepareErrorMap(id, e, "Saving", "user@example.com", true);
        assertEquals("Saving: disk full", hidden.get("message").getValue());
        assertEquals(e, hidden.get("exception").getValue());
        final String html = Fixopia.toHtml(hidden);
        assertEquals("user@example.com", cell(html, "email"));
        assertNull(cell(html, "exception_type"));
        assertNull(cell(html, "uniqueId"));

        // With false, the technical rows appear, including the identifier and the exception text.
        final String all = Fixopia.toHtml(Fixopia.prepareErrorMap(id, e, "Saving", null, false));
        assertEquals("MAP1", cell(all, "uniqueId"));
        assertTrue(cell(all, "exception").contains("disk full"));
    }
}
