/*
 * A loopback SOCKS5 proxy: daemon threads accept clients and pipe bytes between them and directly
 * dialed targets.
 */
package host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Tor's SOCKS port (runs only): a SOCKS5 proxy on 127.0.0.1 (no authentication, CONNECT)
 * that reaches each target directly, names resolved through the run's hosts file. Keeps the targets
 * it connected ("host:port").
 */
public final class SocksProxy {
    public static final List<String> targets = new CopyOnWriteArrayList<>();
    private static ServerSocket server;

    private SocksProxy() {}

    /** Starts the proxy once per JVM; returns its port. */
    public static synchronized int start() {
        if (server == null) try {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            daemon(() -> { try { while (true) { Socket c = server.accept(); daemon(() -> serve(c)); } } catch (IOException ignored) {} });
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return server.getLocalPort();
    }

    private static void serve(Socket c) {
        try (c) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.read() != 5) return;
            in.skipNBytes(in.read());
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] a = new byte[head[3] == 3 ? in.read() : head[3] == 4 ? 16 : 4];
            in.readFully(a);
            String host = head[3] == 3 ? new String(a, StandardCharsets.US_ASCII) : InetAddress.getByAddress(a).getHostAddress();
            int port = in.readUnsignedShort();
            Socket t;
            // Unlike Tor, which resolves names over its network, this dials them locally and
            // treats every request as CONNECT, never reading head[1].
            try { t = new Socket(host, port); } catch (IOException e) { out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
            try (t) {
                targets.add(host + ":" + port);
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                daemon(() -> { try { t.getInputStream().transferTo(out); c.shutdownOutput(); } catch (IOException ignored) {} });
                in.transferTo(t.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "socks-stand-in");
        t.setDaemon(true);
        t.start();
    }
}
