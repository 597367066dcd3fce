/*
 * Builds its own chooser. It asks the package manager for the activities that can handle the
 * intent and lists their labels; picking one reports the share to GOMetricsManager and starts that
 * exact activity with a copy of the intent. With no matching app it shows a message and a single
 * button instead.
 */
package com.allevan.android.goevent.goframework.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import java.util.List;

/**
 * A dialog listing the apps that can take an intent (e.g. a text to share). The picked app gets the
 * intent, and the share is sent to metrics as (app package, share action, view name).
 */
public class GOIntentChooser
{
	private final Context context;
	private final Intent intent;
	private final String shareAction;
	private final String viewName;

	public GOIntentChooser( Context context, Intent intent, String shareAction, String viewName )
	{
		this.context = context;
		this.intent = intent;
		this.shareAction = shareAction;
		this.viewName = viewName;
	}

	public Dialog createDialog( final Activity activity )
	{
		GOTextManager texts = GOTextManager.from( context );
		PackageManager packageManager = context.getPackageManager( );
		// With flags 0 the list is not limited to activities in the default category.
		final List< ResolveInfo > apps = packageManager.queryIntentActivities( intent, 0 );
		AlertDialog.Builder builder = new AlertDialog.Builder( activity ).setTitle( texts.getString( 114 ) );
		if ( apps.isEmpty( ) )
		{
			// A null listener means the button only dismisses the dialog.
			return builder.setMessage( texts.getString( 51602 ) ).setPositiveButton( texts.getString( 100 ), null ).create( );
		}
		// labels[i] and apps.get(i) share an index, which is how onClick maps the tapped row back
		// to its activity.
		CharSequence[] labels = new CharSequence[apps.size( )];
		for ( int i = 0; i < labels.length; i++ )
		{
			labels[i] = apps.get( i ).loadLabel( packageManager );
		}
		return builder.setItems( labels, new DialogInterface.OnClickListener( )
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				ActivityInfo app = apps.get( which ).activityInfo;
				// Sent before the activity starts, so the share is counted even if starting it
				// throws.
				GOMetricsManager.from( context ).sendSocial( app.packageName, shareAction, viewName );
				// A copy with an explicit component, so the intent field stays unchanged and the
				// system does not ask again.
				activity.startActivity( new Intent( intent ).setClassName( app.packageName, app.name ) );
			}
		} ).create( );
	}
}
