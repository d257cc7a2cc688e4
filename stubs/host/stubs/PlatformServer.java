// Stand-in for the content platform's server, which can't be reached here (see LocalServer).
// It knows one app key and secret; login checks them and the device id, then issues a new token
// and the device's family id; exit ends the login whose token it is given.
package stubs;

import com.google.gson.Gson;
import com.prisaren.hjh.hxtvcontentplatformlib.router.Errors;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlatformServer extends LocalServer {

    private final String appKey;
    private final String appSecret;
    private final Map<String, String> families = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();

    public PlatformServer(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server.createContext("/api/apisdk/rennovex/login", exchange -> answer(exchange, true));
        server.createContext("/api/apisdk/rennovex/exit", exchange -> answer(exchange, false));
    }

    private synchronized void answer(HttpExchange exchange, boolean login) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String device = query.getOrDefault("device_id", "");
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, String> data = new LinkedHashMap<>();
        if (!appKey.equals(query.get("app_key")) || !appSecret.equals(query.get("app_secret"))) {
            body.put("errorCode", Errors.APP_KEY_EXPIRED);
            body.put("errorMsg", "app key expired");
        } else if (device.isEmpty()) {
            send(exchange, 400, new byte[0]);
            return;
        } else if (login) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            body.put("errorCode", Errors.NO_ERROR);
            data.put("id", token);
            data.put("relationId", families.computeIfAbsent(device, d -> "family-" + (families.size() + 1)));
        } else if (tokens.remove(query.get("id"))) {
            body.put("errorCode", Errors.NO_ERROR);
            data.put("msg", "退出成功");
        } else {
            body.put("errorCode", Errors.TOKEN_ERROR);
            body.put("errorMsg", "token error");
        }
        body.put("data", data);
        send(exchange, 200, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
