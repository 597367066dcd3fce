package com.allevan.android.goevent.derivation;

/**
 * Per-build feature switches.
 */
public class Config_Android {

    public static class Features {

        public static class Favorite {

            /**
             * Favourites are artists and events.
             */
            public static final Constants.FavoriteMode MODE = Constants.FavoriteMode.ArtistEvent;
        }
    }
}
