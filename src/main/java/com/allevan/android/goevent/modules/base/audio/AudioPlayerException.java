package com.allevan.android.goevent.modules.base.audio;

/**
 * A track list that cannot be played, with the title and subtitle to show the user.
 */
public class AudioPlayerException extends Exception {

    private final String title;
    private final String subtitle;

    /**
     * A null or empty title or subtitle makes the player's fatalError show its default text.
     */
    public AudioPlayerException(String message, int errorCode, String title, String subtitle) {
        super(message);
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
