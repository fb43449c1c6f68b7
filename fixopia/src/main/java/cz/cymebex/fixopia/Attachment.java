package cz.cymebex.fixopia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Attachment used to send with error report.
 */
public interface Attachment {

    /**
     * Get name of the attachment.
     *
     * @return Name of the attachment, used as file name.
     */
    String getName();

    /**
     * Get proper MIME type of attachment or <code>null</code> when attachment type is unknown.
     * <p>
     * Examples: "text/plain", "text/html", "image/jpeg", "image/png". See http://www.iana.org/assignments/media-types/.
     * </p>
     *
     * @return MIME type or <code>null</code>.
     */
    String getContentType();

    /**
     * Get {@link InputStream} for attachment's data.
     *
     * @return The input stream.
     * @throws IOException When there is a problem to get input stream.
     */
    InputStream getInputStream() throws IOException;
}
