package com.ixtato.woscanguro;

/**
 * Only error codes -1 and -3 keep the returned HTML in lastBadHtml; every other code is ignored.
 */
final class Audio572441$16 implements TrackResultCallback.Listener {
    final Audio572441 owner;

    Audio572441$16(Audio572441 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
        }
    }

    final AudioItem item;
}
