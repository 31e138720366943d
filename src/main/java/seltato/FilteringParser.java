/*
 * Wraps another HTML parser and sends its callbacks through a FilterCallback built with the
 * keepWhitespace and ignoreComments flags. An instance parses only once: the first parse sets the
 * callback field, so a second call throws IOException.
 */
package seltato;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;

class FilteringParser extends HTMLEditorKit.Parser {
	private HTMLEditorKit.Parser delegate;

	private FilterCallback filterCallback;

	private boolean keepWhitespace = false;

	private boolean ignoreComments = false;

	public FilteringParser(HTMLEditorKit.Parser delegate, boolean keepWhitespace, boolean ignoreComments) {
		this.delegate = delegate;
		this.keepWhitespace = keepWhitespace;
		this.ignoreComments = ignoreComments;
	}

	@Override
	public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException {
		if (null != filterCallback)
			throw new IOException("call parse only once");
		filterCallback = new FilterCallback(cb, keepWhitespace, ignoreComments);
		delegate.parse(r, filterCallback, ignoreCharSet);
	}

}
