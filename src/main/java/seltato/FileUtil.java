package seltato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Reads and writes files and class-path resources. */
public class FileUtil {

	public static byte[] readBytes(String fileName) throws IOException {
		return Files.readAllBytes(Paths.get(fileName));
	}

	public static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void write(File file, byte[] data) throws IOException {
		Files.write(file.toPath(), data);
	}

	/** Reads a class-path resource; falls back to the file of that name. */
	public byte[] readResource(String name) throws IOException {
		try (InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null)
				return in.readAllBytes();
		}
		return readBytes(name);
	}
}
