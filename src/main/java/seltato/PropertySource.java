package seltato;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** A table of properties, read from a stream or a file (UTF-8). */
public class PropertySource {

	protected final Properties props;

	public PropertySource() {
		this(new Properties());
	}

	public PropertySource(Properties props) {
		this.props = props;
	}

	public PropertySource(InputStream in) throws IOException {
		this();
		props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/** @throws IOException when the file is missing or cannot be read */
	public PropertySource(String fileName) throws IOException {
		this();
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
}
