/*
 * Keeps a screen's tracks in list order with a current index and turns next and previous requests
 * into moves through either that list or a shuffled permutation of its positions. PlaylistExpander
 * builds a Playlist from resource string arrays, optionally fetching podcast RSS feeds and putting
 * their episodes in place of the feed entry. PlaylistLoader writes a Playlist as JSON under the
 * app's files directory and reads it back. Both builders keep a volatile state, so a cancel from
 * another thread stops running work at its next check, keeping whatever was done by then.
 */
package com.ixtato.woscanguro;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track and the shuffle and repeat modes. Indexes are list
 * positions; in SHUFFLE mode next() and previous() walk a random play order over them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // MANUAL is a button press, COMPLETED the end of a track.
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC }

    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String category;
    // The asset folder, e.g. "Audio572441" for the name "Audio572441/playlist_...".
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex does not check the range, so any value may be stored; getCurrentItem then
     * returns null for an index outside the list.
     */
    private int currentIndex = -1;
    // Play order for SHUFFLE: playOrder[n] is the list position played n-th.
    private int[] playOrder;

    // Nothing needs preparing before playlists are compared; kept for the screens' call.
    public static void prepare() {
    }

    /**
     * True when one of the track types is "podcast", i.e. the list must be expanded from its feed.
     * Note the argument order: types, then files.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);

        // Only positions present in both arrays are checked, so entries of types beyond the length
        // of files are ignored; files is read for nothing else.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    // Null when the index is not a list position.
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, by AudioItem.isSameItem's rule; -1 when none matches.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    // -1 when no track is current.
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Always false while no track is current, because -1 fails isValidIndex.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track of the play order. With no current track it goes to the first one.
     * COMPLETED with ONE_TRACK stays on the track. At the end of the order a COMPLETED advance
     * stops (returns false, index unchanged) unless the mode is ALL_TRACKS; MANUAL always wraps.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();

        if (count == 0) {
            return false;
        }
        // Starting fresh takes position 0 of the play order, which in SHUFFLE mode is a random
        // track from an order built on demand.
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        // Completion under ONE_TRACK keeps currentIndex and returns true so the caller replays the
        // track; a MANUAL press still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }

        // Trace with 3 tracks in SEQUENTIAL: current 1 gives position 2 and moves to track 2;
        // current 2 gives 3, which runs past the end.
        int position = positionOf(currentIndex) + 1;

        if (position >= count) {
            // E.g. current 2 of 3, COMPLETED with repeat OFF returns false and keeps index 2; with
            // ALL_TRACKS, or on MANUAL, it wraps to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order, wrapping from the first to the last. With no
     * current track it goes to the first one.
     */
    public boolean previous() {
        int count = items.size();

        if (count == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }

        // In SHUFFLE with order [2, 0, 1] and current 0, positionOf gives 1, so previous moves to
        // position 0, which is track 2.
        int position = positionOf(currentIndex) - 1;

        if (position < 0) {
            // The wrap to the last track of the order happens whatever the repeat mode is.
            position = count - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Makes a new random play order. The list positions and the current index stay; the current
     * track comes first in the new order, so next() plays the others before it repeats.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call draws a fresh random order from Collections.shuffle's default random source.
        Collections.shuffle(order);

        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at that position; e.g.
            // 4 tracks shuffled to [3, 2, 0, 1] with current 2 become [2, 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }

        // The array length records the list size at this moment; trackAt and positionOf rebuild
        // the order once the size differs.
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    // Same id; a null playlist is never the same.
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    // The very same playlist object.
    public boolean matches(Playlist other) {
        return this == other;
    }

    // List position of the n-th track to play.
    private int trackAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // Building on demand covers a switch to SHUFFLE without a shuffle() call and tracks added
        // since the last one; the rebuild puts the current track first.
        if (playOrder == null || playOrder.length != items.size()) {
            shuffle();
        }
        return playOrder[position];
    }

    // Place of a list position in the play order.
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (playOrder == null || playOrder.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        // Reached only for an index outside 0..size-1, since the order holds every list position
        // exactly once.
        return 0;
    }

    /**
     * Builds a playlist: from the resource arrays as they are (fromResources), or expanded, with
     * each podcast feed replaced by its episodes (addTracks, which reads the feed over HTTP and so
     * must run off the main thread).
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String name;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // Becomes the playlist's id.
        public String ownerClassName;
        public String description;
        public String author;
        public String artwork;
        public String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so a cancel() from another thread is seen by the loops in addItems and
         * readFeed.
         */
        private volatile ExpandState state = ExpandState.PENDING;

        // The screens pass themselves; their class name is the default id.
        public PlaylistExpander(Context context) {
            // The default id is the fully qualified class name of the passed context.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            this.name = name;
        }

        /**
         * Podcast entries are kept as single tracks, so this makes no network request and can run
         * on the main thread.
         */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();

            addItems(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types), false);
            return this;
        }

        /**
         * PODCAST entries are replaced by their feed's episodes through readFeed; every other
         * entry becomes one track.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addItems(files, titles, descriptions, types, true);
            return this;
        }

        /**
         * Null when the expansion failed. A cancelled expansion still returns what it has.
         */
        public Playlist build() {
            // FAILED is the only state that yields null; a PENDING, RUNNING or CANCELLED expander
            // builds from the items collected so far.
            if (state == ExpandState.FAILED) {
                return null;
            }

            Playlist playlist = new Playlist();

            playlist.id = ownerClassName;
            playlist.name = name;
            // A name with no slash becomes the whole folder, and a null name gives a null folder.
            playlist.folder = folderOf(name);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            // Modes set to null by a caller fall back to the Playlist defaults.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // The tracks are copied into the new playlist's own list, so later additions to the
            // expander do not change it.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; running work stops at its next check, between tracks or between
            // feed events.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public boolean isRunning() {
            return state == ExpandState.RUNNING;
        }

        public boolean isPending() {
            return state == ExpandState.PENDING;
        }

        private void addItems(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // A cancelled expander never restarts; any other state, FAILED included, becomes
            // RUNNING again on each call.
            if (state == ExpandState.CANCELLED) {
                return;
            }
            state = ExpandState.RUNNING;

            try {
                // The other arrays are indexed by the same i, so they must be at least as long as
                // files.
                for (int i = 0; i < files.length; i++) {
                    if (state == ExpandState.CANCELLED) {
                        return;
                    }

                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);

                    if (expand && type == AudioItem.TrackType.PODCAST) {
                        // The feed entry itself is not added; its episodes are appended at this
                        // point in the order.
                        readFeed(files[i]);
                    }
                    else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
            catch (IOException e) {
                // One failed feed ends the whole loop; tracks added before it stay in items, but
                // build() then returns null.
                e.printStackTrace();
                state = ExpandState.FAILED;
                return;
            }
            catch (XmlPullParserException e) {
                e.printStackTrace();
                state = ExpandState.FAILED;
                return;
            }

            // A cancel during the loop stays CANCELLED instead of being overwritten by DONE.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
        }

        /**
         * Adds the feed's episodes: every RSS <item> with an <enclosure url> becomes a remote file
         * with the item's title and description.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // The request runs on the calling thread and blocks it while the feed downloads.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();

            // 15 s to connect and 15 s between reads; a timeout surfaces as an IOException, which
            // marks the expansion FAILED.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            try {
                // Any code other than 200, e.g. 204 or 404, fails the feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }

                InputStream in = connection.getInputStream();

                try {
                    XmlPullParser parser = Xml.newPullParser();

                    // A null encoding lets the parser take the encoding from the XML declaration
                    // or its default.
                    parser.setInput(in, null);

                    AudioItem episode = null;
                    int event = parser.getEventType();

                    // Checking state on every event lets a cancel stop mid-feed; episodes added by
                    // then stay.
                    while (event != XmlPullParser.END_DOCUMENT && state != ExpandState.CANCELLED) {
                        if (event == XmlPullParser.START_TAG) {
                            // Only the plain RSS elements; e.g. <itunes:title> is skipped.
                            String tag = parser.getNamespace().length() == 0 ? parser.getName() : "";

                            if ("item".equals(tag)) {
                                // A new item element starts an empty episode with a null uri;
                                // title, description and enclosure elements outside any item, such
                                // as the channel's own title, are ignored because episode is null.
                                episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                            }
                            else if (episode != null && "title".equals(tag)) {
                                // nextText reads up to the matching end tag, so the parser.next()
                                // below moves past it.
                                episode.title = parser.nextText().trim();
                            }
                            else if (episode != null && "description".equals(tag)) {
                                episode.description = parser.nextText().trim();
                            }
                            else if (episode != null && "enclosure".equals(tag)) {
                                // A later enclosure in the same item overwrites an earlier one; an
                                // enclosure without url sets uri back to null.
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                        else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())
                                && parser.getNamespace().length() == 0) {
                            // Episodes without an enclosure url are dropped.
                            if (episode != null && episode.uri != null) {
                                items.add(episode);
                            }
                            episode = null;
                        }
                        event = parser.next();
                    }
                }
                finally {
                    in.close();
                }
            }
            finally {
                connection.disconnect();
            }
        }

        // The part of the name before the first '/'.
        private static String folderOf(String name) {
            if (name == null) {
                return null;
            }

            // E.g. "a/b/c" gives "a"; a name starting with '/' gives an empty folder.
            int slash = name.indexOf('/');

            return slash >= 0 ? name.substring(0, slash) : name;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files directory. The file
     * holds the save time as "timestamp" (ms since the epoch).
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // Written by the managers from the main thread to cancel.
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Set by load from the file, 0 when the key is absent, and by save to the save time.
         */
        public long timestamp;

        /**
         * Replaced only after a load reads every track without a cancel.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        // For saving.
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException when the file is missing. Unreadable JSON throws IOException and
         * leaves the state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // A cancel before load starts skips it entirely, leaving any earlier playlist in
            // place.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;

            try {
                // The whole file is read into memory before parsing; a missing file reaches the
                // IOException branch, which sets FAILED and rethrows it.
                JSONObject json = new JSONObject(readFile(new File(context.getFilesDir(), fileName)));
                Playlist loaded = new Playlist();

                // optString with a null fallback returns null for missing keys, so an omitted
                // field stays null.
                timestamp = json.optLong("timestamp", 0L);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);

                // Unlike the fields above, items is required: a file without it throws
                // JSONException, reported as IOException.
                JSONArray tracks = json.getJSONArray("items");

                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel mid-load returns without assigning playlist, so createPlaylist
                    // keeps returning the previous value.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }

                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.fromString(track.optString("trackType", null)));

                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }

                // Assigned only after every track is read, so a failure never leaves a half-built
                // playlist here.
                playlist = loaded;
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }

            // A cancel that arrives after the loop still stays CANCELLED, although playlist was
            // already replaced.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;

            try {
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();

                // The time is taken before writing and kept in this object even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // Requires a loader built with a playlist; the no-argument constructor leaves it
                // null until a load.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);

                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();

                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    // The enum name is stored, and load turns it back with TrackType.fromString.
                    track.put("trackType", item.trackType.name());
                    tracks.put(track);
                }
                json.put("items", tracks);

                // FileOutputStream truncates an existing file of that name and rewrites it from
                // the start.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));

                try {
                    // Written as UTF-8, the same charset readFile decodes with.
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
            }
            catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            }

            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        // The playlist read by load (null before a successful load).
        public Playlist createPlaylist(Context context) {
            // The context is not read; the result is the very object load built, so changes to it
            // are seen through the loader too.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /**
         * Collects all bytes first and decodes them as UTF-8 in one step, so a multi-byte
         * character split across two 8 KB reads still decodes correctly.
         */
        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            }
            finally {
                in.close();
            }
        }
    }
}
