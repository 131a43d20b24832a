package com.ixtato.woscanguro;

final class Audio572442$16 implements TrackResultCallback.Listener {

    Audio572442$16(Audio572442 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml; every other code is
        // ignored.
        switch (errorCode) {
        case -1: 
        case -3: 
            owner.lastBadHtml = html;
            break;
        }
    }

    final Audio572442 owner;
    final AudioItem item;
}
