/*
 * Stands in for the device's android.net.LocalSocket as returned by
 * LocalServerSocket.accept(): a Robolectric shadow holding the JDK unix-domain
 * SocketChannel that host.ShadowLocalServerSocket accepted, and serving the
 * socket's streams from it. Registered in robolectric.properties:
 *   shadows=host.ShadowLocalServerSocket,host.ShadowLocalSocket
 */
package host;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private volatile SocketChannel channel;
    private InputStream in;

    /** Gives this socket the channel accepted by ShadowLocalServerSocket. */
    public void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        SocketChannel ch = channel;
        if (ch == null || !ch.isOpen()) {
            throw new IOException("socket not connected");
        }
        if (in == null) {
            in = Channels.newInputStream(ch);
        }
        return in;
    }

    @Implementation
    protected void close() throws IOException {
        SocketChannel ch = channel;
        if (ch != null) {
            ch.close(); // idempotent; closing a stream from getInputStream() closes it too
        }
    }
}
