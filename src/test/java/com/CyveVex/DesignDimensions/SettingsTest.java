/*
 * Checks Settings on the application context: a name it does not know reads as an empty string
 * both before and after setValue, while metric reads false without having been set.
 */
package com.CyveVex.DesignDimensions;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
   @Test
   public void anUnknownNameReadsEmptyAndIsNeverStored()
   {
      Context context = RuntimeEnvironment.getApplication();
      assertEquals("", Settings.value("colour", context));
      Settings.setValue("colour", "blue", context);
      assertEquals("", Settings.value("colour", context));
      assertEquals("false", Settings.value("metric", context));
   } // end of anUnknownNameReadsEmptyAndIsNeverStored.
}
