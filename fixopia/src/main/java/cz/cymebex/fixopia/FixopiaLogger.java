package cz.cymebex.fixopia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handling of occurence of unexpected behavior according to set position in
 * the hierarchy of loggers. For detailed description of logger hierarchy,
 * see {@link org.apache.log4j.Category}.
 */
public final class FixopiaLogger {

    /**
     * Traces this class's own calls. Whether reports are actually sent is decided by
     * categoryLogger.
     */
    private static final Log LOG = LogFactory.getLog( FixopiaLogger.class.getName() );
    private final String category;
    private final Log categoryLogger;

    /** Use default category name according to class when not specified. */
    public static final String CATEGORY_PREFIX = "fixopia.";

    /** Cache of created loggers by category name. */
    private static Map<String, FixopiaLogger> loggers = new HashMap<String, FixopiaLogger>();

    /**
     * Return default category prefix. Ideal way is to change this value in case
     * of collision with another debugger.
     *
     * @return default category prefix used for debugging.
     */
    public static String getDefaultCategoryPrefix() {
        return CATEGORY_PREFIX;
    }

    /**
     * Produces {@link FixopiaLogger} with specified name.
     *
     * @param clazz causing loglevel hierarchy.
     * @return New {@link FixopiaLogger}.
     */
    public static synchronized FixopiaLogger getFixopia( final Class<? extends Object> clazz ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "getFixopia(" + clazz + ")" );
        }
        // For example, class com.example.Foo maps to category "fixopia.com.example.Foo". Its level
        // is then set apart from the class's ordinary logger name.
        final String name = CATEGORY_PREFIX + clazz.getName();

        FixopiaLogger ret;
        // Returns the cached instance, so each category name maps to a single FixopiaLogger.
        if ( (ret=loggers.get( name )) == null ) {
            ret = new FixopiaLogger( name );
            loggers.put( name, ret );
        }

        return ret;
    }

    /**
     * Produces {@link FixopiaLogger} with specified category.
     *
     * @param category causing loglevel hierarchy.
     * @return New {@link FixopiaLogger}.
     */
    public static synchronized FixopiaLogger getFixopia( final String category ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "getFixopia(" + category + ")" );
        }
        FixopiaLogger ret;
        // The key is the category exactly as given. getFixopia("fixopia.com.example.Foo")
        // therefore returns the same instance as getFixopia(com.example.Foo.class).
        if ( (ret=loggers.get( category )) == null ) {
            ret = new FixopiaLogger( category );
            loggers.put( category, ret );
        }
        return ret;
    }

    /**
     * Produces {@link FixopiaLogger} with specified name.
     *
     * @param clazz causing loglevel hierarchy.
     * @return New {@link FixopiaLogger}.
     */
    public static FixopiaLogger getLogger( final Class<? extends Object> clazz ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "getLogger(" + clazz + ")" );
        }
        return getFixopia( clazz );
    }

    /**
     * Produces {@link FixopiaLogger} with specified category.
     *
     * @param category causing loglevel hierarchy.
     * @return New {@link FixopiaLogger}.
     */
    public static FixopiaLogger getLogger( final String category ){
        if (LOG.isTraceEnabled()) {
            LOG.trace( "getLogger(" + category + ")" );
        }
        return getFixopia( category );
    }

    /**
     * Create on developer's request non-reinitializable logger.
     *
     * @param categoryName hierarchically set string with name of category.
     */
    private FixopiaLogger( final String categoryName ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "FixopiaLogger(" + categoryName + ")" );
        }
        category = categoryName;
        // The logging level of this category decides whether debug and error reports are mailed.
        categoryLogger = LogFactory.getLog( categoryName );
    }

    /**
     * Mail debug message created from given message.
     *
     * @param message message to send.
     *
     * @return {@link FixopiaIdentifier} of this report.
     */
    public FixopiaIdentifier debug( final String message ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "debug(" + message + ")" );
        }
        // The cast passes a null array, not an array holding one null.
        return debug( message, (Object[])null );
    }

    /**
     * Create debug mail with given format message and arguments.
     * @param msg    we are formatting.
     * @param msgArgs informations tied on the message.
     *
     * @return {@link FixopiaIdentifier} of this report.
     */
    public FixopiaIdentifier debug( final String msg, final Object... msgArgs ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "debug(" + msg + "," + Arrays.toString( msgArgs ) + ")" );
        }
        // A new identifier is generated on every call, even when debug is disabled for this
        // category, because the level check happens only in the three-argument debug. The returned
        // identifier is built from the generated one's id.
        final FixopiaIdentifier id = new FixopiaIdentifier(Fixopia.generateIdentifier().getId());
        this.debug( id, msg, msgArgs );
        return id;
    }


    /**
     * Replace likewise called method in {@link Fixopia} class and prevent
     * duplicity and unified category writing. Method sends the message when
     * debug is enabled for this category.
     *
     * @param fi      identifier of this report.
     * @param msg     text to be sent.
     * @param msgArgs arguments used in text formatting.
     */
    public void debug( final FixopiaIdentifier fi, final String msg, final Object... msgArgs ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "debug(" + fi + "," + msg + "," + Arrays.toString( msgArgs ) + ")" );
        }
        // When debug is disabled for this category, nothing is mailed and the call returns
        // silently.
        if ( !categoryLogger.isDebugEnabled() ) {
            return;
        }
        // Fixopia.sendDebugMail catches and logs every failure, so this call never throws.
        Fixopia.sendDebugMail(fi, msg, msgArgs);
    }

    /**
     * Mail error report created from given message.
     *
     * @param message message to send.
     *
     * @return {@link FixopiaIdentifier} of this report.
     */
    public FixopiaIdentifier error( final String message ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "error(" + message + ")" );
        }
        return this.error( message, null );
    }

    /**
     * Mail error report created from given message and exception.
     *
     * @param throwable cause of the error.
     * @param msg message to send.
     *
     * @return {@link FixopiaIdentifier} of this report.
     */
    public FixopiaIdentifier error( final String msg, final Throwable throwable ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "error(" + msg + "," + throwable + ")" );
        }
        // As in debug, the identifier is generated and returned even when error is disabled and
        // nothing is sent.
        final FixopiaIdentifier id = new FixopiaIdentifier(Fixopia.generateIdentifier().getId());
        this.error( id, msg, throwable );
        return id;
    }

    /**
     * Send error report with given message when error is enabled for this category.
     *
     * @param fi identifier of this error
     * @param msg text to be included to report.
     */
    public void error( final FixopiaIdentifier fi, final String msg ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "error(" + fi + "," + msg + ")" );
        }
        // Passing null as the throwable produces a message-only report.
        this.error( fi, msg, null );
    }

    /**
     * Send error report with given message and cause when error is enabled for this category.
     *
     * @param fi identifier of this error
     * @param msg text to be included to report.
     * @param throwable that caused trouble.
     */
    public void error( final FixopiaIdentifier fi, final String msg, final Throwable throwable ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "error(" + fi + "," + msg + "," + throwable + ")" );
        }
        // When error is disabled for this category, no report is sent.
        if ( !categoryLogger.isErrorEnabled() ) {
            return;
        }
        // This overload sends with userConfirmed false. A null identifier is generated inside the
        // delegated call.
        Fixopia.sendErrorMail(fi, throwable, msg);
    }

    /**
     * Is debug logging enabled?
     *
     * @return <code>true</code> if debug logging is enabled, otherwise <code>false</code>.
     */
    public boolean isDebudEnabled() {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "isDebudEnabled()" );
        }
        return categoryLogger.isDebugEnabled();
    }

    /**
     * Is error logging enabled?
     *
     * @return <code>true</code> if error logging is enabled, otherwise <code>false</code>.
     */
    public boolean isErrorEnabled() {
        if (LOG.isTraceEnabled()) {
            LOG.trace( "isErrorEnabled()" );
        }
        return categoryLogger.isErrorEnabled();
    }

    /**
     * Send debug mail to configured debug mail address(es).
     *
     * @param msg message to be included in debug mail report which will be not sent in case there are no
     *            debug debugAddresses configured.
     * @param args arguments used in producing debug mail report text.
     *
     * @deprecated use {@link #debug(String, Object...)}
     */
    @Deprecated
    public void sendDebugMail( final String msg, final Object... args ) {
        // Logged at debug level, unlike the trace-level logging in the other methods of this
        // class.
        if (LOG.isDebugEnabled()) {
            LOG.debug( "sendDebugMail(" + msg + "," + Arrays.toString( args ) + ")" );
        }
        debug( msg, args );
    }

    /**
     * Don't send error mail without used logger.
     *
     * @param throwable that causes error report.
     *
     * @deprecated use {@link #error(String, Throwable)}
     */
    @Deprecated
    public void sendErrorMail( final Throwable throwable ) {
        // The report message is taken from the throwable, so the throwable must not be null.
        error( throwable.getMessage(), throwable );
    }

    /**
     * Don't send error mail without used logger.
     *
     * @param throwable that causes error report.
     * @param message of this report.
     *
     * @deprecated use {@link #error(String, Throwable)}
     */
    @Deprecated
    public void sendErrorMail( final Throwable throwable, final String message ) {
        error( message, throwable );
    }
}
