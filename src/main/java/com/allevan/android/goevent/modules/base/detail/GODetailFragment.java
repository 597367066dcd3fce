/*
 * Detail screen for one event, artist or venue, picked by the type and id arguments that onCreate
 * reads. onCreateView queries the object's row directly to fill a list header, or shows the empty
 * state and stops when there is no row. It then adds a favourite toggle (not for venues), one
 * header row per link column, and an adapter whose cursor arrives later from a loader running the
 * shows query. For a venue, the rows are shows of other objects, and tapping one opens that
 * object's detail. The toggle tracks favourite changes only between onStart and onStop.
 */
package com.allevan.android.goevent.modules.base.detail;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.format.CursorCombinedFormatter;
import com.allevan.android.goevent.goframework.format.CursorFormatter;
import com.allevan.android.goevent.goframework.format.CursorSimpleDateFormatter;
import com.allevan.android.goevent.goframework.format.CursorSimpleStringFormatter;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOLinkRecognizer;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.goframework.widget.adapter.GOSimpleCursorAdapter;
import com.allevan.android.goevent.root.mobile.GOMainMobileActivity;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.Locale;

/**
 * The detail screen of an event (type 0), an artist (2) or a venue (4), given by the GOEVENT_TYPE and
 * GOEVENT_ID arguments: photo, title, subtitle, description, a favourite switch (events and artists)
 * and its shows with day, time and venue. For a venue: the shows there, each opening its own detail.
 * The object's links are rows under the header. An unknown object shows the empty state.
 */
public class GODetailFragment extends GOFragment implements LoaderManager.LoaderCallbacks< Cursor >,
		AdapterView.OnItemClickListener, GOFavoriteManager.FavoriteListener
{
	/**
	 * These argument keys are also used when onItemClick opens another detail.
	 */
	public static final String EXTRA_ID = "com.allevan.android.goevent.extra.GOEVENT_ID";
	public static final String EXTRA_TYPE = "com.allevan.android.goevent.extra.GOEVENT_TYPE";

	/**
	 * %s takes the table name from table(). bindObject reads the columns by position 0 to 3, so
	 * their order must stay as it is.
	 */
	private static final String OBJECT_QUERY = "SELECT title, subtitle, description, photo_suffix FROM %s WHERE _id = ?";

	// %1$s: extra columns, %2$s: which shows. Id is the show's object, the day is the festival day.
	private static final String SHOWS_QUERY = "SELECT ShowsExtended._id AS ShowId, ShowsExtended.object_type AS ObjectType, "
			+ "ShowsExtended.object_id AS Id, ShowsExtended.object_title AS Title, %1$s"
			+ "ShowsExtended.ref_date AS ShowDateStart, ShowsExtended.time_start AS TimeStart, Venues.title AS VenueTitle "
			+ "FROM ShowsExtended JOIN Venues ON Venues._id = ShowsExtended.venue_id "
			+ "WHERE %2$s ORDER BY ShowsExtended.date_start, ShowsExtended.time_start";

	/**
	 * Both are -1 when the argument is missing; an unknown type gives no table, so the empty state
	 * shows.
	 */
	protected int type;
	protected int id;
	/**
	 * Set by bindObject; the favourite editor stores it together with the type and id.
	 */
	private String title;
	private Button favoriteButton;
	private GOSimpleCursorAdapter adapter;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		type = getArguments( ).getInt( EXTRA_TYPE, -1 );
		id = getArguments( ).getInt( EXTRA_ID, -1 );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflate( inflater, R.layout.go_detail_fragment, container );
		ListView list = view.findViewById( android.R.id.list );
		View header = inflater.inflate( R.layout.go_detail_header, list, false );
		// bindObject also fills title, which the favourite button needs, so it must run before the
		// button is set up.
		if ( !bindObject( header ) )
		{
			StatefulView statefulView = view.findViewById( R.id.stateful_view );
			statefulView.setEmptyTitle( GOTextManager.from( getContext( ) ).getString( 50700 ) );
			statefulView.setState( StatefulView.STATE_EMPTY );
			statefulView.setVisibility( View.VISIBLE );
			list.setVisibility( View.GONE );
			return view;
		}

		// Venues get no favourite toggle, and favoriteButton then stays null, which
		// onFavoriteChanged checks.
		if ( type != GOUtils.BaseType.VENUE )
		{
			favoriteButton = header.findViewById( R.id.detail_favorite_button );
			favoriteButton.setVisibility( View.VISIBLE );
			favoriteButton.setTextColor( GOColorManager.from( getContext( ) ).getButtonTextColorStateList( ) );
			GCViewUtils.setBackground( favoriteButton, GOColorManager.from( getContext( ) ).getButtonBackgroundRectDrawable( true ) );
			favoriteButton.setOnClickListener( new View.OnClickListener( )
			{
				@Override
				public void onClick( View v )
				{
					GOFavoriteManager.Editor editor = GOFavoriteManager.from( getContext( ) ).edit( );
					// Toggles the state: a current favourite is removed and anything else is
					// added; the change takes effect on commit.
					if ( GOFavoriteManager.from( getContext( ) ).isFavorite( type, id ) )
					{
						editor.removeBaseObject( title, type, id );
					}
					else
					{
						editor.addBaseObject( title, type, id );
					}
					editor.commit( );
					// On the main screen, a favourite added shows its star.
					if ( getActivity( ) instanceof GOMainMobileActivity && GOFavoriteManager.from( getContext( ) ).isFavorite( type, id ) )
					{
						( (GOMainMobileActivity) getActivity( ) ).onFavoriteToggledOn( );
					}
				}
			} );
			// Sets the first text and icon; later updates come through onFavoriteChanged while the
			// fragment is started.
			updateFavoriteButton( );
		}

		adapter = new GOSimpleCursorAdapter( getActivity( ), null, "ShowId", GOListViewCell.CellSize.Small );
		// The date formatter reads ShowDateStart, the time formatter reads TimeStart, and the
		// combined formatter joins the two.
		CursorFormatter when = new CursorCombinedFormatter( new Object[] {
				new CursorSimpleDateFormatter( "ShowDateStart", GCDateUtils.DateFormat.EEEdMMM, CursorSimpleDateFormatter.DATE ),
				new CursorSimpleDateFormatter( "TimeStart", GCDateUtils.DateFormat.HHmm, CursorSimpleDateFormatter.TIME ) } );
		// A venue's rows keep the adapter's own title, put the time below it and are clickable.
		// Other objects' rows show the time as the title and the venue name below it, and are not
		// clickable.
		if ( type == GOUtils.BaseType.VENUE )
		{
			adapter.setSubtitleFormatter( when );
			list.setOnItemClickListener( this );
		}
		else
		{
			adapter.setTitleFormatter( when );
			adapter.setSubtitleFormatter( new CursorSimpleStringFormatter( "VenueTitle" ) );
		}
		// Header views must be added before setAdapter on older platforms, so the header and link
		// rows come first; false makes them non-selectable.
		list.addHeaderView( header, null, false );
		addLinks( list );
		list.setAdapter( adapter );
		// Loader id 0 is the only loader; the callbacks below build the shows cursor and deliver
		// it.
		getLoaderManager( ).initLoader( 0, null, this );
		return view;
	}

	/**
	 * Fills the header from the object's row; false when there is no such object.
	 */
	private boolean bindObject( View header )
	{
		String table = table( );
		if ( table == null )
		{
			return false;
		}
		Cursor object = GOSQLiteProvider.getInstance( getContext( ) ).getDatabase( )
				.rawQuery( String.format( Locale.US, OBJECT_QUERY, table ), new String[] { String.valueOf( id ) } );
		try
		{
			if ( !object.moveToFirst( ) )
			{
				return false;
			}
			title = object.getString( 0 );
			( (TextView) header.findViewById( R.id.detail_title ) ).setText( title );
			setText( header, R.id.detail_subtitle, object.getString( 1 ) );
			// The description is HTML; a null or empty subtitle or description hides its view
			// through setText.
			setText( header, R.id.detail_description, object.isNull( 2 ) ? null : Html.fromHtml( object.getString( 2 ) ) );
			ImageView photo = header.findViewById( R.id.detail_photo );
			// A null photo suffix hides the photo; otherwise the image manager loads the photo
			// from the type, id and suffix.
			if ( object.isNull( 3 ) )
			{
				photo.setVisibility( View.GONE );
			}
			else
			{
				GOImageManager.from( getContext( ) ).setDetailViewImage( photo, type, id, object.getString( 3 ) );
			}
			return true;
		}
		finally
		{
			// Closed in finally, so the cursor is also closed on the early false return.
			object.close( );
		}
	}

	private String table( )
	{
		// Any type other than the three known ones gives null, which bindObject treats as no
		// object.
		return type == GOUtils.BaseType.EVENT ? "Events" : type == GOUtils.BaseType.ARTIST ? "Artists" : type == GOUtils.BaseType.VENUE ? "Venues" : null;
	}

	/**
	 * Adds a row under the header for each link of the object (a link column holds "label|url" or a url): a
	 * streaming service's link opens the audio player, the others their app or page.
	 */
	private void addLinks( ListView list )
	{
		// Reads every column so that any column whose name starts with "link" is picked up;
		// table() is non-null here because bindObject has already succeeded.
		Cursor object = GOSQLiteProvider.getInstance( getContext( ) ).getDatabase( )
				.rawQuery( String.format( Locale.US, "SELECT * FROM %s WHERE _id = ?", table( ) ), new String[] { String.valueOf( id ) } );
		try
		{
			GOLinkRecognizer recognizer = new GOLinkRecognizer( );
			// moveToFirst is part of the loop condition, so the loop never runs when there is no
			// row.
			for ( int i = 0; object.moveToFirst( ) && i < object.getColumnCount( ); i++ )
			{
				if ( !object.getColumnName( i ).startsWith( "link" ) || object.isNull( i ) )
				{
					continue;
				}
				String[] parts = object.getString( i ).split( "\\|" );
				// "Tickets|tickets-page" gives the label Tickets and the link tickets-page. With
				// no bar, the whole value is the link, and any text after a second bar is ignored.
				String link = parts.length > 1 ? parts[ 1 ] : parts[ 0 ];
				GOLinkRecognizer.LinkType linkType = recognizer.getLinkType( link );
				// Without a label, streaming links share one fixed text, and other links show
				// themselves without an http or https prefix.
				String label = parts.length > 1 ? parts[ 0 ]
						: linkType == GOLinkRecognizer.LinkType.DEEZER || linkType == GOLinkRecognizer.LinkType.SOUNDCLOUD || linkType == GOLinkRecognizer.LinkType.SPOTIFY
						? GOTextManager.from( getContext( ) ).getString( 101700 ) : link.replaceFirst( "^https?://", "" );
				// The design image is named after the link type; SPOTIFY, for example, gives
				// detail_link_spotify.
				final Item item = GOLinkRecognizer.getItem( getContext( ), linkType, link, "detail_link_" + linkType.name( ).toLowerCase( Locale.US ), label );
				if ( item == null )
				{
					continue;
				}
				ItemView itemView = item.newView( getContext( ), list );
				// prepareItemView must come before setObject, because the item views here find
				// their widgets in it.
				itemView.prepareItemView( );
				itemView.setObject( item );
				( (View) itemView ).setOnClickListener( new View.OnClickListener( )
				{
					@Override
					public void onClick( View v )
					{
						// The tag is expected to be the LinkHolder set by getItem; its intent
						// opens the link.
						startActivity( ( (GOLinkRecognizer.LinkHolder) item.getTag( ) ).intent );
					}
				} );
				// Each link row is a non-selectable header below the object's header, in column
				// order.
				list.addHeaderView( (View) itemView, null, false );
			}
		}
		finally
		{
			object.close( );
		}
	}

	private static void setText( View header, int viewId, CharSequence text )
	{
		TextView view = header.findViewById( viewId );
		view.setText( text );
		// Null or empty text hides the view, so absent fields leave no gap.
		view.setVisibility( TextUtils.isEmpty( text ) ? View.GONE : View.VISIBLE );
	}

	@Override
	public void onStart( )
	{
		super.onStart( );
		GOFavoriteManager.from( getContext( ) ).addFavoriteListener( this );
	}

	@Override
	public void onStop( )
	{
		super.onStop( );
		GOFavoriteManager.from( getContext( ) ).removeFavoriteListener( this );
	}

	@Override
	public void onFavoriteChanged( boolean isFavorite )
	{
		// Null for venues and when the object was not found.
		if ( favoriteButton != null )
		{
			updateFavoriteButton( );
		}
	}

	/**
	 * Shows the object's favourite state on the switch.
	 */
	private void updateFavoriteButton( )
	{
		boolean favorite = GOFavoriteManager.from( getContext( ) ).isFavorite( type, id );
		favoriteButton.setText( GOTextManager.from( getContext( ) ).getString( favorite ? 100701 : 100700 ) );
		favoriteButton.setCompoundDrawablesWithIntrinsicBounds( GOImageManager.from( getContext( ) )
				.getDesignDrawable( favorite ? "detail_button_favorite_on" : "detail_button_favorite_off" ), null, null, null );
	}

	@Override
	public Loader< Cursor > onCreateLoader( int loaderId, Bundle args )
	{
		// Venues add the object's photo suffix as an extra column and filter by venue; other types
		// filter by object type and id. So an artist with id 7 gets the arguments of its type and
		// "7".
		boolean venue = type == GOUtils.BaseType.VENUE;
		String query = String.format( Locale.US, SHOWS_QUERY,
				venue ? "ShowsExtended.object_photo_suffix AS PhotoSuffix, " : "",
				venue ? "ShowsExtended.venue_id = ?" : "ShowsExtended.object_type = ? AND ShowsExtended.object_id = ?" );
		return new GOSQLiteCursorLoader( getActivity( ), query,
				venue ? new String[] { String.valueOf( id ) } : new String[] { String.valueOf( type ), String.valueOf( id ) } );
	}

	@Override
	public void onLoadFinished( Loader< Cursor > loader, Cursor cursor )
	{
		adapter.changeCursor( cursor );
	}

	@Override
	public void onLoaderReset( Loader< Cursor > loader )
	{
		// Drops the cursor so that the adapter stops using one the loader is about to close.
		adapter.changeCursor( null );
	}

	/**
	 * A show of a venue opens the detail of its artist or event.
	 */
	@Override
	public void onItemClick( AdapterView< ? > parent, View view, int position, long itemId )
	{
		// position counts the header rows; getItemAtPosition maps it through the header wrapper to
		// the adapter's cursor row.
		Cursor row = (Cursor) parent.getItemAtPosition( position );
		int objectType = GCCursor.getInt( row, "ObjectType" );
		Bundle extras = new Bundle( );
		extras.putInt( EXTRA_ID, GCCursor.getInt( row, "Id" ) );
		extras.putInt( EXTRA_TYPE, objectType );
		// The class of the opened screen depends on the show's object type, and it gets the same
		// id and type arguments as this fragment.
		startActivity( FeatureHelper.createModalFragmentActivity( getActivity( ), DetailViewConfiguration.getDetailClassForType( objectType ), extras ) );
	}

	@Override
	public String getMetricsViewName( )
	{
		// An id of 12, for example, gives /schedule/NAME/12, with NAME from getNameForType.
		return String.format( Locale.US, "/schedule/%s/%d", GOUtils.getNameForType( type ), id );
	}
}
