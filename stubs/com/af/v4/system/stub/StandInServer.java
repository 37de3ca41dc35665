package com.af.v4.system.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身服务器：在一个JDK HttpServer上同时代替两个无法获得的服务：
 * <ul>
 *     <li>云端liuli配置中心：POST /liuli/logic/getConfigByClient，每次请求时读取数据目录下的 &lt;namespaceName&gt;.json，
 *     结构为 {"module": ..., "configs": {配置名称: {"type": ..., "content": {...}}}}；</li>
 *     <li>af-system 服务的业务逻辑：POST /logic/getLiuLiConfig 与 /logic/addLiuLiConfig，配置保存在内存中。</li>
 * </ul>
 * 启动参数：端口 数据目录
 */
public class StandInServer {

    /**
     * af-system 保存的配置，键为 租户/命名空间/环境/配置名称，值为配置内容的JSON文本
     */
    private final Map<String, String> database = new ConcurrentHashMap<>();
    private final Path dataDir;

    private StandInServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("替身服务器已启动：http://localhost:" + server.getAddress().getPort());
    }

    /**
     * 在本机回环地址上启动替身服务器，端口为0时任选空闲端口
     */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        StandInServer stub = new StandInServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/liuli/logic/getConfigByClient", exchange -> stub.answer(exchange, stub::getConfigByClient));
        server.createContext("/logic/", exchange -> stub.answer(exchange, stub::runLogic));
        server.start();
        return server;
    }

    private JSONObject getConfigByClient(HttpExchange exchange, JSONObject params) throws IOException {
        String namespaceName = params.getString("namespaceName");
        Path file = dataDir.resolve(namespaceName + ".json");
        if (!Files.exists(file)) {
            return result(404, "命名空间不存在：" + namespaceName, null);
        }
        JSONObject namespace = new JSONObject(Files.readString(file));
        JSONObject configs = namespace.getJSONObject("configs");
        Object module = namespace.opt("module");
        if (!params.has("configName")) {
            JSONArray value = new JSONArray();
            for (String name : configs.keySet()) {
                value.put(new JSONObject().put("name", name).put("content", configs.getJSONObject(name).get("content")));
            }
            return result(200, "成功", new JSONObject().put("module", module).put("value", value));
        }
        String configName = params.getString("configName");
        JSONObject config = configs.optJSONObject(configName);
        if (config == null) {
            return result(404, "配置不存在：" + namespaceName + "/" + configName, null);
        }
        return result(200, "成功", new JSONObject().put("content", config.get("content"))
                .put("module", module).put("type", config.get("type")));
    }

    private JSONObject runLogic(HttpExchange exchange, JSONObject params) {
        String logicName = exchange.getRequestURI().getPath().substring("/logic/".length());
        String key = params.getString("tenantName") + "/" + params.getString("namespaceName") + "/"
                + params.getString("environment") + "/" + params.getString("configName");
        switch (logicName) {
            case "getLiuLiConfig":
                return result(200, "成功", new JSONObject().put("content", database.get(key)));
            case "addLiuLiConfig":
                database.put(key, params.get("configContent").toString());
                return result(200, "成功", new JSONObject());
            default:
                return result(404, "业务逻辑不存在：" + logicName, null);
        }
    }

    private static JSONObject result(int code, String msg, JSONObject data) {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        JSONObject response;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            response = handler.handle(exchange, new JSONObject(body));
        } catch (RuntimeException e) {
            response = result(500, "请求出错：" + e.getMessage(), null);
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private interface Handler {
        JSONObject handle(HttpExchange exchange, JSONObject params) throws IOException;
    }
}
