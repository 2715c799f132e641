/*
 * Stand-in for a device on the LAN, kept on the loopback interface: it answers an SSDP M-SEARCH
 * for urn:gira-de:device:Device:1 with a LOCATION on its own small HTTP server, which serves the
 * device description it was given.
 * Start: java -cp target/test-classes com.ralbetra.x1.stubs.SsdpDeviceStub [description file]
 */
package com.ralbetra.x1.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Serves the given description over HTTP on an ephemeral loopback port and joins the SSDP
 * multicast group on port 1900. A daemon thread answers each M-SEARCH that carries the search
 * target with a unicast reply to its sender, whose LOCATION names that HTTP port. lastSearcher()
 * stays null until a search arrives, and answerAgain() sends to that sender, so it needs a search
 * first. close() ends the loop by closing the socket.
 */
public final class SsdpDeviceStub implements Closeable {
    public static final String VISU_DESCRIPTION =
            "<root><device><capabilities>Visu Logic</capabilities><modelNumber>2120000</modelNumber></device></root>";
    private static final String SEARCH_TARGET = "ST: urn:gira-de:device:Device:1";

    private final HttpServer http;
    private final MulticastSocket socket;
    private volatile SocketAddress lastSearcher;

    public SsdpDeviceStub(String description) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        byte[] body = description.getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/description.xml", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        socket = new MulticastSocket(1900);
        socket.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(loopback));
        Thread thread = new Thread(this::answerSearches, "ssdp-device-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSearches() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.startsWith("M-SEARCH") && message.contains(SEARCH_TARGET)) {
                    lastSearcher = packet.getSocketAddress();
                    answerAgain();
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Where the last search came from. */
    public InetSocketAddress lastSearcher() {
        return (InetSocketAddress) lastSearcher;
    }

    /** Sends the search answer once more to the last searcher. */
    public void answerAgain() throws IOException {
        String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n"
                + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n"
                + SEARCH_TARGET + "\r\nUSN: uuid:stub-device::urn:gira-de:device:Device:1\r\n\r\n";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, lastSearcher));
    }

    @Override
    public void close() {
        socket.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String description = args.length > 0
                ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8) : VISU_DESCRIPTION;
        new SsdpDeviceStub(description);
        System.out.println("SSDP device stand-in answering on the loopback interface; Ctrl-C ends it");
        Thread.currentThread().join();
    }
}
