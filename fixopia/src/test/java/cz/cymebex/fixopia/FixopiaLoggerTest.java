/*
 * Checks that FixopiaLogger sends a report only when its commons-logging category is enabled at
 * the level of the call. Each test changes the level of the java.util.logging logger for that
 * category between two calls. A report that is sent carries the formatted message and the
 * identifier that the call returns.
 */
package cz.cymebex.fixopia;

import static cz.cymebex.fixopia.ReportFiles.cell;
import static cz.cymebex.fixopia.ReportFiles.html;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * {@link FixopiaLogger} sends only when its category is enabled at that level in commons-logging,
 * which logs to java.util.logging here.
 */
class FixopiaLoggerTest {

    /** Held here, as java.util.logging keeps its loggers only weakly. */
    private static final Logger CATEGORY = Logger.getLogger("fixopia." + FixopiaLoggerTest.class.getName());

    /**
     * Made for this class, so its category is the one CATEGORY holds.
     */
    private final FixopiaLogger logger = FixopiaLogger.getFixopia(FixopiaLoggerTest.class);

    @BeforeEach
    void clear() {
        ReportFiles.clear();
    }

    @Test
    void debugSendsOnlyWhenDebugIsEnabled() throws Exception {
        // INFO is above FINE, the level that commons-logging's debug maps to in java.util.logging,
        // so nothing is sent.
        CATEGORY.setLevel(Level.INFO);
        logger.debug("Loaded %d rows", 6);
        assertTrue(ReportFiles.all().isEmpty());

        CATEGORY.setLevel(Level.FINE);
        // The returned identifier is the one shown in the uniqueId row.
        final FixopiaIdentifier id = logger.debug("Loaded %d rows", 7);

        final String html = html(ReportFiles.only());
        assertEquals("<h3>Loaded 7 rows</h3>", cell(html, "message"));
        assertEquals(id.getId(), cell(html, "uniqueId"));
    }

    @Test
    void errorSendsOnlyWhenErrorIsEnabled() throws Exception {
        // OFF disables even SEVERE, the level that error maps to.
        CATEGORY.setLevel(Level.OFF);
        logger.error("Import failed", new IllegalStateException("bad row"));
        assertTrue(ReportFiles.all().isEmpty());

        CATEGORY.setLevel(Level.SEVERE);
        logger.error("Import failed", new IllegalStateException("bad row"));

        // The log message and the throwable's message are joined with a colon and a space.
        assertEquals("<h3>Import failed: bad row</h3>", cell(html(ReportFiles.only()), "message"));
    }
}
