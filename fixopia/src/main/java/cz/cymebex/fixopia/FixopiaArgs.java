package cz.cymebex.fixopia;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Structure for holding arguments for transportation by data. This structure is simply based on
 * {@link java.util.Map}.
 */
public class FixopiaArgs {

    /**
     * Ordered Map of arguments.
     */
    private Map<String, FixopiaArg> args = new LinkedHashMap<String, FixopiaArg>();
    /**
     * Throwable for finding out the cause.
     */
    private Throwable throwable;
    /**
     * Identifier of report.
     */
    private FixopiaIdentifier identifier;

    /**
     * Get argument with given <code>name</code>.
     *
     * @param name with which is argument seeked.
     * @return {@link FixopiaArg} with given <code>name</code> or <code>null</code>.
     */
    public FixopiaArg get( final String name ) {
        // Returns null when no argument has this name.
        return args.get( name );
    }

    /**
     * Add {@link FixopiaArg} and thus put new argument to report.
     * @param arg {@link FixopiaArg} to add.
     */
    public void add( final FixopiaArg arg ) {
        // Keyed by name, so adding a name already present replaces the earlier argument. The
        // replacement keeps the original position, because re-inserting into a LinkedHashMap does
        // not change its insertion order.
        args.put( arg.getName(), arg );
    }

    /**
     * Get all arguments from this structure.
     * @return list containing all arguments.
     */
    public Collection<FixopiaArg> getList() {
        // A live view in insertion order. Later adds appear in it, and removing through it removes
        // the argument from this structure.
        return args.values();
    }

    /**
     * Error which caused the error.
     * @return {@link Throwable} with trouble details.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Identification for service to identify error.
     * @return {@link FixopiaIdentifier} containing error identification.
     */
    public FixopiaIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Create new {@link FixopiaArgs} with given {@link FixopiaIdentifier} and {@link Throwable}.
     * @param identifier which brings info about time when reporr happened and how to find it.
     * @param throwable which brings info about error reason.
     */
    public FixopiaArgs(final FixopiaIdentifier identifier, final Throwable throwable) {
        // Both values are stored as given and may be null.
        this.throwable = throwable;
        this.identifier = identifier;
    }
}
