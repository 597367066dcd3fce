/*
 * Shows the stored music recommendations as a list split into perfect-match and other sections, or
 * else an error state or an empty state that points to an editorial playlist. onCreateView builds
 * the views and picks the state. It either marks an error, starts a cursor load of the
 * recommendations, or shows the empty view. The loader callbacks collect titles and per-group
 * counts, then hand the cursor to ResultsAdapter, which draws the section headers. The two Deezer
 * buttons either play what is already prepared or open the playlist processor screen. That
 * screen's result fills playlistId and processedTracks, which playAudio then uses.
 */
package com.allevan.android.goevent.modules.recommender;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.deezer.sdk.model.Track;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.GCOneFragmentActivity;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.widget.GCToolbar;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.provider.UserDataContract;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.modules.base.audio.AudioServiceConnectionListener;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import java.util.ArrayList;

public class MusicRecommenderResultsFragment extends GOFragment implements LoaderManager.LoaderCallbacks<Cursor>,
	View.OnClickListener, AdapterView.OnItemClickListener, GCToolbar.OnToolbarItemSelectedListener
{
	/**
	 * Only the presence of this key in the arguments matters, not its value, because the check
	 * below uses containsKey.
	 */
	public static final String EXTRA_IS_ERROR = "com.allevan.android.goevent.extra.IS_ERROR";
	/**
	 * Read as a boolean. When true, the list fades in only the first time a view is created, which
	 * listAnimated tracks.
	 */
	public static final String EXTRA_ANIMATE_LIST = "com.allevan.android.goevent.extra.ANIMATE_LIST";

	/**
	 * Tracks whether the extra Deezer library permissions were granted. onCreateView resets it to
	 * Unknown, so a recreated view asks again.
	 */
	private enum DeezerPermissionsState {
		DeezerPermissionsStateUnknown,
		DeezerPermissionsStateAsked,
		DeezerPermissionsStateAllowed,
	}

	private StatefulView statefulView;

	private View emptyView;

	private ListView listView;
	private ResultsAdapter adapter;
	private View resultsHeader;

	private Button listenButton;
	private Button addButton;
	private Button editorialPlaylistButton;

	/**
	 * Deezer playlist id returned by the processor screen. When it is non-empty, playAudio uses it
	 * in preference to processedTracks.
	 */
	private String playlistId;

	/**
	 * Kept across view recreation because the instance is retained, so the fade-in runs once per
	 * fragment instance.
	 */
	private boolean listAnimated = false;

	/**
	 * Tracks returned by the processor screen. They are sent back to it on the next start and
	 * played by playAudio when no playlist id is set.
	 */
	private ArrayList<Track> processedTracks;

	private DeezerPermissionsState deezerPermissionsState;

	/**
	 * Both lists are rebuilt by collectTitles on each non-empty load and stay null until then.
	 */
	private ArrayList<String> perfectMatchTitles;
	private ArrayList<String> titles;

	/**
	 * Row counts per group, set by countMatches before the adapter gets the cursor, and used as
	 * the quantities in the section headers.
	 */
	private int perfectMatchCount;
	private int nonPerfectMatchCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		setRetainInstance(true);
		GOTextManager textManager = GOTextManager.from(getContext());
		View rootView = inflater.inflate(R.layout.music_recommender_results, container, false);
		GCToolbar toolbar = new GCToolbar(getActivity(), this);
		toolbar.inject(rootView);
		TextView headerTitle = (TextView) rootView.findViewById(R.id.title);
		headerTitle.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));
		headerTitle.setText(textManager.getString(502318));
		resultsHeader = rootView.findViewById(R.id.results_header);
		listenButton = (Button) rootView.findViewById(R.id.button_listen_with_deezer);

		// The Deezer icon is scaled to the button width and keeps its aspect ratio. For example, a
		// width of 300 and a 600x200 bitmap give 300x100, because width is a float and 300/600*200
		// = 100.
		Bitmap bitmap = GOImageManager.from(getContext()).getDesignBitmap(textManager.getString(502202));

		float width = getResources().getDimension(R.dimen.deezer_button_width);
		Bitmap b = Bitmap.createScaledBitmap(bitmap, (int) width, (int) (width / bitmap.getWidth() * bitmap.getHeight()), false);
		BitmapDrawable deezerIcon = new BitmapDrawable(this.getResources(), b);
		listenButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, deezerIcon);
		listenButton.setTextColor(GOColorManager.from(getContext()).getButtonTextColorStateList());
		GCViewUtils.setBackground(listenButton, GOColorManager.from(getContext()).getButtonBackgroundRectDrawable(true));
		listenButton.setText(textManager.getString(502319));
		listenButton.setOnClickListener(this);
		// Boolean.valueOf yields true only for the text "true" in any case, so any other string
		// hides both Deezer buttons.
		listenButton.setVisibility(Boolean.valueOf(textManager.getString(502100)) ? View.VISIBLE : View.GONE);
		addButton = (Button) rootView.findViewById(R.id.button_add_on_deezer);
		addButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, deezerIcon);
		addButton.setTextColor(GOColorManager.from(getContext()).getButtonTextColorStateList());
		GCViewUtils.setBackground(addButton, GOColorManager.from(getContext()).getButtonBackgroundRectDrawable(true));
		addButton.setText(textManager.getString(502320));
		addButton.setOnClickListener(this);
		addButton.setVisibility(Boolean.valueOf(textManager.getString(502100)) ? View.VISIBLE : View.GONE);

		adapter = new ResultsAdapter(getActivity());
		listView = (ListView) rootView.findViewById(android.R.id.list);
		GOColorManager.from(getContext()).removeDefaultListSeparatorColor(listView);
		listView.setOnItemClickListener(this);
		if (adapter != null)
		{
			listView.setAdapter(adapter);
		}
		// Stays hidden until onLoadFinished receives at least one row.
		listView.setVisibility(View.GONE);

		statefulView = (StatefulView) rootView.findViewById(R.id.stateful_view);
		statefulView.setErrorTitle(textManager.getString(50701));
		statefulView.setErrorSubtitle(textManager.getString(104602));
		statefulView.setEmptyTitle(textManager.getString(50704));
		statefulView.setImageResources(null);

		emptyView = rootView.findViewById(R.id.deezer_empty);

		TextView topParagraphTextView = (TextView) rootView.findViewById(R.id.deezer_empty_top_paragraph);
		topParagraphTextView.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));
		topParagraphTextView.setText(textManager.getString(502321));

		TextView titleTextView = (TextView) rootView.findViewById(R.id.deezer_empty_middle_title);
		titleTextView.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));
		titleTextView.setText(textManager.getString(502322));

		TextView bottomParagraphTextView = (TextView) rootView.findViewById(R.id.deezer_empty_bottom_paragraph);
		bottomParagraphTextView.setTextColor(GOColorManager.from(getContext()).getColor("list_cell_title"));
		bottomParagraphTextView.setText(textManager.getString(502323));

		editorialPlaylistButton = (Button) rootView.findViewById(R.id.button_editorial_playlist);
		editorialPlaylistButton.setCompoundDrawablesWithIntrinsicBounds(null, null, GOImageManager
			.from(getContext()).getDesignDrawable("deezer_logo_big"), null);
		editorialPlaylistButton.setTextColor(GOColorManager.from(getContext()).getButtonTextColorStateList());
		GCViewUtils.setBackground(editorialPlaylistButton, GOColorManager.from(getContext()).getButtonBackgroundRectDrawable(true));
		editorialPlaylistButton.setText(textManager.getString(502319));
		editorialPlaylistButton.setOnClickListener(this);

		if (getArguments() != null && getArguments().containsKey(EXTRA_IS_ERROR)) {
			statefulView.setState(StatefulView.STATE_ERROR);
			resultsHeader.setVisibility(View.GONE);
		} else {
			/* Load stored results if there are any, otherwise show the Deezer editorial playlist message */
			boolean hasResults = getActivity().getSharedPreferences("goevent", Context.MODE_PRIVATE).getBoolean(GOUtils.getMusicRecommenderHasResults(), false);
			if (hasResults) {
				// Uses the activity's LoaderManager with id 264. restartLoader discards any
				// earlier load for that id, so a fresh query feeds onLoadFinished.
				getActivity().getLoaderManager().restartLoader(264, null, this);
			} else {
				emptyView.setVisibility(View.VISIBLE);
				resultsHeader.setVisibility(View.GONE);
			}
		}
		setRetainInstance(true);

		// The animation is set only once per retained instance. Later view creations clear it so
		// the list does not fade in again.
		if (getArguments() != null && getArguments().getBoolean(EXTRA_ANIMATE_LIST, false) && !listAnimated) {
			LayoutAnimationController animationController = new LayoutAnimationController(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
			listView.setLayoutAnimation(animationController);
			listAnimated = true;
		} else {
			listView.setLayoutAnimation(null);
		}

		// Because the instance is retained, these fields would otherwise keep values from a
		// previous view. They are cleared so the new view starts with nothing prepared and
		// permissions unknown.
		playlistId = null;
		processedTracks = null;

		deezerPermissionsState = DeezerPermissionsState.DeezerPermissionsStateUnknown;

		return rootView;
	}

	@Override
	public void createToolbarOptions(GCToolbar toolbar)
	{
		// The refresh item leads back to the welcome screen in onToolbarItemSelected.
		toolbar.addItem("ic_action_bar_restart", R.id.action_bar_refresh, GOTextManager.from(getContext()).getString(104603));
	}

	@Override
	public void onToolbarItemSelected(View view, int id)
	{
		Bundle arguments = new Bundle();
		switch (id)
		{
			case R.id.action_bar_refresh:
				// The cast depends on the host: a modal host is treated as GCOneFragmentActivity,
				// otherwise as GOMainMobileActivity. A host of any other type would throw a
				// ClassCastException here.
				if(isFragmentInModal())
				{
					((GCOneFragmentActivity) getActivity()).replaceFragment(MusicRecommenderWelcomeFragment.class, arguments);
				}
				else
				{
					((GOMainMobileActivity) getActivity()).replaceFragment(MusicRecommenderWelcomeFragment.class, arguments);
				}
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == listenButton)
		{
			// If a playlist or tracks are already prepared, they play at once. Otherwise the
			// processor screen is opened in listen mode.
			if (!playAudio())
			{
				startPlaylistProcessor(MusicRecommenderPlaylistProcessorFragment.PLAYLIST_PROCESSOR_ACTION_LISTEN_WITH_DEEZER);
			}
		}
		else if (v == addButton)
		{
			// Until permission is granted, the request runs first. onComplete marks the state
			// allowed and calls onClick again with the same view, so the second pass reaches the
			// branches below. Calling onClick(null) on the returned listener starts the request
			// immediately.
			if (deezerPermissionsState != DeezerPermissionsState.DeezerPermissionsStateAllowed) {
				AudioUtils.getStreamingServiceListenerWithAdditionnalPermissions(getActivity(), GOAudioConstants.AudioType.AudioTypeDeezerPlaylist,
					new AudioServiceConnectionListener()
					{
						@Override
						public void onError()
						{
							// The callback can arrive after the fragment has left its activity, so
							// the toast is skipped then.
							if (getActivity() != null)
							{
								GCToastUtils.showShortToast(getActivity(), GOTextManager.from(getActivity())
									.getUSString(50707, GOTextManager.from(getActivity())
										.getString(136)), "ERROR_DEFAULT");
							}
						}

						@Override
						public void onComplete(Bundle values)
						{
							deezerPermissionsState = DeezerPermissionsState.DeezerPermissionsStateAllowed;
							MusicRecommenderResultsFragment.this.onClick(v);
						}
					}, new String[]{"manage_library", "delete_library"}).onClick(null);
			} else if (!TextUtils.isEmpty(playlistId)) {
				playAudio();
			} else {
				startPlaylistProcessor(MusicRecommenderPlaylistProcessorFragment.PLAYLIST_PROCESSOR_ACTION_ADD_ON_DEEZER);
			}
		}
		else if (v == editorialPlaylistButton)
		{
			openEditorialPlaylist();
		}
	}

	/**
	 * Opens the processor screen with the chosen action, the artist names to search for and any
	 * tracks already found. The result comes back through request code 40061.
	 */
	private void startPlaylistProcessor(int action) {
		// Nothing to process while the stored results are still loading.
		if (titles == null) {
			return;
		}
		Bundle args = new Bundle();
		args.putInt("com.allevan.android.goevent.extra.PLAYLIST_PROCESSOR_ACTION", action);
		// Falls back to every title when the first list is empty. Both lists exist once a
		// non-empty load has finished.
		ArrayList<String> recommendedArtistsNames = perfectMatchTitles.size() > 0 ? perfectMatchTitles : titles;
		args.putStringArrayList("com.allevan.android.goevent.extra.RECOMMENDED_ARTISTS_NAMES", recommendedArtistsNames);
		// This is null on the first run and holds the tracks from the last processor result
		// afterwards.
		args.putParcelableArrayList("com.allevan.android.goevent.extra.PROCESSED_TRACKS", processedTracks);
		Intent intent = FeatureHelper.createModalFragmentActivity(getActivity(), MusicRecommenderPlaylistProcessorFragment.class, args);
		startActivityForResult(intent, 40061);
		if (action == MusicRecommenderPlaylistProcessorFragment.PLAYLIST_PROCESSOR_ACTION_ADD_ON_DEEZER) {
			GOMetricsManager.from(getActivity()).sendEvent("partner", "deezer", "/musicrecommender/recommended_playlist/add", null);
		} else if (action == MusicRecommenderPlaylistProcessorFragment.PLAYLIST_PROCESSOR_ACTION_LISTEN_WITH_DEEZER) {
			GOMetricsManager.from(getActivity()).sendEvent("partner", "deezer", "/musicrecommender/recommended_playlist/listen", null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only extras that are present overwrite the fields, so a result missing one keeps the
		// earlier value. A toast is shown when nothing can be played afterwards.
		if (requestCode == 40061 && data != null) {
			if (data.hasExtra("com.allevan.android.goevent.result.PLAYLIST_ID")) {
				playlistId = data.getStringExtra("com.allevan.android.goevent.result.PLAYLIST_ID");
			}
			if (data.hasExtra("com.allevan.android.goevent.result.TRACKS")) {
				processedTracks = data.getParcelableArrayListExtra("com.allevan.android.goevent.result.TRACKS");
			}
			if (!playAudio()) {
				GCToastUtils.showShortToast(getActivity(), GOTextManager.from(getActivity()).getString(50704), "DEFAULT_BACKGROUND");
			}
		}
	}

	/**
	 * Returns true only when a player screen was started. A playlist id takes precedence over the
	 * track list. For example, with playlistId empty and three tracks, the second branch builds
	 * the bundle.
	 */
	private boolean playAudio() {
		boolean result = false;
		Bundle bundle = null;
		if (!TextUtils.isEmpty(playlistId)) {
			/* Stop any audio currently playing */
			GOAudioManager.from(getActivity()).stop();
			bundle = new Bundle();
			bundle.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
			bundle.putString("com.allevan.android.goevent.args.AUDIO_URL", playlistId);
			bundle.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeDeezerPlaylist);
		} else if (processedTracks != null && processedTracks.size() > 0) {
			bundle = new Bundle();
			bundle.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
			bundle.putParcelableArrayList("com.allevan.android.goevent.args.DEEZER_TRACKS", processedTracks);
			// With a track list, a fixed marker string fills the audio URL and the tracks travel
			// in their own argument.
			bundle.putString("com.allevan.android.goevent.args.AUDIO_URL", "deezerTracks");
			bundle.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeDeezerPlaylist);
		}

		if (bundle != null) {
			Intent intent = FeatureHelper.createModalFragmentActivity(getActivity(), GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, bundle);
			intent.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
			startActivity(intent);
			result = true;
		}
		return result;
	}

	private void openEditorialPlaylist()
	{
		// The intent can be null, and then nothing opens, but the metric below is still sent.
		Intent intent = FeatureHelper.getIntentForFeature(getActivity(), "playlist");
		if (intent != null)
		{
			startActivity(intent);
		}
		GOMetricsManager.from(getActivity()).sendEvent("partner", "deezer", "/musicrecommender/editorial_playlist/listen", null);
	}

	@Override
	public String getMetricsViewName()
	{
		return "/musicrecommender/results";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	                        long id)
	{
		Bundle args = new Bundle();
		// The adapter's cursor is moved to the clicked row first.
		adapter.getCursor().moveToPosition(position);
		// The row's type chooses the detail screen through DetailViewConfiguration. The id and
		// type are passed to that screen.
		int goeventType = GCCursor.getInt(adapter.getCursor(), "Type");
		args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", GCCursor.getInt(adapter.getCursor(), "_id"));
		args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", goeventType);

		Class<?> detailClass = DetailViewConfiguration.getDetailClassForType(goeventType);

		startFragment(this, detailClass, args);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Queries every recommendation row with no projection, selection or sort order. The
		// section grouping in the adapter relies on the provider returning rows of equal
		// PerfectMatch next to each other.
		return new CursorLoader(getContext(), UserDataContract.Recommendations.CONTENT_URI, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// A null or empty cursor shows the empty view in place of the list.
		if (cursor != null && cursor.getCount() != 0)
		{
			// Titles and counts are gathered before swapCursor, so the adapter's headers see the
			// current counts. Both helpers leave the cursor on its first row.
			collectTitles(cursor);
			listView.setVisibility(View.VISIBLE);
			countMatches(cursor);
			adapter.swapCursor(cursor);
		}
		else
		{
			resultsHeader.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The do-while reads the current row before moving, so it needs at least one row, which
	 * onLoadFinished guarantees. For example, rows A, B and C with PerfectMatch 1, 1 and 0 give
	 * perfectMatchTitles [A, B] and titles [A, B, C].
	 */
	private void collectTitles(Cursor cursor) {
		perfectMatchTitles = new ArrayList<String>();
		titles = new ArrayList<String>();
		cursor.moveToFirst();
		do
		{
			int isPerfectMatch = GCCursor.getInt(cursor, "PerfectMatch");
			String title = GCCursor.getString(cursor, "Title");
			if (isPerfectMatch != 0) {
				perfectMatchTitles.add(title);
			}
			titles.add(title);
		} while(cursor.moveToNext());
		cursor.moveToFirst();
	}

	/**
	 * Counts each group in one pass and reports the number of non-perfect rows as a metric label.
	 * With PerfectMatch values 1, 1 and 0, it stores 2 and 1 and sends "1".
	 */
	private void countMatches(Cursor cursor) {
		cursor.moveToFirst();
		int perfectMatchCount = 0;
		int nonPerfectMatchCount = 0;
		do
		{
			if (GCCursor.getInt(cursor, "PerfectMatch") == 0) {
				nonPerfectMatchCount++;
			} else {
				perfectMatchCount++;
			}
		} while(cursor.moveToNext());
		cursor.moveToFirst();
		this.perfectMatchCount = perfectMatchCount;
		this.nonPerfectMatchCount = nonPerfectMatchCount;
		GOMetricsManager.from(getContext()).sendEvent("feature_musicrecommender", "count", String.valueOf(nonPerfectMatchCount), null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The adapter drops its cursor when the loader is reset, so it stops reading data the
		// loader no longer holds.
		adapter.swapCursor(null);
	}

	/**
	 * Binds each recommendation row to a small GOListViewCell. A section header appears on the
	 * first row of each run of equal PerfectMatch values.
	 */
	private class ResultsAdapter extends CursorAdapter
	{
		private String referencedByLabel;

		public ResultsAdapter(Context context)
		{
			// Starts with no cursor and autoRequery off. The cursor arrives later through
			// swapCursor.
			super(context, null, false);

			this.referencedByLabel = GOTextManager.from(context).getString(104601);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			GOListViewCell cell = (GOListViewCell) view;

			cell.setTitle(GCCursor.getString(cursor, "Title"));

			int matchState = GCCursor.getInt(cursor, "PerfectMatch");
			if (matchState == 0)
			{
				String referenceArtist = GCCursor.getString(cursor, "ReferencedBy");
				// Only non-perfect rows get a subtitle. The label is joined directly to the artist
				// name with no separator added, and an empty artist leaves no subtitle.
				cell.setSubtitle(!TextUtils.isEmpty(referenceArtist) ? referencedByLabel + referenceArtist : null);
			}
			else
			{
				cell.setSubtitle(null);
			}

			int type = GCCursor.getInt(cursor, "Type");
			int id = GCCursor.getInt(cursor, "_id");
			GOImageManager.from(context).setThumbnailImage(cell.getImageView(), type, id, GCCursor.getString(cursor, "PhotoSuffix"));

			/* SECTION HEADERS */

			if (isFirstOfGroup(cursor))
			{
				if (matchState == 0)
				{
					cell.setHeader(GOTextManager.from(getContext())
							.getStringQuantity(20022,
									nonPerfectMatchCount,
									nonPerfectMatchCount));
				}
				else
				{
					cell.setHeader(GOTextManager.from(getContext())
							.getStringQuantity(20021,
									perfectMatchCount,
									perfectMatchCount));
				}
			}
			else
			{
				// Cells are reused, so the header is cleared explicitly for rows that do not start
				// a group.
				cell.setHeader("");
			}
		}

		/**
		 * Compares the row's flag with the previous row's, then moves forward again to restore the
		 * caller's position. With flags 1, 1 and 0, positions 0 and 2 start groups and position 1
		 * does not.
		 */
		private boolean isFirstOfGroup(Cursor cursor)
		{
			if (cursor.getPosition() == 0)
			{
				return true;
			}

			int isPerfectMatch = GCCursor.getInt(cursor, "PerfectMatch");
			cursor.moveToPrevious();
			boolean isFirstOfGroup = isPerfectMatch != GCCursor.getInt(cursor, "PerfectMatch");
			cursor.moveToNext();

			return isFirstOfGroup;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			GOListViewCell cell = new GOListViewCell(context);
			// Every cell in the list is created with the small cell size.
			cell.setSize(GOListViewCell.CellSize.Small);
			return cell;
		}
	}
}
