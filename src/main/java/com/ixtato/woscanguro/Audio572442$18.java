package com.ixtato.woscanguro;

final class Audio572442$18
    implements Runnable {

    Audio572442$18(Audio572442 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows the same dialog with only the item's title and description; every
        // other field is an empty string.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio572442 owner;
    final AudioItem item;
}
