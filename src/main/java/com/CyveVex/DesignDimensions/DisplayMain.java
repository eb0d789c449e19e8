package com.CyveVex.DesignDimensions;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.Arrays;

/**
 * The main display. Lists the items in category order, and shows an opened item through
 * ItemListAdapter.
 */
public class DisplayMain extends ListActivity
{
   static final int METRIC_MENU_ITEM = 1;

   private SQLiteDatabase itemDatabase;
   // One row per item: _id, name and type.
   private Cursor items;
   private SimpleCursorAdapter itemsAdapter;
   // The list position of the item being shown, or -1 while the list is shown.
   private int shownItem = -1;

   @Override
   protected void onCreate(Bundle pSavedInstanceState)
   {
      super.onCreate(pSavedInstanceState);
      itemDatabase = new ItemOpenHelper(this).getReadableDatabase();
      items = itemDatabase.query("Items", new String[]{"rowid AS _id", "name", "type"},
                                 null, null, null, null, "category, rowid");
      itemsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, items,
                                             new String[]{"name"},
                                             new int[]{android.R.id.text1}, 0);
      setListAdapter(itemsAdapter);
   } // end of onCreate.

   @Override
   protected void onListItemClick(ListView pList, View pView, int pPosition, long pID)
   {
      if (shownItem < 0)
         showItem(pPosition);
   } // end of onListItemClick.

   /**
    * Shows the item at pPosition of the list: its name and image row, then one row per dimension
    * group.
    */
   private void showItem(int pPosition)
   {
      shownItem = pPosition;
      items.moveToPosition(pPosition);
      ItemListAdapter adapter = new ItemListAdapter();
      adapter.itemID = items.getLong(0);
      adapter.itemName = items.getString(1);
      adapter.itemType = items.getString(2);
      adapter.metric = Settings.value("metric", this).equals("true");
      adapter.includeImage = true;
      // The adapter reads the columns in this order, and each group's rows must be adjacent.
      adapter.cursor = itemDatabase.query("Dimensions",
                                          new String[]{"name", "orderNumber", "letter",
                                                       "value", "asIsValue"},
                                          "item=?",
                                          new String[]{String.valueOf(adapter.itemID)},
                                          null, null, "orderNumber, rowid");

      // Find the cursor position of the first row of each group.
      int[] offsets = new int[adapter.cursor.getCount()];
      int groupCount = 0;
      int orderNumber = -1;
      while (adapter.cursor.moveToNext())
      {
         if (adapter.cursor.getInt(1) != orderNumber)
         {
            orderNumber = adapter.cursor.getInt(1);
            offsets[groupCount++] = adapter.cursor.getPosition();
         }
      }
      adapter.offsets = Arrays.copyOf(offsets, groupCount);
      setListAdapter(adapter);
   } // end of showItem.

   @Override
   public void onBackPressed()
   {
      // Back from an item returns to the list, and back from the list leaves.
      if (shownItem < 0)
         super.onBackPressed();
      else
      {
         shownItem = -1;
         setListAdapter(itemsAdapter);
      }
   } // end of onBackPressed.

   @Override
   public boolean onCreateOptionsMenu(Menu pMenu)
   {
      pMenu.add(Menu.NONE, METRIC_MENU_ITEM, Menu.NONE, R.string.metric_units)
         .setCheckable(true)
         .setChecked(Settings.value("metric", this).equals("true"));
      return super.onCreateOptionsMenu(pMenu);
   } // end of onCreateOptionsMenu.

   @Override
   public boolean onOptionsItemSelected(MenuItem pItem)
   {
      if (pItem.getItemId() != METRIC_MENU_ITEM)
         return super.onOptionsItemSelected(pItem);

      // Switch between imperial and metric units.
      boolean metric = !Settings.value("metric", this).equals("true");
      Settings.setValue("metric", String.valueOf(metric), this);
      pItem.setChecked(metric);

      // The first switch to metric says where the metric values come from, once.
      if (metric && !Settings.value("metric_message_viewed", this).equals("true"))
      {
         Toast.makeText(this, R.string.metric_message, Toast.LENGTH_LONG).show();
         Settings.setValue("metric_message_viewed", "true", this);
      }

      // Redraw the item in the new units.
      if (shownItem >= 0)
         showItem(shownItem);
      return true;
   } // end of onOptionsItemSelected.
}
