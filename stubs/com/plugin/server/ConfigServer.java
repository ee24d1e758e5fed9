// Stand-in for the remote config server that RemoteConfigManager posts to (url_tag, url_ad):
// user tags, and the ad config with the game constants, from the JSON files beside it.
package com.plugin.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.aayushatharva.brotli4j.Brotli4jLoader;
import com.aayushatharva.brotli4j.encoder.Encoder;
import com.calbetor.lib.base.NetWorkHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

public class ConfigServer {
    static {
        Brotli4jLoader.ensureAvailability();
    }

    public static void main(String[] args) throws IOException {
        start(8090);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                // The body is {"params": log(json)}.
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                JSONObject req = new JSONObject(NetWorkHelper.log1(body.getString("params")));
                reply(ex, ex.getRequestURI().getPath().endsWith("/tag") ? tags(req) : config(req));
            } catch (Exception e) {
                ex.sendResponseHeaders(400, -1);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    // {"data": the tags of the posted account id (else those of "") as a JSON string}.
    static String tags(JSONObject req) throws Exception {
        JSONObject users = read("tags.json");
        JSONObject tags = users.optJSONObject(req.optString("accountId"));
        return new JSONObject().put("data", (tags != null ? tags : users.getJSONObject("")).toString()).toString();
    }

    // The first variant (in file order) whose tag was posted, else "default".
    static String config(JSONObject req) throws Exception {
        JSONObject data = read("config.json");
        JSONObject variants = data.getJSONObject("variants");
        JSONArray tags = req.optJSONArray("tags");
        String key = "default";
        for (Iterator<String> it = variants.keys(); it.hasNext() && key.equals("default"); ) {
            String variant = it.next();
            for (int i = 0; tags != null && i < tags.length(); i++) {
                if (variant.equals(tags.optString(i))) key = variant;
            }
        }
        return new JSONObject().put("config", variants.get(key)).put("ConfigConstant", data.get("ConfigConstant")).toString();
    }

    // Header v: 4 gets Brotli, then XOR with the library key (log2); otherwise log of the text.
    public static void reply(HttpExchange ex, String text) throws IOException {
        byte[] out = "4".equals(ex.getRequestHeaders().getFirst("v"))
                ? NetWorkHelper.log2(Encoder.compress(text.getBytes(UTF_8)))
                : NetWorkHelper.log(text).getBytes(UTF_8);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/com/plugin/server", name)), UTF_8));
    }
}
