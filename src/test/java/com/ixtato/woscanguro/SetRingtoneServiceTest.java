/*
 * Robolectric tests that start SetRingtoneService with an asset track and check which broadcast it
 * sends and which default sound it leaves set. Each test goes through start(), which blocks until
 * the results list from Host.broadcasts holds an intent for one of the service's two actions. So
 * results.get(0) is the service's outcome for that request.
 */
package com.ixtato.woscanguro;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Application app;
    private List<Intent> results;

    /**
     * Host.broadcasts is given both the success and the error action, so a failing service still
     * ends the wait in start() instead of leaving it polling.
     */
    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        results = Host.broadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    }

    @Test
    public void anAssetBecomesTheDefaultSoundOfTheGivenType() throws Exception {
        start("track1.wav", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(set);
        // Comparing byte counts of the bundled asset and of the content behind the new default URI
        // shows that the sound set holds the whole asset, not just a reference to some URI.
        assertEquals(length(app.getAssets().open("Audio572441/track1.wav")), length(app.getContentResolver().openInputStream(set)));
        // Only the requested type may change, so the alarm default must still be unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aMissingAssetIsReportedAsAnError() {
        start("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0).getAction());
        // A failed request must leave the ringtone default as it was, still null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private static int length(InputStream in) throws IOException {
        int length = 0;
        // Counts bytes in 8 KB reads until a read returns 0 or -1. It closes the stream itself, so
        // callers pass a freshly opened stream.
        for (int n; (n = in.read(new byte[8192])) > 0; )
            length += n;
        in.close();
        return length;
    }

    private void start(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(asset, "Tone", "", AudioItem.TrackType.ASSET));
        // The folder extra names the asset subfolder, so the service looks up Audio572441/<asset>,
        // the same path the first test opens directly.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio572441");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        app.startService(intent);
        // Without this wait the assertions would run before the service has broadcast anything,
        // and results.get(0) would fail.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }
}
