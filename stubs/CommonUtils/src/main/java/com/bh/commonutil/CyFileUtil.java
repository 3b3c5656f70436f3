// Stand-in for CommonUtils: the file helpers APIUtils calls.
package com.bh.commonutil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CyFileUtil {
	private CyFileUtil() {
	}

	/**
	 * The parts joined, made absolute against the working folder and normalised.
	 */
	public static Path getSanitizedPath(String first, String... more) {
		return Path.of(first, more).toAbsolutePath().normalize();
	}

	public static void mkdirs(Path dir) throws IOException {
		Files.createDirectories(dir);
	}

	public static Path appendTo(Path dir, String name) {
		return dir.resolve(name);
	}

	public static byte[] readAllBytes(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (IOException ex) {
			throw new CyBaseRuntimeException("Cannot read " + file, ex);
		}
	}
}
