/*
 * Small blocking I/O helpers: writeFile replaces a file's content with a byte array, and readAll
 * drains a stream into memory up to its end.
 */
package app.update;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    public static final void writeFile(String path, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(path)) {
            stream.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Returns every byte read before -1; an interrupt during the wait propagates as
     * InterruptedException.
     */
    public static final byte[] readAll(InputStream stream) throws IOException, InterruptedException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            for (; ; ) {
                int bytes = stream.read(buf);
                if (bytes < 0) {
                    out.flush();
                    return out.toByteArray();
                } else if (bytes > 0) {
                    out.write(buf, 0, bytes);
                } else {
                    // in this case, slightly wait for data comes..
                    Thread.sleep(100);
                }
            }
        }
    }
}
