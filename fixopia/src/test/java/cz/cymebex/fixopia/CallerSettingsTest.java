/*
 * Checks settings that a caller overrides. Before any report is sent in this JVM, configure writes
 * a fixopia.cfg file that turns off the gzipped XML part and turns on technical rows. Each test
 * starts from an empty report folder and reads back the reports that the file transporter wrote,
 * through ReportFiles. The last test changes the project name and then the version at run time,
 * and checks that the subject, recipient and HTML row follow each change.
 */
package cz.cymebex.fixopia;

import static cz.cymebex.fixopia.ReportFiles.cell;
import static cz.cymebex.fixopia.ReportFiles.html;
import static cz.cymebex.fixopia.ReportFiles.only;
import static cz.cymebex.fixopia.ReportFiles.part;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cz.cymebex.fixopia.impl.FixopiaComponentImpl;

/**
 * Settings that a caller changes: no XML part, technical rows shown, its own project name and
 * version.
 */
class CallerSettingsTest {

    @BeforeAll
    static void settings() throws Exception {
        // The upper-case TRUE still turns technical rows on, as the second test shows.
        ReportFiles.configure("fixopia.create_xml", "false", "fixopia.show_technical", "TRUE");
    }

    @BeforeEach
    void clear() {
        ReportFiles.clear();
    }

    @Test
    void createXmlFalseLeavesXmlOut() throws Exception {
        Fixopia.sendErrorMail(new IllegalStateException("no xml"));

        final MimeMessage report = only();
        assertNull(part(report, "fixopia.xml.gz"));
        // With the XML part left out, only the HTML body remains, so the multipart has one part.
        assertEquals(1, ((Multipart) report.getContent()).getCount());
    }

    @Test
    void showTechnicalShowsTechnicalRows() {
        // The last argument is true, which hides exception_type in FixopiaTest; here the
        // show_technical setting shows that row anyway.
        final FixopiaArgs args = Fixopia.prepareErrorMap(null, new IllegalStateException("x"), null,
                null, true);
        assertNotNull(cell(Fixopia.toHtml(args), "exception_type"));
    }

    @Test
    void projectNameAndVersionSetByCaller() throws Exception {
        // "other" has no svninfo resource, so fixopia.project.version applies until one is set.
        FixopiaComponentImpl.setProjectName("other");
        Fixopia.sendErrorMail(new IllegalStateException("a"));
        // The subject upper-cases the project name, and default-box is the installation from the
        // classpath settings, since this class's cfg file does not set one.
        assertEquals("[OTHER 0.9] Fixopia error report - default-box", only().getSubject());

        // Cleared between the two sends so that only() sees just the second report.
        ReportFiles.clear();
        FixopiaComponentImpl.setProjectVersion("2.0");
        Fixopia.sendErrorMail(new IllegalStateException("b"));
        final MimeMessage report = only();
        assertEquals("[OTHER 2.0] Fixopia error report - default-box", report.getSubject());
        // The recipient follows the new project name, as bugs-demo follows demo in the other test
        // classes, while the project row keeps the name in lower case.
        assertEquals("bugs-other@local.test", report.getAllRecipients()[0].toString());
        assertEquals("other", cell(html(report), "project"));
    }
}
