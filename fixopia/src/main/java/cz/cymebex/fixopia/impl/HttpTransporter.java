/*
 * Uploads a report as a multipart HTTP POST through one static HttpClient backed by a
 * multithreaded connection manager. Each attempt rebuilds the subject and renders HTML and XML.
 * MailUtil creates the MIME message, which is serialized into memory and posted with string parts
 * for the project, version, unique ID, protocol, library version and contact email. The sequence
 * runs in a loop of at most three attempts: a thrown exception starts it again from the top, and a
 * request that completes ends it. The static block registers the fixopiahttps scheme that prefixed
 * URLs resolve to.
 */
package cz.cymebex.fixopia.impl;

import cz.cymebex.fixopia.Attachment;
import cz.cymebex.fixopia.FixopiaArg;
import cz.cymebex.fixopia.FixopiaArgs;
import cz.cymebex.fixopia.FixopiaComponent;
import cz.cymebex.fixopia.FixopiaTransporter;
import cz.cymebex.svninfo.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Locale;

import javax.mail.Message;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Send fixopia as an HTTP POST request.
 * 
 * The POST request is simple multipart request with following fixopia
 * parameters and one file with an MIME message wrapping fixopia message.
 * <ul>
 * <li>uniqueId</li>
 * <li>projectName</li>
 * <li>projectVersion</li>
 * <li>fixopiaVersion</li>
 * <li>fixopiaProtocol</li>
 * <li>contactEmail</li>
 * <li>message.eml (MIME message)</li>
 * </ul>
 */
public class HttpTransporter implements FixopiaTransporter {
    /**
     * Field names of the multipart request, matching the list in the class comment; PART_MESSAGE
     * is the field name of the MIME part and PART_MESSAGEEML its file name.
     */
    static public final String PARAM_FIXOPIA_VERSION = "fixopiaVersion";
    static public final String PARAM_FIXOPIA_PROTOCOL = "fixopiaProtocol";
    static public final String PARAM_PROJECT_VERSION = "projectVersion";
    static public final String PARAM_PROJECT_NAME = "projectName";
    static public final String PARAM_CONTACT_EMAIL = "contactEmail";
    static public final String PART_MESSAGEEML = "message.eml";
    static public final String PART_MESSAGE = "message";
    static public final String PART_UNIQUE_ID = "uniqueId";
    /**
     * Prepended to the configured URL, so a URL starting with https: becomes one starting with
     * fixopiahttps:, the scheme registered in the static block.
     */
    static public final String PROTOCOL_FIXOPIA = "fixopia";

    private static final transient Log LOG = LogFactory
            .getLog(HttpTransporter.class.getName());
    // FIXME: DIC
    private static final MultiThreadedHttpConnectionManager CONN_MAN = new MultiThreadedHttpConnectionManager();
    /**
     * Shared by every send on every instance, so the proxy and timeout settings written in send
     * stay on it for later reports.
     */
    private static final HttpClient CLIENT = new HttpClient(CONN_MAN);

    static {
        // Registered once when the class loads, with default port 443, so fixopiahttps URLs open
        // their sockets through StrictSSLProtocolSocketFactory.
        Protocol.registerProtocol("fixopiahttps", new Protocol(
                "fixopiahttps",
                new StrictSSLProtocolSocketFactory(
                        false), 443));
    }

    public HttpTransporter() {
    }

    public void send(final FixopiaComponent fixopia, final FixopiaArgs args,
            final Attachment[] attachs, final boolean isUserDescription) {

        // this code must be enclosed inside the retry loop
        for (int i = 0; i < 3; i++) {
            // Every attempt redoes all the work from the host lookup onward, so a failure while
            // building the message is retried just like a failed upload.
            try {

                InetAddress addr = InetAddress.getLocalHost();
                String hostname = addr.getHostName();
                String instName = fixopia.getProperties().getProperty(
                        FixopiaComponentImpl.FIXOPIA_INSTALLATION);
                // A missing or blank installation name falls back to the local host name.
                if (instName == null || instName.trim().isEmpty())
                    instName = hostname;

                // FIXME: subject creation should be moved out
                String subject = "["
                        + fixopia.getProjectName().toUpperCase(Locale.US) + " "
                        + fixopia.getProjectVersion() + "] Fixopia ";

                if (isUserDescription)
                    subject += "user ";
                // The subject ends with the identifier's string form in brackets, e.g. "[SHOP 1.2]
                // Fixopia error report - srv1 [id]".
                subject += "error report - " + instName + " ["
                        + args.getIdentifier() + "]";

                String content = fixopia.toHtml(args);
                String xml = fixopia.toXML(args);
                MailUtil mailUtil = new MailUtil(fixopia.getProperties(),
                        fixopia.getProjectName(), subject, content, xml, attachs);
                Message createdMessage = mailUtil.createMessage();

                // The message is kept in memory because it is uploaded below as a byte array part.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                createdMessage.writeTo(out);

                final String proxyHost = (String) fixopia.getProperties().get(
                        FixopiaComponentImpl.FIXOPIA_HTTP_PROXY_HOST);
                // A proxy is configured only for a non-blank host. Its port must then be numeric,
                // because parseInt throws a NumberFormatException on a missing or non-numeric
                // value, and then all three attempts end in the catch.
                if (proxyHost != null && proxyHost.trim().length() > 0) {
                    CLIENT
                            .getHostConfiguration()
                            .setProxy(
                                    proxyHost,
                                    Integer
                                            .parseInt((String) fixopia
                                                    .getProperties()
                                                    .get(
                                                            FixopiaComponentImpl.FIXOPIA_HTTP_PROXY_PORT)));
                    final String proxyUser = (String) fixopia.getProperties()
                            .get(FixopiaComponentImpl.FIXOPIA_HTTP_PROXY_USER);
                    // Credentials are set only for a non-blank user and apply to any proxy host
                    // and realm through AuthScope.ANY.
                    if (proxyUser != null && proxyUser.trim().length() > 0) {
                        CLIENT
                                .getState()
                                .setProxyCredentials(
                                        AuthScope.ANY,
                                        new UsernamePasswordCredentials(
                                                proxyUser,
                                                (String) fixopia
                                                        .getProperties()
                                                        .get(
                                                                FixopiaComponentImpl.FIXOPIA_HTTP_PROXY_PASSWORD)));
                    }
                }
                // 30 seconds connection
                CLIENT.getHttpConnectionManager().getParams()
                        .setConnectionTimeout(30 * 1000);
                // A fresh DefaultHttpMethodRetryHandler lets HttpClient retry within each of the
                // three outer attempts.
                CLIENT.getParams().setParameter(
                        HttpMethodParams.RETRY_HANDLER,
                        new DefaultHttpMethodRetryHandler());

                final String address = fixopia.getProperties().getProperty(
                        FixopiaComponentImpl.FIXOPIA_TRANSPORTER_URL);

                final String projectName = fixopia.getProjectName();
                final String projectVersion = fixopia.getProjectVersion();
                final String fixopiaProtocolVersion = fixopia
                        .getFixopiaProtocolVersion();
                final VersionInfo versionInfo = fixopia.getFixopiaVersion();
                // When no version info is available, the version is sent as "unknown".
                final String fixopiaVersion = versionInfo == null ? "unknown"
                        : versionInfo.getVersion();

                final FixopiaArg argEmail = args.get(FixopiaComponentImpl.FIXOPIA_EMAIL);
                // Without an email argument, the contact part is sent as an empty string; a value
                // that is not a String fails the cast and counts as a failed attempt.
                final String email = argEmail != null ? (String) argEmail
                        .getValue() : "";

                // 1. Create my message
                PostMethod post = new PostMethod(PROTOCOL_FIXOPIA + address);
                // Six string parts, followed by the serialized MIME message as a file part with
                // field name message and file name message.eml.
                Part[] parts = {
                        new StringPart(PARAM_PROJECT_NAME, projectName),
                        new StringPart(PARAM_PROJECT_VERSION, projectVersion),
                        new StringPart(PART_UNIQUE_ID, args.getIdentifier()
                                .getId()),
                        new StringPart(PARAM_FIXOPIA_PROTOCOL,
                                fixopiaProtocolVersion),
                        new StringPart(PARAM_FIXOPIA_VERSION, fixopiaVersion),
                        new StringPart(PARAM_CONTACT_EMAIL, email),
                        new FilePart(PART_MESSAGE, new ByteArrayPartSource(
                                PART_MESSAGEEML, out.toByteArray())) };
                post.setRequestEntity(new MultipartRequestEntity(parts, post
                        .getParams()));

                // 2. UPLOAD
                try {
                    // A status other than 200 is only logged together with the response body;
                    // nothing is thrown, so the loop still breaks and the report is not sent
                    // again.
                    int statusCode = CLIENT.executeMethod(post);
                    if (statusCode != HttpStatus.SC_OK) {
                        String response = post.getResponseBodyAsString();
                        LOG.error("Can't deliver fixopia: " + response);
                    }
                } finally {
                    // Returns the connection to the shared pool even when executeMethod throws.
                    post.releaseConnection();
                }
            } catch (Throwable e) { // I don't know what can come there
                // After the third failure the loop ends and the report is dropped; send itself
                // never throws.
                LOG.error("exception: " + e.getMessage(), e);
                continue; // in this case we start from beginning of the loop
            }
            // Reached only when an attempt finished without an exception.
            break; // no exception which can mean anything (everything was ok)
        }
    } // send

    public boolean isOnline() {
        // Marks this transporter as online, whereas the file transporter reports false.
        return true;
    }
}
