package com.CyveVex.DesignDimensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DesignDimensionsTest
{
   /**
    * Runs the main looper until pDone holds, for ten seconds at most.
    */
   static void idleUntil(BooleanSupplier pDone) throws InterruptedException
   {
      for (int i = 0; (i < 100) && !pDone.getAsBoolean(); i++)
      {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(100);
      }
   } // end of idleUntil.

   /**
    * Starts the launcher and returns DisplayMain's start once LoadDatabase has made it.
    */
   static ShadowActivity.IntentForResult start(DesignDimensions pLauncher)
      throws InterruptedException
   {
      ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
      idleUntil(() -> (started[0] = shadowOf(pLauncher).getNextStartedActivityForResult()) != null);
      return started[0];
   } // end of start.

   @Test
   public void startBuildsTheDatabaseAndOpensTheMainDisplay() throws InterruptedException
   {
      DesignDimensions launcher = Robolectric.buildActivity(DesignDimensions.class).setup().get();
      ShadowActivity.IntentForResult started = start(launcher);

      assertEquals("com.CyveVex.DesignDimensions.DisplayMain",
                   started.intent.getComponent().getClassName());
      assertEquals(1, started.requestCode);
      assertEquals(View.INVISIBLE, launcher.findViewById(R.id.loading_text).getVisibility());
      assertEquals(View.INVISIBLE, launcher.findViewById(R.id.progress_bar).getVisibility());
      SQLiteDatabase database =
         SQLiteDatabase.openDatabase(launcher.getDatabasePath("Items").getPath(), null,
                                     SQLiteDatabase.OPEN_READONLY);
      assertEquals(4, DatabaseUtils.queryNumEntries(database, "Items"));
      assertEquals(0, ShadowToast.shownToastCount());

      // Leaving the main display closes the app.
      shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
      assertTrue(launcher.isFinishing());
   } // end of startBuildsTheDatabaseAndOpensTheMainDisplay.

   @Test
   public void aFailedLoadShowsItsError()
   {
      Activity activity = Robolectric.buildActivity(Activity.class).create().get();
      // An older database without its tables makes the upgrade's DROP TABLE fail.
      activity.openOrCreateDatabase("Items", Context.MODE_PRIVATE, null).setVersion(3);
      // The main thread already has a Looper, as a reused background thread would.
      new LoadDatabase().doInBackground(activity);

      String error = ShadowToast.getTextOfLatestToast();
      assertTrue(error, error.startsWith("Error Loading Database : no such table: Categories"));
   } // end of aFailedLoadShowsItsError.
}
