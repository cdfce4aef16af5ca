/*
 * Runs the app's launch and a scripted list of bridge calls inside one JUnit test, because
 * Robolectric's Android environment exists only under its test runner. main passes the
 * command-line arguments to the test through the start.calls property and turns the test result
 * into the exit code. run() sends each name and bundle pair to LogicCommunicator.callJava under
 * its own Lua function id. It then polls Net.lastAnswer for that id, idling the main looper and
 * switching between the game and any activity it starts, until an answer comes or the time limit
 * runs out.
 */
package com.game.sync.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dalvitor.sync.ahje.ouyou.LogicCommunicator;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start. It runs the app on Robolectric as the launcher does (App from the manifest, then
 * AppActivity from the launcher intent), with the SDK's stand-in server from stubs/ on this
 * machine. Then it plays the game's Lua side: each call given on the command line (a name, then a
 * JSON bundle) goes through the bridge, and the answer that the call's Lua function gets is
 * printed. Activities that the app starts are launched as Android would, and the game resumes
 * when they finish.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore takes only the test class, so the call list reaches run() through a system
        // property, one argument per line.
        System.setProperty("start.calls", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when the test passed; any failure's stack trace is printed to
        // stderr first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Net.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, launcher).setup();
        String[] calls = System.getProperty("start.calls").split("\n");
        ActivityController<? extends Activity> screen = null;
        // Arguments are read in name and bundle pairs; a trailing name with no bundle is dropped,
        // so three arguments make one call.
        for (int i = 0; i + 1 < calls.length; i += 2) {
            // Ids count from 1, one per pair: the arguments at 0, 2 and 4 get ids 1, 2 and 3, so
            // each answer is looked up under its own call.
            int luaFunction = i / 2 + 1;
            LogicCommunicator.callJava(calls[i], calls[i + 1], luaFunction);
            // Each call waits at most five seconds of wall time before printing "(no answer)".
            long end = System.currentTimeMillis() + 5000;
            while (Net.lastAnswer(luaFunction) == null && System.currentTimeMillis() < end) {
                // Runs the work posted to the main looper so far; without it, handler callbacks
                // posted there would not run while this loop waits.
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(game.get()).getNextStartedActivity();
                // getNextStartedActivity consumes the intent, so each start is launched once; an
                // intent with only an action has no class to build and is skipped.
                if (started != null && started.getComponent() != null) {
                    // The game is paused while another screen is in front, as on a device.
                    game.pause();
                    screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup();
                }
                // Once the screen has called finish(), it is taken through its remaining lifecycle
                // and the game is resumed.
                if (screen != null && screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                    screen = null;
                    game.resume();
                }
                // The short sleep gives other threads time to progress between polls.
                Thread.sleep(10);
            }
            String answer = Net.lastAnswer(luaFunction);
            System.out.println(calls[i] + " -> " + (answer == null ? "(no answer)" : answer));
        }
    }
}
