package com.cysadex.host;

import com.cysadex.stubs.cp.CommPortalServer;

import java.io.File;
import java.io.IOException;

/**
 * The stand-in hosts the app talks to, up once per JVM: the CommPortal/PPS server (which makes the
 * TLS certificate this JVM trusts, so it comes first) and the prosody chat server.
 */
public final class Stands {
    private static boolean up;

    private Stands() {
    }

    public static synchronized void up() {
        if (up) {
            return;
        }
        try {
            CommPortalServer.start();
            run("stubs/xmpp/start.sh");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
        up = true;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                run("stubs/xmpp/stop.sh");
            } catch (IOException | InterruptedException ignored) {
                // the process is ending anyway
            }
        }));
    }

    private static void run(String script) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("bash", script).redirectErrorStream(true)
                .redirectOutput(new File("target/xmpp.log")).start();
        if (process.waitFor() != 0) {
            throw new IOException(script + " failed: see target/xmpp.log");
        }
    }
}
