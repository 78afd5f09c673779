/*
 * Stands in for the device's android.net.LocalServerSocket (an abstract-namespace
 * unix socket on Android), which Robolectric does not implement ("socket not
 * created"). This Robolectric shadow backs it with a JDK 16+ unix-domain
 * ServerSocketChannel bound to a socket file named after the socket in
 * java.io.tmpdir (see socketPath), so a plain JDK client such as host.DumpWave
 * can connect to it. Registered in robolectric.properties:
 *   shadows=host.ShadowLocalServerSocket,host.ShadowLocalSocket
 */
package host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private ServerSocketChannel channel;
    private Path path;

    /**
     * Where the socket called {@code name} lives on the host: {@code <tmpdir>/<name>.sock}.
     * Used by both the server (this shadow) and the clients (host.DumpWave).
     */
    public static Path socketPath(String name) {
        return Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().resolve(name + ".sock");
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        Path p = socketPath(name);
        Files.deleteIfExists(p); // stale file from an earlier run
        ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.bind(UnixDomainSocketAddress.of(p));
        } catch (IOException | RuntimeException e) {
            ch.close();
            throw new IOException("cannot bind local socket " + name + " at " + p + ": " + e, e);
        }
        channel = ch;
        path = p;
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        ServerSocketChannel ch = channel;
        if (ch == null) {
            throw new IOException("socket not created");
        }
        SocketChannel client = ch.accept(); // blocks; close() from another thread ends it with an IOException
        LocalSocket socket = Shadow.newInstanceOf(LocalSocket.class);
        ShadowLocalSocket shadow = Shadow.extract(socket);
        shadow.setChannel(client);
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        ServerSocketChannel ch = channel;
        Path p = path;
        channel = null;
        path = null;
        try {
            if (ch != null) {
                ch.close();
            }
        } finally {
            if (p != null) {
                Files.deleteIfExists(p);
            }
        }
    }
}
