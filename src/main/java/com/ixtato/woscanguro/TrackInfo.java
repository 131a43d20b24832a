/*
 * Plain holder of three optional tags, filled by readTags.
 */
package com.ixtato.woscanguro;

/**
 * Tags read from an audio file; a field is null when the file has no such tag.
 */
class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
