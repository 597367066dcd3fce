package com.allevan.android.goevent.gcframework.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StatefulViewTest {

    @Test
    public void eachStateShowsItsContentOrPlaceholder() {
        StatefulView view = new StatefulView(RuntimeEnvironment.getApplication());
        View content = new View(view.getContext());
        view.addView(content);
        view.setLoadingText("Loading");
        view.setEmptyTitle("No videos");
        view.setErrorTitle("Error");
        view.setErrorSubtitle("Try again later");
        view.setImageResources("design_general_empty");
        TextView title = view.findViewById(R.id.stateful_view_title);
        TextView subtitle = view.findViewById(R.id.stateful_view_subtitle);
        ImageView image = view.findViewById(R.id.stateful_view_image);

        view.setState(669);
        assertEquals(View.GONE, content.getVisibility());
        assertEquals("Loading", title.getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.stateful_view_progress).getVisibility());
        assertEquals(View.GONE, image.getVisibility());

        view.setState(667);
        assertEquals("No videos", title.getText().toString());
        assertEquals(View.GONE, subtitle.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.stateful_view_progress).getVisibility());
        assertNotNull(image.getDrawable());

        view.setState(668);
        assertEquals("Error", title.getText().toString());
        assertEquals("Try again later", subtitle.getText().toString());

        view.setState(666);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, ((View) title.getParent()).getVisibility());
    }
}
