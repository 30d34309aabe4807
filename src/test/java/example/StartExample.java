/*
 * Shows the host app's calls in order. It builds a SpeedSystem on the application context, then
 * inits it with the token system property (empty when none is given) and a listener that prints
 * each result and qos report. Finally it issues one speedtest task and prints what init and
 * do_task return.
 */
package example;

import android.content.Context;

import app.speed.task.SpeedSystem;

import com.caict.speed.api.SpeedTaskListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run under Robolectric by the README's start command:
 * mvn -q test -Dtest=StartExample -Dtoken=YOUR_TOKEN
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        SpeedSystem speedSystem = new SpeedSystem(context);
        // An empty token is passed when -Dtoken is missing, so init still runs and its boolean
        // shows whether the token was accepted.
        boolean inited = speedSystem.init(System.getProperty("token", ""), new SpeedTaskListener() {
            @Override
            public void report_result(String json) {
                System.out.println("report_result: " + json);
            }

            @Override
            public void report_qos(String json) {
                System.out.println("report_qos: " + json);
            }
        });
        System.out.println("init: " + inited);
        System.out.println("do_task: " + speedSystem.do_task("{\"testtype\":\"speedtest\",\"params\":\"\"}", null));
    }
}
