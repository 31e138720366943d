/*
 * Lets the user edit the card reader's connector settings: a checkbox, text and password fields,
 * two file rows with load and clear buttons, and save and cancel buttons, all placed at fixed
 * pixel positions. The constructor fills the widgets from the CardReader returned by the config
 * store and keeps the two file contents in byte-array fields. The buttons and the checkbox all
 * feed one ActionDispatcher, which routes each event by its source to save, cancel, load, clear or
 * the enable toggle. Nothing reaches the CardReader until save, which first checks that the client
 * key opens with the entered password, then writes the values, saves the config and calls onDone.
 */
package seltato;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ConnectorSettingsPanel extends JPanel
{
    /**
     * Its state decides whether the fields and file buttons below can be edited; the initial state
     * comes from the stored connector setting.
     */
    private JCheckBox useConnectorCheck = new JCheckBox();
    private FormLabel connectorUrlLabel = new FormLabel();
    private JTextField connectorUrlField = new JTextField();
    private FormLabel mandantLabel = new FormLabel();
    private JTextField mandantField = new JTextField();
    private FormLabel userIdLabel = new FormLabel();
    private JTextField userIdField = new JTextField();
    private FormLabel workplaceLabel = new FormLabel();
    private JTextField workplaceField = new JTextField();
    private FormLabel clientSystemLabel = new FormLabel();
    private JTextField clientSystemField = new JTextField();
    private FormLabel basicAuthUserLabel = new FormLabel();
    private JTextField basicAuthUserField = new JTextField();
    private FormLabel basicAuthPasswordLabel = new FormLabel();
    private JPasswordField basicAuthPasswordField = new JPasswordField();
    private FormLabel tlsCertLabel = new FormLabel();
    private FormLabel tlsCertStatus = new FormLabel();
    /**
     * The four file buttons created here are replaced by factory-made buttons in the constructor
     * before any of them is added to the panel.
     */
    private ButtonComponent tlsCertLoadButton = new ButtonComponent();
    private ButtonComponent tlsCertClearButton = new ButtonComponent();
    private FormLabel clientAuthKeyLabel = new FormLabel();
    private FormLabel clientAuthStatus = new FormLabel();
    private ButtonComponent clientAuthLoadButton = new ButtonComponent();
    private ButtonComponent clientAuthClearButton = new ButtonComponent();
    private FormLabel clientAuthPasswordLabel = new FormLabel();
    private JPasswordField clientAuthPasswordField = new JPasswordField();
    private ButtonComponent cancelButton;
    private ButtonComponent saveButton;
    /**
     * Pending bytes of the connector's TLS server certificate, or null, which the status shows as
     * any certificate accepted. Set from the CardReader in the constructor, changed by the load
     * and clear handlers and copied back on save.
     */
    private byte[] tlsCertBytes;
    /**
     * Pending bytes of the PKCS#12 key file for TLS client authentication, or null. Besides load
     * and clear, a failed readClientAuthExpiry also sets it to null.
     */
    private byte[] clientAuthKeyBytes;
    /**
     * Supplies the component and dialog factories, the file chooser and the parent window for
     * message dialogs.
     */
    private BaseAuthenticator appContext;
    /**
     * Source of the CardReader that the constructor reads and save writes, and of saveConfig.
     */
    private SeltaToListener configStore;
    /**
     * Told through onDone after a successful save or a cancel.
     */
    private SettingsListener listener;


    /**
     * Builds the widgets, then loads the current values; isForm decides whether the cancel button
     * is shown, formLabelFont styles labels and fields, and buttonFont styles only save and
     * cancel. Reading the stored key can already show an error dialog while the panel is being
     * built.
     */
    public ConnectorSettingsPanel(SettingsListener listener, BaseAuthenticator appContext, SeltaToListener configStore, Font formLabelFont, Font buttonFont, boolean isForm)
    {
        this.listener = listener;
        this.configStore = configStore;
        this.appContext = appContext;
        Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        // The factory must be a ComponentFactory; any other type fails this cast with
        // ClassCastException.
        ComponentFactory factory = (ComponentFactory) appContext.getComponentFactory();
        cancelButton = factory.createButton("gfx/bAbbrOff.gif", "gfx/bAbbrOn.gif", Messages.get(91000000), 71);
        saveButton = factory.createButton(Messages.get(91000009), 71);
        tlsCertLoadButton = factory.createButton(Messages.get(92000805), 70);
        tlsCertClearButton = factory.createButton("Löschen", 70);
        clientAuthLoadButton = factory.createButton(Messages.get(92000805), 70);
        clientAuthClearButton = factory.createButton("Löschen", 70);

        // With no layout manager each child keeps the bounds set here; the buttons get only a
        // location and keep the size the factory gave them.
        this.setLayout(null);
        this.setSize(550, 457);

        // Variablen, die die Koordinaten der einzelnen Komponenten angeben
        int xpos = 0, ypos = 40;
        // Rows start at y 40 and advance by labelHeight plus yDelta, 30 pixels: the checkbox at
        // 40, the URL at 70, on to the client key password at 340. Fields start at x 205 (xDelta
        // plus labelTextXDisp) and span 320, ending at 525 inside the 550 wide panel.
        int xDelta = 200;
        int labelTextXDisp = 5;
        int fieldWidth = 320;
        // Width of the status labels in the two file rows, leaving room for their two buttons.
        int tlsFieldWidth = 165;
        int labelHeight = 20;
        int yDelta = 10;

        useConnectorCheck.setBounds(xpos, ypos, 540, labelHeight);
        useConnectorCheck.setText("Konnektor (gematik) zum Kartenleser-Zugriff verwenden");
        add(useConnectorCheck);

        // nächste Koordinaten
        ypos += labelHeight + yDelta;

        connectorUrlLabel.setFont(formLabelFont);
        connectorUrlLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        connectorUrlLabel.setText("Connector URL");
        add(connectorUrlLabel);

        connectorUrlField.setFont(formLabelFont);
        connectorUrlField.setBounds(xpos + xDelta + labelTextXDisp, ypos, fieldWidth, labelHeight);
        add(connectorUrlField);

        ypos += labelHeight + yDelta;

        mandantLabel.setFont(formLabelFont);
        mandantLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        mandantLabel.setText("Mandant ID");
        add(mandantLabel);

        this.mandantField.setFont(formLabelFont);
        this.mandantField.setBounds(xpos + xDelta + labelTextXDisp, ypos, fieldWidth, labelHeight);
        add(mandantField);

        ypos += labelHeight + yDelta;

        userIdLabel.setFont(formLabelFont);
        userIdLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        userIdLabel.setText("User ID");
        add(userIdLabel);

        userIdField.setFont(formLabelFont);
        userIdField.setBounds(xpos + xDelta + labelTextXDisp, ypos, fieldWidth, labelHeight);
        add(userIdField);

        ypos += labelHeight + yDelta;

        workplaceLabel.setFont(formLabelFont);
        workplaceLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        workplaceLabel.setText("Workplace ID");
        add(workplaceLabel);

        this.workplaceField.setFont(formLabelFont);
        this.workplaceField.setBounds(xpos + xDelta + labelTextXDisp, ypos, fieldWidth, labelHeight);
        add(workplaceField);

        ypos += labelHeight + yDelta;

        clientSystemLabel.setFont(formLabelFont);
        clientSystemLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        clientSystemLabel.setText("Client system ID");
        add( clientSystemLabel);

        clientSystemField.setFont(formLabelFont);
        clientSystemField.setBounds(xpos + xDelta + labelTextXDisp, ypos, fieldWidth, labelHeight);
        add(clientSystemField);

        ypos += labelHeight + yDelta;

        basicAuthUserLabel.setFont(formLabelFont);
        basicAuthUserLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        basicAuthUserLabel.setText("Benutzer für HTTP-Basic-Auth.");
        add(basicAuthUserLabel);

        basicAuthUserField.setFont(formLabelFont);
        basicAuthUserField.setBounds(xpos + xDelta + labelTextXDisp, ypos, fieldWidth, labelHeight);
        add(basicAuthUserField);

        ypos += labelHeight + yDelta;

        basicAuthPasswordLabel.setFont(formLabelFont);
        basicAuthPasswordLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        basicAuthPasswordLabel.setText("Passwort für HTTP-Basic-Auth.");
        add(basicAuthPasswordLabel);

        this.basicAuthPasswordField.setFont(formLabelFont);
        this.basicAuthPasswordField.setBounds(xpos + xDelta + labelTextXDisp, ypos, fieldWidth, labelHeight);
        add(basicAuthPasswordField);

        ypos += labelHeight + yDelta;

        tlsCertLabel.setFont(formLabelFont);
        tlsCertLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        tlsCertLabel.setText("Konnektor TLS-Zertifikat");
        add(tlsCertLabel);

        tlsCertStatus.setFont(formLabelFont);
        tlsCertStatus.setBounds(xpos + xDelta + labelTextXDisp, ypos, tlsFieldWidth, labelHeight);
        add(tlsCertStatus);

        tlsCertClearButton.setCursor(handCursor);
        // The clear button sits right of the status label: 200 + 5 + 165 + 5 puts it at x 375.
        tlsCertClearButton.setLocation(xpos + xDelta + labelTextXDisp + tlsFieldWidth + labelTextXDisp, ypos);
        add(tlsCertClearButton);

        tlsCertLoadButton.setCursor(handCursor);
        // The load button follows at 375 plus the clear button's width plus 5, so the clear button
        // must already have its size when this runs.
        tlsCertLoadButton.setLocation(xpos + xDelta + labelTextXDisp + tlsFieldWidth + labelTextXDisp +tlsCertClearButton.getWidth() + labelTextXDisp, ypos);
        add(tlsCertLoadButton);

        ypos += labelHeight + yDelta;

        clientAuthKeyLabel.setFont(formLabelFont);
        clientAuthKeyLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        clientAuthKeyLabel.setText("TLS-Client-Auth.-Schlüssel");
        add(clientAuthKeyLabel);

        clientAuthStatus.setFont(formLabelFont);
        clientAuthStatus.setBounds(xpos + xDelta + labelTextXDisp, ypos, tlsFieldWidth, labelHeight);
        add(clientAuthStatus);

        clientAuthClearButton.setCursor(handCursor);
        clientAuthClearButton.setLocation(xpos + xDelta + labelTextXDisp + tlsFieldWidth + labelTextXDisp, ypos);
        add(this.clientAuthClearButton);

        clientAuthLoadButton.setCursor(handCursor);
        clientAuthLoadButton.setLocation(xpos + xDelta + labelTextXDisp + tlsFieldWidth + labelTextXDisp +clientAuthClearButton.getWidth() + labelTextXDisp, ypos);
        add(clientAuthLoadButton);

        ypos += labelHeight + yDelta;

        clientAuthPasswordLabel.setFont(formLabelFont);
        clientAuthPasswordLabel.setBounds(xpos, ypos, xDelta, labelHeight);
        clientAuthPasswordLabel.setText("Passwort für TLS-Client-Auth.");
        add(clientAuthPasswordLabel);

        clientAuthPasswordField.setFont(formLabelFont);
        clientAuthPasswordField.setBounds(xpos + xDelta + labelTextXDisp, ypos, fieldWidth, labelHeight);
        add(clientAuthPasswordField);

        ypos += labelHeight + yDelta;

        // -----------------------------
        // Button

        this.cancelButton.setLocation(0, 403);
        this.cancelButton.setFont(buttonFont);
        this.cancelButton.setCursor(handCursor);
        this.cancelButton.setMnemonic('A');

        // Save sits at x 450 and cancel at x 0, both at y 403 below the last row.
        this.saveButton.setLocation(450, 403);
        this.saveButton.setFont(buttonFont);
        this.saveButton.setCursor(handCursor);
        this.saveButton.setMnemonic('S');

        // Abbrechen nur einblenden, wenn gewünscht
        if(isForm) {
            // Without isForm the cancel button is not added, so the panel offers only save.
            add(cancelButton);
        }
        add(saveButton);

        saveButton.setToolTipText(Messages.get(91000009));
        cancelButton.setToolTipText(Messages.get(91000000));

        saveButton.setIconIndex(2);
        cancelButton.setIconIndex(0);

        // Listeners
        ActionDispatcher actionDispatcher = new ActionDispatcher();
        // One dispatcher serves all seven sources; dispatchAction tells them apart by object
        // identity.
        saveButton.addActionListener(actionDispatcher);
        cancelButton.addActionListener(actionDispatcher);
        tlsCertLoadButton.addActionListener(actionDispatcher);
        tlsCertClearButton.addActionListener(actionDispatcher);
        clientAuthLoadButton.addActionListener(actionDispatcher);
        clientAuthClearButton.addActionListener(actionDispatcher);
        useConnectorCheck.addActionListener(actionDispatcher);

        saveButton.requestFocus();

        // Shows certificate end dates as year-month-day.
        SimpleDateFormat validDateFmt = new SimpleDateFormat( "yyyy-MM-dd");

        // The same CardReader object that save later writes to.
        CardReader cardReader = configStore.getCardReader();

        boolean enabled = cardReader.isConnectorEnabled();
        useConnectorCheck.setSelected(enabled);
        // Disabling only greys out the widgets; their values are still filled below and still
        // written on save.
        setFieldsEnabled(enabled);

        connectorUrlField.setText(cardReader.getConnectorUrl());
        mandantField.setText(cardReader.getMandantId());
        userIdField.setText(cardReader.getUserId());
        workplaceField.setText(cardReader.getWorkplaceId());
        clientSystemField.setText(cardReader.getClientSystemId());
        basicAuthUserField.setText(cardReader.getBasicAuthUser());
        basicAuthPasswordField.setText(cardReader.getBasicAuthPassword());
        clientAuthPasswordField.setText(cardReader.getClientAuthPassword());

        // A certificate that fails to parse is still kept in tlsCertBytes, so a save without
        // loading or clearing writes the same bytes back.
        tlsCertBytes = cardReader.getTlsCertBytes();
        String tlsCertStatusText;
        if(null != tlsCertBytes) {
            try {
                X509Cert cert = new X509Cert(tlsCertBytes);
                tlsCertStatusText = "Gültig bis " + validDateFmt.format(cert.getNotAfter()) + ".";
            } catch (Exception ex) {
                tlsCertStatusText = "Nicht lesbar";
                Logger.warn("Configured connector TLS certificate is not readable: " + ex.getMessage());
                Logger.error(ex);
            }
        } else {
            // No stored certificate shows as any certificate accepted.
            tlsCertStatusText = "Jedes wird akzeptiert.";
        }

        tlsCertStatus.setText(tlsCertStatusText);

        clientAuthKeyBytes = cardReader.getClientAuthKeyBytes();

        // The status first says loaded or not given, then is replaced by the end date if the key
        // opens with the stored password.
        clientAuthStatus.setText(clientAuthKeyBytes == null ? "Nicht angegeben" : "Geladen");

        try {
            // A key that does not open is dropped here together with the password field, so saving
            // afterwards stores no client key; the error is logged and shown in a dialog.
            Date e = this.readClientAuthExpiry();
            if(null != e) clientAuthStatus.setText("Gültig bis " + validDateFmt.format(e) + ".");
        } catch (Exception ex) {
            Logger.error(ex);
            appContext.getDialogFactory().createMessageDialog(appContext.getParentWindow(), ex.toString()).setVisible(true);
        }

    }


    /**
     * Enables or disables the text fields and the four file buttons; the checkbox, the status
     * labels and save and cancel stay as they are. Values are not cleared, so disabled settings
     * are still saved.
     */
    private final void setFieldsEnabled(boolean isChecked) {
            this.connectorUrlField.setEnabled(isChecked);
            this.mandantField.setEnabled(isChecked);
            this.userIdField.setEnabled(isChecked);
            this.workplaceField.setEnabled(isChecked);
            this.clientSystemField.setEnabled(isChecked);
            this.basicAuthUserField.setEnabled(isChecked);
            this.basicAuthPasswordField.setEnabled(isChecked);
            this.clientAuthPasswordField.setEnabled(isChecked);
            this.tlsCertClearButton.setEnabled(isChecked);
            this.tlsCertLoadButton.setEnabled(isChecked);
            this.clientAuthClearButton.setEnabled(isChecked);
            this.clientAuthLoadButton.setEnabled(isChecked);
    }


//    Aktion, die der Nutzer mit der Oberfläche durchführt
    private final void dispatchAction(Object caller) {
        // Save validates and stores; cancel closes without touching the CardReader; the checkbox
        // only changes which fields can be edited.
        if(caller == this.saveButton) {
            save();

        }else if(caller == this.cancelButton) {
            notifyDone();

        }else if(caller == this.tlsCertLoadButton) {
            loadTlsCert();

        }else if(caller == this.tlsCertClearButton) {
            clearTlsCert();

        }else if(caller == this.clientAuthLoadButton) {
            loadClientAuth();

        }else if(caller == this.clientAuthClearButton) {
            clearClientAuth();

        }else if(caller == this.useConnectorCheck) {
            setFieldsEnabled(this.useConnectorCheck.isSelected());
        }

    }

    /**
     * Notifies the listener that the panel is done.
     */
    final void notifyDone() {
        // Package-private, so code elsewhere in the package can close the panel the same way
        // cancel does, without storing anything.
        listener.onDone();
    }


    /**
     * Validates first so nothing is written when the client key fails to open; on failure
     * readClientAuthExpiry has already cleared the key and its password, so a second save stores
     * no client key. After that the widget values and both byte arrays go to the CardReader, the
     * config is saved and the listener is told.
     */
    private final void save() {
        try {
            this.readClientAuthExpiry();
        } catch (Exception ex) {
            appContext.getDialogFactory().createMessageDialog(appContext.getParentWindow(), ex.toString()).setVisible(true);
            return;
        }

        CardReader cardReader = this.configStore.getCardReader();
        cardReader.setConnectorEnabled(this.useConnectorCheck.isSelected());
        cardReader.setConnectorUrl(this.connectorUrlField.getText());
        cardReader.setMandantId(this.mandantField.getText());
        cardReader.setUserId(this.userIdField.getText());
        cardReader.setWorkplaceId(this.workplaceField.getText());
        cardReader.setClientSystemId(this.clientSystemField.getText());
        cardReader.setBasicAuthUser(this.basicAuthUserField.getText());
        cardReader.setBasicAuthPassword(this.basicAuthPasswordField.getText());
        cardReader.setClientAuthPassword(this.clientAuthPasswordField.getText());
        cardReader.setTlsCertBytes(this.tlsCertBytes);
        cardReader.setClientAuthKeyBytes(this.clientAuthKeyBytes);
        // Persists only after all the setters above have run, then closes via onDone.
        this.configStore.saveConfig();
        listener.onDone();
    }


    /**
     * Replaces the pending certificate only if the chosen file parses as an X509 certificate; on a
     * read or parse error the previous bytes and status stay and a dialog explains the failure.
     */
    private final void loadTlsCert() {
        FileSelection chooser = appContext.chooseFile("der",null, Messages.get(91000058));

        if(null != chooser) {
            String directory = chooser.getDirectory();
            String fileName = chooser.getFileName();
            if(null != directory && null != fileName) {
                SimpleDateFormat validDateFmt = new SimpleDateFormat("yyyy-MM-dd");
                // Directory and file name are joined as plain strings, so the directory must end
                // with a path separator.
                String pathName = directory + fileName;

                try {
                    byte[] certBytes = FileUtil.readBytes(pathName);
                    X509Cert cert = new X509Cert(certBytes);
                    this.tlsCertStatus.setText("Gültig bis " + validDateFmt.format(cert.getNotAfter()) + ".");
                    // Assigned after parsing and updating the status, so an exception leaves the
                    // field untouched.
                    this.tlsCertBytes = certBytes;
                } catch (Exception ex) {
                    Logger.warn("Cannot read the allowed TLS server certificate of the connector: " + pathName + ": " + ex.toString());
                    appContext.getDialogFactory().createMessageDialog(appContext.getParentWindow(), "Die Datei mit dem erlaubten TLS-Server-Zertifikat des Konnektors konnte nicht gelesen werden: " + ex.getMessage()).setVisible(true);
                }
            }
        }

    }


    /**
     * Only the pending value changes; the stored certificate is removed on the next save.
     */
    private final void clearTlsCert() {
        this.tlsCertBytes = null;
        this.tlsCertStatus.setText("Jedes wird akzeptiert.");
    }


    /**
     * Loads a key file without checking it; the file and the password are checked together by
     * readClientAuthExpiry on save.
     */
    private final void loadClientAuth() {
        FileSelection chooser = appContext.chooseFile("pkcs12; p12; pfx",null, Messages.get(91000058));
        // A cancelled choice keeps the loaded key and its status.
        if(null == chooser || null == chooser.getDirectory() || null == chooser.getFileName()) return;
        // From here the old key is gone: if reading the file fails, clientAuthKeyBytes stays null
        // and the status stays empty.
        this.clientAuthStatus.setText("");
        this.clientAuthKeyBytes = null;
        // Repeats the guard above, so it holds here.
        if(null != chooser) {
            String directory = chooser.getDirectory();
            String fileName = chooser.getFileName();
            if(null != directory && null != fileName) {
                String pathName = directory + fileName;

                try {
                    this.clientAuthKeyBytes = FileUtil.readBytes(pathName);
                } catch (IOException ex) {
                    Logger.warn("Cannot read the soft key file " + pathName + " for TLS client authentication at the connector: " + ex.toString());
                    appContext.getDialogFactory().createMessageDialog(appContext.getParentWindow(), Messages.get(93070044)).setVisible(true);
                }
            }
        }

        if(this.clientAuthKeyBytes != null) {
            // A successfully read file prompts for its password and moves focus to the password
            // field.
            this.clientAuthStatus.setText("Passw. eingeben, speichern");
            this.clientAuthPasswordField.requestFocus();
        }

    }


    /**
     * Clears the pending key and its password; the CardReader keeps its key until the next save.
     */
    private final void clearClientAuth() {
        this.clientAuthKeyBytes = null;
        this.clientAuthStatus.setText("Nicht angegeben");
        this.clientAuthPasswordField.setText("");
    }

    /**
     * Opens the pending key bytes as PKCS#12 with the text of the password field and returns the
     * end date of the first certificate, or null when no key is loaded. Any failure, including an
     * empty chain, clears the key bytes and the password field and throws a ParseException with
     * error offset 0 naming a wrong password or a non-PKCS#12 file.
     */
    private final Date readClientAuthExpiry() throws ParseException {
        String password = this.clientAuthPasswordField.getText();
        if(null == this.clientAuthKeyBytes) {
            return null;
        } else {
            try {
                X509Cert[] chain = new Pkcs12Reader(new KeyStoreSource(this.clientAuthKeyBytes, null), password).readCertificates();
                if(null != chain && chain.length >= 1) {
                    return chain[0].getNotAfter();
                } else {
                    // Caught by the handler below, so callers see it wrapped in the password
                    // message.
                    throw new ParseException("Die Schlüsseldatei enthält kein Authentifizierungszertifikat.", 0);
                }
            } catch (Exception ex) {
                Logger.error(ex);
                this.clientAuthKeyBytes = null;
                this.clientAuthPasswordField.setText("");
                throw new ParseException("Das eingebene Passwort passt nicht zum geladenen Schlüssel für die TLS-Client-Authentifizierung oder die Schlüsseldatei ist nicht im PKCS#12-Format: " + ex.toString(), 0);
            }
        }
    }

    /**
     * Inner class so each event can reach the owning panel's dispatchAction.
     */
    class ActionDispatcher implements ActionListener
    {
        public void actionPerformed(ActionEvent evt) {
            Object caller = evt.getSource();
            ConnectorSettingsPanel.this.dispatchAction(caller);
        }
    }

} // end of class ConnectorSettingsPanel
