/*
 * Keeps one ServiceController per service class name, creates each one lazily on its first start
 * or bind, and reuses it until install() destroys it or an IntentService stops itself. pump()
 * alternates between idling the main looper, delivering queued start intents other than binds, and
 * idling each IntentService's worker looper, stopping when a pass finds nothing left. waitFor()
 * repeats pump() while background threads catch up. For media, file descriptors become string keys
 * in descriptors, and read() and riff() turn a key's bytes into a duration for MediaPlayer and
 * tags for MediaMetadataRetriever.
 */
package com.ixtato.woscanguro;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for the start and the tests: each startService intent
 * reaches its service (an IntentService's work runs on its worker thread), bindService is answered
 * with the service's binder, and the media framework reads what a device would from the audio
 * bytes (a WAV header's duration, its RIFF INFO tags).
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Maps the string keys made by the file-descriptor transform to the descriptor and its offset,
     * so read() can reach an asset's bytes.
     */
    private static final Map<String, Object[]> descriptors = new HashMap<>();
    /** Robolectric also lists each bindService intent as started; a bind starts nothing. */
    private static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * Increases with each delivered start command and is never reset, so start ids stay distinct
     * across tests.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Call once per test. Each test runs as a fresh process would: the last test's services end
     * and the local broadcasts and the cache registry start empty (Robolectric resets the media shadows).
     */
    @SuppressWarnings("unchecked")
    public static void install() {
        // Controllers live on in these static maps between tests in one JVM, so the previous
        // test's services are destroyed before the maps are cleared.
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        services.clear();
        descriptors.clear();
        binds.clear();
        final ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Object instrumentation = Shadow.extract(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        // The instrumentation's bind lookup table is replaced by a copy whose getOrDefault first
        // records the intent as a bind. For a component not yet in the table, it creates the
        // service and registers the binder returned by onBind before the lookup falls through.
        final Map<Object, Object> bindings = (Map<Object, Object>) ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForIntent");
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new HashMap<Object, Object>(bindings) {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                ComponentName component = intent.getComponent();
                binds.add(intent);
                if (!containsKey(key) && component != null) {
                    // service() creates the service and runs onCreate if no start has done so yet,
                    // so a bind alone brings it up.
                    IBinder binder = service(component.getClassName(), intent).get().onBind(intent);
                    app.setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                }
                return super.getOrDefault(key, fallback);
            }
        });
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The identity hash plus the offset names one descriptor at one position, for
                // example fd:12345:44. The entry is kept so that read() can open the same
                // descriptor later.
                String key = "fd:" + System.identityHashCode(fd) + ":" + offset;
                descriptors.put(key, new Object[] {fd, offset});
                return key;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String key = ReflectionHelpers.getField(source, "dataSource");
                // An HTTP source with no content length is treated as live and given a one-day
                // duration, 24 × 3600 × 1000 = 86,400,000 ms, without reading it.
                if (key.startsWith("http") && isLive(key))
                    return new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0);
                Map<String, String> wav = riff(read(key));
                // With no WAV duration, for example for an HTML page or an unreadable source, the
                // track lasts 2 ms and fails at 1 ms with MEDIA_ERROR_MALFORMED.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(wav.containsKey("duration") ? Integer.parseInt(wav.get("duration")) : 2, 0);
                if (!wav.containsKey("duration"))
                    info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
                return info;
            }
        });
    }

    /** Delivers started services and runs the main looper until nothing more is queued. */
    public static void pump() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true)
                if (!binds.remove(intent))
                    service(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
            // The loop walks a copy of the values because a self-stopped IntentService is removed
            // from the map inside it.
            for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController[0])) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    // The worker looper is idled before the stop check, so the stop check sees the
                    // service after its queued work has run.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        services.remove(service.getClass().getName());
                        controller.destroy();
                    }
                    // Any IntentService still present keeps busy set and forces another pass; the
                    // loop ends only once each one has stopped itself and been removed.
                    busy = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds (background threads included), or fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                pump();
                // The 10 ms sleep gives background threads time to run between pumps.
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The local broadcasts of these actions from now on, in the order they are sent. */
    public static List<Intent> broadcasts(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // IntentFilter matching requires every category of an intent to be in the filter, so
        // adding CATEGORY_DEFAULT lets broadcasts carrying it match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager dispatches on the main looper, so this list fills during
                // pump() and the tests read it on that same thread.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Starts the stubs/ media host (in the unnamed package) on its port unless one answers there. */
    public static void mediaHost() {
        try {
            // A successful connect means a media host already listens on 8765, for example one
            // started by an earlier test, and no new one is started.
            new java.net.Socket("localhost", 8765).close();
        } catch (java.io.IOException free) {
            try {
                // A class in the unnamed package cannot be imported from a named one, so MediaHost
                // is reached by reflection through its static start(int).
                Class.forName("MediaHost").getMethod("start", int.class).invoke(null, 8765);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(String className, Intent intent) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate once, and later starts and binds reuse this controller
                // and therefore the same service instance.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    private static boolean isLive(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            // A negative content length means the server sent none. Any failure, including a host
            // that does not answer within the two-second timeouts, counts as not live.
            boolean live = connection.getContentLengthLong() < 0;
            connection.disconnect();
            return live;
        } catch (Exception e) {
            return false;
        }
    }

    /** The bytes of a data source (an asset's descriptor, a file or a URL); empty when unreadable. */
    static byte[] read(String key) {
        try {
            Object[] fd = descriptors.get(key);
            if (fd != null) {
                // The descriptor is read from its offset in one positional read into a 1 MiB
                // buffer, so at most 1,048,576 bytes come back, and possibly fewer.
                ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
                new FileInputStream((FileDescriptor) fd[0]).getChannel().read(buffer, (Long) fd[1]);
                return java.util.Arrays.copyOf(buffer.array(), buffer.position());
            }
            InputStream in = key.startsWith("http") ? new URL(key).openStream() : new FileInputStream(new File(key));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // Streams and files are read in 8 KiB chunks until the data ends or 1 MiB has been
            // collected. The last chunk can carry the total past 1 MiB by up to 8191 bytes.
            for (int n; out.size() < (1 << 20) && (n = in.read(chunk)) > 0; )
                out.write(chunk, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** A RIFF WAV's duration in ms and its INFO tags (INAM, IART, IPRD, ICRD); empty if not a WAV. */
    static Map<String, String> riff(byte[] b) {
        Map<String, String> found = new HashMap<>();
        ByteBuffer in = ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Fewer than 12 bytes, or a header other than RIFF followed by WAVE, gives an empty map,
        // so callers find no duration.
        if (b.length < 12 || !new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("WAVE"))
            return found;
        int byteRate = 0;
        // Chunks are walked from offset 12 up to whichever comes first: the end declared by the
        // RIFF size, which counts from offset 8, or the end of the array.
        for (int at = 12; at + 8 <= Math.min(b.length, 8 + in.getInt(4)); ) {
            String id = new String(b, at, 4);
            int size = in.getInt(at + 4);
            if (id.equals("fmt "))
                byteRate = in.getInt(at + 16);
            else if (id.equals("data") && byteRate > 0)
                found.put("duration", String.valueOf((int) (size * 1000L / byteRate)));
            else if (id.equals("LIST") && new String(b, at + 8, 4).equals("INFO"))
                for (int tag = at + 12; tag + 8 <= Math.min(at + 8 + size, b.length); ) {
                    int length = in.getInt(tag + 4);
                    found.put(new String(b, tag, 4), new String(b, tag + 8, length).replace("\0", "").trim());
                    // Each tag's text has NUL characters removed and is trimmed. An odd length is
                    // padded by one byte, so a 5-byte tag moves the cursor 8 + 5 + 1 = 14 bytes.
                    tag += 8 + length + (length & 1);
                }
            // Chunks are padded to even sizes as well, so a chunk of size 7 advances 8 + 7 + 1 =
            // 16 bytes.
            at += 8 + size + (size & 1);
        }
        return found;
    }

    /** MediaMetadataRetriever as a device gives it: the tags read from the audio's own bytes. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            DataSource source = DataSource.toDataSource(fd, offset, length);
            // The key taken from the converted source is the one that read() looks up in
            // descriptors.
            tag(source, ReflectionHelpers.getField(source, "dataSource"));
            super.setDataSource(fd, offset, length);
        }

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            tag(DataSource.toDataSource(uri, headers), uri);
            super.setDataSource(uri, headers);
        }

        private static void tag(DataSource source, String key) {
            Map<String, String> tags = riff(read(key));
            // INAM, IART, IPRD and ICRD map in order to title, artist, album and year, and a tag
            // missing from the file leaves its key unset.
            String[] names = {"INAM", "IART", "IPRD", "ICRD"};
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            for (int i = 0; i < names.length; i++)
                if (tags.containsKey(names[i]))
                    addMetadata(source, keys[i], tags.get(names[i]));
        }
    }
}
