package cz.cymebex.fixopia.swing;

import cz.cymebex.fixopia.Attachment;
import cz.cymebex.fixopia.Fixopia;
import cz.cymebex.fixopia.FixopiaArgs;
import cz.cymebex.fixopia.FixopiaIdentifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classes for communication from GUI client.
 * It must be show before application is closed because new 
 * thread that sends e-mail is started with JDialog.
 * 
 * 
 */
public class FixopiaDialog {

    /**
     * <code>ActionListener</code> designed for kill button handling 
     */
    protected static final class ExitActionListener implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            // This ends the whole JVM from the event thread at once, and no report is sent.
            System.exit(-1);
        }
    }

    private static final Log LOG = LogFactory.getLog(FixopiaDialog.class.getName());
    private final Component parent;
    private final ErrorInfo info;
    private volatile FixopiaArgs args;
    private final Attachment[] attachments;
    
    private boolean isSendButtonVisible;
    private boolean isCloseButtonVisible;
    private boolean isKillButtonVisible;

    private String defaultReportText;
    

    /**
     * Inits Fixopia dialog
     * 
     * @param parent parent component
     * @param info {@link ErrorInfo}
     * @param attachments <code>Attachment</code> message attachments
     */
    public FixopiaDialog(Component parent, ErrorInfo info, Attachment[] attachments) {
        this.parent = parent;
        this.info = info;
        this.attachments = attachments;
        Throwable e = info.getErrorException();
        // Every constructed dialog logs the error, even if it is never shown. The info argument
        // must not be null.
        LOG.error( "Fixopia got exception: " + ( (e != null) ? e.getMessage() : "<none>"), e);
        init();
    	
    }

    /**
     * Inits Fixopia dialog. This dialog doesn't support any message attachments.
     * 
     * @param parent parent component
     * @param info {@link ErrorInfo}
     */
    public FixopiaDialog(Component parent, ErrorInfo info) {
        this.parent = parent;
        this.info = info;
        this.attachments = null;
        Throwable e = info.getErrorException();
        LOG.error("Fixopia got exception: " + ( (e != null) ? e.getMessage() : "<none>"), e);
        init();
    }

    /**
     * All three buttons start visible. Visibility setters take effect only if called before
     * showDialog.
     */
    private void init() {
        isSendButtonVisible = true;
        isKillButtonVisible = true;
        isCloseButtonVisible = true;
    }

    public Throwable getException() {
        return info.getErrorException();
    }

    public String getMessage() {
        return info.getDetailedErrorMessage();
    }

    public FixopiaArgs getArgs() {
        return args;
    }

    /**
     * Gets default error {@link FixopiaDialog} report text. Default text would 
     * fill additional comment for error of the user.
     * 
     * @return default error report text
     */
    public String getDefaultReportText() {
        return defaultReportText;
    }

    /**
     * Sets default error {@link FixopiaDialog} report text. Default text would 
     * fill additional comment for error of the user.
     * 
     * @param defaultReportText default error report text
     */
    public void setDefaultReportText(String defaultReportText) {
        this.defaultReportText = defaultReportText;
    }

    public String getText() {
        // This returns "" until a send has filled args.
        if (args == null) {
            return "";
        }
        return Fixopia.toHtml(args);
    }

    private JButton createKillButton() {
        JButton killButton = new JButton(langBtnKill);
        killButton.addActionListener(new ExitActionListener());
        return killButton;
    }

    /**
     * These are indexes into the array built by getDialogButtons. Send, when shown, is 0; Close,
     * when shown, is the last one, whichever other buttons show.
     */
    private final int optUndefined = -1;
    private final int optSend = 0;
    

    /**
     * Create array of buttons according to the boolean switches of visible 
     * buttons <code>isSendButtonVisible, isCloseButtonVisible, isKillButtonVisible</code>
     * 
     * @return Array of dialog's buttons
     */
    private Object[] getDialogButtons() {
        // Buttons are counted first and then filled in the order Send, Kill, Close. At least one
        // must stay visible, because showDialog uses buttons[0] as the initial value.
        int buttonCount = 0;
        int position = 0;

        if (isSendButtonVisible) {
            buttonCount += 1;
        }

        if (isCloseButtonVisible) {
            buttonCount += 1;
        }
        
        if (isKillButtonVisible) {
            buttonCount += 1;
        }

        Object[] buttons = new Object[buttonCount]; 
        
        if (isSendButtonVisible) {
            buttons[position] = langBtnSend;
            position += 1;
        }
        
        if (isKillButtonVisible) {            
            // Kill is a real JButton with its own listener. The other entries are String captions
            // that JOptionPane turns into buttons whose press sets the pane value.
            buttons[position] = createKillButton();
            position += 1;
        }
        
        if (isCloseButtonVisible) {
            buttons[position] = langBtnClose;
            position += 1;
        }     
        
        return buttons;
    }

    
    public void send(String email, String text) {
        // One identifier is shared by the mail and by args, so the report and the prepared map
        // refer to the same error.
        FixopiaIdentifier identifier = Fixopia.generateIdentifier(); 
        Fixopia.sendErrorMail(identifier, info.getErrorException(), info.getBasicErrorMessage() + 
                " " + info.getDetailedErrorMessage(), email, text, true, false, attachments);
        args = Fixopia.prepareErrorMap(identifier, info.getErrorException(), text, email, true);        
    }

    public void showDialog() {
        showDialog(true);
    }

    /**
     * @param sendAsync If true then Fixopia uses parallel email sending
     */
    public void showDialog(boolean sendAsync) {

        // Dialog buttons count. It depends on counts of allowed dialog buttons.
        final Object []buttons = getDialogButtons();

        // Prepare optionnal panel, which user fills in
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        
            // Information pane
            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new BorderLayout());
            labelPanel.setBorder(new EmptyBorder(15,0,0,0));
            
            // Specification pane
            JPanel headerPanel = new JPanel();
            headerPanel.setLayout(new BorderLayout());
            headerPanel.add(new JLabel(langEmail), BorderLayout.PAGE_START);
            
            final JPanel emailRow = new JPanel();
            emailRow.setLayout(new BoxLayout(emailRow, BoxLayout.X_AXIS));
            final JTextField emailText = new JTextField();
            emailRow.add(emailText);
            headerPanel.add(emailRow, BorderLayout.CENTER);
            
            JLabel textAreaInfo = new JLabel(langUserDescription);
            textAreaInfo.setBorder(new EmptyBorder(15,0,0,0));
            headerPanel.add(textAreaInfo, BorderLayout.PAGE_END);                            
    
            JPanel contentHeader = new JPanel();
            contentHeader.setLayout(new BoxLayout(contentHeader, BoxLayout.Y_AXIS));
            contentHeader.add(labelPanel);
            contentHeader.add(headerPanel);
            contentHeader.setBackground(Color.CYAN);
        contentPane.add(contentHeader, BorderLayout.PAGE_START);
            

        final JTextArea textArea = new JTextArea();        
        JScrollPane pane = new JScrollPane(textArea);
        
        // Fill in previous user's e.g. cached report
        if ((defaultReportText != null) && (defaultReportText.length() > 0)){
            textArea.setText(defaultReportText);
        }
        
        // The height is fixed at 100 px and the width follows the text area.
        pane.setPreferredSize(new Dimension(textArea.getPreferredSize().width, 100));        
        contentPane.add(pane, BorderLayout.CENTER);                    

        // Description and contentPane are displayed as one message 
        Object []messages = {langDescription, contentPane};

        // Create and set up optionPane options: the pane and buttons
        final JOptionPane optionPane = new JOptionPane(messages, JOptionPane.ERROR_MESSAGE,
                                        JOptionPane.YES_NO_OPTION, null, buttons, buttons[0]);

        final JDialog dialog = optionPane.createDialog(parent, langTitle);

        dialog.setContentPane(optionPane);            
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    
        // Replace the default property change listeners of the option pane
        PropertyChangeListener[] propertyChangeListeners = optionPane.getPropertyChangeListeners();
        // This removes every listener, including the one createDialog installs that hides the
        // dialog on any button press. Without this, a failed validation could not keep the dialog
        // open.
        for (PropertyChangeListener pcl : propertyChangeListeners) {
            optionPane.removePropertyChangeListener(pcl);
        }
        
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
    
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();
    
                // Check for button push
                if ((e.getSource() == optionPane) && ("value".equals(prop))) {
                    Object value = optionPane.getValue();
    
                    // A result of -1 or the Kill index falls through to the final else and leaves
                    // the dialog open.
                    int opt = transformOptionValue(buttons, value);
    
                    boolean close = false;
    
                    if (isCloseButtonVisible && opt == buttons.length - 1) {
                        close = true;
                    } else if (optSend == opt) {
    
                        close = validateUserInput(emailText.getText(), textArea.getText());                                
                    } else {
                        return;
                    }
    
                    if (close) {
                        // If validated then quit
                        dialog.dispose();
                    } else {
                        // If not validated then just reset the value
                        optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                    }
    
                } else {
                    return;
                }
            }
        });
    
        // pack() uses this preferred size of 1000 by 300.
        dialog.setPreferredSize(new Dimension(1000, 300));
        dialog.pack();
        
        // The dialog from createDialog is modal, so this blocks until it is disposed. The value is
        // read only after that.
        dialog.setVisible(true);
        int n = transformOptionValue(buttons, optionPane.getValue());
    
        // The visibility check is needed because index 0 is another button when Send is hidden.
        // The Kill button is a component and never becomes the value, so it cannot reach here.
        if ((n == optSend) && isSendButtonVisible) {
            final String text = textArea.getText().trim();
            final String email = emailText.getText().trim();
    
            // In async mode the background thread sets args only when send finishes, so getText
            // may still return "" right after this method returns.
            if (sendAsync) {
                new Thread(new Runnable() {
                            public void run() {
                                send(email, text);                                                                    
                            }
                        }).start();
            } else {
                send(email, text);
            }
        }


    }

    /**
     * Validates input from user. A filled in e-mail requires a non-empty 
     * description.
     * 
     * @param email
     * @param description
     * @return
     */
    private boolean validateUserInput(String email, String description) {
        // An empty e-mail is accepted with any description. A filled e-mail needs non-blank text,
        // and both are trimmed as in showDialog.
        if ((description.trim().length() == 0) && (email.trim().length() > 0)) {
            JOptionPane.showMessageDialog(parent, langUserDescValidity);
            return false;
        } 
        
        return true;
    }

    /**
     * Matches by equals, so String captions compare by content. It returns -1 when nothing
     * matches, such as for a null value from closing the window. If two captions are equal, the
     * later index wins.
     */
    private int transformOptionValue(Object[] buttons, Object value) {
        int val = optUndefined;
        for(int i = 0; i < buttons.length; i++) {
            Object button = buttons[i];
            if(button.equals(value)) {
                val = i;
            }
        }
        return val;
    }

    // Localization members
    private String langTitle = getLocalizationStr("title");
    /**
     * Field initializers run before the constructor body, so the default Locale must be set before
     * construction.
     */
    private String langDescription = getLocalizationStr("description");
    private String langUserDescription = getLocalizationStr("userDescription");
    private String langUserDescValidity = getLocalizationStr("userDescriptionValidity");
    private String langEmail = getLocalizationStr("email");
    
    private String langBtnSend = getLocalizationStr("btSend");
    private String langBtnClose = getLocalizationStr("btClose");
    private String langBtnKill = getLocalizationStr("btKill");
    
    /**
     * The bundle is named by the language code, for example "cs". If it is absent, "en" is used,
     * and if that is missing too, the exception escapes the constructor.
     */
    private ResourceBundle getBundle() {
        ResourceBundle resourceBundle = null;
        String localeCode = Locale.getDefault().getLanguage();
        try {
            resourceBundle = ResourceBundle.getBundle(localeCode, Locale.getDefault());
        } catch (MissingResourceException ex) {
            resourceBundle = ResourceBundle.getBundle("en");
        }
        return resourceBundle;
    }

    /**
     * The bundle is looked up anew for each key. A missing key gives "#" + key, for example
     * "#title".
     */
    private String getLocalizationStr(String key) {
        ResourceBundle resourceBundle = getBundle();
        try {
        return resourceBundle.getString(key);
        } catch (MissingResourceException ex) {
            return "#"+key;
        }
    }
    
    public void setTitle(String title) {
        this.langTitle = title;
    }
    
    public void setDescription(String description) {
        this.langDescription = description;
    }

    public void setUserDescription(String userDescription) {
        this.langUserDescription = userDescription;
    }

    public void setSendButtonCaption(String caption) {
        this.langBtnSend = caption;
    }

    public void setCloseButtonCaption(String caption) {
        this.langBtnClose = caption;
    }

    public void setKillButtonCaption(String caption) {
        this.langBtnKill = caption;
    }
    
    /**
     * Makes sending button visible/invisible.
     * 
     * @param visible new button visibility
     */
    public void setButtonSendVisible(boolean visible) {
        isSendButtonVisible = visible;
    }

    /**
     * Makes closing button visible/invisible
     * 
     * @param visible new button visibility
     */
    public void setButtonCloseVisible(boolean visible) {
        isCloseButtonVisible = visible;
    }

    /**
     * Makes application termination button visible/invisible
     * 
     * @param visible new button visibility
     */
    public void setButtonKillVisible(boolean visible) {
        isKillButtonVisible = visible;
    }

    public static void main(String[] args) {

        // Schedule a job for the event dispatching thread:
        // creating and showing this application's GUI.
        EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        Exception e;
                        try {
                            // Throwing and catching gives the demo exception a real stack trace.
                            throw new IllegalArgumentException("Kde nic neni ani smrt nebere");
                        } catch (Exception x) {
                            e = x;
                        }

                        String basicErrorMessage = "V aplikaci se vyskytla chyba. Klepnutím na tlačítko Odeslat informaci o chybě \npošlete informaci o ní  vývojářům.";
                        String detailedErrorMessage = "V aplikaci se vyskytla chyba. Klepnutím na tlačítko Odeslat informaci o chybě \npošlete informaci o ní vývojářům.";

                        // This is set before the dialog is created because its captions are
                        // resolved during construction.
                        Locale.setDefault(new Locale("cs", "CZ"));

                        ErrorInfo info = new ErrorInfo(basicErrorMessage, detailedErrorMessage, e);

                        FixopiaDialog dialog = new FixopiaDialog(null, info);
                        dialog.showDialog();
                    }
                });
    }
}
