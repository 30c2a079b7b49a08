/*
 * Tests HttpUtil.postDataToServer against a local HttpServer on a free port. The body of a 200
 * answer is returned and the form goes out URL-encoded, while a 500 answer, an invalid URL and a
 * closed port each give an empty string.
 */
package com.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The form POST helper against a local HTTP server that answers /ok with 200, else 500. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    private HttpServer server;
    /**
     * Written by the server's handler thread as the Content-Type and the body joined by a space,
     * for example "application/x-www-form-urlencoded user=1001&amount=6".
     */
    private String receivedForm;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads that port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedForm = exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes());
            // The length of 9 is the byte count of "result=ok"; only the path /ok gets status 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, 9);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("result=ok".getBytes());
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aPostReturnsTheBodyOfA200Answer() {
        assertEquals("result=ok", HttpUtil.postDataToServer(url("/ok"), "user=1001&amount=6"));
        assertEquals("application/x-www-form-urlencoded user=1001&amount=6", receivedForm);
    }

    @Test
    public void failuresGiveAnEmptyString() throws Exception {
        assertEquals("", HttpUtil.postDataToServer(url("/fail"), "user=1001"));
        assertEquals("", HttpUtil.postDataToServer("not a url", "user=1001"));
        int closedPort;
        // The socket is opened only to get a free port and is closed when the try block ends, so
        // nothing listens there and the post is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", HttpUtil.postDataToServer("http://127.0.0.1:" + closedPort + "/", "user=1001"));
        try (ServerSocket socket = new ServerSocket(0)) {
            // The post runs on its own thread because accept blocks until the client connects; its
            // return value is not read here.
            new Thread(() -> HttpUtil.postDataToServer("http://127.0.0.1:" + socket.getLocalPort(), "a")).start();
            Socket answer = socket.accept();
            answer.getOutputStream().write("HTTP/1.1 500 x\r\nContent-Length: 1\r\n\r\nx".getBytes());
            // Reading to the end waits for the client to close the connection, for at most 5 s
            // before readAllBytes throws, so the server socket closes only after the exchange.
            answer.setSoTimeout(5000);
            answer.getInputStream().readAllBytes();
        }
    }
}
