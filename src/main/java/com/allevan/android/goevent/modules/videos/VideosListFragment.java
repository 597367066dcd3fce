/*
 * Shows the event's videos from the multimedia content provider as a list, wrapped by a stateful
 * view that switches between loading, error, empty and content. The syncing base class drives the
 * flow: a loading callback covers the list only while no data has been shown, a data callback
 * restarts the cursor loader, and an error callback shows the error state. The loader result picks
 * content or empty and is swapped into the adapter. Tapping a row stops audio, reports a metrics
 * view with the row's goevent_id and opens its video_url. Both binding and clicks read columns by
 * their position in VideoColumns.columns.
 */
package com.allevan.android.goevent.modules.videos;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOSyncingFragment;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.provider.MultimediaContract;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;

import java.util.Date;
import java.util.Locale;

public class VideosListFragment extends GOSyncingFragment
                                    implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	// State ----------------------------------------------------------------------------------------------------------
	
	private VideoListAdapter adapter;
	/**
	 * Set to null in onDestroyView, so every sync and loader callback checks it before touching
	 * views that may already be gone.
	 */
	private StatefulView statefulView;
	private ListView listView;
	/**
	 * Becomes true once a refresh delivers data and false again on error; while true, a refreshing
	 * load keeps the current list visible instead of hiding it behind the loading state.
	 */
	private boolean dataShown = false;
	
	// Override -------------------------------------------------------------------------------------------------------
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GOTextManager textManager = GOTextManager.from(getContext());
		
		View contentView = inflate(inflater, R.layout.go_list_with_refresh, container);
		
		// The adapter starts without a cursor; rows appear only after onLoadFinished swaps one in.
		adapter = new VideoListAdapter(getActivity());
		listView = (ListView) contentView.findViewById(android.R.id.list);
		GOColorManager.from(getContext()).removeDefaultListSeparatorColor(listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		statefulView = (StatefulView) contentView.findViewById(R.id.stateful_view);
		statefulView.setLoadingText(textManager.getString(110));
		statefulView.setErrorTitle(textManager.getString(112));
		statefulView.setErrorSubtitle(textManager.getString(50702));
		statefulView.setEmptyTitle(textManager.getString(105800));
		statefulView.setImageResources("design_general_empty");
		
		// Loading state.
		statefulView.setState(StatefulView.STATE_LOADING);
		
		return contentView;
	}
	
	@Override
    public void onDestroyView() {
		super.onDestroyView();

		// Don't keep references to views.
		listView = null;
		statefulView = null;
    }
	
	@Override
	protected void onShowLoading(boolean refreshing, Bundle filters) {
		super.onShowLoading(refreshing, filters);
		
		// Example: the first sync has dataShown false and refreshing true, so the loading state
		// appears and the list hides; a later refresh after data has arrived leaves the list on
		// screen.
		if (!dataShown && refreshing && statefulView != null && listView != null) {
			statefulView.setState(StatefulView.STATE_LOADING);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onShowData(boolean refreshing, Bundle filters) {
		super.onShowData(refreshing, filters);
		
		// restartLoader runs a fresh query so rows written by the sync are read; initLoader would
		// reuse an existing result.
		if (refreshing && getActivity() != null) {
			dataShown = true;
			getActivity().getLoaderManager().restartLoader(260, Bundle.EMPTY, this);
		}
	}
	
	@Override
	protected void onShowError(boolean refreshing, Bundle error) {
		super.onShowError(refreshing, error);
		
		if (refreshing && statefulView != null && listView != null) {
			// Resetting the flag lets the next refresh show the loading state again.
			dataShown = false;
			// Error state.
			statefulView.setState(StatefulView.STATE_ERROR);
			
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection is given, so every row under the videos URI is returned in ascending
		// sort_order, with columns in VideoColumns order.
		return new CursorLoader(getActivity(), MultimediaContract.Videos.CONTENT_URI,
								VideoColumns.columns, null, null, "sort_order ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (statefulView != null && listView != null) {
			// A null or zero-row cursor gives the empty state; the cursor is still swapped in
			// below so stale rows disappear.
			if (cursor != null && cursor.getCount() != 0) {
				// Data state.
				statefulView.setState(StatefulView.STATE_CONTENT);
				listView.setVisibility(View.VISIBLE);
			} else {
				// Empty state.
				statefulView.setState(StatefulView.STATE_EMPTY);
				listView.setVisibility(View.GONE);
			}
		}
		
		if (adapter != null) {
			// swapCursor does not close the previous cursor; closing it is left to the
			// CursorLoader that produced it.
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
    	if (adapter != null) {
			// Releasing the cursor here keeps the adapter from reading one the loader is about to
			// close.
			adapter.swapCursor(null);
		}
	}

	@Override
	public String getMetricsViewName() {
		return "/media/videos";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the cursor moved to this position; index 1 is goevent_id and index 4 is
		// video_url.
		Cursor cursor = (Cursor) adapter.getItem(position);
		
		GOAudioManager.from(getContext()).stop();
		// Locale.US keeps the digits ASCII, so goevent_id 42 gives "/media/video/42".
		GOMetricsManager.from(getContext()).sendView(String.format(Locale.US, "/media/video/%d", cursor.getInt(1)));
		
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(cursor.getString(4)));
	    startActivity(intent);
	}

	@Override
	protected Intent getSyncingIntent() {
		return new Intent(getContext(), VideosService.class);
	}

	@Override
	protected boolean isOutdated() {
		return true;
	}
	
	@Override
	protected boolean isFragmentRetained() {
		return true;
	}
	
	// Classes --------------------------------------------------------------------------------------------------------
	
	private class VideoListAdapter extends CursorAdapter {
		
		public VideoListAdapter(Context context) {
			// No initial cursor and no auto-requery; data arrives only through swapCursor.
			super(context, null, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			GOListViewCell listViewCell = (GOListViewCell) view;
			
			// Title.
			String title = cursor.getString(2);
			listViewCell.setTitle(title);
			
			// Copyright.
			String copyright = cursor.getString(3);
			listViewCell.setSubtitle(copyright);
			
			// Date.
			String dateString = cursor.getString(5);
			Date date = GCSQLiteUtils.dateFromSQLiteDate(dateString);
			// When the stored datetime cannot be parsed into a Date, the second subtitle is set to
			// null rather than a formatted string.
			String formattedDate = (date == null ? null : GCDateUtils.formatDate(getContext(), GCDateUtils.DateFormat.dMMMMyyyy, date));
			listViewCell.setSubtitle2(formattedDate);
			
			// Image.
			listViewCell.setImageViewOverlayName(getOverlayName(cursor.getInt(7)));
			String imageUrl = cursor.getString(6);
			listViewCell.getImageView().setUrl(imageUrl);
	    }
		
		/**
		 * Only hosted_by value 1 gets an overlay name; every other value returns null.
		 */
		private String getOverlayName(int type) {
			switch (type) {
				case 1: {
					return "alw_video_overlay";
				}
				default: {
					return null;
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// newView only builds and configures the cell; bindView fills it in, so recycled cells
			// are rebound for each row.
			GOListViewCell listViewCell = new GOListViewCell(context);
			listViewCell.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
			return listViewCell;
		}
		
	}
	
	// Columns --------------------------------------------------------------------------------------------------------
	
	private interface VideoColumns {
		/**
		 * The index of each name here is the position passed to getString and getInt in bindView
		 * and onItemClick.
		 */
		static final String[] columns = new String[] {
			"_id", "goevent_id", "title", "copyright", "video_url", "datetime", "thumbnail_url", "hosted_by"
		};
	}
	
}
