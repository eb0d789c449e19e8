package com.CyveVex.DesignDimensions;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric, its host here, as Android would: starts the launcher activity that
 * the manifest declares, lets LoadDatabase finish, starts the activity that it asks for, and prints
 * what that lists and what it shows for the first item. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
   private static Activity launch(Intent pIntent) throws ClassNotFoundException
   {
      Class<? extends Activity> activityClass =
         Class.forName(pIntent.getComponent().getClassName()).asSubclass(Activity.class);
      return Robolectric.buildActivity(activityClass, pIntent).setup().get();
   } // end of launch.

   private static void print(ListActivity pDisplay)
   {
      for (int i = 0; i < pDisplay.getListAdapter().getCount(); i++)
         System.out.println("   " + DisplayMainTest.texts(pDisplay.getListAdapter().
                               getView(i, null, pDisplay.getListView())));
   } // end of print.

   @Test
   public void run() throws Exception
   {
      Intent launchIntent = RuntimeEnvironment.getApplication().getPackageManager()
         .getLaunchIntentForPackage("com.CyveVex.DesignDimensions");
      DesignDimensions launcher = (DesignDimensions) launch(launchIntent);
      ListActivity display =
         (ListActivity) launch(DesignDimensionsTest.start(launcher).intent);

      System.out.println("Items:");
      print(display);
      display.getListView().performItemClick(null, 0, 0);
      System.out.println("First item:");
      print(display);
   } // end of run.
}
