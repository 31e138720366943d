package seltato;

import javax.swing.JButton;

/** A button that shows an "off" image, an "on" image when pressed or touched, and a label. */
public class ButtonComponent extends JButton {

	private int mode;
	private int iconIndex;

	/** @param mode the rendering, e.g. 2: image with label */
	public void setMode(int mode) {
		this.mode = mode;
		repaint();
	}

	/** @param iconIndex the state icon, e.g. 0 cancel, 2 save */
	public void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
		repaint();
	}
}
