/*
 * Checks Item's static unit conversion and image path helpers against fixed inputs and the strings
 * they are expected to return.
 */
package com.CyveVex.DesignDimensions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest
{
   @Test
   public void weightsInPcfAndKgPerCubicMetreAreTruncated()
   {
      assertEquals("2.99 pcf", Item.convertUnits(2.999, false, "Weight"));
      // 2.999 is expected to lose its last digit rather than round up to 3.00.
      assertEquals("40.0 kg/m3", Item.convertUnits(2.5, true, "Weight"));
   } // end of weightsInPcfAndKgPerCubicMetreAreTruncated.

   @Test
   public void metricLengthsInKmMAndCm()
   {
      // Inputs are inches times 2.54: 50000 in is 127000 cm, shown as 1.27 km; 100 in is 254 cm,
      // shown as 2.54 m; 10 in stays as 25.4 cm.
      assertEquals("1.27 km", Item.convertUnits(50000, true, "Distance"));
      assertEquals("2.54 m", Item.convertUnits(100, true, "Distance"));
      assertEquals("25.4 cm", Item.convertUnits(10, true, "Distance"));
   } // end of metricLengthsInKmMAndCm.

   @Test
   public void imperialLengthsInFeetInchesAndReducedFractions()
   {
      assertEquals("2'-6 1/2\"", Item.convertUnits(30.5, false, "Distance"));
      // 30.5 in is 2 feet and 6.5 inches, while 3.75 in, under a foot, shows no feet part.
      assertEquals("3 3/4\"", Item.convertUnits(3.75, false, "Distance"));
      assertEquals("3 3/8\"", Item.convertUnits(3.375, false, "Distance"));
      // 0.3125 is 20/64, which reduces to 5/16.
      assertEquals("5 5/16\"", Item.convertUnits(5.3125, false, "Distance"));
      assertEquals("1 1/32\"", Item.convertUnits(1.03125, false, "Distance"));
      // Under 1/64 inch shows nothing.
      assertEquals("", Item.convertUnits(0.01, false, "Distance"));
   } // end of imperialLengthsInFeetInchesAndReducedFractions.

   @Test
   public void imagePathDropsPunctuationAndUnderscoresSpaces()
   {
      // Comma, hyphen and parentheses are removed, which joins Three and Seat, letters are
      // lowercased and spaces become underscores.
      assertEquals("sofa_threeseat_round", Item.imagePath("Sofa, Three-Seat (Round)"));
   } // end of imagePathDropsPunctuationAndUnderscoresSpaces.
}
