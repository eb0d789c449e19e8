package com.CyveVex.DesignDimensions;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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

   @Test
   public void loadsTheShippedItems()
   {
      SQLiteDatabase database = new ItemOpenHelper(context).getReadableDatabase();

      assertEquals(Arrays.asList("1|Furniture", "2|Materials", "3|Plants"),
                   rows(database, "SELECT rowid, name FROM Categories"));
      assertEquals(Arrays.asList("1|Dining Table|1|Distance", "2|Sofa, Three Seat|1|Distance",
                                 "3|Concrete|2|Weight", "4|Potted Plant|3|As Is"),
                   rows(database, "SELECT rowid, name, category, type FROM Items"));
      assertEquals(Arrays.asList("1|2|Height|A|29|", "1|2|Height|B|30|",
                                 "1|3|Width|A|36|", "1|3|Width|B|42|",
                                 "2|4|Depth|A|32|", "2|4|Depth|B|40|",
                                 "2|5|Seat Height|A|17|", "2|5|Seat Height|B|19|",
                                 "3|6|Density|A|145|", "3|6|Density|B|150|",
                                 "4|7|Height|A||As grown"),
                   rows(database, "SELECT item, orderNumber, name, letter, value, asIsValue " +
                                  "FROM Dimensions ORDER BY rowid"));
   } // end of loadsTheShippedItems.
}
