package com.allevan.android.goevent.derivation;

/**
 * Constants shared by the app's modules.
 */
public class Constants {

    /**
     * Phase of the festival, or of a show, relative to now. The values go into SQL and are sorted
     * on, in the order Before, During, After.
     */
    public enum GOSchedulePeriod {
        Unknown(0),
        Before(1),
        During(2),
        After(3);

        private final int value;

        GOSchedulePeriod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * What a favourite is: nothing (favourites off), a show, or an artist/event.
     */
    public enum FavoriteMode {
        Disabled,
        Show,
        ArtistEvent
    }

    /**
     * Discover sort order; the config int "discover_sortorder" indexes values().
     */
    public enum DiscoverSortMode {
        Alphabetical,
        HeadlinersThenAlphabetical,
        HeadlinersThenRandom,
        Random
    }

    private Constants() {
    }
}
