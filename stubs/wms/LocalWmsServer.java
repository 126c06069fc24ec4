// Stand-in for a WMS server (an outside web map service typed in by the user, which can't be had here).
package wms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A small WMS 1.3.0 server on localhost (a free port). Its path "/wms" answers GetCapabilities
 * with two layers in EPSG:3857 served as image/png, and GetMap with a PNG of the requested WIDTH x
 * HEIGHT: the part of the requested BBOX that lies inside the world is filled with the colours of
 * the requested LAYERS, layer after layer, each over an equal share of the image width. Anything
 * else gets 400 (bad WMS request) or 404 (other path).
 */
public final class LocalWmsServer {
    public static final String PATH = "/wms";
    public static final String TITLE = "Local WMS";

    /** Layer names, titles and fill colours (ARGB). */
    public static final String[] LAYER_NAMES = { "roads", "water" };
    public static final String[] LAYER_TITLES = { "Roads", "Water" };
    public static final int[] LAYER_COLORS = { 0xFFE04020, 0xFF2060E0 };

    private static final double WORLD = 20037508.342789244;

    private final HttpServer mServer;

    private LocalWmsServer(HttpServer server) {
        mServer = server;
    }

    /** Starts the server on a free localhost port. */
    public static LocalWmsServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        LocalWmsServer wms = new LocalWmsServer(server);
        server.createContext("/", wms::handle);
        server.start();
        return wms;
    }

    /** The service URL a user types, e.g. http://localhost:41234/wms. */
    public String url() {
        return "http://localhost:" + mServer.getAddress().getPort() + PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!PATH.equals(path) && !(PATH + "/").equals(path)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String request = query.get("REQUEST");
            if ("GetCapabilities".equalsIgnoreCase(request)) {
                send(exchange, 200, "text/xml", capabilities().getBytes(StandardCharsets.UTF_8));
            } else if ("GetMap".equalsIgnoreCase(request)) {
                byte[] png = getMap(query);
                if (png == null) {
                    send(exchange, 400, "text/plain", "Bad GetMap request".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", png);
                }
            } else {
                send(exchange, 400, "text/plain", "Unknown request".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** Query keys are upper-cased, since WMS parameter names are case-insensitive. */
    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8").toUpperCase(Locale.ENGLISH), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String capabilities() {
        StringBuilder layers = new StringBuilder();
        for (int i = 0; i < LAYER_NAMES.length; i++) {
            layers.append("      <Layer queryable=\"0\">\n")
                    .append("        <Name>").append(LAYER_NAMES[i]).append("</Name>\n")
                    .append("        <Title>").append(LAYER_TITLES[i]).append("</Title>\n")
                    .append("        <CRS>EPSG:3857</CRS>\n")
                    .append("      </Layer>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\">\n"
                + "  <Service>\n"
                + "    <Name>WMS</Name>\n"
                + "    <Title>" + TITLE + "</Title>\n"
                + "    <Abstract>Two coloured layers in Web Mercator</Abstract>\n"
                + "    <MaxWidth>2048</MaxWidth>\n"
                + "    <MaxHeight>2048</MaxHeight>\n"
                + "  </Service>\n"
                + "  <Capability>\n"
                + "    <Request>\n"
                + "      <GetCapabilities><Format>text/xml</Format></GetCapabilities>\n"
                + "      <GetMap>\n"
                + "        <Format>image/png</Format>\n"
                + "      </GetMap>\n"
                + "    </Request>\n"
                + "    <Exception><Format>XML</Format></Exception>\n"
                + "    <Layer>\n"
                + "      <Title>" + TITLE + "</Title>\n"
                + "      <CRS>EPSG:3857</CRS>\n"
                + "      <BoundingBox CRS=\"EPSG:3857\" minx=\"" + -WORLD + "\" miny=\"" + -WORLD
                + "\" maxx=\"" + WORLD + "\" maxy=\"" + WORLD + "\"/>\n"
                + layers
                + "    </Layer>\n"
                + "  </Capability>\n"
                + "</WMS_Capabilities>\n";
    }

    /** Draws the map, or returns null when a parameter is missing or wrong. */
    private static byte[] getMap(Map<String, String> query) throws IOException {
        int width;
        int height;
        double[] box = new double[4];
        try {
            width = Integer.parseInt(query.get("WIDTH"));
            height = Integer.parseInt(query.get("HEIGHT"));
            String[] parts = query.get("BBOX").split(",");
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(parts[i]);
            }
        } catch (RuntimeException e) {
            return null;
        }
        String layerList = query.get("LAYERS");
        if (width <= 0 || height <= 0 || width > 2048 || height > 2048 || box[2] <= box[0] || box[3] <= box[1]
                || !"EPSG:3857".equals(query.get("CRS")) || !"image/png".equals(query.get("FORMAT"))
                || layerList == null || layerList.isEmpty()) {
            return null;
        }
        String[] layers = layerList.split(",");
        int[] colors = new int[layers.length];
        for (int i = 0; i < layers.length; i++) {
            int index = java.util.Arrays.asList(LAYER_NAMES).indexOf(layers[i]);
            if (index < 0) {
                return null;
            }
            colors[i] = LAYER_COLORS[index];
        }

        // Pixel window of the world inside the box; outside it stays transparent.
        int x0 = toPixel(-WORLD, box[0], box[2], width);
        int x1 = toPixel(WORLD, box[0], box[2], width);
        int y0 = toPixel(-WORLD, box[3], box[1], height);
        int y1 = toPixel(WORLD, box[3], box[1], height);
        int top = Math.min(y0, y1);
        int bottom = Math.max(y0, y1);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int span = x1 - x0;
        for (int i = 0; i < colors.length; i++) {
            int left = x0 + span * i / colors.length;
            int right = x0 + span * (i + 1) / colors.length;
            g.setColor(new Color(colors[i], true));
            g.fillRect(left, top, right - left, bottom - top);
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Image coordinate of value v on an axis running from 'from' (pixel 0) to 'to' (pixel size), clamped. */
    private static int toPixel(double v, double from, double to, int size) {
        double p = (v - from) / (to - from) * size;
        return (int) Math.round(Math.max(0, Math.min(size, p)));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
