package com.zenrenia.lagusedihgalaupatahhati;

/**
 * A song in the grid: its title and the URL of its file.
 */
public class AudioItem {

    public final String title;
    public final String path;

    public AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
