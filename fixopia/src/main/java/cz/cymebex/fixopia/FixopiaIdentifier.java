package cz.cymebex.fixopia;

/**
 * Identifier of one report, which may be used for tracking it.
 */
public class FixopiaIdentifier {

    /** Text of the identifier. */
    private final String id;

    /**
     * Create identifier from its text.
     *
     * @param id text of the identifier.
     */
    public FixopiaIdentifier(final String id) {
        this.id = id;
    }

    /**
     * @return text of the identifier.
     */
    public String getId() {
        return id;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Mail subjects end with "[" + identifier + "]", so this gives the bare id.
        return id;
    }
}
