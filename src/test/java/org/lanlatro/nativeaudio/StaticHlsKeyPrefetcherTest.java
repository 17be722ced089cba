package org.lanlatro.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class StaticHlsKeyPrefetcherTest {

    /**
     * The URL whose cached bytes are checked after a successful warm-up.
     */
    private static final String KEY_URL = "https://r1.audiobooks-cdn.example/datakeys/enc.key";
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Rule public final TestHost host = new TestHost();

    @Test
    public void warmsTheKeyIntoTheCacheOnceInitAndRetriesAFailedFetch() throws Exception {
        // Before OfflineSupport exists there is no cache to warm, so warmUp returns false.
        assertFalse(StaticHlsKeyPrefetcher.warmUp());
        assertTrue(OfflineSupport.ensureInit(host.app));
        // The CDN's name is known to no resolver here.
        assertFalse(StaticHlsKeyPrefetcher.warmUp());
        // A failed fetch does not mark the prefetcher warmed, so a later call can try again.
        assertFalse(StaticHlsKeyPrefetcher.isWarmedUp());

        // Saved because startCdnStandIn replaces the JVM-wide default factory, which the finally
        // block restores.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (ServerSocket proxy = startCdnStandIn()) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            assertTrue(StaticHlsKeyPrefetcher.warmUp());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
        }
        assertTrue(StaticHlsKeyPrefetcher.isWarmedUp());
        // The cache now holds exactly the 16 served bytes under the key URL.
        assertEquals(KEY.length, OfflineSupport.cache().getCachedBytes(KEY_URL, 0, C.LENGTH_UNSET));
    }

    /**
     * A stand-in for the CDN: an HTTPS proxy that answers each CONNECT itself, with a certificate
     * for the CDN's name that the client is made to trust, and serves the key.
     */
    private static ServerSocket startCdnStandIn() throws Exception {
        // The store sits in a fresh temporary directory, so each run generates its own key pair
        // and certificate.
        File store = Files.createTempDirectory("cdn").resolve("cdn.p12").toFile();
        // keytool from the running JDK creates an RSA key pair and a self-signed certificate named
        // for the CDN host, with a matching DNS subject alternative name and 2 days of validity.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "cdn", "-keyalg", "RSA", "-dname", "CN=r1.audiobooks-cdn.example",
                "-ext", "san=dns:r1.audiobooks-cdn.example", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret").start();
        // A non-zero exit means no store was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust is built from the same store, so the client accepts the self-signed certificate.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 takes any free port on loopback, with a backlog of 8 pending connections.
        ServerSocket proxy = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket client = proxy.accept()) {
                    // The CONNECT head is read and answered with 200, but nothing is tunnelled:
                    // the proxy itself then takes the server side of TLS.
                    readHead(client);
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // Wraps the already-connected socket; autoClose false leaves the plain socket
                    // to the try-with-resources.
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory()
                            .createSocket(client, null, client.getPort(), false);
                    secure.setUseClientMode(false);
                    // The request line and headers are read but not examined, so every path gets
                    // the key.
                    readHead(secure);
                    OutputStream out = secure.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + KEY.length + "\r\n\r\n").getBytes());
                    out.write(KEY);
                    out.flush();
                    secure.close();
                } catch (Exception ignored) {
                    // A closed proxy or a client that gave up.
                }
            }
        });
        // Daemon, so the accept loop never keeps the JVM alive; closing the proxy makes accept
        // throw and the loop end.
        thread.setDaemon(true);
        thread.start();
        return proxy;
    }

    private static void readHead(Socket socket) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Reads lines up to the blank line that ends an HTTP head, or up to end of stream.
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) { }
    }
}
