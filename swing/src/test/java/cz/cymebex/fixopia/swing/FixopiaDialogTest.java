/*
 * Tests FixopiaDialog by showing the real dialog on a thread of its own, because showDialog
 * blocks, then finding the dialog among the open windows, typing into its fields and clicking its
 * buttons through the event queue. The field showing holds that thread: show sets it and closed
 * joins it, so each test calls show before closed. After the dialog closes, the tests read the
 * stored reports through ReportFiles, or the report text through getText.
 */
package cz.cymebex.fixopia.swing;

import static cz.cymebex.fixopia.ReportFiles.cell;
import static cz.cymebex.fixopia.ReportFiles.html;
import static cz.cymebex.fixopia.ReportFiles.part;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cz.cymebex.fixopia.Attachment;
import cz.cymebex.fixopia.ReportFiles;

/**
 * Drives the real dialog in a window; the reports are written by FileTransporter.
 */
class FixopiaDialogTest {

    /**
     * Thread running showDialog, alive exactly while the dialog is open.
     */
    private Thread showing;

    @BeforeEach
    void clear() {
        // Removes reports left by earlier tests, so only and all see just this test's reports.
        ReportFiles.clear();
        // English captions such as Send and Close are what most tests click by name.
        Locale.setDefault(Locale.ENGLISH);
    }

    private static FixopiaDialog dialog(final Attachment... attachments) {
        // No owner window; the message cell checked in sendReportsWhenDialogCloses is built from
        // these three strings.
        return new FixopiaDialog(null, new ErrorInfo("Saving failed.", "Disk is read-only.",
                new IllegalStateException("read-only")), attachments);
    }

    /** Show the dialog on a thread of its own, as showDialog blocks until it closes. */
    private JDialog show(final FixopiaDialog dialog, final boolean sendAsync) {
        showing = new Thread(() -> dialog.showDialog(sendAsync));
        showing.start();
        // A null other means any showing JDialog counts.
        return await(null);
    }

    /** Wait for a showing dialog other than the given one. */
    private static JDialog await(final JDialog other) {
        // One-element array, as the lambda cannot assign a local variable.
        final JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (final Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && w != other) {
                    found[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void waitFor(final BooleanSupplier condition) {
        // Polls every 50 ms for up to 10 seconds; once the deadline passes with the condition
        // still false, assertTrue fails the test.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(50);
            } catch (final InterruptedException e) {
                // Rethrown unchecked, because BooleanSupplier callers here declare no checked
                // exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Depth-first, each parent before its children, so results follow component order;
     * captionsFromBundleOfLocale compares button captions in that order.
     */
    private static <T extends Component> List<T> find(final Container c, final Class<T> type) {
        final List<T> found = new ArrayList<T>();
        for (final Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static List<String> texts(final Container c, final Class<? extends Component> type) {
        final List<String> texts = new ArrayList<String>();
        for (final Component comp : find(c, type)) {
            // Any component that is not a JLabel is cast to AbstractButton, so type must be one of
            // these two.
            final String text = comp instanceof JLabel ? ((JLabel) comp).getText() : ((AbstractButton) comp).getText();
            // Scroll bars hold arrow buttons without text.
            if (text != null && !text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** Click later on the event thread, as a click may open a modal dialog. */
    private static void click(final Container c, final String caption) {
        for (final AbstractButton b : find(c, AbstractButton.class)) {
            if (caption.equals(b.getText())) {
                // invokeLater keeps the test thread free when the click opens a modal warning;
                // only the first button with the caption is clicked.
                EventQueue.invokeLater(b::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + caption);
    }

    private void fill(final JDialog window, final String email, final String description) throws Exception {
        // invokeAndWait makes the changes on the event thread and returns after they are done; the
        // first text field is taken as the email and the first text area as the description.
        EventQueue.invokeAndWait(() -> {
            find(window, JTextField.class).get(0).setText(email);
            find(window, JTextArea.class).get(0).setText(description);
        });
    }

    private void closed() throws InterruptedException {
        // Waits up to 10 seconds for showDialog to return.
        showing.join(10000);
        assertFalse(showing.isAlive(), "dialog still open");
    }

    @Test
    void captionsFromBundleOfLocale() throws Exception {
        // The Czech captions asserted next come from the bundle for this locale.
        Locale.setDefault(new Locale("cs", "CZ"));
        JDialog window = show(dialog(), true);
        assertEquals("Chyba aplikace", window.getTitle());
        assertEquals(List.of("Odeslat", "Ukončit aplikaci", "Zavřít"), texts(window, AbstractButton.class));
        assertTrue(texts(window, JLabel.class).contains("Co jste dělali, když chyba nastala?"));
        click(window, "Zavřít");
        closed();

        // German gets the English captions, so a locale without captions of its own falls back to
        // English.
        Locale.setDefault(Locale.GERMANY);
        window = show(dialog(), true);
        assertEquals("Application error", window.getTitle());
        click(window, "Close");
        closed();
    }

    @Test
    void captionsAndButtonsFromSetters() throws Exception {
        final FixopiaDialog dialog = dialog();
        dialog.setTitle("Oops");
        dialog.setDescription("Something broke.");
        dialog.setUserDescription("Tell us more:");
        dialog.setSendButtonCaption("Report");
        dialog.setCloseButtonCaption("Dismiss");
        // With the kill button hidden, only the send and close buttons are expected.
        dialog.setButtonKillVisible(false);
        dialog.setDefaultReportText("Steps:");

        final JDialog window = show(dialog, true);
        assertEquals("Oops", window.getTitle());
        assertEquals(List.of("Report", "Dismiss"), texts(window, AbstractButton.class));
        assertTrue(texts(window, JLabel.class).containsAll(List.of("Something broke.", "Tell us more:")));
        assertEquals("Steps:", find(window, JTextArea.class).get(0).getText());
        click(window, "Dismiss");
        closed();
    }

    @Test
    void sendReportsWhenDialogCloses() throws Exception {
        final FixopiaDialog dialog = dialog(ReportFiles.text("log.txt", "last lines"));
        // sendAsync is false, so the report is already stored when the dialog thread ends and only
        // can be read right after closed.
        final JDialog window = show(dialog, false);
        fill(window, "user@example.com", "I saved a file");
        click(window, "Send");
        closed();

        final MimeMessage report = ReportFiles.only();
        final String html = html(report);
        assertEquals("I saved a file", cell(html, "userDescription"));
        assertEquals("user@example.com", cell(html, "email"));
        assertEquals("<h3>Saving failed. Disk is read-only.: read-only</h3>", cell(html, "message"));
        assertEquals("last lines", part(report, "log.txt"));
        // getText returns the report HTML, so the email cell can also be read from the dialog
        // itself.
        assertEquals("user@example.com", cell(dialog.getText(), "email"));
    }

    @Test
    void sendReportsAsynchronously() throws Exception {
        final FixopiaDialog dialog = dialog();
        final JDialog window = show(dialog, true);
        fill(window, "", "It froze");
        click(window, "Send");
        closed();

        // With sendAsync true, the report may finish after the dialog closes, so the test polls
        // until getText is no longer empty.
        waitFor(() -> !dialog.getText().isEmpty());
        assertTrue(dialog.getText().startsWith("<html>"));
        assertEquals("It froze", cell(html(ReportFiles.only()), "userDescription"));
    }

    @Test
    void emailWithoutDescriptionWarnsAndStaysOpen() throws Exception {
        final JDialog window = show(dialog(), true);
        // Email given but the description blank, which should raise the warning instead of
        // sending.
        fill(window, "user@example.com", " ");
        click(window, "Send");

        // Passing the main window makes await return the warning dialog, not the dialog already
        // showing.
        final JDialog warning = await(window);
        assertTrue(texts(warning, JLabel.class).contains(
                "Please describe what you were doing when the error occurred."));
        click(warning, "OK");
        waitFor(() -> !warning.isShowing());
        assertTrue(window.isShowing());
        assertTrue(showing.isAlive());

        click(window, "Close");
        closed();
        // Nothing was sent, so no report may exist.
        assertTrue(ReportFiles.all().isEmpty());
    }

    @Test
    void closeClosesWhicheverButtonsShow() throws Exception {
        // Hides neither, one or both optional buttons in turn; Close must end the dialog each time
        // without sending.
        for (final String hidden : List.of("none", "kill", "send", "both")) {
            final FixopiaDialog dialog = dialog();
            dialog.setButtonKillVisible(!hidden.equals("kill") && !hidden.equals("both"));
            dialog.setButtonSendVisible(!hidden.equals("send") && !hidden.equals("both"));
            click(show(dialog, false), "Close");
            closed();
        }
        assertTrue(ReportFiles.all().isEmpty());
    }
}
