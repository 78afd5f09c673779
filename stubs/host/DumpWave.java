/*
 * Stands in for the device's audio-dump component: the process that, on the
 * phone, streams captured audio as a WAV into the app's local socket
 * "MyEnglish-DumpWave". On the host it connects a plain JDK unix-domain
 * SocketChannel to the socket file that host.ShadowLocalServerSocket binds
 * (ShadowLocalServerSocket.socketPath(name)), writes a WAV file (header first,
 * then the samples, in chunks) and shuts its output, so the app's reader sees
 * EOF; it returns once the app has closed its end, having taken the whole stream.
 *
 * Usage: java host.DumpWave <file.wav> [socketName]   (default MyEnglish-DumpWave)
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class DumpWave {

    public static final String DEFAULT_SOCKET = "MyEnglish-DumpWave";
    private static final int CHUNK = 4096;

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java host.DumpWave <file.wav> [socketName]");
            System.exit(2);
        }
        String name = args.length > 1 ? args[1] : DEFAULT_SOCKET;
        stream(new File(args[0]), name);
    }

    /** Streams {@code wav} into the local socket {@code socketName} and waits until the app closes it. */
    public static void stream(File wav, String socketName) throws IOException {
        Path path = ShadowLocalServerSocket.socketPath(socketName);
        try (InputStream in = Files.newInputStream(wav.toPath());
             SocketChannel ch = connect(path)) {
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = in.read(buf)) > 0) {
                ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
                while (bb.hasRemaining()) {
                    ch.write(bb);
                }
            }
            ch.shutdownOutput();
            while (ch.read(ByteBuffer.allocate(1)) >= 0) { // until the app closes the socket
            }
        }
    }

    /** Connects to the socket file, retrying for up to 5 s while it is missing or not yet listening. */
    private static SocketChannel connect(Path path) throws IOException {
        for (int tries = 0; ; tries++) {
            if (Files.exists(path)) {
                SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
                try {
                    ch.connect(UnixDomainSocketAddress.of(path));
                    return ch;
                } catch (SocketException e) { // refused: stale file or not bound yet
                    ch.close();
                }
            }
            if (tries == 100) {
                throw new IOException("no local socket at " + path);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException("interrupted while waiting for " + path, e);
            }
        }
    }
}
