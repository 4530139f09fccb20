/*
 * Reads a file's first eight bytes and checks the type of its first box.
 */
package com.obtavo.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells an MP4 file by its first box, which is "ftyp".
 */
public class MP4Parser {

	public static boolean isMP4(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			byte[] header = new byte[8];
			int read = 0;
			while (read < header.length) {
				int n = in.read(header, read, header.length - read);
				if (n < 0) return false;
				read += n;
			}
			// Bytes 0 to 3 are the box size, so only the type at bytes 4 to 7 is compared.
			return header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p';
		} finally {
			in.close();
		}
	}
}
