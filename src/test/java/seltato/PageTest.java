/*
 * Tests the page dialogs and the patched HTML editor kit. Pages are registered with the process
 * manager of a BaseAuthenticator built from given settings, and buildLayout then applies the
 * background, header bar and message label that those settings ask for. RecordingPage logs enter
 * and leave calls into a shared static list, so the test can check the order of navigation. The
 * HTML tests read markup into documents, then count elements by tag or read the plain text.
 */
package seltato;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

public class PageTest {

	/**
	 * Shared by all pages and tests; it is cleared just before the navigation it checks, so
	 * earlier calls do not count.
	 */
	static final List<String> calls = new ArrayList<>();

	static class RecordingPage extends PageDialog {
		final String name;

		RecordingPage(String name) {
			this.name = name;
		}

		@Override
		public void onEnter() {
			calls.add("enter " + name);
		}

		@Override
		public void onLeave() {
			calls.add("leave " + name);
		}
	}

	/**
	 * Settings come as alternating key and value arguments.
	 */
	static BaseAuthenticator authenticator(String... settings) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		return new BaseAuthenticator(new Settings(new PropertySource(), p), null, null, "SecAuthenticator.jar", null);
	}

	/**
	 * Collects only direct children of the page that are instances of the type, not nested
	 * components.
	 */
	static <T> List<T> children(PageDialog page, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Component c : page.getComponents())
			if (type.isInstance(c))
				out.add(type.cast(c));
		return out;
	}

	@Test
	public void pageBuildsLayoutAndGoesBack() throws Exception {
		BaseAuthenticator auth = authenticator("ui.background", "#102030", "ui.headerBar", "true", "ui.headerBarColor", "#FF0000",
				"ui.messageLabel", "true", "ui.messageHeight", "30");
		ProcessManager pm = auth.getProcessManager();
		RecordingPage start = new RecordingPage("start"), second = new RecordingPage("second");
		pm.addPage("start", start);
		pm.addPage("second", second);
		second.setTargetPage("start");
		start.buildLayout();
		second.buildLayout();
		assertEquals(new Color(0x102030), second.getBackground());
		// With the default program archive, the layout adds two ImageComponent children.
		assertEquals(2, children(second, ImageComponent.class).size());
		assertTrue(children(second, javax.swing.JPanel.class).stream().anyMatch(c -> c.getBackground().equals(Color.RED)));
		// The first direct JLabel is taken to be the message label.
		JLabel message = children(second, JLabel.class).get(0);
		assertEquals(30, message.getHeight());
		second.setMessage("Bitte warten");
		assertEquals("Bitte warten", message.getText());
		second.updateTitle("Login");
		// The title combines a localized prefix, the given text and a fixed suffix.
		assertEquals(Messages.get(93090000) + " Login - Examplesoft SecAuthenticator", second.getTitle());
		// Only the page with a target page shows its back button, with its label taken from the
		// message table.
		assertFalse(start.backButton.isVisible());
		assertTrue(second.backButton.isVisible());
		assertEquals(Messages.get(91000037), second.backButton.getText());
		pm.showPage("second");
		calls.clear();
		// After the second page is shown, clicking back leaves it and then enters its target page,
		// in that order.
		second.backButton.doClick();
		assertEquals(Arrays.asList("leave second", "enter start"), calls);
		// setParentPage takes a page name; getParentPage resolves it through the process manager,
		// as findPage does.
		second.setParentPage("start");
		assertSame(start, second.getParentPage());
		assertSame(second, start.findPage("second"));
	}

	@Test
	public void pageWithoutArchiveImagesOrBarsAndWithoutProcessManager() throws Exception {
		BaseAuthenticator auth = authenticator();
		// With the archive replaced by these bytes, the layout adds no images.
		auth.setJarResource(new JarResource(new byte[] { 0x50, 0x4b, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
		PageDialog page = new PageDialog();
		auth.getProcessManager().addPage("p", page);
		page.buildLayout();
		assertTrue(children(page, ImageComponent.class).isEmpty());
		// With no bars or message label in the settings, exactly one panel or label remains.
		assertEquals(1, children(page, javax.swing.JPanel.class).size() + children(page, JLabel.class).size());
		List<String> logged = new ArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}
			public void flush() {}
			public void close() {}
		};
		// Captures the seltato logger to check the message for a page that was never added to a
		// process manager.
		java.util.logging.Logger.getLogger("seltato").addHandler(h);
		try {
			assertNull(new PageDialog().getProcessManager());
		} finally {
			java.util.logging.Logger.getLogger("seltato").removeHandler(h);
		}
		assertEquals(Arrays.asList("FATAL: ProcMgr not initialized"), logged);
	}

	static HTMLDocument load(PatchedHtmlEditorKit kit, String html) throws Exception {
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		kit.read(new StringReader(html), doc, 0);
		return doc;
	}

	static String text(HTMLDocument doc) throws Exception {
		return doc.getText(0, doc.getLength());
	}

	static int count(Element e, HTML.Tag tag) {
		// Counts the element itself when its name attribute is the tag, then recurses into every
		// child.
		int n = e.getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute) == tag ? 1 : 0;
		for (int i = 0; i < e.getElementCount(); i++)
			n += count(e.getElement(i), tag);
		return n;
	}

	@Test
	public void htmlKitBreaksAddressAndFilters() throws Exception {
		JEditorPane pane = new JEditorPane();
		pane.setEditorKit(new PatchedHtmlEditorKit(false));
		// The address element yields two BR elements, which appear as separating spaces in the
		// text.
		pane.setText("<html><body>a<address>b</address>c</body></html>");
		HTMLDocument doc = (HTMLDocument) pane.getDocument();
		assertEquals(2, count(doc.getDefaultRootElement(), HTML.Tag.BR));
		assertEquals("a b c", text(doc).trim());
		String spaced = "<html><body><b>x</b> <b>y</b><!-- note --></body></html>";
		// With the first constructor argument false, the space between the two bold runs is
		// dropped; with true it is kept.
		assertEquals("xy", text(load(new PatchedHtmlEditorKit(false), spaced)).trim());
		assertEquals("x y", text(load(new PatchedHtmlEditorKit(true), spaced)).trim());
		// A true second argument drops the comment that is kept otherwise.
		assertEquals(1, count(load(new PatchedHtmlEditorKit(false), spaced).getDefaultRootElement(), HTML.Tag.COMMENT));
		assertEquals(0, count(load(new PatchedHtmlEditorKit(false, true), spaced).getDefaultRootElement(), HTML.Tag.COMMENT));
	}

	@Test
	public void htmlKitParsesOnlyOnce() throws Exception {
		// One kit can read only one document; a second read throws IOException.
		PatchedHtmlEditorKit kit = new PatchedHtmlEditorKit(false);
		load(kit, "<html><body>one</body></html>");
		try {
			load(kit, "<html><body>two</body></html>");
			fail();
		} catch (IOException e) {
			assertEquals("call parse only once", e.getMessage());
		}
	}
}
