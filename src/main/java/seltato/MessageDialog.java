package seltato;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A modal message box with a title, the text and an OK button. Without a display it logs the text
 * instead.
 */
public class MessageDialog {

	private final String title;
	private final String text;
	private final JDialog dialog;

	MessageDialog(Window parent, String title, String text) {
		this.title = title;
		this.text = text;
		if (GraphicsEnvironment.isHeadless()) {
			dialog = null;
			return;
		}
		dialog = new JDialog(parent, title, JDialog.ModalityType.APPLICATION_MODAL);
		JTextArea area = new JTextArea(text, 4, 40);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dialog.setVisible(false));
		JPanel buttons = new JPanel();
		buttons.add(ok);
		dialog.add(area, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	/** Shows the dialog and waits until it is closed, or hides it. */
	public void setVisible(boolean visible) {
		if (dialog != null)
			dialog.setVisible(visible);
		else if (visible)
			Logger.info("Message" + (title == null ? "" : " " + title) + ": " + text);
	}

	public void show() {
		setVisible(true);
	}
}
