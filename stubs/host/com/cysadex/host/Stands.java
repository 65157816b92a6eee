package com.cysadex.host;

import com.cysadex.stubs.cp.CommPortalServer;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;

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
            prepareJdkTls();
            run("stubs/xmpp/start.sh");
        } catch (IOException | InterruptedException | GeneralSecurityException e) {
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

    /**
     * Robolectric puts Android's TLS provider (Conscrypt) first; the JDK's own TLS, which the
     * stand-in server uses, sets up its table of named curves once per JVM and fails if Conscrypt
     * answers for the binary ones. So that table is set up with the JDK's providers alone.
     */
    private static void prepareJdkTls() throws GeneralSecurityException {
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getName().startsWith("Conscrypt")) {
                Security.removeProvider(provider.getName());
            }
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(null, null, null);
            context.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (Security.getProvider(providers[i].getName()) == null) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
    }

    private static void run(String script) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("bash", script).redirectErrorStream(true)
                .redirectOutput(new File("target/xmpp.log")).start();
        if (process.waitFor() != 0) {
            throw new IOException(script + " failed: see target/xmpp.log");
        }
    }
}
