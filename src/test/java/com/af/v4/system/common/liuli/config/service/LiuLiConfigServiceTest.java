/*
 * Integration tests that build LiuLiConfigService in a fresh Spring context, point it at a
 * StandInServer on a free port and a Redis at localhost:6379, and check where each operation reads
 * and writes. One server and one temporary data directory serve the whole class. Before each test
 * the demo namespace file is copied in under a namespace name made for that test instance, which
 * keeps Redis keys and server files of different tests apart. Side effects are checked directly:
 * cached() reads the Redis key and stored() asks the server's getLiuLiConfig logic.
 */
package com.af.v4.system.common.liuli.config.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.stub.StandInServer;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * 由Spring容器构建 LiuLiConfigService，对接替身服务器和本机Redis测试其各项操作
 */
class LiuLiConfigServiceTest {

    private static HttpServer server;
    private static Path dataDir;
    private static String url;
    /**
     * This client is used only for inspecting keys and is closed after all tests; it needs a Redis
     * actually listening at localhost:6379.
     */
    private static final RedisService REDIS = new RedisService("localhost", 6379);
    private final List<AnnotationConfigApplicationContext> contexts = new ArrayList<>();
    /** 每个测试使用独立的命名空间，互不影响 */
    private final String namespace = "ns" + System.nanoTime();

    @BeforeAll
    static void startServer() throws IOException {
        dataDir = Files.createTempDirectory("liuli");
        // Port 0 lets the server bind any free port; url is then built from the port actually
        // bound.
        server = StandInServer.start(0, dataDir);
        url = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        REDIS.close();
    }

    @BeforeEach
    void writeNamespace() throws IOException {
        // Files.copy throws if the target already exists, so this relies on the namespace being
        // new for each test; tests that rewrite or delete this file affect only their own
        // namespace.
        Files.copy(Path.of("stubs/data/liuli-demo.json"), dataDir.resolve(namespace + ".json"));
    }

    @AfterEach
    void closeContexts() {
        contexts.forEach(AnnotationConfigApplicationContext::close);
    }

    private LiuLiConfigService service(String env, String tenant, String afSystemUrl) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst puts these values ahead of system properties and environment variables, so a
        // stray -Dliuli.env cannot change what the test runs against.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "spring.application.name", namespace, "liuli.tenant-name", tenant, "liuli.env", env,
                "liuli.cloud-url", url, "af-system.url", afSystemUrl)));
        context.scan("com.af.v4.system");
        context.refresh();
        contexts.add(context);
        return context.getBean(LiuLiConfigService.class);
    }

    private LiuLiConfigService service(String env, String tenant) {
        // The same server also answers the /logic/ paths, so by default af-system calls succeed.
        return service(env, tenant, url);
    }

    private Object cached(String tenant, String env, String configName) {
        // Expected key layout: the LiuLiConfigCache@ prefix, then tenant, namespace, env and
        // config name joined by underscores, for example LiuLiConfigCache@t1_ns123_prod_deptQuery.
        return REDIS.get("LiuLiConfigCache@" + tenant + "_" + namespace + "_" + env + "_" + configName);
    }

    private String stored(String tenant, String env, String configName) {
        JSONObject params = new JSONObject().put("tenantName", tenant).put("namespaceName", namespace)
                .put("environment", env).put("configName", configName);
        // When af-system holds nothing for the key, the server puts a null content, which
        // JSONObject drops, so optString falls back to null.
        return new JSONObject(RestTools.post(url + "/logic/getLiuLiConfig", params)).getJSONObject("data").optString("content", null);
    }

    @Test
    void getInDevReadsCenterOnly() {
        LiuLiConfigService service = service("dev", "t1");
        JSONObject config = service.get("deptQuery");
        assertEquals("deptQuery", config.getString("methodName"));
        assertEquals("demo", config.getJSONObject("globalProp").getString("module"));
        // In dev the config comes from the center alone; afterwards neither Redis nor af-system
        // holds anything for it.
        assertNull(cached("t1", "dev", "deptQuery"));
        assertNull(stored("t1", "dev", "deptQuery"));

        // A missing config gives null unless the second argument asks for an exception, which then
        // carries 404 and the config name.
        assertNull(service.get("nothing"));
        ServiceException e = assertThrows(ServiceException.class, () -> service.get("nothing", true));
        assertEquals(404, e.getCode());
        assertTrue(e.getMessage().contains("nothing"), e.getMessage());
    }

    @Test
    void getInProdCachesAndStores() throws IOException {
        LiuLiConfigService service = service("prod", "t1");
        JSONObject config = service.get("deptQuery");
        assertEquals("demo", config.getJSONObject("globalProp").getString("module"));
        // In prod the first read writes the same content both to Redis and to af-system.
        assertTrue(config.similar(cached("t1", "prod", "deptQuery")));
        assertTrue(config.similar(new JSONObject(stored("t1", "prod", "deptQuery"))));

        // Emptying the center's namespace proves that the next read is served from what was
        // cached, not from the center.
        Files.writeString(dataDir.resolve(namespace + ".json"), "{\"configs\": {}}");
        assertTrue(config.similar(service.get("deptQuery")));

        // af-system 中有、缓存中没有的配置取自 af-system，随后存入Redis
        service.addDatabase("t1", namespace, "prod", "saved", new JSONObject().put("from", "af-system"));
        // saved exists only in af-system, since the center's configs are now empty, so this value
        // can only come from there.
        assertEquals("af-system", service.get("saved").getString("from"));
        assertNotNull(cached("t1", "prod", "saved"));
    }

    @Test
    void getInProdFallsThroughToCenterWhenAfSystemFails() {
        // Port 1 on localhost normally refuses connections, so af-system calls fail; the config
        // must still come from the center and be cached.
        LiuLiConfigService service = service("prod", "t1", "http://localhost:1");
        assertEquals("userQuery", service.get("userQuery").getString("methodName"));
        assertNotNull(cached("t1", "prod", "userQuery"));
    }

    @Test
    void getFailsOnUnknownConfigType() throws IOException {
        // A config of type yaml makes the type lookup throw, and the message must name the type.
        Files.writeString(dataDir.resolve(namespace + ".json"),
                "{\"configs\": {\"odd\": {\"type\": \"yaml\", \"content\": {}}}}");
        ServiceException e = assertThrows(ServiceException.class, () -> service("dev", "t1").get("odd"));
        assertTrue(e.getMessage().contains("yaml"), e.getMessage());
    }

    @Test
    void getAllReturnsConfigsByName() throws IOException {
        LiuLiConfigService service = service("prod", "t1");
        JSONObject all = service.getAll();
        // getAll returns an object keyed by config name, each holding that config's content.
        assertEquals(Set.of("deptQuery", "userQuery"), all.keySet());
        assertEquals("userQuery", all.getJSONObject("userQuery").getString("methodName"));

        // 配置中心没有该命名空间时返回null
        Files.delete(dataDir.resolve(namespace + ".json"));
        // Once the namespace file is gone, the center answers 404 and getAll gives null instead of
        // throwing.
        assertNull(service.getAll());
    }

    @Test
    void nativeConfigIsNotStored() {
        LiuLiConfigService service = service("prod", "t1");
        // getNativeConfigByRequest reads the center even in prod and writes to neither Redis nor
        // af-system; a missing config throws 404 without needing a flag.
        JSONObject config = service.getNativeConfigByRequest("userQuery");
        assertEquals("userQuery", config.getString("methodName"));
        assertNull(cached("t1", "prod", "userQuery"));
        assertNull(stored("t1", "prod", "userQuery"));

        ServiceException e = assertThrows(ServiceException.class, () -> service.getNativeConfigByRequest("nothing"));
        assertEquals(404, e.getCode());
    }

    @Test
    void removeCacheDeletesConfigForEveryTenant() {
        // Two tenants cache the same config; removeCache takes no tenant, yet it must clear both
        // keys while leaving t2's userQuery in place.
        service("prod", "t1").get("deptQuery");
        LiuLiConfigService service = service("prod", "t2");
        service.get("deptQuery");
        service.get("userQuery");

        service.removeCache(namespace, "prod", "deptQuery");
        assertNull(cached("t1", "prod", "deptQuery"));
        assertNull(cached("t2", "prod", "deptQuery"));
        assertNotNull(cached("t2", "prod", "userQuery"));

        // 本地缓存也已移除，再次获取时重新写入Redis
        service.get("deptQuery");
        assertNotNull(cached("t2", "prod", "deptQuery"));
    }

    @Test
    void addCacheAndAddDatabaseWriteNothingInDev() {
        LiuLiConfigService service = service("dev", "t1");
        JSONObject content = new JSONObject().put("methodName", "deptQuery");
        // In dev both writers do nothing, even when called directly with the dev environment.
        service.addCache("t1", namespace, "dev", "deptQuery", content);
        service.addDatabase("t1", namespace, "dev", "deptQuery", content);
        assertNull(cached("t1", "dev", "deptQuery"));
        assertNull(stored("t1", "dev", "deptQuery"));
    }
}
