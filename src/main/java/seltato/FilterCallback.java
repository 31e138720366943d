/*
 * Sits between the Swing HTML parser and another ParserCallback. Every event is passed through
 * unchanged except text and comments, which may be dropped. Positions are forwarded as given, so
 * the target sees the parser's original offsets even across dropped runs.
 */
package seltato;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Hands the parser's callbacks on to the document's reader, dropping text that is only
 * whitespace (unless keepWhitespace) and comments (when ignoreComments).
 */
class FilterCallback extends HTMLEditorKit.ParserCallback {

	private final HTMLEditorKit.ParserCallback target;
	private final boolean keepWhitespace;
	private final boolean ignoreComments;

	FilterCallback(HTMLEditorKit.ParserCallback target, boolean keepWhitespace, boolean ignoreComments) {
		this.target = target;
		this.keepWhitespace = keepWhitespace;
		this.ignoreComments = ignoreComments;
	}

	@Override
	public void flush() throws BadLocationException {
		// flush is forwarded so that the target can finish its work when the parser ends.
		target.flush();
	}

	@Override
	public void handleText(char[] data, int pos) {
		// isBlank treats empty text and whitespace-only text as blank. Such runs reach the target
		// only with keepWhitespace, so the line breaks between tags vanish otherwise.
		if (keepWhitespace || !new String(data).isBlank())
			target.handleText(data, pos);
	}

	@Override
	public void handleComment(char[] data, int pos) {
		// With ignoreComments set, comments are swallowed and the target gets no callback for
		// them.
		if (!ignoreComments)
			target.handleComment(data, pos);
	}

	@Override
	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		target.handleStartTag(t, a, pos);
	}

	@Override
	public void handleEndTag(HTML.Tag t, int pos) {
		target.handleEndTag(t, pos);
	}

	@Override
	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		target.handleSimpleTag(t, a, pos);
	}

	@Override
	public void handleError(String errorMsg, int pos) {
		target.handleError(errorMsg, pos);
	}

	@Override
	public void handleEndOfLineString(String eol) {
		target.handleEndOfLineString(eol);
	}
}
