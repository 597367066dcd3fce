package com.allevan.android.goevent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void colors() throws Exception {
    assertEquals(0xFFE04E39, RuntimeEnvironment.getApplication().getResources().getColor(R.color.menubar_global));
    assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("schedule_53.sqlite"));
  }
}
