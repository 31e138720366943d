package seltato;

import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * The PIN entry: a modal dialog whose show() waits until the PIN is confirmed or the entry is
 * cancelled. Without a display the PIN is read as a line from the standard input; its end
 * cancels the entry.
 */
public class PinDialog implements CredentialDialog {

	/** The standard input and the one reader over it that every prompt reads through. */
	private static InputStream in;
	private static BufferedReader reader;

	private final String prompt;
	private final JDialog dialog;
	private final JPasswordField pinField = new JPasswordField(10);
	private String pin;
	private boolean cancelled;

	public PinDialog(Window owner, String prompt) {
		this.prompt = prompt;
		if (GraphicsEnvironment.isHeadless()) {
			dialog = null;
			return;
		}
		dialog = new JDialog(owner, "PIN", JDialog.ModalityType.APPLICATION_MODAL);
		dialog.setLayout(new FlowLayout());
		dialog.add(new JLabel(prompt));
		dialog.add(pinField);
		JButton ok = new JButton("OK"), cancel = new JButton("Abbrechen");
		dialog.add(ok);
		dialog.add(cancel);
		ok.addActionListener(e -> confirm());
		pinField.addActionListener(e -> confirm());
		cancel.addActionListener(e -> cancel());
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
	}

	/** @return the typed PIN; @throws AuthException code 9 when the entry was cancelled */
	public String getInput() throws AuthException {
		if (cancelled || pin == null)
			throw new AuthException(9, "PIN entry cancelled");
		return pin;
	}

	public void reset() {
		pinField.setText("");
		pin = null;
		cancelled = false;
	}

	public void confirm() {
		pin = new String(pinField.getPassword());
		if (dialog != null)
			dialog.setVisible(false);
	}

	public void cancel() {
		cancelled = true;
		if (dialog != null)
			dialog.setVisible(false);
	}

	public void validate() {
		if (dialog != null)
			dialog.validate();
	}

	/** Asks for the PIN and waits for the answer. */
	public void show() {
		if (dialog != null) {
			dialog.setVisible(true);
			return;
		}
		System.out.print(prompt + " ");
		System.out.flush();
		try {
			if (in != System.in)
				reader = new BufferedReader(new InputStreamReader(in = System.in));
			String line = reader.readLine();
			if (line == null)
				cancel();
			else
				pin = line.trim();
		} catch (IOException e) {
			cancel();
		}
	}

	public void dispose() {
		if (dialog != null)
			dialog.dispose();
	}
}
