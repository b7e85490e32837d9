/*
 * Serves the apps JSON and an update time {"time": n} on the port given by ServiceConfigHostPort.
 * It also serves a 404 page and a page that records X-Token. Tests run ServiceDiscoverUtils
 * lookups and its private refresh against this server, changing the served list or time through
 * shared static fields. They also reload the class to observe a failed first refresh, and check
 * HttpTookit.doGet and ServiceDto.getServiceHostPort.
 */
package com.galnovex.iuap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galnovex.iuap.dto.PortMappingsDto;
import com.galnovex.iuap.dto.ServiceDto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on the port of the shipped ServiceConfigHostPort stands for the app-manage service.
 */
public class ServiceDiscoverUtilsTest {

    private static final String SELFAPP = "/app-manage/v1/marathon/selfapp";
    /**
     * These fields are volatile because test threads write them while the server's handler threads
     * read them.
     */
    private static volatile String apps;
    private static volatile int updateTime = 1000;
    private static volatile String seenToken;
    private static HttpServer server;

    @BeforeClass
    public static void startAppManageService() throws IOException {
        apps = new String(Files.readAllBytes(Paths.get("stubs/apps.json")), StandardCharsets.UTF_8);
        // A value of "host:8080" gives 8080; a value without a colon makes split(":")[1] throw.
        String port = PropertyUtil.getPropertyByKey("ServiceConfigHostPort").split(":")[1];
        server = HttpServer.create(new InetSocketAddress(Integer.parseInt(port)), 0);
        server.createContext(SELFAPP, exchange -> answer(exchange, 200, apps));
        // updateTime is read at each request, so an increment is seen by the next refresh.
        server.createContext(SELFAPP + "/updatetime", exchange -> answer(exchange, 200, "{\"time\": " + updateTime + "}"));
        server.createContext("/missing", exchange -> answer(exchange, 404, "no such page"));
        server.createContext("/token", exchange -> {
            seenToken = exchange.getRequestHeaders().getFirst("X-Token");
            answer(exchange, 200, "ok");
        });
        server.start();
    }

    @AfterClass
    public static void stopAppManageService() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void looksUpTheFirstHostAndPortOfTheAppInTheEnv() {
        // Each lookup is expected to give the first host and first port mapping of the app's entry
        // in that environment. user-service in dev and an unknown app both give null, and a null
        // env is refused.
        assertEquals("10.0.0.11:10101", ServiceDiscoverUtils.lookupServiceByAppName("order-service", "dev"));
        assertEquals("10.0.1.11:20101", ServiceDiscoverUtils.lookupServiceByAppName("order-service", "test"));
        assertNull(ServiceDiscoverUtils.lookupServiceByAppName("user-service", "dev"));
        assertNull(ServiceDiscoverUtils.lookupServiceByAppName("unknown-service", "dev"));
        try {
            ServiceDiscoverUtils.lookupServiceByAppName("order-service", null);
            fail("a null env must be refused");
        } catch (IllegalArgumentException expected) {
            // as documented
        }
    }

    @Test
    public void looksUpInTheEnvOfTheSettings() {
        // Without an env argument the environment comes from the settings, which the test expects
        // to resolve like dev.
        assertEquals("10.0.0.11:10101", ServiceDiscoverUtils.lookupServiceByAppName("order-service"));
    }

    @Test
    public void refreshFetchesTheListOnlyWhenTheUpdateTimeMovesOn() throws Exception {
        // refreshServiceConfig is private and static, so it is reached by reflection and invoked
        // with a null target.
        Method refresh = ServiceDiscoverUtils.class.getDeclaredMethod("refreshServiceConfig");
        refresh.setAccessible(true);
        // Prepends a pay-service entry by replacing the first "[", which must open the top-level
        // array. The change stays in place for later tests.
        apps = apps.replaceFirst("\\[", "[{\"marathon_id\": \"/dev/pay-service\", \"hosts\": [\"10.0.0.31\"],"
                + " \"port_mappings\": [{\"servicePort\": 10301}]},");
        // The update time has not changed, so the test expects the old list to be kept and
        // pay-service to be still missing.
        refresh.invoke(null);
        assertNull(ServiceDiscoverUtils.lookupServiceByAppName("pay-service", "dev"));
        // Moving the time from 1000 to 1001 makes the next refresh fetch the list. After that both
        // pay-service and order-service resolve.
        updateTime++;
        refresh.invoke(null);
        assertEquals("10.0.0.31:10301", ServiceDiscoverUtils.lookupServiceByAppName("pay-service", "dev"));
        assertEquals("10.0.0.11:10101", ServiceDiscoverUtils.lookupServiceByAppName("order-service", "dev"));
    }

    @Test
    public void aFailedFirstRefreshLeavesTheLookupsToTheTimer() throws Exception {
        String good = apps;
        // The garbled list makes the fresh copy's initial refresh fail during class
        // initialisation; finally restores the list even if loading throws.
        apps = "not a list";
        Class<?> fresh;
        try {
            fresh = Class.forName(ServiceDiscoverUtils.class.getName(), true, new ReloadingClassLoader());
        } finally {
            apps = good;
        }
        // The fresh class is a different type from the one compiled into this test, so its methods
        // are reachable only by reflection.
        Method lookup = fresh.getMethod("lookupServiceByAppName", String.class, String.class);
        assertNull(lookup.invoke(null, "order-service", "dev"));
        Method refresh = fresh.getDeclaredMethod("refreshServiceConfig");
        refresh.setAccessible(true);
        refresh.invoke(null);
        assertEquals("10.0.0.11:10101", lookup.invoke(null, "order-service", "dev"));
    }

    /** Loads ServiceDiscoverUtils (and its timer task) anew from the built classes, so that its static start runs again. */
    private static final class ReloadingClassLoader extends URLClassLoader {
        private static final String NAME = ServiceDiscoverUtils.class.getName();

        /**
         * The URL is where the compiled ServiceDiscoverUtils was loaded from, and the test's
         * loader is the parent for everything else.
         */
        ReloadingClassLoader() {
            super(new URL[] {ServiceDiscoverUtils.class.getProtectionDomain().getCodeSource().getLocation()},
                    ServiceDiscoverUtilsTest.class.getClassLoader());
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Classes other than ServiceDiscoverUtils and its nested classes load parent-first, so
            // DTOs and helpers are shared with the test.
            if (!name.equals(NAME) && !name.startsWith(NAME + "$")) {
                return super.loadClass(name, resolve);
            }
            // For the target names the parent is skipped and the class is defined anew.
            // findLoadedClass reuses an earlier definition, because defining the same name twice
            // in one loader throws a LinkageError.
            Class<?> loaded = findLoadedClass(name);
            return null != loaded ? loaded : findClass(name);
        }
    }

    @Test
    public void doGetSendsTheProvidedHeadersAndRefusesOtherStatusesThan200() throws Exception {
        String base = "http://" + PropertyUtil.getPropertyByKey("ServiceConfigHostPort");
        assertEquals("ok", HttpTookit.doGet(base + "/token", () -> Collections.singletonMap("X-Token", "t-1")));
        assertEquals("t-1", seenToken);
        try {
            HttpTookit.doGet(base + "/missing", null);
            fail("a 404 must throw");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    @Test
    public void serviceHostPortTakesTheFirstHostAndMapping() {
        PortMappingsDto first = new PortMappingsDto();
        first.setServicePort(9001);
        PortMappingsDto second = new PortMappingsDto();
        second.setServicePort(9002);
        PortMappingsDto noPort = new PortMappingsDto();
        // Each case expects the first host, a colon and the first mapping's port. A mapping
        // without a port gives "h1:", and empty hosts or null mappings give null.
        assertEquals("h1:9001", new ServiceDto(Arrays.asList("h1", "h2"), "/dev/a", null, null, Arrays.asList(first, second), null).getServiceHostPort());
        assertEquals("h1:", new ServiceDto(Arrays.asList("h1"), "/dev/a", null, null, Arrays.asList(noPort), null).getServiceHostPort());
        assertNull(new ServiceDto(Collections.<String>emptyList(), "/dev/a", null, null, Arrays.asList(first), null).getServiceHostPort());
        assertNull(new ServiceDto(Arrays.asList("h1"), "/dev/a", null, null, null, null).getServiceHostPort());
    }
}
