/*
 * Extends the Swing HTML editor kit so its documents parse with a FilteringParser over
 * Html32Parser and put line breaks around address blocks. createDefaultDocument builds an
 * AddressAwareDocument whose reader, on each address start tag, registers an action that adds a BR
 * element at the start and at the end of the block. The parser is created on first use and then
 * handed to each document the kit creates.
 */
package seltato;

import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class PatchedHtmlEditorKit extends HTMLEditorKit
{

	class AddressAwareDocument extends HTMLDocument
	{

		public AddressAwareDocument(StyleSheet styles)
		{
			super(styles);
		}

		@Override
		public ParserCallback getReader(int pos)
		{
			return new AddressAwareReader(pos);
		}

		class AddressAwareReader extends HTMLDocument.HTMLReader
		{

			public AddressAwareReader(int offset)
			{
				super(offset);
			}

			@Override
			public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos)
			{
			    // Registering on each address start tag replaces the reader's action for that tag
			    // before super dispatches to it.
			    if (tag.toString().equals("address"))
			    {
				registerTag(tag, new AddressBlockAction());
			    }
			    super.handleStartTag(tag, attr, pos);
			}


			// puts line breaks before and after an address block
			class AddressBlockAction extends HTMLDocument.HTMLReader.CharacterAction
			{
				private MutableAttributeSet addressAttributes;

				AddressBlockAction()
				{
				    super();
				}

				@Override
				public void start (HTML.Tag t, MutableAttributeSet a)
				{
					super.start(t, a);
					addSpecialElement(HTML.Tag.BR, a);
					// Kept so end can add its closing BR with the same attributes as the opening
					// one.
					addressAttributes = a;
				}


				@Override
				public void end (HTML.Tag t)
				{
				    addSpecialElement(HTML.Tag.BR, addressAttributes);
				    super.end(t);
				}
			}
		}
	}


	private FilteringParser parser = null;

	private boolean keepWhitespace;

	private boolean ignoreComments = false;


	public PatchedHtmlEditorKit(boolean keepWhitespace)
	{
		this(keepWhitespace, false);
	}

	public PatchedHtmlEditorKit(boolean keepWhitespace, boolean ignoreComments)
	{
		super();
		this.keepWhitespace = keepWhitespace;
		this.ignoreComments = ignoreComments;
	}

	@Override
	public Document createDefaultDocument()
	{
		StyleSheet styles = getStyleSheet();
		// Each document gets its own sheet that links the kit's sheet, so rules added to a
		// document do not land in the kit's sheet.
		StyleSheet ss = new StyleSheet();
		ss.addStyleSheet(styles);

		HTMLDocument doc = new AddressAwareDocument(ss);
		doc.setParser(getParser());
		doc.setAsynchronousLoadPriority(4);
		doc.setTokenThreshold(100);

		return doc;
	}

	@Override
	protected Parser getParser()
	{
		if (null == parser)
		{
			parser = new FilteringParser(new Html32Parser(), keepWhitespace, ignoreComments);
		}
		return parser;
	}

}
