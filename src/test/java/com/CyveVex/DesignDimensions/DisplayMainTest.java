/*
 * Drives a DisplayMain over the shipped Items database through Robolectric, by clicking list rows,
 * pressing back and toggling the metric menu item, then compares the flattened texts of adapter
 * rows with expected strings. The texts helper is also used by other test classes to read single
 * rows.
 */
package com.CyveVex.DesignDimensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisplayMainTest
{
   /**
    * JUnit makes a new instance for each test, so each test starts from a freshly set up display
    * showing the item list.
    */
   private final DisplayMain display = Robolectric.buildActivity(DisplayMain.class).setup().get();

   /**
    * The non-empty texts that a view shows, joined by " / ".
    */
   static String texts(View pView)
   {
      // A TextView returns its text even when it is empty, and the caller skips empty results, so
      // image views and blank labels add no separator.
      if (pView instanceof TextView)
         return ((TextView) pView).getText().toString();
      String result = "";
      if (pView instanceof ViewGroup)
         for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
         {
            String text = texts(((ViewGroup) pView).getChildAt(i));
            if (text.length() > 0)
               result += (result.length() > 0 ? " / " : "") + text;
         }
      return result;
   } // end of texts.

   private View row(int pPosition)
   {
      // Passing no view to reuse makes whichever adapter is set now build a fresh row, so the
      // result follows the switch between list and item.
      return display.getListAdapter().getView(pPosition, null, display.getListView());
   } // end of row.

   @Test
   public void openingAnItemShowsItsNameImageAndGroups()
   {
      assertEquals("Sofa, Three Seat", texts(row(1)));
      // Position 1 is the sofa, since items sort by category and then rowid; its Depth values 32
      // and 40 inches are expected as 2'-8" and 3'-4".
      display.getListView().performItemClick(null, 1, 2);

      assertEquals(3, display.getListAdapter().getCount());
      assertEquals("Sofa, Three Seat", texts(row(0)));
      assertNotNull(((ImageView) row(0).findViewById(R.id.image)).getDrawable());
      assertEquals("Depth / A : 2'-8\" / B : 3'-4\"", texts(row(1)));
      assertEquals("Seat Height / A : 1'-5\" / B : 1'-7\"", texts(row(2)));

      // Back returns to the list.
      display.onBackPressed();
      assertEquals("Concrete", texts(row(2)));
   } // end of openingAnItemShowsItsNameImageAndGroups.

   @Test
   public void metricSwitchIsKeptAndItsMessageShowsOnce()
   {
      // Opens the dining table, whose Height values are 29 and 30 inches; in metric each is
      // multiplied by 2.54, giving 73.65 and 76.2 cm in row 1, after the image row.
      display.getListView().performItemClick(null, 0, 1);
      MenuItem metricItem =
         shadowOf(display).getOptionsMenu().findItem(DisplayMain.METRIC_MENU_ITEM);

      display.onOptionsItemSelected(metricItem);
      assertEquals("true", Settings.value("metric", display));
      assertEquals("Height / A : 73.65 cm / B : 76.2 cm", texts(row(1)));
      assertEquals(1, ShadowToast.shownToastCount());

      display.onOptionsItemSelected(metricItem);
      assertEquals("false", Settings.value("metric", display));
      assertEquals("Height / A : 2'-5\" / B : 2'-6\"", texts(row(1)));

      // The third switch turns metric on again, but the message is already marked viewed, so the
      // toast count stays at one.
      display.onOptionsItemSelected(metricItem);
      assertEquals(1, ShadowToast.shownToastCount());
   } // end of metricSwitchIsKeptAndItsMessageShowsOnce.
}
