// Service stand-in: the icon search service that the icon search plug-in reaches through the
// product's web server ("/_api/iconfinder"). It serves the images of a folder on 127.0.0.1 only.
package org.fenbevo.stubs.iconfinder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each sub-folder of the folder is an icon set (its name is the set's identifier) with an
 * iconset.properties (name, category, style) and PNG images whose file names, split at '-', are
 * the icons' tags. Icons are numbered from 1 in the order of the sets and files. Searches match
 * icons whose tags or set name hold every word of the query, filtered by the set's category and
 * style; images are scaled to the size asked for.
 * <p>
 * Usage: IconService &lt;folder&gt; [--port n] [--port-file file] [--watch pid]. Port 0 (the
 * default) takes a free port, which the port file receives; the service ends when the watched
 * process does.
 */
public class IconService {

    static final String API = "/_api/iconfinder"; //$NON-NLS-1$

    static final int[] SIZES = { 64, 96, 128, 256 };

    private final List<IconEntry> icons = new ArrayList<IconEntry>();

    private final Map<String, Properties> iconsets = new TreeMap<String, Properties>();

    static class IconEntry {
        int id;
        String iconset;
        File file;
        List<String> tags;
    }

    public IconService(File folder) throws IOException {
        File[] setDirs = folder.listFiles(File::isDirectory);
        Arrays.sort(setDirs);
        for (File setDir : setDirs) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(new File(setDir, "iconset.properties"))) { //$NON-NLS-1$
                properties.load(in);
            }
            iconsets.put(setDir.getName(), properties);
            File[] files = setDir.listFiles((dir, name) -> name.endsWith(".png")); //$NON-NLS-1$
            Arrays.sort(files);
            for (File file : files) {
                IconEntry icon = new IconEntry();
                icon.id = icons.size() + 1;
                icon.iconset = setDir.getName();
                icon.file = file;
                String name = file.getName();
                icon.tags = Arrays.asList(name.substring(0, name.length() - 4).split("-")); //$NON-NLS-1$
                icons.add(icon);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        File portFile = null;
        long watch = -1;
        for (int i = 1; i < args.length; i += 2) {
            if ("--port".equals(args[i])) //$NON-NLS-1$
                port = Integer.parseInt(args[i + 1]);
            else if ("--port-file".equals(args[i])) //$NON-NLS-1$
                portFile = new File(args[i + 1]);
            else if ("--watch".equals(args[i])) //$NON-NLS-1$
                watch = Long.parseLong(args[i + 1]);
        }
        IconService service = new IconService(new File(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, service::handle);
        server.start();
        if (portFile != null)
            Files.writeString(portFile.toPath(), String.valueOf(server.getAddress().getPort()));
        if (watch > 0) {
            ProcessHandle.of(watch).ifPresent(process -> process.onExit().join());
            server.stop(0);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(API.length());
            Map<String, String> query = parseQuery(exchange.getRequestURI());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + API; //$NON-NLS-1$ //$NON-NLS-2$
            String[] segments = path.split("/"); //$NON-NLS-1$
            if (path.equals("/icons/search")) { //$NON-NLS-1$
                sendJson(exchange, search(query, base));
            } else if (path.matches("/icons/\\d+")) { //$NON-NLS-1$
                IconEntry icon = findIcon(Integer.parseInt(segments[2]));
                if (icon == null)
                    send(exchange, 404, "text/plain", new byte[0]); //$NON-NLS-1$
                else
                    sendJson(exchange, iconJson(icon, base, true));
            } else if (path.matches("/iconsets/[^/]+/icons")) { //$NON-NLS-1$
                sendJson(exchange, iconsOfSet(segments[2], query, base));
            } else if (path.matches("/iconsets/[^/]+") && iconsets.containsKey(segments[2])) { //$NON-NLS-1$
                sendJson(exchange, iconsetJson(segments[2]));
            } else if (path.equals("/categories") || path.equals("/styles")) { //$NON-NLS-1$ //$NON-NLS-2$
                sendJson(exchange, filters(path.substring(1)));
            } else if (path.equals("/download")) { //$NON-NLS-1$
                sendImage(exchange, URI.create(query.get("url")).getPath().substring(API.length())); //$NON-NLS-1$
            } else if (path.matches("/files/\\d+/\\d+\\.png")) { //$NON-NLS-1$
                sendImage(exchange, path);
            } else {
                send(exchange, 404, "text/plain", new byte[0]); //$NON-NLS-1$
            }
        }
    }

    private IconEntry findIcon(int id) {
        return id >= 1 && id <= icons.size() ? icons.get(id - 1) : null;
    }

    private String search(Map<String, String> query, String base) {
        String[] words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim() //$NON-NLS-1$ //$NON-NLS-2$
                .split("\\s+"); //$NON-NLS-1$
        String category = query.get("category"); //$NON-NLS-1$
        String style = query.get("style"); //$NON-NLS-1$
        List<IconEntry> found = new ArrayList<IconEntry>();
        for (IconEntry icon : icons) {
            Properties set = iconsets.get(icon.iconset);
            if (category != null && !category.equals(set.getProperty("category"))) //$NON-NLS-1$
                continue;
            if (style != null && !style.equals(set.getProperty("style"))) //$NON-NLS-1$
                continue;
            String text = String.join(" ", icon.tags) + " " //$NON-NLS-1$ //$NON-NLS-2$
                    + set.getProperty("name", "").toLowerCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$
            if (Arrays.stream(words).allMatch(text::contains))
                found.add(icon);
        }
        int offset = Integer.parseInt(query.getOrDefault("offset", "0")); //$NON-NLS-1$ //$NON-NLS-2$
        return page(found, offset, Integer.parseInt(query.getOrDefault("count", "25")), //$NON-NLS-1$ //$NON-NLS-2$
                found.size(), base);
    }

    private String iconsOfSet(String iconset, Map<String, String> query, String base) {
        List<IconEntry> found = new ArrayList<IconEntry>();
        int after = Integer.parseInt(query.getOrDefault("after", "0")); //$NON-NLS-1$ //$NON-NLS-2$
        int total = 0;
        for (IconEntry icon : icons) {
            if (icon.iconset.equals(iconset)) {
                total++;
                if (icon.id > after)
                    found.add(icon);
            }
        }
        return page(found, 0, Integer.parseInt(query.getOrDefault("count", "25")), total, base); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The icons from the offset on, at most count of them, with the total count.
     */
    private String page(List<IconEntry> found, int offset, int count, int total, String base) {
        StringBuilder json = new StringBuilder("{\"total_count\":" + total //$NON-NLS-1$
                + ",\"icons\":["); //$NON-NLS-1$
        for (int i = offset; i < Math.min(found.size(), offset + count); i++) {
            json.append(i > offset ? "," : "").append(iconJson(found.get(i), base, false)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return json.append("]}").toString(); //$NON-NLS-1$
    }

    private String iconJson(IconEntry icon, String base, boolean withIconset) {
        StringBuilder json = new StringBuilder("{\"icon_id\":" + icon.id //$NON-NLS-1$
                + ",\"is_premium\":false,\"tags\":["); //$NON-NLS-1$
        for (int i = 0; i < icon.tags.size(); i++) {
            json.append(i > 0 ? "," : "").append(quote(icon.tags.get(i))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        json.append("],\"raster_sizes\":["); //$NON-NLS-1$
        for (int i = 0; i < SIZES.length; i++) {
            String url = base + "/files/" + icon.id + "/" + SIZES[i] + ".png"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            json.append(i > 0 ? "," : "").append("{\"size\":" + SIZES[i] //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + ",\"formats\":[{\"format\":\"png\",\"preview_url\":" + quote(url) //$NON-NLS-1$
                    + ",\"download_url\":" + quote(url) + "}]}"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        json.append("]"); //$NON-NLS-1$
        if (withIconset)
            json.append(",\"iconset\":").append(iconsetJson(icon.iconset)); //$NON-NLS-1$
        return json.append("}").toString(); //$NON-NLS-1$
    }

    private String iconsetJson(String iconset) {
        Properties set = iconsets.get(iconset);
        long count = icons.stream().filter(icon -> icon.iconset.equals(iconset)).count();
        return "{\"identifier\":" + quote(iconset) + ",\"name\":" //$NON-NLS-1$ //$NON-NLS-2$
                + quote(set.getProperty("name", iconset)) + ",\"icons_count\":" + count + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * The categories or styles of the sets, each once.
     */
    private String filters(String kind) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String key = kind.equals("categories") ? "category" : "style"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        for (Properties set : iconsets.values()) {
            String value = set.getProperty(key);
            if (value != null)
                values.put(value, Character.toUpperCase(value.charAt(0)) + value.substring(1));
        }
        StringBuilder json = new StringBuilder("{\"total_count\":" + values.size() + ",\"" //$NON-NLS-1$ //$NON-NLS-2$
                + kind + "\":["); //$NON-NLS-1$
        int i = 0;
        for (Map.Entry<String, String> value : values.entrySet()) {
            json.append(i++ > 0 ? "," : "").append("{\"identifier\":" + quote(value.getKey()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + ",\"name\":" + quote(value.getValue()) + "}"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return json.append("]}").toString(); //$NON-NLS-1$
    }

    /**
     * Sends the image of the path "/files/&lt;id&gt;/&lt;size&gt;.png" at that size.
     */
    private void sendImage(HttpExchange exchange, String path) throws IOException {
        String[] segments = path.split("/"); //$NON-NLS-1$
        IconEntry icon = path.matches("/files/\\d+/\\d+\\.png") ? findIcon(Integer //$NON-NLS-1$
                .parseInt(segments[2])) : null;
        if (icon == null) {
            send(exchange, 404, "text/plain", new byte[0]); //$NON-NLS-1$
            return;
        }
        int size = Integer.parseInt(segments[3].substring(0, segments[3].length() - 4));
        BufferedImage source = ImageIO.read(icon.file);
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, size, size, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out); //$NON-NLS-1$
        send(exchange, 200, "image/png", out.toByteArray()); //$NON-NLS-1$
    }

    private static Map<String, String> parseQuery(URI uri) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (uri.getRawQuery() == null)
            return query;
        for (String pair : uri.getRawQuery().split("&")) { //$NON-NLS-1$
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(pair.substring(0, equals), URLDecoder.decode(
                        pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type); //$NON-NLS-1$
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
