package host;

import android.os.Handler;
import android.os.Looper;

import io.matthewnelson.topl_service.TorServiceController;
import io.matthewnelson.topl_service_base.TorPortInfo;
import io.matthewnelson.topl_service_base.TorServiceEventBroadcaster;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for topl's Tor service (runs only; Tor does not run here): startTor reports to the app's
 * event broadcaster on the main thread as the service would, "Tor: Starting", "Tor: On" and the SOCKS
 * port, here that of {@link SocksProxy}; stopTor reports "Tor: Stopping", no ports, "Tor: Off".
 */
@Implements(className = "io.matthewnelson.topl_service.TorServiceController$Companion", isInAndroidSdk = false)
public class ShadowTorServiceController {

    @Implementation
    protected void startTor() {
        String socks = "127.0.0.1:" + SocksProxy.start();
        post(b -> {
            b.broadcastTorState("Tor: Starting", "Network: disabled");
            b.broadcastTorState("Tor: On", "Network: enabled");
            b.broadcastPortInformation(new TorPortInfo(null, null, null, socks, null));
        });
    }

    @Implementation
    protected void stopTor() {
        post(b -> {
            b.broadcastTorState("Tor: Stopping", "Network: enabled");
            b.broadcastPortInformation(new TorPortInfo(null, null, null, null, null));
            b.broadcastTorState("Tor: Off", "Network: disabled");
        });
    }

    private static void post(java.util.function.Consumer<TorServiceEventBroadcaster> report) {
        TorServiceEventBroadcaster b = TorServiceController.getAppEventBroadcaster();
        if (b != null) new Handler(Looper.getMainLooper()).post(() -> report.accept(b));
    }
}
