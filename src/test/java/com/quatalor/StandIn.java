package com.quatalor;

import com.quatalor.core.FillrEnv;
import com.quatalor.standin.StandInServer;

import net.nordedex.Singletons;

import org.junit.rules.ExternalResource;

import java.io.File;

/**
 * For a test of a job: the app's singletons afresh, and the stand-in server running where the app
 * looks for it, its certificate trusted.
 */
public class StandIn extends ExternalResource {

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        // Fresh singletons, so no state carries over from an earlier test.
        Singletons.reset();
        server = StandInServer.start(0, new File("."));
        // Set after start, since the URL is known only once the server runs.
        FillrEnv.server = server.getUrl();
        server.trustIt();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
