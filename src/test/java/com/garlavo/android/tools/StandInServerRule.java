/*
 * A JUnit rule around each test: before() starts the server with its default data. after() first
 * waits for the app's requests to stop and then stops the server.
 */
package com.garlavo.android.tools;

import org.junit.rules.ExternalResource;

import stubs.server.StandInServer;

/**
 * The stand-in server on the port config.xml names, started before each test and stopped after it,
 * once the app's work of the test is done.
 */
public class StandInServerRule extends ExternalResource {

    /**
     * Public, so tests can hand the server to ChannelScreen and read its base URL and request log.
     */
    public StandInServer server;

    @Override
    public void before() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT, StandInServer.defaultData());
    }

    @Override
    public void after() {
        // Stopping only after requests stop keeps work from the finished test from reaching a
        // closed port or the next test's server.
        AppRun.settle(server);
        server.stop();
    }
}
