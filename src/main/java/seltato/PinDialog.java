package seltato;

import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JDialog;
import javax.swing.JPasswordField;

/**
 * The modal PIN entry dialog: show() waits until the PIN is confirmed or the entry cancelled.
 */
public class PinDialog extends JDialog implements CredentialDialog {

	private final JPasswordField pinField = new JPasswordField(10);
	private boolean cancelled;

	public PinDialog(Window owner, String prompt) {
		super(owner, "PIN", ModalityType.APPLICATION_MODAL);
		setLayout(new FlowLayout());
		add(new JLabel(prompt));
		add(pinField);
		JButton ok = new JButton("OK"), cancel = new JButton("Abbrechen");
		add(ok);
		add(cancel);
		ok.addActionListener(e -> confirm());
		pinField.addActionListener(e -> confirm());
		cancel.addActionListener(e -> cancel());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	/** @return the typed PIN; @throws AuthException code 9 when the entry was cancelled */
	public String getInput() throws AuthException {
		if (cancelled)
			throw new AuthException(9, "PIN entry cancelled");
		return new String(pinField.getPassword());
	}

	public void reset() {
		pinField.setText("");
		cancelled = false;
	}

	public void confirm() {
		setVisible(false);
	}

	public void cancel() {
		cancelled = true;
		setVisible(false);
	}
}
