import cz.cymebex.fixopia.Fixopia;

/**
 * Reports a caught exception the way an application does. Fixopia reads its settings from
 * fixopia.properties on the classpath or from the file named by -Dfixopia.cfg.
 */
public class ReportExample {

    public static void main(final String[] args) {
        try {
            Integer.parseInt(args.length > 0 ? args[0] : "forty-two");
        } catch (final NumberFormatException e) {
            Fixopia.sendErrorMail(e, "Reading the answer");
        }
    }
}
