package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import java.lang.reflect.Proxy;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.TlsVersion;

import org.junit.Test;

public class DeviceInfoTest {
    @Test
    public void formatDurationMovesUnitAtTheRoundingBoundary() {
        assertEquals("999 µs", DeviceInfo.formatDuration(999_499L));
        assertEquals("  1 ms", DeviceInfo.formatDuration(999_500L));
        assertEquals("  1 s ", DeviceInfo.formatDuration(999_500_000L));
        assertEquals(" -1 ms", DeviceInfo.formatDuration(-999_500L));
    }

    @Test
    public void parseProtocolKnowsExactIdsOnly() throws IOException {
        assertEquals(Protocol.HTTP_2, DeviceInfo.parseProtocol("h2"));
        try {
            DeviceInfo.parseProtocol("H2");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void normalizeUrlAllowsHttpOnlyForPrivateHosts() {
        assertEquals("http://127.0.0.1:8080", DeviceInfo.normalizeUrl(" http://127.0.0.1:8080/ "));
        assertEquals("https://relay.example", DeviceInfo.normalizeUrl("https://relay.example/"));
        assertTrue(DeviceInfo.isPrivateHost("172.31.0.1"));
        assertFalse(DeviceInfo.isPrivateHost("172.32.0.1"));
        assertFalse(DeviceInfo.isPrivateHost("10.0.0."));
        for (String bad : new String[]{"http://203.0.113.10", "https://relay.example/path", "https://u@relay.example"}) {
            try {
                DeviceInfo.normalizeUrl(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    private static SSLSession session(String protocol) {
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getCipherSuite": return "TLS_AES_128_GCM_SHA256";
                case "getProtocol": return protocol;
                case "getPeerCertificates": throw new SSLPeerUnverifiedException("none");
                default: return null;
            }
        });
    }

    @Test
    public void handshakeReadsTheSessionAndRefusesNone() throws IOException {
        Handshake handshake = DeviceInfo.handshake(session("TLSv1.3"));
        assertEquals(TlsVersion.TLS_1_3, handshake.tlsVersion());
        assertEquals("TLS_AES_128_GCM_SHA256", handshake.cipherSuite().javaName());
        assertTrue(handshake.peerCertificates().isEmpty());
        try {
            DeviceInfo.handshake(session("NONE"));
            fail();
        } catch (IOException expected) {
        }
    }
}
