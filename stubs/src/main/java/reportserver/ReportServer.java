package reportserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the maker's report server, which can't be had: an HTTPS server on the JDK alone
 * that takes the multipart POST of HttpTransporter, stores each report in a folder of its own
 * (its text fields in fields.properties, its file part under the part's file name, such as
 * message.eml) and answers 200.
 * <p>
 * Usage: java reportserver.ReportServer PORT KEYSTORE PASSWORD FOLDER
 * </p>
 */
public final class ReportServer {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * Private constructor.
     */
    private ReportServer() {

    }

    /**
     * Start the server on loopback.
     *
     * @param port     to listen on.
     * @param keystore PKCS12 key store holding the server's key and certificate.
     * @param password of the key store and of its key.
     * @param folder   where each report gets a folder of its own.
     * @return the running server.
     */
    public static HttpsServer start(final int port, final File keystore, final char[] password,
            final File folder) throws IOException, GeneralSecurityException {
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        folder.mkdirs();
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> receive(exchange, folder));
        server.start();
        return server;
    }

    private static void receive(final HttpExchange exchange, final File folder) throws IOException {
        try {
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            final int at = type == null ? -1 : type.indexOf("boundary=");
            if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
                answer(exchange, 400, "multipart POST expected");
                return;
            }
            // ISO-8859-1 maps each byte to one char, so the file parts keep their bytes.
            final String body = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.ISO_8859_1);
            final File report = Files.createTempDirectory(folder.toPath(), "report-").toFile();
            final Properties fields = new Properties();
            final String boundary = "--" + type.substring(at + 9).replace("\"", "");
            for (final String part : body.split(Pattern.quote(boundary))) {
                final int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0) {
                    continue;
                }
                final String headers = part.substring(0, headersEnd);
                final String content = part.substring(headersEnd + 4, part.length() - 2);
                final Matcher fileName = FILE_NAME.matcher(headers);
                final Matcher name = NAME.matcher(headers);
                final byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fileName.find()) {
                    final String file = Paths.get(fileName.group(1)).getFileName().toString();
                    Files.write(new File(report, file).toPath(), bytes);
                } else if (name.find()) {
                    fields.setProperty(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
            try (OutputStream out = new FileOutputStream(new File(report, "fields.properties"))) {
                fields.store(out, null);
            }
            System.out.println("report stored in " + report);
            answer(exchange, 200, "OK");
        } finally {
            exchange.close();
        }
    }

    private static void answer(final HttpExchange exchange, final int status, final String text)
            throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println(
                    "Usage: java reportserver.ReportServer PORT KEYSTORE PASSWORD FOLDER");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]), args[2].toCharArray(),
                new File(args[3]));
        System.out.println("report server listening on https://localhost:" + args[0] + "/");
    }
}
