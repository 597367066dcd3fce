package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

/**
 * Turns the current row of a cursor into display text.
 */
public interface CursorFormatter
{
	/**
	 * Appends the row's text to the builder (nothing when the row has none) and returns the builder.
	 */
	StringBuilder set( Context context, StringBuilder builder, Cursor cursor );
}
