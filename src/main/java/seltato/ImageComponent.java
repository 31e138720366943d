package seltato;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/** Paints an image of the resource archive. */
public class ImageComponent extends JComponent {

	private JarResource resource;
	private Image image;

	public void setResource(JarResource resource) {
		this.resource = resource;
	}

	/** Loads the named image; a missing or unreadable entry paints nothing. */
	public void setImage(String name) {
		image = FontFactory.readImage(resource, name);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (image != null)
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
