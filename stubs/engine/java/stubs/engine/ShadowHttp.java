package stubs.engine;

import java.nio.charset.StandardCharsets;

import jp.co.obnonix.ktgl.Http;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game engine's HTTP callback: keeps what respondHttp hands it in ShadowMusouSPSJni.received.
 */
@Implements(Http.class)
public class ShadowHttp {
    @Implementation
    protected void respondHttp(int handler, int status, byte[] content, boolean error) {
        ShadowMusouSPSJni.record("respondHttp(" + handler + ", " + status + ", "
                + new String(content, StandardCharsets.UTF_8) + ", " + error + ")");
    }
}
