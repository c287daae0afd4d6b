/*
 * Packs a file into a gzip file on its own thread, writing a "#LEN <source size in bytes>" line
 * ahead of the copied content, and optionally deletes the source afterwards.
 */
package app.flight.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipCopyThread extends Thread {

	public final boolean keepSource;	// Keep source after packing?
	public File source;
	public File destination;

	public GzipCopyThread(final File s, final File d, final boolean x) {
		super();
		source = s;
		destination = d;
		keepSource = x;
		// The thread starts inside the constructor, so the fields must be assigned before this
		// call.
		start();
	}

	@Override
	public void run() {

		try {

			try (FileOutputStream fos = new FileOutputStream(destination);
				GZIPOutputStream gzos = new GZIPOutputStream(fos);
				FileInputStream fis = new FileInputStream(source)) {

			String header = "#LEN " + source.length() + "\n";
			byte[] headerBytes = header.getBytes();
			gzos.write(headerBytes, 0, headerBytes.length);

			byte[] buffer;

			buffer = new byte[2048];
			for (;;) {
				int len = fis.read(buffer, 0, buffer.length);
				if (len <= -1) {
					break;
				} else {
					gzos.write(buffer, 0, len);
				}
			}
			}

			// Reached only when copying succeeded and the streams have closed, so a failed copy
			// keeps the source.
			if (! keepSource) source.delete();

		} catch(Exception ignored) {}

		source = null;
		destination = null;

	}

}
