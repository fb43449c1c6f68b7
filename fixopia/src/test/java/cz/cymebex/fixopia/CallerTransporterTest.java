package cz.cymebex.fixopia;

import static cz.cymebex.fixopia.ReportFiles.only;
import static cz.cymebex.fixopia.ReportFiles.part;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A transporter that the caller lists in its own services file, with FileTransporter as the
 * fallback, and a class that the XML writes through toString.
 */
class CallerTransporterTest {

    @BeforeAll
    static void settings() throws Exception {
        ReportFiles.configure("fixopia.transporter", "FailingTransporter",
                "fixopia.transporter.fall", " FileTransporter ",
                "fixopia.dont_marshal_classes", "java.lang.IllegalStateException,java.util.Date");
        ReportFiles.clear();
    }

    @Test
    void fallbackTransporterSendsWhenCallersTransporterFails() throws Exception {
        Fixopia.sendErrorMail(new IllegalStateException("overdrawn"));

        assertEquals(1, FailingTransporter.sends);
        final String xml = part(only(), "fixopia.xml.gz");
        // The listed exception class is written through toString, not field by field.
        assertTrue(xml.contains(">java.lang.IllegalStateException: overdrawn<"), xml);
        assertFalse(xml.contains("<detailMessage>"), xml);
    }
}
