package com.CyveVex.DesignDimensions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. Shows the loading views while LoadDatabase builds the Items database, and LoadDatabase
 * then starts DisplayMain with request code 1.
 */
public class DesignDimensions extends Activity
{
   @Override
   protected void onCreate(Bundle pSavedInstanceState)
   {
      super.onCreate(pSavedInstanceState);
      setContentView(R.layout.loading);
      new LoadDatabase().execute(this);
   } // end of onCreate.

   @Override
   protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
   {
      // Leaving the main display closes the app.
      if (pRequestCode == 1)
         finish();
   } // end of onActivityResult.
}
