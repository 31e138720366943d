/*
 * Builds a page panel with a fixed layout about 539 pixels wide. Colours, fonts, optional header
 * and bottom images, bars and the message label all come from the authenticator's settings,
 * resources and font factory. A back button returns to the target page. buildLayout needs the
 * process manager to be set first, and setTargetPage should come before it, because the back
 * button's visibility is fixed at build time.
 */
package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class PageDialog extends AbstractPanel implements PageActions
{
	protected Color borderColor = null;
	protected Color backgroundColor = null;
	protected Color foregroundColor = null;
	private JPanel bottomBar = new JPanel();
	private JPanel headerBar = new JPanel();
	private ImageComponent headerImage = new ImageComponent();
	private ImageComponent bottomLineImage = new ImageComponent();
	private JLabel messageLabel = new JLabel();
	protected ButtonComponent backButton = new ButtonComponent();
	protected Font normalFont;
	protected Font italicFont;
	protected Font boldFont;
	protected Font smallBoldFont;
	protected Font largeFont;
	protected Font largeBoldFont;

	/**
	 * Null means there is no page to go back to. The back button is then hidden and goBack does
	 * nothing.
	 */
	private String targetPage = null;

	public void buildLayout()
	{
		setLayout(null);
		setSize(20, 40);

		// A default placement. If the settings enable a message label, it is placed again further
		// down with a 502 width and the configured height.
		messageLabel.setBounds(14, 424, 492, 24);
		add(messageLabel);

		Settings settings = getProcessManager().getAuthenticator().getSettings();
		JarResource resource = getProcessManager().getAuthenticator().getJarResource();
		FontFactory fontFactory = getProcessManager().getAuthenticator().getFontFactory();
		// The given Dialog fonts are passed to the font factory as fallbacks. The two large fonts
		// always use Dialog directly.
		normalFont = fontFactory.getNormalFont(new Font("Dialog", Font.PLAIN, 12));
		italicFont = fontFactory.getItalicFont(new Font("Dialog", Font.ITALIC, 12));
		boldFont = fontFactory.getBoldFont(new Font("Dialog", Font.BOLD, 12));
		smallBoldFont = fontFactory.getSmallBoldFont(new Font("Dialog", Font.BOLD, 11));
		largeFont = new Font("Dialog", Font.PLAIN, 14);
		largeBoldFont = new Font("Dialog", Font.BOLD, 14);

		backgroundColor = settings.getBackgroundColor();
		setBackground(backgroundColor);
		foregroundColor = settings.getForegroundColor();
		setForeground(foregroundColor);
		borderColor = settings.getBorderColor();

		// add top bar - depends on configuration
		if (resource.getResource("gfx/dialogheader.gif") != null)
		{
			int headerHeight = getProcessManager().getAuthenticator().getSettings()
				.getHeaderHeight();

			headerImage.setResource(resource);
			headerImage.setImage("gfx/dialogheader.gif");
			headerImage.setBounds(0, 0, 539, headerHeight);
			add(headerImage);
		}

		// add bottom line - depends on configuration
		if (resource.getResource("gfx/dialogbottomline.gif") != null)
		{
			bottomLineImage.setResource(resource);
			bottomLineImage.setImage("gfx/dialogbottomline.gif");
			bottomLineImage.setBounds(0, 420, 539, 2);
			add(bottomLineImage);
		}

		if (settings.hasHeaderBar())
		{
			Color color = settings.getHeaderBarColor();
			headerBar.setBackground(color);
			headerBar.setBounds(0, 0, 539, 24);
			headerBar.setLayout(null);
			add(headerBar);
		}

		if (settings.hasBottomBar())
		{
			Color color = settings.getBottomBarColor();
			bottomBar.setBackground(color);
			bottomBar.setBounds(0, 425, 539, 2);
			bottomBar.setLayout(null);
			add(bottomBar);
		}

		if (settings.hasMessageLabel())
		{
			Color bgColor = settings.getMessageBackground();
			Color fgColor = settings.getMessageForeground();
			int messageHeight = settings.getMessageHeight();
			messageLabel.setBackground(bgColor);
			messageLabel.setForeground(fgColor);
			messageLabel.setText("...");
			messageLabel.setBounds(14, 424, 502, messageHeight);
			add(messageLabel);
		}
		setMessage("");

		// This replaces the button created by the field initializer. The listener is attached
		// after the replacement because BackListener compares the event source with this field.
		backButton = fontFactory.createButton("gfx/b_zurueck_off.gif",
			"gfx/b_zurueck_on.gif", getText(91000037), 71);
		backButton.setToolTipText(getProcessManager().getAuthenticator().getText(
			91000037));
		backButton.setBounds(345, 402, 96, 24);
		add(backButton);
		backButton.setMode(2);
		// Visibility is decided here only, so a later setTargetPage does not show or hide the
		// button.
		backButton.setVisible(null != targetPage);
		backButton.setMnemonic('Z');

		BackListener backListener = new BackListener();
		backButton.addActionListener(backListener);
	}

	public void updateTitle(String title)
	{
		// The title is the text with id 93090000, then a space, the given title, and a fixed
		// product suffix after " - ".
		super.setTitle(getProcessManager().getAuthenticator().getText(93090000)
			+ " "
			+ title
			+ " - "
			+ "Examplesoft SecAuthenticator");
	}

	/**
	 * Set the page panels' message.
	 * 
	 * @param msg the new message to set
	 */
	public void setMessage(String msg)
	{
		messageLabel.setText(msg);
		messageLabel.repaint();
	}

	/**
	 * Returns the text with the given id.
	 * 
	 * @param id The id of the text.
	 * @return The text with the given id.
	 */
	public String getText(int id)
	{
		return Messages.get(id);
	}

	class BackListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Only events whose source is the current backButton trigger onBackPressed.
			if (e.getSource() == backButton)
			{
				onBackPressed();
			}
		}
	}

	/**
	 * Subclasses can override this to change the back action.
	 */
	protected void onBackPressed()
	{
		goBack();
	}

	public void goBack()
	{
		if (null != targetPage) showPage(targetPage);
	}

	public void setTargetPage(String target)
	{
		targetPage = target;

	}

}
