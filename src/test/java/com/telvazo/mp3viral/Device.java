/*
 * Keeps per-test state in static fields and resets it whenever Robolectric hands out a new
 * Application, which marks a new test. Tests call startServer once, then service or launch to get
 * components, then run to pump the main looper and deliver every started service until a condition
 * holds. Meanwhile record collects local broadcasts, and started lists every delivered start so
 * tests can check which intents went out.
 */
package com.telvazo.mp3viral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for tests: runs the services that the app starts and binds, one
 * instance each as Android keeps them, and serves stubs/tracks (and files a test adds) on the
 * track server's address, 127.0.0.1:8000. "slow.wav" never ends, so a download of it can be
 * cancelled.
 */
final class Device {
  static final String SERVER = "http://127.0.0.1:8000/";
  static File extraFiles;
  private static HttpServer server;
  private static Application owner;
  /**
   * One instance per service class, so run delivers every start of a class to the same object.
   */
  private static final Map<Class<?>, Service> services = new HashMap<>();
  /**
   * Rises with every delivered start, so each onStartCommand gets a new id.
   */
  private static int startId;
  /**
   * Every start that run delivered in the current test, in order; cleared at each new test.
   */
  static final List<Intent> started = new ArrayList<>();

  static Application app() {
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric makes a new Application for each test, so a changed instance is the cue to reset
    // the static state below.
    if (owner != app) {
      owner = app;
      // A new test: the receivers that earlier tests' services left registered go with the old instance.
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      services.clear();
      started.clear();
      // Drops the service's static map for the activity's cache file, so a test does not inherit
      // the previous test's entries.
      AudioCacheService.setCacheMap(Audioplayer_1617337186_0d9101be6b.CACHE_FILENAME, null);
    }
    return app;
  }

  @SuppressWarnings("unchecked")
  static <T extends Service> T service(Class<T> cls) {
    app();
    // Created, with onCreate run, on the first request; later calls return that same instance.
    return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
  }

  /**
   * Lets the main looper, the app's own threads and the services it starts run until done.
   */
  static void run(BooleanSupplier done) throws Exception {
    // Gives up after ten seconds through the failing assert below.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Runs posted main-thread work, such as the results of background tasks, before looking for
      // new starts.
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
        // Robolectric records binds among the starts; the app starts AudioCacheService with an action.
        if (intent.getAction() == null && intent.getComponent().getClassName().endsWith("AudioCacheService")) continue;
        started.add(intent);
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                .onStartCommand(intent, 0, ++startId);
      }
      // Checked after starts are delivered, so a condition met by a start's effect on this pass
      // returns at once.
      if (done.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Pauses briefly so the app's background threads can progress between polls.
      Thread.sleep(5);
    }
  }

  /**
   * Starts the launcher activity of the manifest, as Android does, with AudioCacheService bound.
   */
  static <T extends Activity> T launch() throws Exception {
    // Makes bindService connect to the same AudioCacheService instance that run delivers starts
    // to.
    shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class),
            service(AudioCacheService.class).onBind(null));
    // The launcher intent from the manifest names the activity class, which is loaded by name and
    // fully set up.
    Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    @SuppressWarnings("unchecked")
    Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /**
   * Keeps each local broadcast of the given actions.
   */
  static List<Intent> record(String... actions) {
    List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) filter.addAction(action);
    // A filter with a category still matches intents that have no categories, and this also lets
    // broadcasts carrying the default category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  static synchronized void startServer() throws IOException {
    // The server lives as long as the JVM and is shared by all tests, so later calls return at
    // once.
    if (server != null) return;
    extraFiles = Files.createTempDirectory("tracks").toFile();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
    server.createContext("/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring(1);
      // A test's file in extraFiles wins over a stub of the same name.
      File file = new File(extraFiles, name).exists() ? new File(extraFiles, name) : new File("stubs/tracks", name);
      try (OutputStream out = exchange.getResponseBody()) {
        if (name.equals("slow.wav")) {
          // Announces 1 << 20 = 1,048,576 bytes but writes 1000 × 1024 = 1,024,000 bytes over at
          // least ten seconds, so the client keeps receiving for that long and never gets the
          // announced length.
          exchange.sendResponseHeaders(200, 1 << 20);
          for (int i = 0; i < 1000; i++, Thread.sleep(10)) out.write(new byte[1024]);
        } else if (file.isFile()) {
          exchange.getResponseHeaders().add("Content-Type", name.endsWith(".html") ? "text/html" : "audio/x-wav");
          exchange.sendResponseHeaders(200, file.length());
          out.write(Files.readAllBytes(file.toPath()));
        } else {
          // A length of -1 sends the 404 with no body.
          exchange.sendResponseHeaders(404, -1);
        }
      } catch (InterruptedException | IOException e) {
        // the client went away
      }
    });
    server.start();
  }
}
