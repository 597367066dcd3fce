package com.allevan.android.goevent.goframework.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Run-time permissions of one activity. A check calls back at once when the permission is held;
 * otherwise it asks the user (or, for a RequestPermissionListener, first asks the listener to explain
 * when the system recommends it) and calls back from onRequestPermissionsResult, which the activity
 * must forward here.
 */
public class PermissionHelper
{
	public interface RequestPermissionListener
	{
		void onRequestPermissionsGranted( int requestCode, String[] permissions, int[] grantResults );

		void onRequestPermissionsRefused( int requestCode, String[] permissions, int[] grantResults );

		/**
		 * The user should be told why before being asked; the listener asks itself, with this
		 * request code, so the answer still reaches it.
		 */
		void moreExplanationsNeeded( String permission, int requestCode );
	}

	public interface SimpleRequestPermissionListener
	{
		void onRequestPermissions( );
	}

	/**
	 * There is one helper per activity, so results forwarded by that activity find its pending
	 * listeners. Values hold the activity only weakly, so an entry does not keep its key alive.
	 */
	private static final Map< Activity, PermissionHelper > helpers = new WeakHashMap<>( );
	/**
	 * Request codes increase from 9000 across all helpers.
	 */
	private static int nextRequestCode = 9000;

	private final WeakReference< Activity > activity;
	private final SparseArray< Object > pending = new SparseArray<>( );

	private PermissionHelper( Activity activity )
	{
		this.activity = new WeakReference<>( activity );
	}

	public static synchronized PermissionHelper with( Activity activity )
	{
		PermissionHelper helper = helpers.get( activity );
		if ( helper == null )
		{
			helper = new PermissionHelper( activity );
			helpers.put( activity, helper );
		}
		return helper;
	}

	public boolean isPermissionGranted( String permission )
	{
		Activity a = activity.get( );
		// checkSelfPermission, shouldShowRequestPermissionRationale and requestPermissions are
		// Activity methods from API 23. A collected activity reads as not granted.
		return a != null && a.checkSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean shouldShowMoreExplanations( String permission )
	{
		Activity a = activity.get( );
		return a != null && a.shouldShowRequestPermissionRationale( permission );
	}

	public void checkPermission( String permission, RequestPermissionListener listener )
	{
		// A code is taken even when granted. The granted callback then carries a code that was
		// never pending.
		int requestCode = nextRequestCode++;
		if ( isPermissionGranted( permission ) )
		{
			listener.onRequestPermissionsGranted( requestCode, new String[] { permission }, new int[] { PackageManager.PERMISSION_GRANTED } );
		}
		else
		{
			// The listener is stored before the explanation, so its later request with this code
			// reaches it. It stays pending until a result for the code arrives.
			pending.put( requestCode, listener );
			if ( shouldShowMoreExplanations( permission ) )
			{
				listener.moreExplanationsNeeded( permission, requestCode );
			}
			else
			{
				request( permission, requestCode );
			}
		}
	}

	/**
	 * Calls the listener when the permission is held. Otherwise, with askUser, asks for it and calls
	 * the listener after the answer (only if granted when onlyWhenGranted); without askUser, calls the
	 * listener at once unless onlyWhenGranted.
	 */
	public void checkPermission( String permission, final SimpleRequestPermissionListener listener, final boolean onlyWhenGranted, boolean askUser )
	{
		if ( isPermissionGranted( permission ) )
		{
			listener.onRequestPermissions( );
		}
		else if ( askUser )
		{
			// A code is taken only when the user is actually asked.
			int requestCode = nextRequestCode++;
			pending.put( requestCode, new SimpleRequestPermissionListener( )
			{
				@Override
				public void onRequestPermissions( )
				{
					// The permission is checked again rather than reading grantResults.
					if ( !onlyWhenGranted || isPermissionGranted( permission ) )
					{
						listener.onRequestPermissions( );
					}
				}
			} );
			request( permission, requestCode );
		}
		else if ( !onlyWhenGranted )
		{
			listener.onRequestPermissions( );
		}
	}

	public void checkCameraPermission( SimpleRequestPermissionListener listener )
	{
		checkPermission( Manifest.permission.CAMERA, listener, true, true );
	}

	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		Object listener = pending.get( requestCode );
		// The entry is removed first, so a repeated result for the same code is ignored. Codes not
		// pending here do nothing.
		pending.remove( requestCode );
		if ( listener instanceof SimpleRequestPermissionListener )
		{
			( (SimpleRequestPermissionListener) listener ).onRequestPermissions( );
		}
		else if ( listener != null )
		{
			// Empty grantResults, as when the request is interrupted, count as refused.
			boolean granted = grantResults.length > 0;
			for ( int result : grantResults )
			{
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			if ( granted )
			{
				( (RequestPermissionListener) listener ).onRequestPermissionsGranted( requestCode, permissions, grantResults );
			}
			else
			{
				( (RequestPermissionListener) listener ).onRequestPermissionsRefused( requestCode, permissions, grantResults );
			}
		}
	}

	private void request( String permission, int requestCode )
	{
		Activity a = activity.get( );
		if ( a != null )
		{
			a.requestPermissions( new String[] { permission }, requestCode );
		}
	}
}
