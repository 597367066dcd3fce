/*
 * Runs an animated waiting screen while it gathers inputs for music recommendations. Facebook
 * likes come from MusicRecommenderService through the detachable receiver, Deezer followed artists
 * come from an async request, and favorite artists come from SQLite cursor loaders; a random
 * sample of 50 artists is loaded for the comparison animation. Each source clears its pending flag
 * or loader id and then calls maybeFetchRecommendations, so whichever finishes last sends the
 * single FETCH_RECOMMENDATIONS request. The service's result codes then replace this screen with
 * the results fragment, no sooner than minAnimationMs after the view was created. A timeout stops
 * the service and shows the results as an error.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.deezer.sdk.model.Artist;
import com.deezer.sdk.model.PaginatedList;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.event.JsonRequestListener;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.util.GCDetachableResultReceiver;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MusicRecommenderAnalysisFragment extends GOFragment implements LoaderManager.LoaderCallbacks<Cursor>, GCDetachableResultReceiver.Receiver {

    /**
     * Argument keys read from getArguments(); a missing key reads as false.
     */
    public static final String EXTRA_USE_FACEBOOK = "com.allevan.android.goevent.extra.USE_FACEBOOK";
    public static final String EXTRA_USE_DEEZER = "com.allevan.android.goevent.extra.USE_DEEZER";
    public static final String EXTRA_USE_FAVORITES = "com.allevan.android.goevent.extra.USE_FAVORITES";

    /**
     * Minimum time in ms the screen stays up, measured from viewCreatedTime, before showResults
     * swaps in the results.
     */
    final private int minAnimationMs = 5000;
    /**
     * Delay for timeoutTask, posted in onCreateView and removed on STATUS_ANSWERED or in
     * showResults.
     */
    final private int maxWaitMs = 10000; // timeout.

    // Dots animation
    final private int dotsIntervalMs = 1000;
    private Timer timer; // animates the dots

    /**
     * Put into the Deezer request path as the limit query parameter.
     */
    private final int deezerLimit = 250;

    /**
     * Created with the looper of the thread that builds the fragment; receiver callbacks and the
     * timeout run on it.
     */
    final private Handler handler = new Handler();
    private long viewCreatedTime;
    private GCDetachableResultReceiver resultReceiver = new GCDetachableResultReceiver(handler);
    private NamesAnimatedView namesView;
    /**
     * Ids of favorite loaders that have not finished. The random sample loader 267 is never added,
     * so it never holds up the request.
     */
    private List<Integer> pendingLoaderIds = new ArrayList<>();
    private TextView trailingDots;
    /**
     * Facebook likes from STATUS_LIKES, sent to the service as LIKES.
     */
    private String[] likes;
    /**
     * Names in the Deezer answer's order; an entry that is not an Artist stays null.
     */
    private String[] deezerArtists;
    private String[] favorites;
    private boolean facebookPending = false;
    private boolean deezerPending = false;
    /**
     * Set once the recommendation request is sent, so later loader results do not send it again.
     */
    private boolean recommendationsRequested = false;
    /**
     * Shared display list: Facebook likes, Deezer names and favorite loader rows are all appended
     * to it.
     */
    private LinkedList<String> sourceNames = new LinkedList<>();
    /**
     * In Show mode this holds artist ids collected from loader 265; in ArtistEvent mode
     * fetchRecommendations replaces it with the favorite manager's artists.
     */
    private List<String> favoriteNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each requested source is started here and marked pending until its answer clears the
        // flag.
        if (getArguments().getBoolean(EXTRA_USE_FACEBOOK)) {
            fetchFacebookLikes();
            facebookPending = true;
        }
        if (getArguments().getBoolean(EXTRA_USE_DEEZER)) {
            fetchDeezerArtists();
            deezerPending = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained, so the flags, arrays and timer survive a configuration change
        // and onCreate does not run again.
        setRetainInstance(true);
        resultReceiver.setReceiver(this);

        GOTextManager textManager = GOTextManager.from(getContext());

        View view = inflater.inflate(com.allevan.android.goevent.R.layout.music_recommender_analysis, container, false);

        ImageView deezerLogo = (ImageView) view.findViewById(R.id.deezer_logo);
        deezerLogo.setImageDrawable(GOImageManager.from(getActivity()).getDesignDrawable(textManager.getString(502200)));

        // Boolean.valueOf is true only for "true" in any letter case, so any other value of text
        // 502100 hides the logo.
        deezerLogo.setVisibility(Boolean.valueOf(textManager.getString(502100)) ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.title)).setText(GOTextManager.from(getContext()).getString(104500));
        ((TextView) view.findViewById(R.id.title)).setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));

        trailingDots = (TextView) view.findViewById(R.id.trailing_dots);
        trailingDots.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));
        trailingDots.setText("");

        // Start dots animation
        if (timer == null) {
            // The timer is created once per instance; dotsTask runs at once and then every
            // dotsIntervalMs.
            timer = new Timer();
            timer.scheduleAtFixedRate(dotsTask, 0, dotsIntervalMs);
        }

        namesView = (NamesAnimatedView) view.findViewById(R.id.names_view);

        // Prepare the fetch loader if new view was created
        if (savedInstanceState == null) {
            // Loaders start only for a fresh view. Loader 267 is the random sample; a favorites
            // loader is added only when favorites are enabled and requested: 265 in Show mode, 266
            // in every other enabled mode.
            getLoaderManager().initLoader(267, null, this);

            // Prepare favorites loader if favorites are enabled
            if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
                if (getArguments().getBoolean(EXTRA_USE_FAVORITES)) {
                    if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
                        getLoaderManager().initLoader(265, null, this);
                    }
                    else {
                        getLoaderManager().initLoader(266, null, this);
                    }
                }
            }
        }

        // The timeout is posted each time a view is created.
        handler.postDelayed(timeoutTask, maxWaitMs);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        timer.cancel();
    }

    /**
     * Asks the service to fetch likes; the answer arrives in onResultReceived as STATUS_LIKES.
     */
    private void fetchFacebookLikes() {
        Intent intent = new Intent(getContext(), MusicRecommenderService.class);
        intent.putExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER", resultReceiver);
        intent.putExtra("com.allevan.android.goevent.extra.USE_FACEBOOK", getArguments().getBoolean(EXTRA_USE_FACEBOOK));
        intent.setAction("com.allevan.android.goevent.action.FETCH_FB_LIKES");
        getActivity().startService(intent);
    }

    private void fetchDeezerArtists() {
        // All three callbacks clear deezerPending, merge whatever names exist and try the request,
        // so a failed or unreadable Deezer answer still lets the recommendations go out.
        JsonRequestListener deezerRequestListener = new JsonRequestListener() {
            @Override
            public void onResult(Object result, Object requestId) {
                deezerPending = false;

                // The array is sized to the whole list, and non-Artist entries leave null slots.
                // For example, three entries with one non-Artist give two names and one null, and
                // addDeezerArtists skips the null.
                if (result != null && result instanceof PaginatedList) {
                    PaginatedList list = (PaginatedList) result;
                    int count = list.size();
                    deezerArtists = new String[count];

                    Object o;
                    for (int i = 0; i < count; i++) {
                        o = list.get(i);
                        if (o instanceof Artist) {
                            deezerArtists[i] = ((Artist) o).getName();
                        }
                    }
                }

                addDeezerArtists();
                maybeFetchRecommendations();
            }

            @Override
            public void onUnparsedResult(String requestResponse, Object requestId) {
                // An answer that makes no artists counts as none.
                deezerPending = false;
                addDeezerArtists();
                maybeFetchRecommendations();
            }

            @Override
            public void onException(Exception exception, Object requestId) {
                // On failure the recommendations go without the Deezer artists.
                deezerPending = false;
                addDeezerArtists();
                maybeFetchRecommendations();
            }
        };

        // Send the request
        DeezerRequest request = new DeezerRequest(String.format("/user/me/artists?limit=%d", deezerLimit));
        request.setId("userArtists");
        // Without an activity no request is sent and the source is marked done at once.
        if (getActivity() != null) {
            GOUserSession.from(getActivity()).getGCDeezer().get().requestAsync(request, deezerRequestListener);
        }
        else {
            deezerPending = false;
        }
    }

    /**
     * Null or empty names are skipped; updateSourceNames shows the list only once nothing is
     * pending.
     */
    private void addDeezerArtists() {
        // Update the analysis view with the names of the fetched Deezer artists, if any
        if (deezerArtists != null) {
            for (String artistName : deezerArtists) {
                if (!TextUtils.isEmpty(artistName)) {
                    sourceNames.add(artistName);
                }
            }
        }
        updateSourceNames();
    }

    /**
     * Sets recommendationsRequested before sending the intent, so later completions do not send it
     * again. likes and deezerArtists may be null when their source was not used.
     */
    private void fetchRecommendations() {
        if (getActivity() != null) {
            recommendationsRequested = true;
            Intent intent = new Intent(getContext(), MusicRecommenderService.class);
            intent.setAction("com.allevan.android.goevent.action.FETCH_RECOMMENDATIONS");
            intent.putExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER", resultReceiver);
            intent.putExtra("com.allevan.android.goevent.extra.USE_FACEBOOK", getArguments().getBoolean(EXTRA_USE_FACEBOOK));
            intent.putExtra("com.allevan.android.goevent.extra.LIKES", likes);
            intent.putExtra("com.allevan.android.goevent.extra.DEEZER_LIKES", deezerArtists);

            if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
                // If favorites are enabled and requested, also add them as parameter
                if (getArguments().getBoolean(EXTRA_USE_FAVORITES)) {
                    // Update favoriteNames from the favorite manager since we don't have all information available from the loaders
                    if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.ArtistEvent) {
                        favoriteNames = new ArrayList<>(GOFavoriteManager.from(getContext()).getArtists());
                    }

                    // In Show mode the array holds the artist ids collected from loader 265 rather
                    // than names.
                    favorites = favoriteNames.toArray(new String[favoriteNames.size()]);
                    intent.putExtra("com.allevan.android.goevent.extra.FAVORITES", favorites);
                }
            }

            getActivity().startService(intent);

            // Logged only when the Deezer answer had at least one entry; the count includes null
            // slots.
            if (deezerArtists != null && deezerArtists.length > 0) {
                GOMetricsManager.from(getActivity()).sendEvent("partner", "deezer_fetched_artist_count", String.valueOf(deezerArtists.length), null);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Baseline for the minimum animation time in showResults.
        viewCreatedTime = System.currentTimeMillis();
    }

    @Override
    public String getMetricsViewName() {
        return "NO_ANALYTICS";
    }

    @Override
    public void onResultReceived(int resultCode, Bundle resultData) {
        // Results that arrive while detached are dropped.
        if (getActivity() != null) {
            switch (resultCode) {
                case MusicRecommenderService.STATUS_LIKES:
                    facebookPending = false;
                    likes = resultData.getStringArray("com.allevan.android.goevent.result.LIKES");
                    addLikes(likes);
                    maybeFetchRecommendations();
                    break;
                case MusicRecommenderService.STATUS_NO_RESULTS: {
                    // Store that no results are available
                    SharedPreferences prefs = getActivity().getSharedPreferences("goevent", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(GOUtils.getMusicRecommenderHasResults(), false);
                    editor.commit();
                    showResults(true);
                    break;
                }
                case MusicRecommenderService.STATUS_RESULTS: {
                    showResults(false);
                    break;
                }
                // STATUS_ANSWERED only cancels the timeout and falls through to default, leaving
                // the screen as it is.
                case MusicRecommenderService.STATUS_ANSWERED:
                    handler.removeCallbacks(timeoutTask);
                default:
                    break;
            }
        }
    }

    private void maybeFetchRecommendations() {
        // Fetch recommendations once, when nothing is pending
        if (!recommendationsRequested && pendingLoaderIds.isEmpty() && !deezerPending && !facebookPending) {
            fetchRecommendations();
        }
    }

    /**
     * Clears facebookPending again so the names can be shown once Deezer and the loaders are done.
     */
    private void addLikes(String[] likeNames) {
        // Add likes to be displayed
        for (String like : likeNames) {
            sourceNames.add(like);
        }
        updateSourceNames();

        facebookPending = false;
    }

    /**
     * Until every source is done, names only accumulate; after that, each call pushes the whole
     * list.
     */
    private void updateSourceNames() {
        // Update the source names displayed in the animated view.
        if (pendingLoaderIds.isEmpty() && !deezerPending && !facebookPending) {
            namesView.setSourceNames(sourceNames);
        }
    }

    /**
     * For example, results 2000 ms after view creation are posted to show 3000 ms later, while
     * results after 6000 ms replace the screen at once.
     */
    private void showResults(final boolean isError) {
        // Move to the next view. Make sure we wait enough time for the animation to finish.
        handler.removeCallbacks(timeoutTask);

        long currentTimeMs = System.currentTimeMillis();
        long diffMs = currentTimeMs - viewCreatedTime;

        if (diffMs > minAnimationMs) {
            replaceWithResults(isError);
        }
        else {
            getView().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          MusicRecommenderAnalysisFragment.this.replaceWithResults(isError);
                                      }
                                  },
                minAnimationMs - diffMs);
        }
    }

    /**
     * The results list is told not to animate; IS_ERROR is put only when true, and the host
     * activity type depends on whether the fragment is in a modal.
     */
    private void replaceWithResults(boolean isError) {
        if (getActivity() != null) {
            // Move to the next view. No need to animate the list.
            Bundle argsDict = new Bundle();
            argsDict.putBoolean("com.allevan.android.goevent.extra.ANIMATE_LIST", false);

            if (isError) {
                argsDict.putBoolean("com.allevan.android.goevent.extra.IS_ERROR", isError);
            }

            if (isFragmentInModal()) {
                ((GCOneFragmentActivity) getActivity()).replaceFragment(MusicRecommenderResultsFragment.class, argsDict);
            }
            else {
                ((GOMainMobileActivity) getActivity()).replaceFragment(MusicRecommenderResultsFragment.class, argsDict);
            }
        }
    }

    /**
     * Stops the service and shows the results as an error at once, without the minimum animation
     * wait.
     */
    final private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                getActivity().stopService(new Intent(getContext(), MusicRecommenderService.class));
                replaceWithResults(true);
            }
        }
    };

    ///
    /// Loaders
    ///

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader;

        // Random sampling of artists to compare against
        if (loaderId == 267) {
            // Fifty random artist titles feed the comparison side of the animation.
            String query = "SELECT Artists.title AS Title FROM Artists ORDER BY RANDOM() LIMIT 50";
            loader = new GOSQLiteCursorLoader(getContext(), query, null);
        }
        // Favorites
        else {
            String query = null;
            switch (loaderId) {
                case 266: {
                    // Favorite artist ids are joined into the IN list.
                    String artistIds = MusicRecommenderUtils.csvFromSet(GOFavoriteManager.from(getContext()).getArtists());
                    query = String.format(Locale.US,
                        "SELECT Artists.title AS Title, Artists._id AS Id FROM Artists " +
                            "WHERE Artists._id IN (%1$s) " +
                            "ORDER BY Artists.sort_order",
                        artistIds
                    );
                    break;
                }
                case 265: {
                    // Favorite shows are joined to their artists where the show's object type is
                    // the artist base type; DISTINCT lists an artist with several favorite shows
                    // once.
                    String showIds = MusicRecommenderUtils.csvFromSet(GOFavoriteManager.from(getContext()).getShows());
                    query = String.format(Locale.US,
                        "SELECT DISTINCT Artists.title AS Title, Artists._id AS Id " +
                            "FROM Shows, Artists " +
                            "WHERE Shows.object_type = %1$d AND Shows._id IN (%2$s) " +
                            "AND Artists._id = Shows.object_id " +
                            "ORDER BY Artists.sort_order",
                        GOUtils.BaseType.ARTIST,
                        showIds
                    );
                    break;
                }
            }

            // Only favorite loaders are marked pending; the entry is removed in onLoadFinished.
            pendingLoaderIds.add(loaderId);
            loader = new GOSQLiteCursorLoader(getContext(), query, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        LinkedList<String> linkedList;
        // Rows from loader 267 go into a fresh list for comparison; favorite rows are appended
        // straight into sourceNames.
        if (loader.getId() == 267) {
            linkedList = new LinkedList<>(); // Put the artists in the list to compare.
        }
        // For the favorites loaders, add the artists to the source names
        else {
            linkedList = sourceNames; // Put the artists in the display list.
        }

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("Title");
                // The 267 query has no Id column, so getColumnIndex returns -1 and no ids are
                // collected from it.
                int favoriteIdIndex = cursor.getColumnIndex("Id");
                do {
                    linkedList.add(cursor.getString(index));

                    // We also store the fetched favorite ids for the service
                    if (favoriteIdIndex != -1 && Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
                        favoriteNames.add(String.valueOf(cursor.getInt(favoriteIdIndex)));
                    }
                }
                while (cursor.moveToNext());
            }
            // The cursor is closed here once its rows are copied.
            cursor.close();

        }

        if (loader.getId() == 267) {
            namesView.setComparedNames(linkedList);
        }
        else {
            // Integer.valueOf makes this remove(Object), removing the id rather than the element
            // at that index.
            pendingLoaderIds.remove(Integer.valueOf(loader.getId()));

            // Start processing likes only when all loaders are up
            if (pendingLoaderIds.isEmpty() && !facebookPending && !deezerPending) {
                namesView.setSourceNames(sourceNames);
            }
        }

        // Also runs for loader 267, so the request goes out here if every other source has already
        // finished.
        maybeFetchRecommendations();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // Dots trailing the title
    final private TimerTask dotsTask = new TimerTask() {
        @Override
        public void run() {
            final String text;
            // The text cycles "", ".", "..", "..." and back to "" once per interval; the timer
            // thread only picks the next text and posts the change to the view.
            switch (trailingDots.getText().length()) {
                case 0: text = "."; break;
                case 1: text = ".."; break;
                case 2: text = "..."; break;
                default: text = ""; break;
            }
            trailingDots.post(new Runnable() {
                public void run() {
                    trailingDots.setText(text);
                }
            });
        }
    };
}
