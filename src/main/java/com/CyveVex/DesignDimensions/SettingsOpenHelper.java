package com.CyveVex.DesignDimensions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsOpenHelper extends SQLiteOpenHelper
{
   SettingsOpenHelper(Context pContext)
   {
      // onUpgrade does nothing, so raising this version leaves the existing table and values
      // untouched.
      super(pContext, "Settings", null, 1);
   }

   @Override
   public void onCreate(SQLiteDatabase db)
   {
      // Setup the settings table.  It may be prudent to store all of the
      //   information in strings or numbers.
      db.execSQL("CREATE TABLE Settings (name TEXT, value TEXT)");
      // Seeded rows are required because setValue only updates and never inserts. Values are
      // stored as the text "false".
      db.execSQL("INSERT INTO Settings (name, value) VALUES ('metric', 'false')");
      db.execSQL("INSERT INTO Settings (name, value) VALUES ('metric_message_viewed', 'false')");
   } // end of onCreate(SettingsOpenHelper).

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
   { }
}
