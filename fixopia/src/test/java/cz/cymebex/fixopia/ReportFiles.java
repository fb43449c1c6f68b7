package cz.cymebex.fixopia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Test helper: the settings of one test class's JVM, and the reports that FileTransporter wrote.
 */
public final class ReportFiles {

    /** Folder that the test settings name in fixopia.file.directory. */
    public static final File DIR = new File("target/reports");

    private ReportFiles() {
    }

    /**
     * Write settings that override the classpath ones and name them in fixopia.cfg. Must run
     * before Fixopia is first used in this JVM.
     *
     * @param keysAndValues settings, key then value.
     */
    public static void configure(final String... keysAndValues) throws IOException {
        final Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        final File cfg = File.createTempFile("fixopia-", ".properties", new File("target"));
        try (OutputStream out = new FileOutputStream(cfg)) {
            p.store(out, null);
        }
        System.setProperty("fixopia.cfg", cfg.getPath());
    }

    /** Remove all reports written so far. */
    public static void clear() {
        for (final File f : files()) {
            f.delete();
        }
    }

    private static File[] files() {
        final File[] files = DIR.listFiles();
        return files != null ? files : new File[0];
    }

    /** @return every report written, parsed. */
    public static List<MimeMessage> all() throws IOException, MessagingException {
        final List<MimeMessage> reports = new ArrayList<MimeMessage>();
        for (final File f : files()) {
            reports.add(parse(new FileInputStream(f)));
        }
        return reports;
    }

    /** @return the one report written. */
    public static MimeMessage only() throws IOException, MessagingException {
        final List<MimeMessage> reports = all();
        assertEquals(1, reports.size(), "reports written");
        return reports.get(0);
    }

    /** @return the message read from the stream, which is closed. */
    public static MimeMessage parse(final InputStream in) throws IOException, MessagingException {
        try (InputStream is = in) {
            return new MimeMessage(Session.getInstance(new Properties()), is);
        }
    }

    /** @return the HTML body of a report. */
    public static String html(final Part report) throws IOException, MessagingException {
        return (String) ((Multipart) report.getContent()).getBodyPart(0).getContent();
    }

    /**
     * @return the part with the file name, as text (unzipped for ".gz"), or <code>null</code>.
     */
    public static String part(final Part report, final String fileName)
            throws IOException, MessagingException {
        final Multipart mp = (Multipart) report.getContent();
        for (int i = 0; i < mp.getCount(); i++) {
            final BodyPart part = mp.getBodyPart(i);
            if (fileName.equals(part.getFileName())) {
                InputStream in = part.getInputStream();
                if (fileName.endsWith(".gz")) {
                    in = new GZIPInputStream(in);
                }
                try (InputStream is = in) {
                    return new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /**
     * @return what the HTML report shows in the row of the named argument, or <code>null</code>
     *         when the row is not shown.
     */
    public static String cell(final String html, final String name) {
        final Matcher m = Pattern.compile("<th id=\"" + name + "\">[^<]*</th>\\s*<td>(.*?)</td>",
                Pattern.DOTALL).matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /** @return an attachment holding the text. */
    public static Attachment text(final String name, final String text) {
        return new Attachment() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getContentType() {
                return "text/plain";
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
