package seccommerce.secauthenticator;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;

import seltato.AuthException;
import seltato.Callback;
import seltato.ConnectorSettingsPanel;
import seltato.LoginStateResponse;
import seltato.Logger;
import seltato.PageDialog;
import seltato.ProcessManager;
import seltato.SecAuthenticator2;
import seltato.SeltaToRegistry;

/**
 * The program: logs in at the SecRouter with the card, or with a SecSign ID when one is given, and
 * reports the session cookie. Arguments are key=value settings that win over
 * SecAuthenticator.properties, e.g. host=localhost port=8443 secSignId=alice; with
 * connectorSettings=true the Konnektor settings are edited in the window before the login.
 * Exit status: 0 logged in, 1 failed, 2 cancelled.
 */
public class SecAuthenticator implements Callback {

	private volatile boolean cancelled;
	private final CountDownLatch settingsDone = new CountDownLatch(1);

	public static void main(String[] args) {
		Properties priority = new Properties();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				priority.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		System.exit(new SecAuthenticator().run(priority));
	}

	/** Ends the run; called by SecAuthenticator2 when the user cancelled. */
	public void cancel() {
		Logger.info("Login cancelled by the user.");
		cancelled = true;
		settingsDone.countDown();
	}

	public int run(Properties priority) {
		String secSignId = priority.getProperty("secSignId");
		SecAuthenticator2 sa2;
		try {
			// the SecSign ID login needs a session ID of its own
			sa2 = new SecAuthenticator2(this, null, priority, null, null, this,
					secSignId == null ? null : HexFormat.of().formatHex(new SecureRandom().generateSeed(16)), null);
		} catch (AuthException e) {
			System.err.println("SecAuthenticator cannot start: " + e.getMessage());
			return 1;
		}
		ProcessManager pm = sa2.getProcessManager();
		PageDialog page = new PageDialog();
		pm.addPage("status", page);
		page.buildLayout();
		page.updateTitle(secSignId == null ? "Karte" : "SecSign ID " + secSignId);
		pm.showPage("status");
		Window window = pm.getWindow();
		if (window != null) {
			((JFrame) window).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					sa2.cancel();
				}
			});
			window.setVisible(true);
			if (Boolean.parseBoolean(priority.getProperty("connectorSettings")))
				editConnectorSettings(sa2, pm);
		}
		sa2.process(page::setMessage);
		String result;
		try {
			String cookie = cancelled ? null : secSignId == null ? cardLogin(sa2) : secSignIdLogin(sa2, secSignId, priority);
			result = cookie == null ? null : "Angemeldet, Sitzungs-Cookie: " + cookie;
		} catch (AuthException e) {
			if (e.getCode() == 9)
				sa2.cancel();
			else
				sa2.reportError(e.getMessage());
			result = cancelled ? null : "Anmeldefehler: " + e.getMessage();
		}
		sa2.close();
		if (result != null) {
			System.out.println(result);
			page.setMessage(result);
			pm.createMessageDialog(window, "SecAuthenticator", result).setVisible(true);
		}
		if (window != null)
			window.dispose();
		return cancelled ? 2 : result != null && result.startsWith("Angemeldet") ? 0 : 1;
	}

	/** Shows the Konnektor settings in the window and waits until they are saved or cancelled, or the run is. */
	private void editConnectorSettings(SecAuthenticator2 sa2, ProcessManager pm) {
		PageDialog page = new PageDialog();
		pm.addPage("connector", page);
		page.buildLayout();
		page.updateTitle("Konnektor");
		Font font = new Font("Dialog", Font.PLAIN, 12);
		ConnectorSettingsPanel panel = new ConnectorSettingsPanel(settingsDone::countDown, sa2, SeltaToRegistry.get(), font, font, true);
		panel.setBounds(0, 0, 539, 430);
		page.add(panel);
		pm.showPage("connector");
		try {
			settingsDone.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		pm.showPage("status");
	}

	private static String cardLogin(SecAuthenticator2 sa2) throws AuthException {
		try {
			sa2.authenticate(true, null);
		} catch (java.io.IOException e) {
			throw new AuthException(e.getMessage());
		}
		if (sa2.getSessionValue() == null)
			throw new AuthException("The SecRouter sent no session cookie.");
		return sa2.getSessionValue();
	}

	/** Starts the SecSign ID login and waits until it is accepted, denied or cancelled. */
	private String secSignIdLogin(SecAuthenticator2 sa2, String secSignId, Properties priority) throws AuthException {
		int port;
		try {
			port = Integer.parseInt(priority.getProperty("secSignIdPort", "443"));
		} catch (NumberFormatException e) {
			throw new AuthException("The setting secSignIdPort is no number: " + e.getMessage());
		}
		if (sa2.loginWithSecSignId(secSignId, priority.getProperty("secSignIdServer", "localhost"), port) == null)
			throw new AuthException("The SecSign ID login could not be started.");
		while (!cancelled) {
			LoginStateResponse state = sa2.queryLoginState(true);
			if (state.getState() == LoginStateResponse.ACCEPTED)
				return state.getCookie();
			if (state.getState() != LoginStateResponse.PENDING)
				throw new AuthException("The SecSign ID login was " + (state.getState() == LoginStateResponse.DENIED ? "denied." : "cancelled."));
		}
		sa2.cancelLogin();
		return null;
	}
}
