package cz.cymebex.fixopia;

/**
 * Structure for holding data in report. Get or Set this object by {@link FixopiaArgs} methods.
 */
public class FixopiaArg {

    /**
     * A rendering hint for the argument's name; renderers may ignore it.
     */
    public enum Style { H1, H2, H3, H4, STRONG, TT, NORMAL };

    /** Name of argument. */
    private String name;
    /** Description of argument, usualy for documentation. */
    private String description;
    /** Suggestion for style of argument holding (can be ignored). */
    private Style style;
    /** Switch for including to report. */
    private boolean show;
    /** Value of argument. */
    private Object value;
    /** Switch for showing technical details. */
    private boolean technical;

    /**
     * @return {@link String} name of argument.
     */
    public String getName() {
        return name;
    }

    /**
     * @return <code>true<code> when this argument shall be included to report.
     */
    public boolean isShow() {
        return show;
    }

    /**
     * @return {@link Object} object representing true value of argument.
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return description of argument or <code>null</code> when absent.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns {@link Style} which should be used for argument's name. For more info see {@link Style}.
     *
     * @return {@link Style} which should be used.
     */
    public Style getStyle() {
        return style;
    }

    /**
     * Create new argument with given <code>name</code> and <code>value</code>. Created argument is not included to report
     * , default {@link Style} is set to {@link Style#NORMAL} and there is no description.
     *
     * @param name        of new argument.
     * @param value       of new argument.
     * @param technicalOnly technicall details are only for technicall people.
     */
    public FixopiaArg(final String name, final Object value, final boolean technicalOnly) {

        this.name = name;
        this.value = value;
        // Created hidden: it is not included in the report until setShow(true) is called.
        show = false;
        style = Style.NORMAL;
        technical = technicalOnly;
    }

    /**
     * Create new argument with given <code>name</code>, <code>descripion</code> and <code>value</code> and
     * {@link Style} and including to report.
     *
     * @param name          of new argument.
     * @param style         of new argument for report.
     * @param description   of new argument.
     * @param value         of new argument.
     * @param technicalOnly technicall details are only for technicall people.
     */
    public FixopiaArg(final String name, final Style style, final String description,
            final Object value, final boolean technicalOnly) {

        this.name = name;
        this.value = value;
        this.description = description;
        // Both constructors that take a description create a shown argument.
        show = true;
        this.style = style;
        technical = technicalOnly;
    }

    /**
     * Create new argument with given <code>name</code>, <code>descripion</code> and <code>value</code> and
     * including to report.
     *
     * @param name          of new argument.
     * @param description   of new argument.
     * @param value         of new argument.
     * @param technicalOnly technicall details are only for technicall people.
     */
    public FixopiaArg(final String name, final String description, final Object value, final boolean technicalOnly) {

        this.name = name;
        this.value = value;
        this.description = description;
        show = true;
        style = Style.NORMAL;
        technical = technicalOnly;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {

        // Equality and hashCode use the name only, so two arguments with the same name and
        // different values are equal. This matches FixopiaArgs keying by name. The name must be
        // non-null here. Objects that are not a FixopiaArg fall back to identity.
        if (obj instanceof FixopiaArg) {
            final FixopiaArg a = (FixopiaArg)obj;
            return name.equals(a.getName());
        }
        return super.equals(obj);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {

        return name.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {

        // For example, name "count" and value 3 give "count: 3". A null value prints as "null".
        return name + ": " + value;
    }

    /**
     * Is this information important only for technicall people?
     * @return true if it is technical, otherwise false.
     */
    public boolean isTechnical() {
        return technical;
    }

    /**
     * Set value for technical details.
     * @param technical true value if informations are possible only for technicall people.
     */
    public void setTechnical(boolean technical) {
        this.technical = technical;
    }

    /**
     * Setter for showing value.
     * @param show when true, value will be shown, otherwise not.
     */
    public void setShow(boolean show) {
        this.show = show;
    }

}
