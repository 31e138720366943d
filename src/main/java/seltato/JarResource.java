package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The entries of a resource archive (a jar file), read once into memory. */
public class JarResource {

	private final Map<String, byte[]> entries = new HashMap<>();

	public JarResource(byte[] jarBytes) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jarBytes))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				if (!e.isDirectory())
					entries.put(e.getName(), in.readAllBytes());
		}
	}

	public Set<String> getNames() {
		return entries.keySet();
	}

	/** @return the entry's bytes, or null when the archive has no such entry */
	public byte[] getResource(String name) {
		return entries.get(name);
	}
}
