package tw.drasazo.tutk_proxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The host's part of a run under Robolectric: it launches MainActivity as `am start --es` would,
// starts the service that the activity asked for, and lets real time pass on the main looper.
final class AppHost {
    final MainActivity activity;
    final ServiceController<CommunityService> service;
    private boolean destroyed;

    AppHost(String uid, String testMode, String tcpRelay) {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .putExtra("UID", uid).putExtra("TESTMODE", testMode).putExtra("TCPRELAY", tcpRelay);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(CommunityService.class, started).create().startCommand(0, 1);
    }

    // Idles the main looper, and its clock, as real time passes, until done or ms have passed.
    static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    String screen() {
        return activity.statusView.getText() + "\n" + activity.logView.getText();
    }

    void destroy() {
        if (!destroyed) {
            destroyed = true;
            service.destroy();
        }
    }

    // Destroys the service and waits for its connection thread to end.
    void stop() throws InterruptedException {
        destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("CTUTK_Connect_Check")) {
                t.join(15000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
