/*
 * Turns a list of recommended artist names into Deezer tracks, then either returns those tracks to
 * the calling activity or writes them into a playlist in the user's Deezer library. onCreate reads
 * the artists, any tracks already fetched and the requested action from the arguments, and
 * onCreateView starts processing once per instance. Each artist gets its own Rx chain on io
 * threads that looks up the artist, takes up to two top tracks and bumps a shared done/total
 * counter, and combineLatest merges all lists on the main thread. For the add action, the merged
 * tracks feed a second chain that reuses or creates a playlist by name, clears it, adds and orders
 * the tracks, and finishes the activity with the playlist link.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.deezer.sdk.model.Artist;
import com.deezer.sdk.model.Playlist;
import com.deezer.sdk.model.Track;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.DeezerRequestFactory;
import com.deezer.sdk.network.request.JsonUtils;
import com.deezer.sdk.network.request.event.DeezerError;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.metrics.GOMetricsNameProvider;
import com.allevan.android.goevent.goframework.util.GOUserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class MusicRecommenderPlaylistProcessorFragment extends GOFragment implements GOMetricsNameProvider {

    /**
     * Argument key for the artist names list; onCreate reads it without a null check, so callers
     * must always supply it.
     */
    public static final String EXTRA_RECOMMENDED_ARTISTS_NAMES = "com.allevan.android.goevent.extra.RECOMMENDED_ARTISTS_NAMES";
    /**
     * Argument key for tracks from an earlier run; when present with the add action, the artist
     * search is skipped.
     */
    public static final String EXTRA_PROCESSED_TRACKS = "com.allevan.android.goevent.extra.PROCESSED_TRACKS";
    public static final String EXTRA_PLAYLIST_PROCESSOR_ACTION = "com.allevan.android.goevent.extra.PLAYLIST_PROCESSOR_ACTION";

    /**
     * Action values read from EXTRA_PLAYLIST_PROCESSOR_ACTION; any value other than ADD_ON_DEEZER
     * ends with the track list instead of a playlist.
     */
    public static final int PLAYLIST_PROCESSOR_ACTION_LISTEN_WITH_DEEZER = 1;
    public static final int PLAYLIST_PROCESSOR_ACTION_ADD_ON_DEEZER      = 2;

    /**
     * Result extra keys placed on the intent handed to setResult by the two finishing actions.
     */
    public static final String RESULT_TRACKS       = "com.allevan.android.goevent.result.TRACKS";
    public static final String RESULT_PLAYLIST_URL = "com.allevan.android.goevent.result.PLAYLIST_ID";

    /**
     * Capped at 25 entries by trimArtists; its size is the denominator of the progress counter.
     */
    private List<String> artistNames;
    /**
     * Number of artists whose top-track step has finished, successful or not; only changed inside
     * the synchronized incrementCounter.
     */
    private int processedCount;
    private TextView processedArtistsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.artistNames = getArguments().getStringArrayList(EXTRA_RECOMMENDED_ARTISTS_NAMES);

        // Null unless the caller passes tracks from an earlier run; startProcessing uses this to
        // pick its path.
        processedTracks = getArguments().getParcelableArrayList(EXTRA_PROCESSED_TRACKS);

        // Must run before onCreateView, because updateCounter and startProcessing both read the
        // trimmed size.
        trimArtists();

        processorAction = getArguments().getInt(EXTRA_PLAYLIST_PROCESSOR_ACTION);
    }

    private void trimArtists() {
        // Trim artists to 25 if necessary
        if(artistNames.size() > 25) {
            // subList gives a view of the first 25 entries, so 30 names become 25 and the counter
            // shows x/25.
            artistNames = artistNames.subList(0, 25);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);

        GOTextManager texts = GOTextManager.from(getContext());

        View root = inflater.inflate(R.layout.music_recommender_playlist_processor, container, false);
        processedArtistsView = (TextView)root.findViewById(R.id.processed_artists);
        processedArtistsView.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));

        // Shows the starting "0/N" before any request completes.
        updateCounter();

        // Set the Deezer logo
        ((ImageView)root.findViewById(R.id.deezer_logo)).setImageDrawable(
                GOImageManager.from(getActivity()).getDesignDrawable(
                        texts.getString(502201)));

        TextView infoTextView = (TextView)root.findViewById(R.id.playlist_processor_info);
        infoTextView.setText(texts.getString(502324));
        infoTextView.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_text"));

        // Processing starts here rather than in onCreate because the counter view it updates is
        // only available after inflation; a retained instance's recreated view keeps the running
        // requests.
        if (!processingStarted) {
            processingStarted = true;
            startProcessing();
        }

        return root;
    }

    /**
     * Functions for fetching the top tracks from Deezer
     */
    private Func1<String, Artist> searchArtistFunc = new Func1<String, Artist>() {
        // Runs on an io thread; returns null when the search fails or has no results, and the next
        // map step still receives that null.
        @Override
        public Artist call(String artistName) {
            return searchArtist(artistName);
        }

        public Artist searchArtist(String artistName) {
            Artist artist = null;

            try {
                DeezerRequest searchArtistsRequest = DeezerRequestFactory.requestSearchArtists(artistName);
                String result = GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(searchArtistsRequest);
                JSONObject json = new JSONObject(result);
                // Takes the first entry of the search "data" array as the match; an empty array
                // throws, which is logged and yields null.
                artist = (Artist)JsonUtils.deserializeObject(json.getJSONArray("data").getJSONObject(0));
            } catch(Exception e) {
                Log.e("PlaylistProcessor", "searchDeezerArtist", e);
            }

            return artist;
        }
    };
    private Func1<Artist, ArrayList<Track>> fetchTopTracksFunc = new Func1<Artist, ArrayList<Track>>() {
        // Never returns null, so mergeTracks always gets a list; a failed or null artist gives an
        // empty list.
        @Override
        public ArrayList<Track> call(Artist artist) {
            return fetchTopTracks(artist);
        }

        public ArrayList<Track> fetchTopTracks(Artist artist) {
            ArrayList<Track> tracks = new ArrayList<Track>();

            try {
                // With a null artist this throws, and the catch below turns it into an empty list,
                // so one unknown name does not fail the whole combineLatest.
                DeezerRequest topTracksRequest = DeezerRequestFactory.requestArtistTopTracks(artist.getId());
                String result = GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(topTracksRequest);
                JSONObject json = new JSONObject(result);
                JSONArray topTracks = json.getJSONArray("data");

                // Keeps at most two top tracks per artist, so 25 artists produce at most 50
                // tracks.
                for(int i = 0; i < topTracks.length() && i < 2; i++) {
                    tracks.add((Track)JsonUtils.deserializeObject(topTracks.getJSONObject(i)));
                }
            } catch(Exception e) {
                Log.e("PlaylistProcessor", "fetchDeezerTopTracks", e);
            }

            // Called after the try/catch so the counter reaches the total even when requests fail.
            incrementCounter();

            return tracks;
        }
    };

    FuncN<ArrayList<Track>> mergeTracksFunc = new FuncN<ArrayList<Track>>() {
        @Override
        public ArrayList<Track> call(Object... objects) {
            return mergeTracks(objects);
        }

        // Gets one list per artist in observable order; for three artists with 2, 0 and 1 tracks,
        // the result holds 3 tracks in artist order.
        public ArrayList<Track> mergeTracks(Object... trackLists) {
            ArrayList<Track> tracks = new ArrayList<Track>(trackLists.length);

            for(Object trackList : trackLists) {
                if(trackList != null) {
                    tracks.addAll((List<Track>)trackList);
                }
            }

            // Sends the metric only when at least one track was found; an all-empty merge returns
            // an empty list without it.
            if(tracks != null && tracks.size() > 0) {
                GOMetricsManager.from(getActivity()).sendEvent("partner", "deezer_recommended_track_count", String.valueOf(tracks.size()), null);
            }

            return tracks;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the artist-search subscription is stored here; the playlist chain started in
        // onTracksProcessed is bound to the fragment through AppObservable.bindFragment instead.
        if(subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Methods handling the end results
     */

    private Action1<ArrayList<Track>> finishWithTracksAction = new Action1<ArrayList<Track>>() {
        @Override
        public void call(ArrayList<Track> tracks) {
            finishWithTracks(tracks);
        }

        // Runs on the main thread; getActivity is checked because the fragment may already be
        // detached when the merge finishes.
        public void finishWithTracks(ArrayList<Track> tracks) {
            if(getActivity() != null) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra(RESULT_TRACKS, tracks);
                // Hands the tracks back under RESULT_TRACKS with result code RESULT_CANCELED and
                // closes the activity.
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        }
    };

    private Action1<ArrayList<Track>> fillPlaylistAction = new Action1<ArrayList<Track>>() {
        @Override
        public void call(ArrayList<Track> tracks) {
            onTracksProcessed(tracks);
        }

        public void onTracksProcessed(ArrayList<Track> tracks) {
            // Keeps the tracks so fillPlaylistFunc can read them.
            processedTracks = tracks;

            // The title comes from a localized format string filled with another localized text;
            // findPlaylist matches this same title ignoring case, so repeated runs reuse one
            // playlist.
            String playlistName = String.format(
                    GOTextManager.from(getActivity()).getString(502325),
                    GOTextManager.from(getActivity()).getString(1));

            // Network work runs on io and the result is delivered on the main thread, where
            // finishWithPlaylistAction touches the activity.
            Observable<Playlist> createAndFillPlaylist =
                    Observable.just(playlistName)
                                .map(getOrCreatePlaylistFunc)
                                .map(fillPlaylistFunc)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread());

            AppObservable.bindFragment(MusicRecommenderPlaylistProcessorFragment.this, createAndFillPlaylist)
                         .subscribe(finishWithPlaylistAction);
        }
    };

    /**
     * Functions for creating a Playlist on the User library and filling it with the recommended tracks
     */
    private Func1<String, Playlist> getOrCreatePlaylistFunc = new Func1<String, Playlist>() {
        @Override
        public Playlist call(String playlistName) {
            return getOrCreatePlaylist(playlistName);
        }

        // Returns null if any request or parse step throws, which fillPlaylist then treats as
        // nothing to fill.
        public Playlist getOrCreatePlaylist(String playlistName) {
            Playlist playlist = null;

            try {
                playlist = findPlaylist(playlistName); // Find the user's playlist if it exists

                // An existing playlist is emptied first, so the fill step leaves it holding
                // exactly this run's tracks.
                if (playlist != null) {
                    emptyPlaylist(playlist);
                } else {
                    playlist = createPlaylist(playlistName);
                }

            } catch (Exception e) {
                Log.e("PlaylistProcessor", "clearOrCreatePlaylist", e);
            }

            return playlist;
        }

        private Playlist createPlaylist(String playlistName) throws IOException, DeezerError, JSONException {
            // Add a new Deezer playlist
            Playlist playlist;
            DeezerRequest createPlaylistRequest = DeezerRequestFactory.requestCurrentUserCreatePlaylist(playlistName);
            String createResult = GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(createPlaylistRequest);

            JSONObject createJson = new JSONObject(createResult);
            // The create response is used only for its id; the full playlist, including its link,
            // is fetched with a second request.
            DeezerRequest getPlaylistRequest = DeezerRequestFactory.requestPlaylist(Long.valueOf(createJson.getString("id")));
            String getPlaylistResult = GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(getPlaylistRequest);

            playlist = (Playlist)JsonUtils.deserializeObject(new JSONObject((getPlaylistResult)));
            return playlist;
        }

        private void emptyPlaylist(Playlist playlist) throws IOException, DeezerError, JSONException {
            // If playlist already exist, remove all the existing tracks.

            DeezerRequest getExistingTracksRequest = DeezerRequestFactory.requestPlaylistTracks(playlist.getId());
            String getTracksJson = GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(getExistingTracksRequest);
            JSONObject getTracksObject = new JSONObject(getTracksJson);

            JSONArray arr = getTracksObject.getJSONArray("data");
            // Entries whose id cannot be read are logged and skipped; the remove request is still
            // sent with the rest, even if none remain.
            ArrayList<Long> trackIds = new ArrayList<Long>(arr.length());

            for (int i = 0 ; i < arr.length() ; i++) {
                try {
                    JSONObject o = arr.getJSONObject(i);
                    trackIds.add(Long.valueOf(o.getString("id")));

                } catch (Exception ex) {
                    Log.e("PlaylistProcessor", "emptyUserPlaylist", ex);
                }
            }
            DeezerRequest removeRequest = DeezerRequestFactory.requestPlaylistRemoveTracks(playlist.getId(), trackIds);
            GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(removeRequest);
        }

        private Playlist findPlaylist(String playlistName) throws IOException, DeezerError, JSONException {
            Playlist playlist = null;
            // The current user's id is fetched first because the playlist listing request needs
            // it.
            DeezerRequest getUserRequest = DeezerRequestFactory.requestCurrentUser();
            String getUserJson = GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(getUserRequest);

            JSONObject userObj = new JSONObject(getUserJson);
            DeezerRequest getPlaylistsRequest = DeezerRequestFactory.requestUserPlaylists(Long.valueOf(userObj.getString("id")));
            String getPlaylistsJson = GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(getPlaylistsRequest);

            JSONObject playlistsObject = new JSONObject(getPlaylistsJson);

            JSONArray arr = playlistsObject.getJSONArray("data");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // The first title that matches ignoring case wins, so "My Mix" and "my mix" both
                // match; only the entries in this response's "data" array are checked.
                if (o.getString("title").equalsIgnoreCase(playlistName)) {
                    playlist = (Playlist)JsonUtils.deserializeObject(o);
                    break;
                }
            }
            return playlist;
        }
    };

    private Func1<Playlist, Playlist> fillPlaylistFunc = new Func1<Playlist, Playlist>() {
        @Override
        public Playlist call(Playlist playlist) {
            return fillPlaylist(playlist);
        }

        public Playlist fillPlaylist(Playlist playlist) {
            // Returns null when there is no playlist, no tracks, or a request throws;
            // finishWithPlaylist then finishes without a link.
            if (playlist != null && processedTracks.size() > 0) {
                ArrayList<Long> trackIds = new ArrayList<Long>(processedTracks.size());

                for (Track tr : processedTracks) {
                    trackIds.add(tr.getId());
                }

                // Add the tracks to the playlist
                DeezerRequest addTracksRequest = DeezerRequestFactory.requestPlaylistAddTracks(playlist.getId(), trackIds);

                try {
                    GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(addTracksRequest);

                    // Ensure the proper asked order
                    DeezerRequest orderRequest = DeezerRequestFactory.requestPlaylistOrderTracks(playlist.getId(), trackIds);
                    GOUserSession.from(getActivity()).getGCDeezer().get().requestSync(orderRequest);

                    return playlist;

                } catch (Exception ex) {
                    Log.e("PlaylistProcessor", "fillPlaylist", ex);
                }
            }

            return null;
        }
    };

    private Action1<Playlist> finishWithPlaylistAction = new Action1<Playlist>() {
        @Override
        public void call(Playlist playlist) {
            finishWithPlaylist(playlist);
        }

        public void finishWithPlaylist(Playlist playlist) {
            if(getActivity() != null) {
                Intent intent = new Intent();

                // The link extra is present only when the playlist step succeeded; callers must
                // handle its absence.
                if (playlist != null) {
                    intent.putExtra(RESULT_PLAYLIST_URL, playlist.getLink());
                }

                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }
        }
    };

    /**
     * Processing functions and Rx pipeline
     */

    private ArrayList<Track> processedTracks;
    /**
     * Copied from the arguments in onCreate; decides both the startup path and which action
     * receives the merged tracks.
     */
    private int processorAction;

    private Subscription subscription;
    /**
     * Together with setRetainInstance, keeps a recreated view from starting a second set of
     * requests.
     */
    private boolean processingStarted;

    private void startProcessing() {
        // A relaunched run that already has tracks goes straight to the playlist step
        // and hides the progress counter, since no artists will be processed.
        if (processedTracks != null && processorAction == PLAYLIST_PROCESSOR_ACTION_ADD_ON_DEEZER) {
            // Tracks were already fetched: go straight to filling the playlist
            processedArtistsView.setVisibility(View.INVISIBLE);
            // Runs onTracksProcessed directly on the calling thread; the network calls still go to
            // io inside it.
            fillPlaylistAction.call(processedTracks);

        } else {
            // Otherwise start search
            List<Observable<ArrayList<Track>>> observables = new ArrayList<Observable<ArrayList<Track>>>(artistNames.size());
            for (String artistName : artistNames) {
                // Each artist chain subscribes on io on its own, so lookups for different artists
                // run in parallel.
                Observable<ArrayList<Track>> tracksObservable = Observable
                        .just(artistName)
                        .map(searchArtistFunc)
                        .map(fetchTopTracksFunc)
                        .subscribeOn(Schedulers.io());

                observables.add(tracksObservable);
            }

            // Each source emits exactly once, so combineLatest emits one merged list after every
            // artist has finished; an empty artist list makes it emit nothing, and neither result
            // action runs.
            Observable<ArrayList<Track>> trackSearch =
                    Observable.combineLatest(observables, mergeTracksFunc)
                              .subscribeOn(Schedulers.io())
                              .observeOn(AndroidSchedulers.mainThread());

            Observable<ArrayList<Track>> boundSearch = AppObservable.bindFragment(
                    MusicRecommenderPlaylistProcessorFragment.this, trackSearch);

            // The add action chains into the playlist step, while any other action returns the
            // tracks straight away.
            subscription = boundSearch.subscribe(processorAction == PLAYLIST_PROCESSOR_ACTION_ADD_ON_DEEZER ?
                    fillPlaylistAction : finishWithTracksAction);
        }
    }

    /**
     * Must run on the main thread because it writes to the view; the text reads like "3/25".
     */
    private void updateCounter() {
        // Update processed artists count
        processedArtistsView.setText(String.format("%d/%d", processedCount, artistNames.size()));
    }

    /**
     * Runs concurrently from several io threads, so synchronized keeps each increment from being
     * lost.
     */
    private synchronized void incrementCounter() {
        // Increment processed artists count
        processedCount++;

        // incrementCounter runs on parallel io threads, so it is synchronized and the view update
        // is posted to the UI thread.
        processedArtistsView.post(new Runnable() {
            @Override public void run() {
                updateCounter();
            }
        });
    }

    @Override
    public String getMetricsViewName() {
        // Fixed screen name reported through GOMetricsNameProvider.
        return "/musicrecommender/playlist_processor";
    }
}
