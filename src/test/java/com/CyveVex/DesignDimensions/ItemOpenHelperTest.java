/*
 * Opens ItemOpenHelper databases under Robolectric and checks the Categories, Items and Dimensions
 * rows it loads: from the shipped raw resource, from a test text served through a Resources
 * override, and after an older version of the database is found. The rows helper flattens query
 * results into strings so that each table is compared with a single list.
 */
package com.CyveVex.DesignDimensions;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemOpenHelperTest
{
   private final Context context = RuntimeEnvironment.getApplication();

   /**
    * Each row of the query as its columns joined by "|".
    */
   static List<String> rows(SQLiteDatabase pDatabase, String pQuery)
   {
      // Columns are read as strings and joined, so an empty text column leaves a trailing bar, as
      // in 1|2|Height|A|29| where asIsValue is empty.
      List<String> result = new ArrayList<>();
      Cursor cursor = pDatabase.rawQuery(pQuery, null);
      while (cursor.moveToNext())
      {
         String row = cursor.getString(0);
         for (int i = 1; i < cursor.getColumnCount(); i++)
            row += "|" + cursor.getString(i);
         result.add(row);
      }
      cursor.close();
      return result;
   } // end of rows.

   /**
    * Resources like pResources whose raw resources all read as pItems.
    */
   static Resources withItems(Resources pResources, String pItems)
   {
      // The copy shares assets, display metrics and configuration, and only openRawResource
      // changes: every id returns a new stream over the same UTF-8 text, so the loader reads the
      // test text whichever raw resource it asks for.
      return new Resources(pResources.getAssets(), pResources.getDisplayMetrics(),
                           pResources.getConfiguration())
      {
         @Override
         public InputStream openRawResource(int pID)
         {
            return new ByteArrayInputStream(pItems.getBytes(StandardCharsets.UTF_8));
         }
      };
   } // end of withItems.

   @Test
   public void loadsTheShippedItems()
   {
      // Getting a readable database makes the helper create the tables and fill them from the raw
      // resource.
      SQLiteDatabase database = new ItemOpenHelper(context).getReadableDatabase();

      assertEquals(Arrays.asList("1|Furniture", "2|Materials", "3|Plants"),
                   rows(database, "SELECT rowid, name FROM Categories"));
      assertEquals(Arrays.asList("1|Dining Table|1|Distance", "2|Sofa, Three Seat|1|Distance",
                                 "3|Concrete|2|Weight", "4|Potted Plant|3|As Is"),
                   rows(database, "SELECT rowid, name, category, type FROM Items"));
      // Order numbers run across the whole table, from 2 for the first group to 7 for the last,
      // and the As Is plant keeps its text in asIsValue with value left empty.
      assertEquals(Arrays.asList("1|2|Height|A|29|", "1|2|Height|B|30|",
                                 "1|3|Width|A|36|", "1|3|Width|B|42|",
                                 "2|4|Depth|A|32|", "2|4|Depth|B|40|",
                                 "2|5|Seat Height|A|17|", "2|5|Seat Height|B|19|",
                                 "3|6|Density|A|145|", "3|6|Density|B|150|",
                                 "4|7|Height|A||As grown"),
                   rows(database, "SELECT item, orderNumber, name, letter, value, asIsValue " +
                                  "FROM Dimensions ORDER BY rowid"));
   } // end of loadsTheShippedItems.

   @Test
   public void loaderRulesOnOwnText()
   {
      // Lines end in CRLF after a header line. A starred name takes comma-separated values, a name
      // in parentheses takes the text after it, and an ampersand before an item name makes it an
      // As Is item.
      Resources resources = withItems(context.getResources(),
                                      "Category,Item\r\n" +
                                      "Tables,Desk,*Height,28,29,30\r\n" +
                                      "Tables,Desk,(Knee Space) 2 4\r\n" +
                                      "Plants,&Fern,(Height) 2 ft\r\n" +
                                      "Plants,,(Height) 3\r\n" +
                                      "Lamps\r\n" +
                                      "Lamps,Floor Lamp,*Height,60\r\n");
      Context itemsContext = new ContextWrapper(context)
      {
         @Override
         public Resources getResources() { return resources; }
      };
      SQLiteDatabase database = new ItemOpenHelper(itemsContext).getReadableDatabase();

      // The line holding only Lamps ends the load.
      assertEquals(Arrays.asList("1|Tables", "2|Plants"),
                   rows(database, "SELECT rowid, name FROM Categories"));
      // A blank item field is loaded like any other name.
      assertEquals(Arrays.asList("1|Desk|1|Distance", "2|Fern|2|As Is", "3||2|Distance"),
                   rows(database, "SELECT rowid, name, category, type FROM Items"));
      // Both Desk lines feed item 1, values get letters A, B and C in field order, and spaces in
      // the text after a parenthesised name are dropped, so 2 4 loads as 24 and 2 ft as 2ft.
      assertEquals(Arrays.asList("1|2|Height|A|28|", "1|2|Height|B|29|", "1|2|Height|C|30|",
                                 "1|3|Knee Space|A|24|", "2|4|Height|A||2ft",
                                 "3|5|Height|A|3|"),
                   rows(database, "SELECT item, orderNumber, name, letter, value, asIsValue " +
                                  "FROM Dimensions ORDER BY rowid"));
   } // end of loaderRulesOnOwnText.

   @Test
   public void anOlderVersionIsDroppedAndLoadedAgain()
   {
      // Writes a database at version 3 under the helper's name, with bare tables and one category
      // row, so opening it goes through the upgrade that drops and reloads the tables.
      SQLiteDatabase old = context.openOrCreateDatabase("Items", Context.MODE_PRIVATE, null);
      old.execSQL("CREATE TABLE Categories (name TEXT)");
      old.execSQL("CREATE TABLE Items (name TEXT)");
      old.execSQL("CREATE TABLE Dimensions (name TEXT)");
      old.execSQL("INSERT INTO Categories (name) VALUES ('Old')");
      old.setVersion(3);
      old.close();

      SQLiteDatabase database = new ItemOpenHelper(context).getReadableDatabase();
      // The Old row is gone, leaving only the three shipped categories.
      assertEquals(Arrays.asList("Furniture", "Materials", "Plants"),
                   rows(database, "SELECT name FROM Categories"));
   } // end of anOlderVersionIsDroppedAndLoadedAgain.
}
