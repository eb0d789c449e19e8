/*
 * Builds ItemListAdapter instances over in-memory cursors with the same five columns, in the same
 * order, that DisplayMain queries, and checks row counts, view types, enabled positions and the
 * texts of group rows. Each test sets the group offsets itself, as DisplayMain does after its
 * query.
 */
package com.CyveVex.DesignDimensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemListAdapterTest
{
   private final LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());

   /**
    * Rows must be given in cursor order with each group's rows adjacent; metric and includeImage
    * keep their defaults unless a test sets them.
    */
   private static ItemListAdapter adapter(String pItemType, Object[]... pRows)
   {
      MatrixCursor cursor =
         new MatrixCursor(new String[]{"name", "orderNumber", "letter", "value", "asIsValue"});
      for (Object[] row : pRows)
         cursor.addRow(row);
      ItemListAdapter result = new ItemListAdapter();
      result.cursor = cursor;
      result.itemType = pItemType;
      result.itemName = "Desk";
      return result;
   } // end of adapter.

   @Test
   public void groupsAreReadUntilTheOrderNumberChanges()
   {
      ItemListAdapter adapter = adapter("Distance", new Object[]{"Height", 2, "A", 29, ""},
                                        new Object[]{"Height", 2, "B", 30, ""},
                                        new Object[]{"", 3, "A", 36, ""});
      // Offsets are the cursor positions where groups start: Height holds rows 0 and 1, and the
      // unnamed group holds row 2 alone, so its 36 inches shows as 3'.
      adapter.offsets = new int[]{0, 2};

      assertEquals(2, adapter.getCount());
      assertEquals(0, adapter.getItemViewType(0));
      assertTrue(adapter.isEnabled(1));
      // Position 2 is one past the last group, and the test expects it to be disabled.
      assertFalse(adapter.isEnabled(2));
      assertEquals("Height / A : 2'-5\" / B : 2'-6\"",
                   DisplayMainTest.texts(adapter.getView(0, null, container)));

      // An empty group name hides the name view.
      View group = adapter.getView(1, null, container);
      assertEquals("A : 3'", DisplayMainTest.texts(group));
      assertEquals(0, ((TextView) group.findViewById(R.id.dimension_name)).getMaxHeight());
      // Reused for a group with a name, the view shows that name again.
      View named = adapter.getView(0, group, container);
      assertEquals("Height / A : 2'-5\" / B : 2'-6\"", DisplayMainTest.texts(named));
      assertTrue(((TextView) named.findViewById(R.id.dimension_name)).getMaxHeight() != 0);

      // The image row comes first and moves the groups down by one.
      adapter.includeImage = true;
      // The count becomes groups plus one, so the unnamed group sits at position 2 and position 3
      // is past the end.
      assertEquals(3, adapter.getCount());
      assertEquals(1, adapter.getItemViewType(0));
      assertEquals(0, adapter.getItemViewType(1));
      assertTrue(adapter.isEnabled(2));
      assertFalse(adapter.isEnabled(3));
      assertEquals("A : 3'", DisplayMainTest.texts(adapter.getView(2, null, container)));
   } // end of groupsAreReadUntilTheOrderNumberChanges.

   @Test
   public void asIsRowsShowTheirTextUnconverted()
   {
      ItemListAdapter adapter = adapter("As Is", new Object[]{"Height", 7, "A", "", "2 ft"});
      adapter.offsets = new int[]{0};
      // Metric is on, yet the As Is row is expected to show its stored text 2 ft rather than a
      // converted value, and its empty value column shows nowhere.
      adapter.metric = true;

      assertEquals("Height / A : 2 ft",
                   DisplayMainTest.texts(adapter.getView(0, null, container)));
   } // end of asIsRowsShowTheirTextUnconverted.
}
