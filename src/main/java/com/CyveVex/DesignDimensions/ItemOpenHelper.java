package com.CyveVex.DesignDimensions;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the Items database from the comma-delimited raw items resource. Creating it and any
 * version change both run the full load.
 */
public class ItemOpenHelper extends SQLiteOpenHelper
{
   // We need a context to be able to load information from resources.
   private Context context;
   // This is the same helper which will load the Items in both an update and
   //   Create, so it needs a handle for keeping track of it's place.
   private InputStream mTextFile;
   /**
    * Set by nextField and read by loadItems to tell the end of a field from the end of a line or
    * of the file.
    */
   private boolean mEndOfFile, mEndOfLine;

   ItemOpenHelper(Context pContext)
   {
      // Raising this version makes onUpgrade drop every table and reload from the resource.
      super(pContext, "Items", null, 4);
      context = pContext;
      mEndOfFile = false;
      mEndOfLine = false;
   }

   /**
    * Reads one byte at a time. Quote marks toggle a mode where commas are kept, and the quotes
    * themselves are discarded, so "a, b",c yields "a, b" then "c". A line feed ends the field and
    * the line even inside quotes, and carriage returns are dropped.
    */
   private String nextField()
   {
      // This function is used for parsing comma delimited files.  It
      //   attempts to flag when it has reached the end of the field, or a
      //   line, or the file.
      String result = "";
      boolean inString = false;

      // Only the line flag resets per call. mEndOfFile stays set until loadItems clears it.
      mEndOfLine = false;
      try
      {
         int readValue;
         while (true)
         {
            // mTextFile must already be opened by loadItems.
            readValue = mTextFile.read();
            if (readValue == -1)
            {
               // We have reached the end of the file.  Set both flags to true
               //   to alert the calling code.
               mEndOfLine = true;
               mEndOfFile = true;
               break;
            }
            else if (readValue == 10)
            {
               // We have reached the end of the line, which also ends the
               //   field.  Set mEndOfLine true to alert the calling code.
               mEndOfLine = true;
               break;
            }
            else if (!inString && (readValue == 44))
               // We have reached the end of the field.  Comma delimiters are
               //   turned off when we are inside quotes, but we are not
               //   there.
               break;
            else if (readValue == 34)
               // We are reading or no longer reading a string surrounded by
               //   quotes.  Flip the state of inString since this is the
               //   beginning or end of a string.  Do not allow quotes to be
               //   in the actual string.
               inString = !inString;
            else if (readValue != 13)
               // Do not allow carriage return to be part of a string since it
               //   is just a windows artifact.
               result += (char) readValue;
         }
      }
      catch (IOException | Resources.NotFoundException
             e) { mEndOfFile = true; mEndOfLine = true; }
      return result;
   } // end of nextField.

   /**
    * Each line after the header holds a category, an item name with an optional # or & prefix,
    * then dimension fields. The method always returns true.
    */
   private boolean loadItems(SQLiteDatabase db)
   {
      // This method loads the Categories, Items and Dimensions tables from
      //   the raw items resource.
      Cursor someCursor;

      // Open the raw items resource which contains the comma delimited data
      //   we use to populate the Items and Dimension tables.
      mTextFile = context.getResources().openRawResource(R.raw.items);
      // Cleared here because a previous load on this helper leaves mEndOfFile set.
      mEndOfFile = false;
      mEndOfLine = false;

      // Incremented for every * or ( field across the whole file and never reset per item, so each
      // group gets its own orderNumber. The first group is 2.
      int dimensionGroup = 1;

      // The first line in the file contains field headers that are not
      //   useful to us.  Just loop past them.
      while (!mEndOfFile && !mEndOfLine)
         nextField();

      // Now loop through all of the lines in the file until we reach the end.
      //   Load each record into the database unless we encounter a
      //   duplicate.  This could cause problems if the name in the first two
      //   columns of one row were equal to that of another row.
      while (!mEndOfFile)
      {
         // Read the category.
         String categoryName = nextField().trim();

         // An end of line here stops the loading.
         if (mEndOfLine)
            break;

         // Try to find the category in the database.  If it is not there
         //   load it.  Categories do not change anything about the item, but
         //   links the item to an icon for display.
         // First get the handle of the category from the Categories table.
         String categoryID;
         // Categories are matched by exact name, so a repeated category reuses its first row.
         someCursor = db.query("Categories", new String[]{"rowid"}, "name=?",
                               new String[]{categoryName}, "", "", "");
         // If a record exists use the reference we found.
         if (someCursor.moveToFirst())
            categoryID = someCursor.getString(0);
         else
         {
            // A record does not exist so we need to create one and look it
            //   up again.
            someCursor.close();
            db.execSQL("INSERT INTO Categories (name) VALUES (?)",
                       new Object[] {categoryName});

            someCursor =
               db.query("Categories", new String[]{"rowid"}, "name=?",
                        new String[]{categoryName}, "", "", "");

            // We just told SQLite to do it, so it should exist now.
            if (someCursor.moveToFirst())
            {
               // We finally found the new record and can now get it's handle.
               categoryID = someCursor.getString(0);

               // Check to see if there is an icon file for this category.
               String imageName = Item.imagePath(categoryName);

               // Report if we can't get the resource ID for this Icon.
               if (context.getResources().getIdentifier(imageName + "_icon",
                                                        "drawable",
                                                        "com.CyveVex.DesignDimensions") == 0)
                  Log.e("Load Database", "Category icon not found : " + categoryName);
            } // end of if (someCursor.moveToFirst()).
            else
            {
               // The record could not be read back, so skip to the next
               //   line.
               someCursor.close();
               continue;
            }
         }

         // The category has been found or created.  Close the cursor and
         //   continue with the rest of the line.
         someCursor.close();

         // Read the item in the next field.
         String itemName = nextField().trim();

         // If we encounter an end of line here something is wrong.
         if (mEndOfLine)
            break;

         // First get the handle of the item from the Items table.  Assume
         //   for the moment that it exists.
         String itemID;
         // Item names can be changed to point out various parts of an item.
         //   An & in front of the item name means that the client is
         //   interested in some dimension that is not predictable, the height
         //   of a growing plant for instance.  A # in front of the item name
         //   tells us that it is the weight of a material.  We must remove
         //   the prepended symbol to get the real name.
         String itemType;
         if (itemName.startsWith("#"))
         {
            itemName = itemName.substring(1);
            itemType = "Weight";
         }
         else if (itemName.startsWith("&"))
         {
            itemName = itemName.substring(1);
            itemType = "As Is";
         }
         else
            itemType = "Distance";
         // Items are unique per name and category. An existing row keeps the type stored when it
         // was first inserted.
         someCursor = db.query("Items", new String[]{"rowid"},
                               "name=? AND category=?",
                               new String[]{itemName, categoryID}, "", "", "");
         // If a record exists use the reference we found.
         if (someCursor.moveToFirst())
            itemID = someCursor.getString(0);
         else
         {
            // A record does not exist so we need to create one and look it
            //   up again.
            someCursor.close();
            // Missing images and icons are only logged and do not stop the load.
            db.execSQL("INSERT INTO Items (name, category, type) VALUES (?, ?, ?)",
                       new Object[] {itemName, categoryID, itemType});

            // As with the Categories code I am checking to make sure an icon
            //   and image exist.
            String imageName = Item.imagePath(itemName);

            // Report if we can't get the resource ID for this Image.
            if (context.getResources().getIdentifier(imageName, "drawable",
                                                     "com.CyveVex.DesignDimensions") == 0)
               Log.e("Load Database", "Item image not found : " + itemName);
            // Report if we can't get the resource ID for this Icon.
            if (context.getResources().getIdentifier(imageName + "_icon", 
                                                     "drawable",
                                                     "com.CyveVex.DesignDimensions") == 0)
               Log.e("Load Database", "Item icon not found : " + itemName);

            someCursor = db.query("Items", new String[]{"rowid"},
                                  "name=? AND category=?",
                                  new String[]{itemName, categoryID}, "", "", "");

            // We just told SQLite to do it, so it should exist now.
            if (someCursor.moveToFirst())
               // We finally found the new record and can now get it's handle.
               itemID = someCursor.getString(0);
            else
            {
               // The record could not be read back, so skip to the next
               //   line.
               someCursor.close();
               continue;
            }
         } // end of else (someCursor.moveToFirst()).

         // The item has been found or created.  Close the cursor and continue
         //   with the rest of the line.
         someCursor.close();


         // Dimension names are defined like *name in a field of a line.  The
         //   asterisk indicates that the rest of the field is the dimension
         //   name, and that the dimension fields will follow.  Blank fields
         //   are skipped.  A field starting with a parentheses holds its own
         //   dimension name inside the parentheses, and the characters to
         //   the right of the parentheses are the value, which may be
         //   converted when it is displayed.
         String dimensionName = "";
         // Letters run A, B, C within a group and restart at A for each new group.
         String dimensionLetter = "A";

         while (!mEndOfLine)
         {
            // Read the next field on this line.
            String aField = nextField().trim();
            if (aField.length() != 0)
            {
               // Set the name if we encounter a new dimension.
               if (aField.charAt(0) == '*')
               {
                  // A * field only names a new group and inserts no row. The fields after it
                  // become that group's lettered rows.
                  dimensionName = aField.substring(1);
                  dimensionLetter = "A";
                  dimensionGroup++;
                  continue;
               }
               // A field in parentheses starts its own dimension.
               else if (aField.charAt(0) == '(')
               {
                  // "(Height) 30" gives the name "Height" and the value "30", with spaces removed
                  // from the value.
                  dimensionName = "";
                  int i;
                  // Add characters until the matching parenthesis is
                  //   encountered.
                  for (i = 1; (i < aField.length()) && (aField.charAt(i) != ')');
                       i++)
                     dimensionName += aField.charAt(i);

                  // Get the rest of the field and add it to dimensionValue.
                  //   This gets any value that is supposed to follow the
                  //   parentheses.
                  String dimensionValue = "";
                  i++;
                  for (; i < aField.length(); i++)
                  {
                     // Remove any spaces in the file since they don't do
                     //   anything.
                     if (aField.charAt(i) != ' ')
                        dimensionValue += aField.charAt(i);
                  } // end of for (; i < aField.length(); i++).

                  // As Is items keep the text of the value as it is.
                  String asIsValue;
                  if (itemType == "As Is")
                  {
                     // "As Is" rows keep their text in asIsValue and leave value empty. Other rows
                     // put the text in the REAL value column.
                     asIsValue = dimensionValue;
                     dimensionValue = "";
                  }
                  else
                     asIsValue = "";

                  // Now that we have a name and a value to insert we can add
                  //   them to the database as a new group.
                  dimensionLetter = "A";
                  dimensionGroup++;
                  // SQLite's INTEGER affinity stores the string group number as an integer.
                  db.execSQL("INSERT INTO Dimensions (orderNumber, name, item, " +
                             "letter, value, asIsValue) VALUES (?, ?, ?, ?, ?, ?)",
                             new Object[] {String.valueOf(dimensionGroup),
                                dimensionName, itemID, dimensionLetter,
                                dimensionValue, asIsValue});

                  // Advance to the next letter.
                  dimensionLetter = dimensionLetter.replace(dimensionLetter.
                                                            charAt(0),
                                                            (char)
                                                            (dimensionLetter.
                                                             charAt(0) + 1));
                  // A plain field after this one joins the same group as letter B under the
                  // parenthesized name.
                  continue;
               }
               else
               {
                  // Insert the field as a dimension of the current group.
                  String dimensionValue = aField;
                  String asIsValue;
                  if (itemType == "As Is")
                  {
                     asIsValue = dimensionValue;
                     dimensionValue = "";
                  }
                  else
                     asIsValue = "";
                  // A plain field takes the current group number and name and then advances the
                  // letter.
                  db.execSQL("INSERT INTO Dimensions (orderNumber, name, item, " +
                             "letter, value, asIsValue) VALUES (?, ?, ?, ?, ?, ?)",
                             new Object[] {String.valueOf(dimensionGroup),
                                dimensionName, itemID, dimensionLetter,
                                dimensionValue, asIsValue});

                  // Advance to the next letter.
                  dimensionLetter = dimensionLetter.replace(dimensionLetter.
                                                            charAt(0),
                                                            (char)
                                                            (dimensionLetter.
                                                             charAt(0) + 1));
               }
            } // end of if (aField.length() != 0).

            // Next field on this line etc.
         } // end of while (!mEndOfLine).
      } // end of while (!mEndOfFile).

      // Every line has been read, so release the raw items resource.
      try { mTextFile.close(); } catch (IOException e) { }
      return true;
   } // end of loadItems.

   // This function is run the first time the database is opened on a
   //   particular device, so it builds the whole thing from scratch.
   @Override
   public void onCreate(SQLiteDatabase db)
   {
      // Setup the tables and indexes.
      db.execSQL("CREATE TABLE Categories (name TEXT)");
      // Rows are referenced by rowid, and nothing in the schema forbids duplicates. Only the
      // lookups in loadItems prevent them.
      db.execSQL("CREATE TABLE Items (name TEXT, category INTEGER, type TEXT)");
      db.execSQL("CREATE TABLE Dimensions (orderNumber INTEGER, name TEXT," +
                 " item INTEGER, letter TEXT, value REAL, asIsValue Text)");
      // Supports fetching an item's dimensions ordered by group, which the adapter's
      // adjacent-group reading relies on.
      db.execSQL("CREATE INDEX IDX_Dimensions_item_orderNumber ON Dimensions " +
                 "(item, orderNumber)");

      loadItems(db);
   } // end of onCreate(ItemOpenHelper).

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
   {
      // Drop the tables that already exist or it will blow up the
      //   createTable requests below.
      db.execSQL("DROP TABLE Categories");
      db.execSQL("DROP TABLE Items");
      db.execSQL("DROP TABLE Dimensions");

      // Just recreate the tables like in onCreate.
      db.execSQL("CREATE TABLE Categories (name TEXT)");
      db.execSQL("CREATE TABLE Items (name TEXT, category INTEGER, type TEXT)");
      db.execSQL("CREATE TABLE Dimensions (orderNumber INTEGER, name TEXT," +
                 " item INTEGER, letter TEXT, value REAL, asIsValue Text)");
      db.execSQL("CREATE INDEX IDX_Dimensions_item_orderNumber ON Dimensions " +
                 "(item, orderNumber)");

      // Every upgrade, from any old version, discards the stored data and reloads it from the
      // resource.
      loadItems(db);
   } // end of onUpgrade(ItemOpenHelper).
}
