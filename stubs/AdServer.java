/*
 * Stand-in for the ad network's banner server (the host in AdManager's show URL); it is not the
 * real service. A small HTTP server on 127.0.0.1: a GET of /show.php answers a plain banner PNG,
 * anything else 404. The emulator's JVM reaches it through -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT, so the request line carries the full URL and only its path is matched.
 *
 * Usage: java stubs/AdServer.java PORT
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AdServer {
    /** Status of the /show.php answer; tests set an error status here. */
    public static int showStatus = 200;
    /**
     * Whether the banner goes out with a Content-Length; without one it is sent chunked, its second
     * half a moment after the first, as over a slow network.
     */
    public static boolean sendLength = true;

    public static void start(int port) throws IOException {
        final byte[] banner = banner();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange ex) -> {
            boolean show = "GET".equals(ex.getRequestMethod()) && "/show.php".equals(ex.getRequestURI().getPath());
            if (show && showStatus == 200) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, sendLength ? banner.length : 0);
                OutputStream out = ex.getResponseBody();
                int half = sendLength ? banner.length : banner.length / 2;
                out.write(banner, 0, half);
                out.flush();
                try {
                    Thread.sleep(sendLength ? 0 : 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(banner, half, banner.length - half);
                out.close();
            } else {
                ex.sendResponseHeaders(show ? showStatus : 404, -1);
            }
            ex.close();
        });
        server.start();
    }

    /** A plain banner-sized PNG with nothing drawn on it. */
    private static byte[] banner() throws IOException {
        BufferedImage img = new BufferedImage(120, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xFFCC00));
        g.fillRect(0, 0, 120, 20);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("Ad stand-in listening on 127.0.0.1:" + port);
    }
}
