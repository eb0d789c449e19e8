package com.CyveVex.DesignDimensions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Settings
{
   /**
    * Opens a new helper on each call. A setting that has no row returns "".
    */
   static String value(String pName, Context pContext)
   {
      // Get a reference to the settings database.  We will use this to get
      //   the value of the requested setting.
      SettingsOpenHelper settingsHelper = new SettingsOpenHelper(pContext);
      SQLiteDatabase settingsDatabase = settingsHelper.getReadableDatabase();

      // Only the value is interesting in the record we are looking for.  Look
      //   up the setting, and return the value.
      Cursor settingLookup = settingsDatabase.query("Settings",
                                                    new String[]{"value"},
                                                    "name=?",
                                                    new String[]{pName},
                                                    "", "", "");
      String result = "";
      if (settingLookup.moveToFirst())
         result = settingLookup.getString(0);
      settingLookup.close();
      settingsHelper.close();
      return result;
   } // end of value.

   /**
    * Updates existing rows only, so an unknown name changes nothing and still returns true.
    */
   static boolean setValue(String pName, String pValue, Context pContext)
   {
      // Get a reference to the settings database.  We will use this to set the
      //   value of the requested setting.
      SettingsOpenHelper settingsHelper = new SettingsOpenHelper(pContext);
      SQLiteDatabase settingsDatabase = settingsHelper.getReadableDatabase();

      // In this database each setting has it's own row, so all we have to do
      //   is replace the value in the row with the name provided in this
      //   function.
      ContentValues value = new ContentValues();
      value.put("value", pValue);
      // Every row with this name gets the new value.
      settingsDatabase.update("Settings", value, "name=?", new String[]{pName});
      settingsHelper.close();
      return true;
   } // end of setValue.
}
