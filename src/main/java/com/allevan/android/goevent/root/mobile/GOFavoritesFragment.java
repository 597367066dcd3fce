/*
 * Shows the user's favorite events and artists in a swipeable list and lets them open, remove and
 * share those favorites. onCreate picks the mode and loader id. onCreateView builds the list with
 * a sharing checkbox header and a share button footer, and registers the account and Facebook
 * listeners. onStart, onPageChanged and favorite changes call specificRefresh, which restarts the
 * loader. onLoadFinished binds or swaps the cursor, broadcasts the count, shows the empty or error
 * state and then moves the header. Outside the right menu, onPause starts a one-minute refresher
 * that keeps reposting itself until onPageChanged or onDestroy removes it.
 */
package com.allevan.android.goevent.root.mobile;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.format.CursorFormatter;
import com.allevan.android.goevent.goframework.list.TimeSmartIndexFinder;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.metrics.GOMetricsNameProvider;
import com.allevan.android.goevent.goframework.share.GOIntentChooser;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.util.GOAppInfo;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.goframework.widget.GOListViewCellAccessorized;
import com.allevan.android.goevent.goframework.widget.adapter.GOSimpleCursorAdapter;
import com.allevan.android.goevent.goframework.widget.detail.item.GOButtonItem;
import com.allevan.android.goevent.goframework.widget.detail.itemview.GORightAccessoryView;

import de.timroes.android.listview.EnhancedListView;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.Date;
import java.util.Locale;

/**
 * The favorites fragment, shown either in the right menu or elsewhere. EXTRA_IS_RIGHT_MENU selects the loader id and whether the list is refreshed periodically.
 */
public class GOFavoritesFragment
		extends GORightMenuSubFragment
		implements LoaderManager.LoaderCallbacks< Cursor >,
		           AdapterView.OnItemClickListener,
		           GOFacebook.FacebookUserListener,
		           GOAccountManager.AccountManagerListener,
				   GOFavoriteManager.FavoriteListener,
		           GOMetricsNameProvider,
				   EnhancedListView.OnDismissCallback
{
	/**
	 * Argument key read in onCreate; when it is absent, or the arguments are null, the fragment
	 * runs in standalone mode.
	 */
	public static final String EXTRA_IS_RIGHT_MENU = "com.allevan.android.goevent.extras.EXTRA_IS_RIGHT_MENU";
	/**
	 * Action of the local broadcast sent after each load that reaches the view, so other
	 * components can show the favorite count.
	 */
	public static final String BROADCAST_FAV_COUNT = "com.allevan.android.goevent.extras.BROADCAST_FAV_COUNT";
	/**
	 * Int extra holding adapter.getCount(), or 0 when no adapter exists yet.
	 */
	public static final String BROADCAST_FAV_COUNT_KEY = "com.allevan.android.goevent.extras.BROADCAST_FAV_COUNT_KEY";

	/**
	 * Created from the first non-null cursor in onLoadFinished and reused afterwards through
	 * changeCursor; it stays null until then, which updateFavoriteSharingHeader, refreshAfterOTA
	 * and buildShareText all check.
	 */
	protected GOSimpleCursorAdapter adapter;

	/**
	 * Set once in onCreate and used both to restart and to destroy the loader on the activity's
	 * LoaderManager, so the two modes use separate loaders.
	 */
	private int loaderId;
	private boolean isRightMenu;

	private EnhancedListView listView;

	/**
	 * Header row with the sharing checkbox; updateFavoriteSharingHeader keeps it either as a list
	 * header or as the first child of alternateViewContainer, and never in both.
	 */
	private LinearLayout favoriteSharingHeader;
	/**
	 * Kept in a field so updateFavoriteSharingHeader can detach it while it sets the checked state
	 * from code, then attach it again.
	 */
	private CompoundButton.OnCheckedChangeListener favoriteSharingListener;
	private CheckBox favoriteSharingCheckBox;
	private LinearLayout alternateViewContainer;
	/**
	 * Set when checking the box has to start a Facebook login; onUserLoggedIn reads it to force
	 * sharing on, and the connection callbacks clear it.
	 */
	private boolean pendingFacebookLogin;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the refresher and the login
	 * callbacks run through it.
	 */
	private Handler handler = new Handler();

	private Runnable periodicRefresher = new Runnable()
	{
		// Refreshes the list, then reschedules itself every minute when not in the right menu
		@Override
		public void run()
		{
			// Drops any other queued copy first, so the post from onPause and this self-repost
			// never stack into several timers.
			handler.removeCallbacks( this );
			specificRefresh();
			if ( !isRightMenu )
			{
				// 60 * 1000 ms is 60,000 ms, so in standalone mode the list reloads once a minute.
				handler.postDelayed( this, 60 * 1000 );
			}
		}
	};

	private Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			refresh();
		}
	};

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// With no arguments, or the flag missing or false, the fragment falls back to standalone
		// mode with loader 23.
		if ( getArguments( ) != null && getArguments( ).getBoolean( EXTRA_IS_RIGHT_MENU, false ) )
		{
			isRightMenu = true;
			loaderId = 22;
		}
		else
		{
			isRightMenu = false;
			loaderId = 23;
		}
	}

	@Override
	public void onDestroy( )
	{
		super.onDestroy( );

		// Stops the loader from delivering cursors to a destroyed fragment and cancels any pending
		// refresher; the listeners unregistered below match those registered in onCreateView and
		// onStart.
		getActivity( ).getLoaderManager( ).destroyLoader( loaderId );
		handler.removeCallbacks( periodicRefresher );


		GOFavoriteManager.from( getContext() ).removeFavoriteListener( this );
		GOAccountManager.from( getContext( ) ).unRegisterListener( this );
		GOFacebook.from( getContext() ).unregisterUserListener( this );
	}

	@Override
	public void onPause( )
	{
		super.onPause( );

		// Only onPageChanged and onDestroy remove this refresher, so it keeps running after the
		// fragment resumes.
		if ( !isRightMenu )
		{
			handler.postDelayed( periodicRefresher, 60 * 1000 );
		}
	}

	@Override
	public void onStop( )
	{
		super.onStop( );

		// Stops favorite callbacks while the fragment is not started; onStart reloads before it
		// listens again, so changes made in between are still picked up.
		GOFavoriteManager.from( getContext() ).removeFavoriteListener( this );
	}

	@Override
	public void onStart( )
	{
		super.onStart( );

		// Restarting the loader first makes the list reflect favorites changed while the fragment
		// was stopped.
		specificRefresh();
		GOFavoriteManager.from( getContext() ).addFavoriteListener( this );
	}
	
	@Override
	protected void onPageChanged( )
	{
		super.onPageChanged( );

		// Same reload-and-listen as onStart; it also cancels the standalone one-minute refresher.
		specificRefresh();
		GOFavoriteManager.from( getContext() ).addFavoriteListener( this );
		handler.removeCallbacks( periodicRefresher );
	}

	@Override
	@Nullable
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.favorites_list, null );

		listView = (EnhancedListView) view.findViewById( R.id.fav_list );
		GOColorManager.from( getContext() ).removeDefaultListSeparatorColor( listView );

		// Swiping a row away calls onDismiss below.
		listView.setDismissCallback( this );

		// Requires the parent fragment to be a RightMenuFragment, or the cast throws; the checkbox
		// listener and the sync receiver capture this reference.
		final RightMenuFragment rightMenuFragment = (RightMenuFragment) getParentFragment( );
		alternateViewContainer = (LinearLayout) view.findViewById( R.id.favorites_alternate_view_container );

		// The list is passed only to supply layout params; attachToRoot is false, so the header is
		// added explicitly afterwards.
		favoriteSharingHeader = (LinearLayout) LayoutInflater.from( getContext() ).inflate( R.layout.generic_checkbox_left_text, listView, false );

		favoriteSharingCheckBox = (CheckBox) favoriteSharingHeader.findViewById( R.id.checkbox_text_check );
		TextView text = (TextView) favoriteSharingHeader.findViewById( R.id.checkbox_text );
		text.setText( GOTextManager.from( getContext() ).getString( 100527 ) );
		text.setTextColor( GOColorManager.from( getContext() ).getColor( "list_cell_text" ) );

		favoriteSharingListener = new CompoundButton.OnCheckedChangeListener( )
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				GOFacebook facebook = GOFacebook.from( getContext() );
				// Checking the box while the Facebook user info is unknown starts a login instead,
				// and onUserLoggedIn enables sharing later through pendingFacebookLogin.
				// Unchecking the box, or checking it for a known user, goes straight to the
				// account manager.
				if ( facebook.isFacebookUserInfoUnknown( getContext() ) && isChecked )
				{
					pendingFacebookLogin = true;
					rightMenuFragment.loginFacebook( );
				}
				else
				{
					GOAccountManager.from( getContext( ) ).enableFavoriteSharing( isChecked, true );
				}
			}
		};
		
		favoriteSharingCheckBox.setOnCheckedChangeListener( favoriteSharingListener );

		// Header and footer are added here, before onLoadFinished sets the adapter.
		listView.addHeaderView( favoriteSharingHeader );

		// Footer button that opens the share chooser, whose text is built from the cursor at the
		// moment of the click.
		Item item = new GOButtonItem(
				GOTextManager.from( getContext() ).getString( 114 ),
				"detail_button_share_android",
				new View.OnClickListener( )
				{
					@Override
					public void onClick( View v )
					{
						getSharingProvider( ).createDialog( getActivity( ) ).show( );
					}
				} );

		// The item view is built by hand: it is prepared, then bound to its item, and the cast
		// requires the returned ItemView to be a View.
		ItemView itemView = item.newView( getContext(), listView );
		itemView.prepareItemView( );
		itemView.setObject( item );
		listView.addFooterView( (View) itemView );

		dressStatefullView( view, getContext() );

		// Inherited container that addEmptyOrOneFavoriteButton fills with a login button when the
		// conditions there hold.
		mEmptyOrOneLayout = (ViewGroup) view.findViewById( R.id.empty_or_one_frame );
		addEmptyOrOneFavoriteButton();

		GOFacebook facebook = GOFacebook.from( getContext() );
		facebook.registerUserListener( getActivity( ), this );
		// Any result of the Facebook favorites sync reloads the list and makes fragment 0 of the
		// parent active; the result code and data are ignored.
		facebook.setFacebookFavoritesSyncReceiver( new ResultReceiver( new Handler( ) )
		{
			@Override
			protected void onReceiveResult( int resultCode, Bundle resultData )
			{
				specificRefresh( );
				rightMenuFragment.setActiveFragment( 0 );
			}
		} );
		
		GOAccountManager.from( getContext( ) ).registerListener( this );

		return view;
	}

	/**
	 * Places the header in one of three ways: sharing activated with rows goes into the list;
	 * sharing activated with an empty adapter goes into the alternate container; sharing not
	 * activated removes it. emptyOrOne is true only when an adapter exists and is empty, so before
	 * the first load the header goes into the list.
	 */
	private void updateFavoriteSharingHeader()
	{
		boolean emptyOrOne = ( adapter != null && adapter.isEmpty( ) );

		if ( GOAccountManager.from( getContext( ) ).isFavoriteSharingActivated() )
		{
			if ( !emptyOrOne )
			{
				if ( favoriteSharingHeader.getParent() == alternateViewContainer )
				{
					alternateViewContainer.removeViewInLayout( favoriteSharingHeader );
				}

				// The count check stops the header from being added twice.
				if ( listView.getHeaderViewsCount( ) == 0 )
				{
					// The list's own layout params replace those the alternate container gave.
					favoriteSharingHeader.setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
					listView.addHeaderView( favoriteSharingHeader );
				}
			}
			else
			{
				// When the list is empty it is hidden, so the header moves to the alternate
				// container to stay visible. A view can have only one parent, so it must leave the
				// list first, and it stops being a header even when the list never laid it out.
				listView.removeHeaderView( favoriteSharingHeader );
				if ( favoriteSharingHeader.getParent( ) == listView )
				{
					listView.removeViewInLayout( favoriteSharingHeader );
				}

				if ( favoriteSharingHeader.getParent( ) != alternateViewContainer )
				{
					alternateViewContainer.addView( favoriteSharingHeader, 0 );
				}
			}

			// With the listener detached, setting the state from code does not trigger a login or
			// a call to enableFavoriteSharing.
			favoriteSharingCheckBox.setOnCheckedChangeListener( null );
			favoriteSharingCheckBox.setChecked( GOAccountManager.from( getContext( ) ).isFavoriteSharingEnabled() );
			favoriteSharingCheckBox.setOnCheckedChangeListener( favoriteSharingListener );
		}
		else
		{
			// Sharing is off, so the header is removed from wherever the current emptiness says it
			// should be.
			if ( !emptyOrOne )
			{
				listView.removeHeaderView( favoriteSharingHeader );
				listView.removeViewInLayout( favoriteSharingHeader );
			}
			else
			{
				alternateViewContainer.removeView( favoriteSharingHeader );
			}
		}
	}

	/**
	 * Adds the empty-state button only when feature_fav_sync and web_deployed are both true and
	 * getUserProjectId returns -1; in every other case it adds nothing. A click asks the parent to
	 * log in to Facebook.
	 */
	protected void addEmptyOrOneFavoriteButton( )
	{
		if ( GOConfigManager.from( getActivity( ) ).getBoolean( "feature_fav_sync" ) )
		{
			if ( GOConfigManager.from( getActivity( ) ).getBoolean( "web_deployed" ) )
			{
				int nUserProjectId = GOAccountManager.from( getActivity( ) ).getUserProjectId( );

				if ( nUserProjectId == -1 )
				{
					addEmptyButton(
							GOTextManager.from( getActivity( ) ).getString( 100519 ),
							"rightmenu_button_syncfavorites_android",
							"rightMenu_favoritesZone_text",
							new View.OnClickListener( )
							{
								@Override
								public void onClick( View v )
								{
									Fragment parentFragment = getParentFragment( );

									// The parent is null once the fragment is detached, and then
									// the click does nothing.
									if ( parentFragment != null )
									{
										( (RightMenuFragment) parentFragment ).loginFacebook( );
									}
								}
							} );
				}
			}
		}
	}

	/**
	 * Stores the StatefulView in the inherited field and sets only the empty image and subtitle;
	 * the error state keeps its defaults.
	 */
	@Override
	protected void dressStatefullView(View view, Context context)
	{
		statefullView = (StatefulView) view.findViewById( R.id.stateful_view );

		statefullView.setEmptyImageResource( "rightmenu_favoriteszone_nofavorites" );
		statefullView.setEmptySubtitle( GOTextManager.from( context ).getString( 100515 ) );
	}

	/**
	 * Builds a single SQL query that unions three groups: show rows (IsSchedule 1) for favorite
	 * events and artists, joined to their venue; favorite artists with no show; and favorite
	 * events with no show. A missing end time becomes start + 75 minutes, so a start of 23:00 on
	 * day D gives TimeEnd 00:15 and DateEnd D+1. Show rows sort first, by date, time, title and
	 * subtitle. It returns null when the fragment is not attached.
	 */
	@Override
	public Loader< Cursor > onCreateLoader( int id, Bundle args )
	{
		GOSQLiteCursorLoader returnLoader = null;
		Context context;

		if ( ( context = getActivity( ) ) != null )
		{
			// Inside this query 0 is the object type matched against Events and 2 the one matched
			// against Artists. The favorite ids are inlined: events [5, 9] become "IN (5, 9)".
			// Locale.US keeps the formatted digits ASCII.
			final String query = String.format( Locale.US,
					"SELECT  "
						+ "IsSchedule, ObjectType, ObjectId, ShowDateStart, DateStart, TimeStart, "
						+ "DateEnd, TimeEnd, Title, Subtitle, PhotoSuffix, Tags, TagType "
						+ "FROM ( "
						+ "SELECT 1 AS IsSchedule, ShowsExtended.object_type AS ObjectType, ShowsExtended.object_id AS ObjectId, "
						+ "ShowsExtended.ref_date AS ShowDateStart, "
						+ "ShowsExtended.date_start AS DateStart, "
						+ "ShowsExtended.time_start AS TimeStart, "
						+ "CASE "
						+ "WHEN ShowsExtended.time_end IS NULL THEN DATE(DATETIME(ShowsExtended.date_start, ShowsExtended.time_start, '+75 minutes')) "
						+ "ELSE ShowsExtended.date_end "
						+ "END AS DateEnd, "
						+ "CASE "
						+ "WHEN ShowsExtended.time_end IS NULL THEN TIME(ShowsExtended.time_start, '+75 minutes') "
						+ "ELSE ShowsExtended.time_end "
						+ "END AS TimeEnd, "
						+ "ShowsExtended.object_title AS Title, Venues.title AS Subtitle, ShowsExtended.object_photo_suffix AS PhotoSuffix, "
						+ "ShowsExtended.tags AS Tags, 1 AS TagType "
						+ "FROM ShowsExtended, Venues "
						+ "WHERE ((ShowsExtended.object_type = %1$d AND ShowsExtended.object_id IN (%3$s))"
						+ " OR (ShowsExtended.object_type = %2$d AND ShowsExtended.object_id IN (%4$s)))"
						+ " AND ShowsExtended.venue_id = Venues._id "
						+ "UNION ALL "
						+ "SELECT 0 AS IsSchedule, %2$d AS ObjectType, Artists._id AS ObjectId, NULL AS ShowDateStart, NULL AS DateStart, NULL AS TimeStart, NULL AS DateEnd, NULL AS TimeEnd, Artists.title AS Title, Artists.subtitle AS Subtitle, Artists.photo_suffix AS PhotoSuffix, Artists.tags AS Tags, 2 AS TagType "
						+ "FROM Artists "
						+ "LEFT OUTER JOIN Shows AS ArtistShow ON ArtistShow.object_type = %2$d AND ArtistShow.object_id = Artists._id "
						+ "WHERE Artists._id IN (%4$s) AND ArtistShow._id IS NULL "
						+ "UNION ALL "
						+ "SELECT 0 AS IsSchedule, %1$d AS ObjectType, Events._id AS ObjectId, NULL AS ShowDateStart, NULL AS DateStart, NULL AS TimeStart, NULL AS DateEnd, NULL AS TimeEnd, Events.title AS Title, Events.subtitle AS Subtitle, Events.photo_suffix AS PhotoSuffix, Events.tags AS Tags, 0 AS TagType "
						+ "FROM Events "
						+ "LEFT OUTER JOIN Shows AS EventShow ON EventShow.object_type = %1$d AND EventShow.object_id = Events._id "
						+ "WHERE Events._id IN (%3$s) AND EventShow._id IS NULL "
						+ ") "
						+ " ORDER BY IsSchedule DESC, ShowDateStart ASC, CASE WHEN DateStart IS NULL THEN ShowDateStart ELSE DateStart END ASC, TimeStart ASC, Title ASC, Subtitle ASC",
				Integer.valueOf( 0 ), Integer.valueOf( 2 ),
				TextUtils.join( ", ", GOFavoriteManager.from( getContext( ) ).getEvents( ) ),
				TextUtils.join( ", ", GOFavoriteManager.from( getContext( ) ).getArtists( ) ) );

			// Selection args are null because the values are already part of the SQL text.
			returnLoader = new GOSQLiteCursorLoader( getContext( ), query, null );
		}

		return returnLoader;
	}

	@Override
	public void onLoadFinished( Loader< Cursor > loader, Cursor cursor )
	{
		// The finder picks a preferred row from DateStart/TimeStart relative to the current time;
		// it is used below to scroll.
		TimeSmartIndexFinder smartIndexFinder = new TimeSmartIndexFinder( cursor, "DateStart", "TimeStart", new Date() );

		// Results are dropped once the view is gone or when the cursor is already closed.
		if ( getView( ) != null && ( cursor == null || !cursor.isClosed( ) ) )
		{
			// The first non-null cursor creates the adapter; later cursors, including a null one,
			// are swapped in through changeCursor.
			if ( adapter == null && cursor != null )
			{
				adapter = new FavoritesCursorAdapter( getActivity( ), cursor, "ObjectId" );
				listView.setAdapter( adapter );
			}
			else if ( adapter != null )
			{
				adapter.changeCursor( cursor );
			}

			Intent i = new Intent( BROADCAST_FAV_COUNT );
			i.putExtra( BROADCAST_FAV_COUNT_KEY, adapter != null ? adapter.getCount( ) : 0 );
			LocalBroadcastManager.getInstance( getContext( ) ).sendBroadcast( i );

			StatefulView view = (StatefulView) getView( ).findViewById( R.id.stateful_view );

			if ( cursor != null )
			{
				// moveToFirst fails only on an empty result, which shows the empty state.
				if ( !cursor.moveToFirst( ) )
				{
					view.setState( StatefulView.STATE_EMPTY );
					view.setVisibility( View.VISIBLE );
					listView.setVisibility( View.GONE );

				}
				else
				{
					view.setVisibility( View.GONE );
					listView.setVisibility( View.VISIBLE );
					listView.setOnItemClickListener( this );
				}
				
				// -2 and -1 mean there is no preferred position
				if ( smartIndexFinder != null )
				{
					int prePos = smartIndexFinder.getPreferredPosition( );

					if ( !( prePos == -2 || prePos == -1 ) )
					{
						// List positions count headers, so a preferred row 3 with one header
						// selects position 4.
						listView.setSelection( prePos + listView.getHeaderViewsCount( ) );
					}
				}
			}
			else
			{
				if(getActivity() != null){
					GOMetricsManager.from( getActivity() ).sendException( "Request failed in " + toString(), false );
				}

				// A null cursor means the query failed. It is reported to metrics and the error
				// state is shown.
				view.setState( StatefulView.STATE_ERROR );
				view.setVisibility( View.VISIBLE );
				listView.setVisibility( View.GONE );

			}

			// Both updates run after the adapter holds the new cursor, because the header
			// placement depends on whether it is empty.
			updateEmptyOrOneView();

			updateFavoriteSharingHeader();
		}
	}

	/**
	 * Nothing is released here; the adapter keeps its current cursor.
	 */
	@Override
	public void onLoaderReset( Loader< Cursor > loader )
	{
	}

	/**
	 * restartLoader calls onCreateLoader again, so the favorite ids are read again on every
	 * refresh. It does nothing while the fragment is detached.
	 */
	@Override
	protected void specificRefresh( )
	{
		if ( getActivity( ) != null )
		{
			getActivity( ).getLoaderManager( ).restartLoader( loaderId, null, this );
		}
	}

	@Override
	public void refreshAfterOTA( )
	{
		// The header is only re-placed once a load has created the adapter.
		super.refreshAfterOTA( );

		if ( getContext( ) != null && adapter != null )
		{
			updateFavoriteSharingHeader( );
		}
	}

	@Override
	public EnhancedListView.Undoable onDismiss( EnhancedListView enhancedListView, int position )
	{
		// Our implementation of onDismiss will always return null which means that we cannot cancel the deletion of an item.
		Cursor object = (Cursor) adapter.getItem( position );

		// Only remove rows that point inside the cursor.
		if ( object.getPosition( ) != -1 && object.getPosition( ) != object.getCount( ) )
		{
			int objectType = GCCursor.getInt( object, "ObjectType" );
			int objectId = GCCursor.getInt( object, "ObjectId" );
			String title = GCCursor.getString( object, "Title" );

			// The row is hidden at once so the swiped item doesn't come back before the reload.
			// Type, id and title are read before this, while the cursor is still on that row.
			adapter.ignorePositionInAdapter( position );
			adapter.notifyDataSetChanged( );

			GOFavoriteManager.Editor editor = GOFavoriteManager.from( getContext( ) ).edit( );
			editor.removeBaseObject( title, objectType, objectId );
			editor.commit( );

			// The inherited refresh runs after the removal is committed, so the reload no longer
			// includes the object.
			refresh( );
		}

		return null;
	}

	@Override
	public void onItemClick( AdapterView< ? > parent, View view, int position, long rowId )
	{
		// The parent's getItemAtPosition takes the header offset into account; a null result is
		// ignored.
		Cursor c = (Cursor) parent.getItemAtPosition( position );
		if ( c != null )
		{
			int type = GCCursor.getInt( c, "ObjectType" );
			int id = GCCursor.getInt( c, "ObjectId" );

			Bundle extras = new Bundle( );

			// The detail screen gets the id and type, and the type also chooses the detail class
			// below.
			extras.putInt( "com.allevan.android.goevent.extra.GOEVENT_ID", id );
			extras.putInt( "com.allevan.android.goevent.extra.GOEVENT_TYPE", type );

			startActivity( FeatureHelper.createModalFragmentActivity(
					getActivity( ),
					DetailViewConfiguration.getDetailClassForType( type ),
					extras ) );
		}
	}


	@Override
	public void onFavoriteChanged( boolean isFavorite )
	{
		// The list is being updated, stop it from refreshing.
		handler.removeCallbacks( refreshRunnable );
		// Any favorite change reloads the whole query, because the ids are inlined in the SQL.
		specificRefresh( );
	}

	@Override
	public void onUserConnected( Context context, Bundle userInfo )
	{
		updateEmptyOrOneView();
	}

	@Override
	public void onUserDisconnected( Context context )
	{
		updateEmptyOrOneView();
		updateFavoriteSharingHeader();
		// The listener is attached at this point, so if the box was checked this also runs
		// enableFavoriteSharing(false, true).
		favoriteSharingCheckBox.setChecked( false );
		pendingFacebookLogin = false;
	}

	@Override
	public void onUserNotConnected( Context context )
	{
		updateEmptyOrOneView();

		updateFavoriteSharingHeader();
		pendingFacebookLogin = false;
	}

	@Override
	public void onUserLoggedIn( int webProjectId )
	{
		// Run on the UI thread
		handler.post( new Runnable( )
		{
			@Override
			public void run( )
			{
				// A login started from the checkbox turns sharing on; any other login keeps the
				// current setting. The flag is cleared afterwards either way.
				boolean doShowSharing = pendingFacebookLogin;

				if ( !doShowSharing )
				{
					doShowSharing = GOAccountManager.from( getContext( ) ).isFavoriteSharingEnabled();
				}

				GOAccountManager.from( getContext( ) ).enableFavoriteSharing( doShowSharing, true );

				updateFavoriteSharingHeader();

				pendingFacebookLogin = false;
			}
		} );
	}

	@Override
	public void onFriendsFavoritesUpdated( )
	{
		// Run on the UI thread
		handler.post( new Runnable( )
		{
			@Override
			public void run( )
			{
				// Friends' favorites only affect where the header sits and its checked state, so
				// the list is not reloaded.
				updateFavoriteSharingHeader( );
			}
		} );
	}

	public GOIntentChooser getSharingProvider( )
	{
		final GOTextManager textManager = GOTextManager.from( getContext() );
		final String festivalName = textManager.getString( 1 );
		// Plain-text ACTION_SEND; the subject uses a localized template filled with the string 1
		// name, and the body comes from buildShareText(false), which is null when there are no
		// loaded rows.
		Intent sharingProviderIntent = new Intent( android.content.Intent.ACTION_SEND );
		sharingProviderIntent.setType( "text/plain" );
		sharingProviderIntent.putExtra( Intent.EXTRA_SUBJECT, textManager.getUSString( 51541, festivalName ) );
		sharingProviderIntent.putExtra( Intent.EXTRA_TEXT, buildShareText( false ) );

		return new GOIntentChooser( getActivity( ).getApplicationContext( ),
									sharingProviderIntent,
									"share_favorites",
									getMetricsViewName( ) );
	}

	/**
	 * Walks every row and groups titles under the formatted ShowDateStart. In newline mode, rows A
	 * and B on date D followed by undated C give "\nD\n\n• A\n• B\n\n--\n\n• C". In escaped mode,
	 * sections are joined with " | ", each date is prefixed as "D - ", and items within a section
	 * are separated by " • ".
	 */
	private String buildShareText( boolean shouldEscapeCarriageReturn )
	{
		String returned = null;
		if ( adapter != null && adapter.getCursor( ) != null && !adapter.getCursor( ).isClosed( ) && adapter.getCursor( ).moveToFirst( ) )
		{
			Cursor cursor = adapter.getCursor( );
			StringBuilder sharingMessageBuilder = new StringBuilder( );
			String sectionDate = null;
			int j = 0;
			StringBuilder scratch = new StringBuilder( );
			CursorFormatter titleFormatter = adapter.getTitleFormatter( );

			// moveToFirst above only proves the cursor has rows; rewinding to -1 lets moveToNext
			// visit the first row too.
			cursor.moveToPosition( -1 );
			while ( cursor.moveToNext( ) )
			{
				String dateTxt = GCCursor.getString( cursor, "ShowDateStart" );
				String startTimeTxt = GCCursor.getString( cursor, "TimeStart" );
				String endTimeTxt = GCCursor.getString( cursor, "TimeEnd" );

				// Rows without a show date, which sort last, share a single "--" section.
				String date = "--";
				if ( !TextUtils.isEmpty( dateTxt ) )
				{
					date = GCDateUtils.formatDate( getContext( ), GCDateUtils.DateFormat.EEEdMMM, GCSQLiteUtils.dateFromSQLiteDate( dateTxt ) );
				}

				if ( ( sectionDate != null && !sectionDate.equals( date ) ) || ( date != null && !date.equals( sectionDate ) ) )
				{
					j = 0;

					if ( shouldEscapeCarriageReturn )
					{
						if ( sharingMessageBuilder.length( ) > 0 )
						{
							sharingMessageBuilder.append( " | " );
						}
					}
					else
					{
						if ( sharingMessageBuilder.length( ) > 0 )
						{
							sharingMessageBuilder.append( "\n" );
						}
					}

					if ( !TextUtils.isEmpty( date ) )
					{
						if ( shouldEscapeCarriageReturn )
						{
							sharingMessageBuilder.append( date );
							sharingMessageBuilder.append( " - " );
						}
						else
						{
							sharingMessageBuilder.append( "\n" );
							sharingMessageBuilder.append( date );
							sharingMessageBuilder.append( "\n" );
						}
					}

					sectionDate = date;
				}

				if ( shouldEscapeCarriageReturn )
				{
					if ( j > 0 )
					{
						sharingMessageBuilder.append( " \u2022 " );
					}
				}
				else
				{
					sharingMessageBuilder.append( "\n" );
					sharingMessageBuilder.append( "\u2022" + " " );
				}

				// The adapter's title formatter writes this row's title into scratch, which is
				// cleared after each row.
				titleFormatter.set( getContext( ), scratch, cursor );
				if ( scratch.length( ) > 0 )
				{
					sharingMessageBuilder.append( scratch.toString( ) );
				}

				// The time range is added only when the row has both a start time and a date; the
				// same date is passed as start, end and reference.
				if ( !TextUtils.isEmpty( startTimeTxt ) && !TextUtils.isEmpty( dateTxt ) )
				{
					sharingMessageBuilder.append( " (" );

					sharingMessageBuilder.append(
							GCDateUtils.formatWith( getContext( ),
									GCSQLiteUtils.dateFromSQLiteDate( dateTxt ),
									GCSQLiteUtils.timeFromSQLiteDate( startTimeTxt ),
									GCSQLiteUtils.dateFromSQLiteDate( dateTxt ),
									GCSQLiteUtils.timeFromSQLiteDate( endTimeTxt ),
									GCSQLiteUtils.dateFromSQLiteDate( dateTxt ) ) );

					sharingMessageBuilder.append( ")" );
				}

				scratch.setLength( 0 );

				j++;
			}

			GOTextManager textManager = GOTextManager.from( getContext( ) );

			String url = GOAppInfo.getApplicationUrl( getContext( ) );
			String name = textManager.getString( 1 );

			// The list is wrapped in a localized template: 51605 receives only the list, while
			// 51607 also receives the app name and the application URL.
			if ( shouldEscapeCarriageReturn )
			{
				returned = textManager.getUSString( 51605,
						sharingMessageBuilder.toString( ) );
			}
			else
			{
				returned = textManager.getUSString( 51607, name,
						sharingMessageBuilder, url );
			}
		}
		return returned;
	}

	@Override
	public String getMetricsViewName( )
	{
		// Also passed to the share chooser as the view name.
		return "/rightmenu/favorites";
	}

	/**
	 * Small list cells, each with a right accessory that shows the row's show date and start time.
	 */
	private class FavoritesCursorAdapter extends GOSimpleCursorAdapter
	{
		private final int showDateStartColumn;
		private final int timeStartColumn;

		public FavoritesCursorAdapter( Context context, Cursor cursor, String sectionCell )
		{
			super( context, cursor, sectionCell, GOListViewCell.CellSize.Small );

			// Indexes are looked up once, from the first cursor; later cursors come from the same
			// query text, so the columns stay in the same order.
			showDateStartColumn = cursor.getColumnIndexOrThrow( "ShowDateStart" );
			timeStartColumn = cursor.getColumnIndexOrThrow( "TimeStart" );
		}

		@Override
		protected GOListViewCell instanciateView( Context context )
		{
			GOListViewCellAccessorized listViewCell = new GOListViewCellAccessorized( context );

			// Add right accessory.
			GORightAccessoryView rightAccessoryView = new GORightAccessoryView( context );
			listViewCell.getRightAccessoryLayout( ).addView( rightAccessoryView );
			FrameLayout.LayoutParams accessoryParams = (FrameLayout.LayoutParams) rightAccessoryView.getLayoutParams( );
			accessoryParams.gravity = Gravity.CENTER_VERTICAL;
			accessoryParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;

			return listViewCell;
		}


		@Override
		public View getView( final int position, View convertView, final ViewGroup parent )
		{
			// The accessory is bound from getCursor(), which relies on super.getView leaving the
			// cursor on this position's row.
			GOListViewCellAccessorized view = (GOListViewCellAccessorized) super.getView( position, convertView, parent );

			// Bind right accessory.
			final View rightAccessoryView = view.getRightAccessoryLayout( ).getChildAt( 0 );
			bindRightAccessory( GOFavoritesFragment.this.getContext( ), getCursor( ), rightAccessoryView );

			return view;
		}

		protected void bindRightAccessory( Context context, Cursor cursor, View view )
		{
			GORightAccessoryView rightAccessoryView = (GORightAccessoryView) view;

			// When either parsed value is null its line is set to an empty string, which blanks
			// leftover text in a recycled cell.
			Date time = GCSQLiteUtils.timeFromSQLiteDate( cursor.getString( timeStartColumn ) );
			Date showDate = GCSQLiteUtils.dateFromSQLiteDate( cursor.getString( showDateStartColumn ) );
			rightAccessoryView.setLine1( showDate != null ? GCDateUtils.formatDate( context, GCDateUtils.DateFormat.dMMM, showDate ) : "" );
			rightAccessoryView.setLine2( time != null ? GCDateUtils.formatDate( context, GCDateUtils.DateFormat.HHmm, time ) : "" );
		}

		@Override
		protected String getImageColumnId( )
		{
			// Images are looked up by ObjectId.
			return "ObjectId";
		}
	}
}
