package com.jaldalix.handheld.cbihandheld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pullserver.PullServer;

/**
 * Stand-in for the handheld that hosts the app, under Robolectric: it starts the pull-server
 * stand-in on a free loopback port, points MainActivity at it through HOSTNAME and PORTNUMBER,
 * types each barcode as key presses ending with Enter as the scanner does, taps controls and
 * dialog buttons by their text, and tells what the screen shows and which sounds played.
 * Started alone it is the app's start (see the README): -Dactions=FILE, one action a line,
 * "scan BARCODE" or "tap TEXT"; -Ddata=FILE for another data file.
 */
@RunWith(RobolectricTestRunner.class)
public class HandheldHost {
    public PullServer server;
    /** What the stand-in printed: requests and forms. */
    public final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private final Set<Request<?>> inFlight = Collections.synchronizedSet(new HashSet<Request<?>>());
    private final RequestQueue.RequestEventListener requestEvents = new RequestQueue.RequestEventListener() {
        @Override
        public void onRequestEvent(Request<?> request, int event) {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                inFlight.add(request);
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                inFlight.remove(request);
        }
    };
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the stand-in with its output in serverOutput, then the app. */
    public void open(File data) throws Exception {
        startServer(data, new PrintStream(serverOutput, true));
        startApp();
    }

    public void startServer(File data, PrintStream serverOut) throws Exception {
        server = new PullServer(data, 0, serverOut);
    }

    /** Points the app at the stand-in and starts MainActivity as the launcher does. */
    public void startApp() {
        // Robolectric plays no audio: every sound gets media info so that MediaPlayer.create
        // returns a player, and each player made is kept to tell which sounds played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("HOSTNAME", "127.0.0.1")
                .putString("PORTNUMBER", String.valueOf(server.port()))
                .putString("USERNAME", System.getProperty("username", "handheld"))
                .commit();
        MySingleton.getInstance(context).getRequestQueue().addRequestEventListener(requestEvents);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A status can be replaced within one action (the queue check that follows a finished
        // pull clears it), so each one shown is kept.
        ((TextView) activity.findViewById(R.id.StatusTextView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (s.length() > 0)
                    statuses.add(s.toString());
            }
        });
        // Ready once the first queue check has answered.
        long end = System.currentTimeMillis() + 15000;
        do
            settle();
        while (text(R.id.currentCountPullRequestsTextView).isEmpty() && System.currentTimeMillis() < end);
    }

    public void stopApp() {
        controller.pause().stop().destroy();
        MySingleton.getInstance(activity).getRequestQueue().removeRequestEventListener(requestEvents);
    }

    public void close() {
        stopApp();
        server.stop();
    }

    /** The status texts shown since the last call, oldest first. */
    public List<String> statuses() {
        synchronized (statuses) {
            List<String> shown = new ArrayList<>(statuses);
            statuses.clear();
            return shown;
        }
    }

    public PullPackagesFragment fragment() {
        return (PullPackagesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /** The dialog in front, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public String dialogTitle() {
        return ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    public String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the barcode into the window in front, as the scanner does, without waiting. */
    public void type(String barcode) {
        List<KeyEvent> keys = new ArrayList<>(List.of(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(barcode.toCharArray())));
        keys.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        keys.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        for (KeyEvent key : keys) {
            if (dialog() != null)
                dialog().dispatchKeyEvent(key);
            else
                activity.dispatchKeyEvent(key);
        }
    }

    public void scan(String barcode) {
        type(barcode);
        settle();
    }

    /** Taps the shown control with this text, in the dialog when one is in front. */
    public void tap(String label) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : fragment().getView();
        View control = find(root, label);
        if (control == null)
            throw new IllegalArgumentException("Nothing to tap reads \"" + label + "\"");
        control.performClick();
        settle();
    }

    private static View find(View view, String label) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().equals(label))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the main thread until no server call has been outstanding for a while. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = inFlight.isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The names of the sounds played since the last call, oldest first. */
    public List<String> sounds() {
        List<String> names = new ArrayList<>();
        synchronized (players) {
            for (MediaPlayer player : players)
                names.add(activity.getResources().getResourceEntryName(shadowOf(player).getSourceResId()));
            players.clear();
        }
        return names;
    }

    /** The shown texts of the screen and of the dialog in front, and the sounds played. */
    public String screen() {
        StringBuilder screen = new StringBuilder("screen:\n");
        describe(fragment().getView(), screen);
        if (dialog() != null) {
            screen.append("dialog:\n");
            describe(dialog().getWindow().getDecorView(), screen);
        }
        List<String> sounds = sounds();
        if (!sounds.isEmpty())
            screen.append("sounds: ").append(String.join(", ", sounds)).append('\n');
        for (String status : statuses())
            screen.append("status shown: ").append(status.replace("\n", " ")).append('\n');
        return screen.toString();
    }

    private void describe(View view, StringBuilder screen) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().trim().replace("\n", "\n      ");
            if (view instanceof Button)
                screen.append("  [").append(text).append("]\n");
            else if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
                screen.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(text).append('\n');
            else
                screen.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), screen);
    }

    /** The start: runs the operator's actions from the file named by -Dactions. */
    @Test
    public void run() throws Exception {
        String actions = System.getProperty("actions");
        if (actions == null)
            throw new IllegalArgumentException("Name the actions file: -Dactions=FILE");
        startServer(new File(System.getProperty("data", "stubs/pulls.json")), System.out);
        System.out.println("pull-server stand-in on 127.0.0.1:" + server.port());
        startApp();
        System.out.print(screen());
        // Read a line at a time, so that a named pipe can take actions as they are typed.
        BufferedReader reader = Files.newBufferedReader(Path.of(actions));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            if (line.startsWith("scan "))
                scan(line.substring(5));
            else if (line.startsWith("tap "))
                tap(line.substring(4));
            else
                throw new IllegalArgumentException("Not an action: " + line);
            System.out.print(screen());
        }
        close();
    }
}
