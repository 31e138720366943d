/*
 * Parses HTML against the DTD named html32, which the first constructor call loads and stores in a
 * static field shared by all instances.
 */
package seltato;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.ParserDelegator;

class Html32Parser extends ParserDelegator {

	private static DTD html32Dtd = null;


	public Html32Parser() {

		if (html32Dtd == null) {
			
			// load the HTML 3.2 DTD once for all instances
			DTD dtd = null; 
			String dtdName = "html32";
		    try { 
		    	dtd = DTD.getDTD(dtdName); 
		    	
		    } catch (IOException e) {
		    }
		    html32Dtd = createDTD(dtd, dtdName);
			
		}
	}


	@Override
	public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException {
		// A new DocumentParser per call keeps parser state apart between calls while reusing the
		// shared DTD.
		new DocumentParser(html32Dtd).parse(r, cb, ignoreCharSet);
	}

}
