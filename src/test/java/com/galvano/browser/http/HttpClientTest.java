/*
 * Tests HttpClient and ClientMultipartFormPost against a JDK HttpServer that is bound to a free
 * loopback port and restarted around every test. The /echo context answers with the request's raw
 * query behind "query=", so a test can see which URL actually went out. The /form context answers
 * "ok" only when the multipart body holds a part named name with the value quick_access. The
 * HttpClient tests are asynchronous: each one sets an HttpMsgCallback, sends the message, blocks
 * on a CountDownLatch that onFinish releases, and then reads what the callbacks stored in
 * AtomicReferences. The form post test asserts right after post() returns, so it expects the
 * observer to have been called by then.
 */
package com.galvano.browser.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * HttpClient and ClientMultipartFormPost against a server on loopback.
 */
public class HttpClientTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the OS pick a free port, so a port left in use by another run cannot break
        // startup; backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // getQuery gives the decoded query, so "/echo?a=1&b=2" answers "query=a=1&b=2"; a
            // request without a query would get "query=null".
            byte[] body = ("query=" + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            // Passing the exact byte count sends a fixed-length body, which the client can read to
            // its end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/form", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The pattern is the end of a part header, the blank CRLF line and the value, as a
            // field named name is laid out in multipart/form-data. A malformed form still gets
            // status 200 but the body "bad", so the test tells the two apart by the body.
            byte[] body = (request.contains("name=\"name\"\r\n\r\nquick_access\r\n") ? "ok" : "bad")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is read back after binding, because port 0 was asked for.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the listener at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void textRequestSeesTheUrlChangedInOnStart() throws Exception {
        // The URL starts with only a=1; the callback below appends b=2 before the request goes
        // out.
        final HttpMsg msg = new HttpMsg(base + "/echo?a=1");
        final AtomicReference<String> data = new AtomicReference<String>();
        final CountDownLatch finished = new CountDownLatch(1);
        msg.setCallback(new HttpMsg.HttpMsgCallback() {
            @Override
            public void onStart() {
                // Changing the URL inside onStart is expected to change the request that is sent:
                // the assertion below needs the server to have seen b=2 too.
                msg.setUrl(msg.getUrl() + "&b=2");
            }

            @Override
            public void onResponse(int statusCode, HashMap<String, String> headers, int expire, String body) {
                data.set(statusCode + " " + body);
            }

            @Override
            public void onFinish() {
                finished.countDown();
            }
        });
        // The test requires send to return a positive value for an accepted message.
        assertTrue(HttpClient.getInstance().send(msg) > 0);
        // A bounded wait makes a hung request fail the test instead of blocking the run.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // The expected string is the status and body joined by a space: 200 and "query=a=1&b=2".
        assertEquals("200 query=a=1&b=2", data.get());
    }

    @Test
    public void binaryRequestGivesBytes() throws Exception {
        HttpMsg msg = new HttpMsg(base + "/echo?x");
        // With BINARY the test expects the body in onBinaryResponse as bytes, so it overrides only
        // that response method.
        msg.setResponseType(HttpMsg.ResponseType.BINARY);
        final AtomicReference<byte[]> data = new AtomicReference<byte[]>();
        final CountDownLatch finished = new CountDownLatch(1);
        msg.setCallback(new HttpMsg.HttpMsgCallback() {
            @Override
            public void onBinaryResponse(int statusCode, HashMap<String, String> headers, int expire, byte[] body) {
                data.set(body);
            }

            @Override
            public void onFinish() {
                finished.countDown();
            }
        });
        HttpClient.getInstance().send(msg);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // The query "x" comes back as "query=x", decoded here as UTF-8.
        assertEquals("query=x", new String(data.get(), StandardCharsets.UTF_8));
    }

    @Test
    public void unreachableServerReportsAnError() throws Exception {
        // The server is stopped before the send, so nothing listens on base's port; the test
        // expects onError with an exception and still onFinish.
        server.stop(0);
        HttpMsg msg = new HttpMsg(base + "/echo");
        final AtomicReference<HttpException> error = new AtomicReference<HttpException>();
        final CountDownLatch finished = new CountDownLatch(1);
        msg.setCallback(new HttpMsg.HttpMsgCallback() {
            @Override
            public void onError(HttpException exception) {
                error.set(exception);
            }

            @Override
            public void onFinish() {
                finished.countDown();
            }
        });
        HttpClient.getInstance().send(msg);
        // This wait is longer than in the other tests, leaving room for a failed connection
        // attempt to be reported.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertNotNull(error.get());
    }

    @Test
    public void formPostHandsTheReplyToTheObserver() throws Exception {
        final AtomicReference<String> reply = new AtomicReference<String>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        // The observer stores the status and body or the exception; the third constructor argument
        // is passed as null.
        ClientMultipartFormPost post = new ClientMultipartFormPost(base + "/form", new ClientMultipartFormPost.IObserver() {
            @Override
            public void onStart(Object tag) {
            }

            @Override
            public void onResponse(Object tag, HttpResponse response) {
                try {
                    // EntityUtils.toString reads the whole entity, so for a matching form the
                    // reply is "200 ok".
                    reply.set(response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity()));
                } catch (IOException e) {
                    error.set(e);
                }
            }

            @Override
            public void onError(Object tag, Exception e) {
                error.set(e);
            }
        }, null);
        post.addField("name", "quick_access");
        post.addField("ver", "0");
        post.post();
        // The error is checked first, so an IOException or onError shows up as its own failure
        // rather than as a null reply.
        assertNull(error.get());
        assertEquals("200 ok", reply.get());
    }
}
