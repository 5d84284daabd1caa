package com.melvivo.baimiao;

import server.AppServer;

/** The server stand-in on the port the base_url setting names, started once for all tests. */
public final class TestServer {
    private static AppServer server;

    private TestServer() {
    }

    public static synchronized AppServer get() {
        if (server == null) {
            server = AppServer.start(18080);
        }
        return server;
    }
}
