/*
 * Stand-in for the A-key validation server, a sign-in kind of service: HTTPS on loopback at
 * /api/sda-client/validate_akey. It reads the posted JSON body and always answers that the key
 * is not valid. Its certificate (www.sda.test) is in stubs/sda-server.p12, which runs also use
 * as trust store; stubs/hosts points www.sda.test at 127.0.0.1.
 * Start: java -cp target/test-classes com.ralbetra.x1.stubs.SdaValidationServerStub [port]
 */
package com.ralbetra.x1.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the key store with a fixed password and serves HTTPS on loopback as soon as the
 * constructor returns. It records each posted body, so lastRequestBody() gives the latest one, or
 * null before any request. port() reports the bound port, which matters when port 0 was asked for.
 */
public final class SdaValidationServerStub implements Closeable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private volatile String lastRequestBody;

    public SdaValidationServerStub(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/sda-server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/sda-client/validate_akey", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                lastRequestBody = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] answer = "{\"valid\": false}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String lastRequestBody() {
        return lastRequestBody;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SdaValidationServerStub stub = new SdaValidationServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("A-key validation stand-in on https://www.sda.test:" + stub.port() + "; Ctrl-C ends it");
        Thread.currentThread().join();
    }
}
