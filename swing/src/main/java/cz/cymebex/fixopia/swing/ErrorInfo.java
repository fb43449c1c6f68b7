package cz.cymebex.fixopia.swing;

/**
 * Structure that contains information about error exception, detailed error
 * message and basic error message.
 */
public class ErrorInfo {

    /**
     * Both the constructor and the setter can replace this, and the dialog reads it again when it
     * sends.
     */
    private Throwable errorException;

    /**
     * The basic and detailed messages are joined with a space for the mailed report, so a null
     * here shows up there as the text "null".
     */
    private String detailedErrorMessage;
    private String  basicErrorMessage;

    public ErrorInfo(String basicErrorMessage, String detailedErrorMessage,
            Throwable e) {
        this.basicErrorMessage = basicErrorMessage;
        this.detailedErrorMessage = detailedErrorMessage;
        this.errorException = e;
    }

    /**
     * Get real exception that has been thrown.
     * 
     * @return
     */
    public Throwable getErrorException() {
        return errorException;
    }

    /**
     * Set real exception that has been thrown.
     * 
     * @param errorException
     */
    public void setErrorException(Throwable errorException) {
        this.errorException = errorException;
    }

    /**
     * Get detailed error message or it could be called message for developers.
     * 
     * @return
     */
    public String getDetailedErrorMessage() {
        return detailedErrorMessage;
    }

    /**
     * Set detailed error message or it could be called message for developers.
     * 
     * @param detailedErrorMessage
     */
    public void setDetailedErrorMessage(String detailedErrorMessage) {
        this.detailedErrorMessage = detailedErrorMessage;
    }

    /**
     * Get basic error message or it could be called message for users.
     * 
     * @return
     */
    public String getBasicErrorMessage() {
        return basicErrorMessage;
    }

    /**
     * Set basic error message or it could be called message for users.
     * 
     * @param basicErrorMessage
     */
    public void setBasicErrorMessage(String basicErrorMessage) {
        this.basicErrorMessage = basicErrorMessage;
    }

}
