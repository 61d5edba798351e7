/*
 * Shows the service's progress as a status line above a scrolling log, both built in code.
 * onCreate publishes a main-looper handler in a static field for CommunityService.log_message to
 * post to, then starts the service with the launch extras.
 */
package tw.drasazo.tutk_proxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {
    // CommunityService.log_message sends here: what 0 replaces the status line, what 2 is
    // appended to the log.
    public static Handler handler;

    TextView statusView, logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        logView = new TextView(this);
        ScrollView logScroll = new ScrollView(this);
        // Only the log sits in the ScrollView, so a long log scrolls while the status line stays
        // in place above it.
        logScroll.addView(logView);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusView);
        layout.addView(logScroll);
        setContentView(layout);

        // Built on the main looper, so posts from any thread update the views on the UI thread.
        // Each onCreate replaces the static handler, so messages go to the newest activity.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String text = msg.getData().getString("Message");
                if (msg.what == 0) {
                    statusView.setText(text);
                } else if (msg.what == 2) {
                    logView.append(text);
                }
            }
        };

        // The launch intent's extras UID, TESTMODE and TCPRELAY go on to the service.
        startService(new Intent(this, CommunityService.class).putExtras(getIntent()));
    }
}
