package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melvarex.model.AppParameters;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebserviceProxyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> requestBodies = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = new ArrayList<>();
    private volatile String answer;
    private HttpServer server;
    private String url;

    private final WebserviceProxy.WebserviceProxyCallback callback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, boolean isCachedValue, JSONObject jsonObject) {
            events.add(taskCode + " json " + isCachedValue + " " + jsonObject);
        }

        @Override
        public void onServiceError(int taskCode, JSONObject errorJsonObject) {
            events.add(taskCode + " service " + errorJsonObject.optInt("errorCode"));
        }

        @Override
        public void onNetworkError(int taskCode, int errorCode) {
            events.add(taskCode + " network " + errorCode);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api55/loginToEditor";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void waitForEvents(int count) throws InterruptedException {
        for (int i = 0; i < 250 && events.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WebserviceProxy.WebserviceProxyBuilder builder(String url) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("login", "demo");
        return new WebserviceProxy.WebserviceProxyBuilder(context, url).withParameters(parameters).responseCallback(callback).withTaskCode(7);
    }

    @Test
    public void freshAnswerComesWithTheParametersSent() throws Exception {
        answer = "{\"profiles\":\"premium\"}";

        builder(url).build().callWebservice();
        waitForEvents(1);

        assertEquals(Collections.singletonList("7 json true {\"profiles\":\"premium\"}"), events);
        assertTrue(requestBodies.get(0).contains("login=demo"));
        assertTrue(requestBodies.get(0).contains("platform=android"));
    }

    @Test
    public void savedAnswerIsReplayedFirstThenDelayedCallsSkipTheServer() throws Exception {
        answer = "{\"n\":1}";
        builder(url).saveToInternalStorage().build().callWebservice();
        waitForEvents(1);

        answer = "{\"n\":2}";
        builder(url).saveToInternalStorage().build().callWebservice();
        waitForEvents(3);

        assertEquals(List.of("7 json true {\"n\":1}", "7 json false {\"n\":1}", "7 json true {\"n\":2}"), events);

        AppParameters.REFRESH_DATA_FREQ_IN_SECONDS = 3600;
        builder(url).saveToInternalStorage().applyDelayBetweenCalls(true).build().callWebservice();
        waitForEvents(4);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("7 json false {\"n\":2}", events.get(3));
        assertEquals(4, events.size());
        assertEquals(2, requestBodies.size());
        AppParameters.REFRESH_DATA_FREQ_IN_SECONDS = 0;
    }

    @Test
    public void errorCodeAnswerIsAServiceError() throws Exception {
        answer = "{\"errorCode\":1,\"errorMessage\":\"Wrong password\"}";

        builder(url).build().callWebservice();
        waitForEvents(1);

        assertEquals(Collections.singletonList("7 service 1"), events);
    }

    @Test
    public void refusedConnectionIsANetworkErrorMinus11() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        builder("http://127.0.0.1:" + closedPort + "/api55/fetchContent").build().callWebservice();
        waitForEvents(1);

        assertEquals(Collections.singletonList("7 network -11"), events);
    }

    @Test
    public void noCallbackAfterCancel() throws Exception {
        answer = "{}";

        WebserviceProxy webserviceProxy = builder(url).build();
        webserviceProxy.callWebservice();
        webserviceProxy.cancelWebserviceCall();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(events.isEmpty());
    }
}
