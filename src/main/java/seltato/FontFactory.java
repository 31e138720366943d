package seltato;

import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/** The program's fonts and image buttons, configured in the settings and the resource archive. */
public class FontFactory {

	protected final BaseAuthenticator authenticator;

	public FontFactory(BaseAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	public Font getNormalFont(Font def) {
		return authenticator.getSettings().getFont("font.normal", def);
	}

	public Font getItalicFont(Font def) {
		return authenticator.getSettings().getFont("font.italic", def);
	}

	public Font getBoldFont(Font def) {
		return authenticator.getSettings().getFont("font.bold", def);
	}

	public Font getSmallBoldFont(Font def) {
		return authenticator.getSettings().getFont("font.smallBold", def);
	}

	/** A button of the given width with the off and on images (a text button when they are missing). */
	public ButtonComponent createButton(String offImage, String onImage, String label, int width) {
		ButtonComponent b = new ButtonComponent();
		b.setText(label);
		b.setSize(width, 24);
		b.setMargin(new Insets(0, 0, 0, 0));
		Image off = readImage(authenticator.getJarResource(), offImage), on = readImage(authenticator.getJarResource(), onImage);
		if (off != null) {
			b.setIcon(new ImageIcon(off.getScaledInstance(width, 24, Image.SCALE_DEFAULT)));
			b.setHorizontalTextPosition(ButtonComponent.CENTER);
			b.setContentAreaFilled(false);
			b.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		}
		if (on != null) {
			b.setRolloverIcon(new ImageIcon(on.getScaledInstance(width, 24, Image.SCALE_DEFAULT)));
			b.setPressedIcon(b.getRolloverIcon());
		}
		return b;
	}

	/** The image of an archive entry, or null. */
	static Image readImage(JarResource resource, String name) {
		byte[] data = resource == null ? null : resource.getResource(name);
		try {
			return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
		} catch (Exception e) {
			Logger.warn("Image " + name + " cannot be read: " + e);
			return null;
		}
	}
}
