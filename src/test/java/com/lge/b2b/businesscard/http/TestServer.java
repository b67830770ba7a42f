package com.lge.b2b.businesscard.http;

import java.net.URI;

import server.CardServer;

/**
 * The card server stand-in for the tests, started once on the port that the build reserved and
 * passes in "bizcard.server", and put back to its seed for each test.
 */
public final class TestServer {
    private static CardServer server;

    private TestServer() {
    }

    public static synchronized CardServer fresh() throws Exception {
        // Started only on the first call; later calls just reset it, as the reserved port stays
        // bound.
        if (server == null) {
            server = new CardServer();
            server.start(URI.create(System.getProperty("bizcard.server")).getPort());
        }
        server.reset();
        return server;
    }
}
