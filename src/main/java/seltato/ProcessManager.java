package seltato;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Owns the program window and its pages: pages are registered by name and shown one at a time.
 * Without a display there is no window; pages and dialogs still work.
 */
public class ProcessManager {

	private final BaseAuthenticator authenticator;
	private final JFrame window;
	private final JPanel content = new JPanel(new CardLayout());
	private final Map<String, AbstractPanel> pages = new HashMap<>();
	private AbstractPanel current;

	public ProcessManager(BaseAuthenticator authenticator) {
		this.authenticator = authenticator;
		window = GraphicsEnvironment.isHeadless() ? null : new JFrame("SecAuthenticator");
		if (window != null) {
			content.setPreferredSize(new Dimension(539, 460));
			window.setContentPane(content);
			window.pack();
		}
	}

	/** Registers a page under its name. */
	public void addPage(String name, AbstractPanel page) {
		page.setProcessManager(this);
		page.setPageId(pages.size());
		pages.put(name, page);
		content.add(page, name);
	}

	public AbstractPanel findPage(String name) {
		return pages.get(name);
	}

	/** Leaves the current page and enters the named one. */
	public void showPage(String name) {
		AbstractPanel page = pages.get(name);
		if (page == null) {
			Logger.error("No page " + name);
			return;
		}
		if (current != null)
			current.onLeave();
		current = page;
		page.onEnter();
		((CardLayout) content.getLayout()).show(content, name);
		if (window != null && page.getTitle() != null)
			window.setTitle(page.getTitle());
	}

	public void showMessage(String title, String msg, String addon) {
		createMessageDialog(window, title, addon == null ? msg : msg + "\n" + addon).setVisible(true);
	}

	public Window getWindow() {
		return window;
	}

	public BaseAuthenticator getAuthenticator() {
		return authenticator;
	}

	public MessageDialog createMessageDialog(Window parent, String message) {
		return new MessageDialog(parent, null, message);
	}

	public MessageDialog createMessageDialog(Window parent, String title, String message) {
		return new MessageDialog(parent, title, message);
	}
}
