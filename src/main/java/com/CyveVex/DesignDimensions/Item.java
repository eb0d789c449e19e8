package com.CyveVex.DesignDimensions;

public class Item {
   /**
    * Lower-cases the name, turns spaces into underscores and drops ( ) - and commas, so "Coffee
    * Table (Round)" gives "coffee_table_round". Other characters pass through unchanged, and an
    * empty name gives "".
    */
   static String imagePath(String pName) {
      // Return the path of the image for the specified item.
      String originalPath = pName.toLowerCase();
      String path = "";

      // Resource names cannot hold these characters, so spaces are changed
      //   to underscores and parentheses, dashes and commas are taken out.
      for (int i = 0; i < originalPath.length(); i++)
      {
         if (originalPath.charAt(i) == ' ')
            path += '_';
         else if ((originalPath.charAt(i) != '(') &&
                  (originalPath.charAt(i) != ')') &&
                  (originalPath.charAt(i) != '-') &&
                  (originalPath.charAt(i) != ','))
            path += originalPath.charAt(i);
      }

      return path;
   } // end of imagePath.

   /**
    * Weights and metric lengths are truncated toward zero to two decimals with (int)(x * 100) /
    * 100.0 rather than rounded, so 2.999 shows as 2.99. Imperial lengths are rounded to the
    * nearest 1/32 inch. Any item type other than "Weight" is treated as a length in inches.
    */
   static String convertUnits(double pValue, boolean pMetric, String pItemType)
   {
      // Convert the values in the database from inches and pounds per cubic
      //   foot to metric units as required.  Also round off and format the
      //   converted number so that when it is displayed it looks
      //   professional.
      String result = "";

      if (pItemType.equalsIgnoreCase("Weight"))
      {
         if (pMetric)
         {
            // 16.0 approximates kilograms per cubic metre for one pound per cubic foot, so 2.5 pcf
            // shows "40.0 kg/m3".
            pValue = pValue * 16.0;
            int rounder = (int) (pValue * 100);
            result += String.valueOf(rounder / 100.0) + " kg/m3";
         }
         else
         {
            int rounder = (int) (pValue * 100);
            result += String.valueOf(rounder / 100.0) + " pcf";
         }
      } // end of if (pItemType.equalsIgnoreCase("Weight")).
      else
      {
         if (pMetric)
         {
            // Inches to metres. 50000 in is 1270 m, shown as "1.27 km", and 10 in is 0.254 m,
            // shown as "25.4 cm".
            pValue = pValue * 0.0254;
            if (pValue > 1000)
            {
               int rounder = (int) (pValue / 10);
               result += String.valueOf(rounder / 100.0) + " km";
            }
            else if (pValue < 1)
            {
               int rounder = (int)(pValue * 10000);
               result += String.valueOf(rounder / 100.0) + " cm";
            }
            else
            {
               int rounder = (int)(pValue * 100);
               result += String.valueOf(rounder / 100.0) + " m";
            }
         }
         else
         {
            // Round to the nearest thirty-second first, so 6.99 in carries to 7".
            pValue = Math.round(pValue * 32) / 32.0;
            // Feet come from the whole-inch part only, and the inches left over carry on below.
            // 30.5 in gives "2'", leaving 6.5 in.
            if (pValue >= 12)
            {
               int footValue = ((int) pValue) / 12;
               result += String.valueOf(footValue);
               result += "'";
               pValue -= 12 * footValue;
            }

            // Anything under half a thirty-second of an inch counts as zero, so 24 in shows only
            // "2'" and 0 shows "".
            if (pValue > 0.5/32)
            {
               if (result.length() > 0)
                  result += "-";
               if (pValue - (int)pValue > 0)
               {
                  // pValue has a fractional part.  Handle it.
                  if ((int)pValue > 0)
                     // pValue has an integer part.  Display it.
                     result += String.valueOf((int)pValue);

                  // If you take pValue minus its integer portion you get the
                  //   fractional part.  Convert that to a count of thirty
                  //   seconds of an inch, rounded to the nearest one.
                  pValue = pValue - (int)pValue;
                  int sliceCount = 0;

                  double sliceSize = 1/32.0;
                  // Counts the midpoints at or below the fraction, which rounds it to the nearest
                  // 1/32. A fraction of 0.5 passes 16 midpoints, so 30.5 in ends as "2'-6 1/2\"".
                  for (double i = sliceSize/2.0; i < 1.0; i += sliceSize)
                  {
                     if (pValue < i)
                        break;
                     sliceCount++;
                  }

                  // Don't display zero thirty-seconds of an inch.
                  if (sliceCount != 0)
                  {
                     result += " ";
                     // Reduces the count to its lowest power-of-two denominator, so 12
                     // thirty-seconds shows "3/8" and 24 shows "3/4".
                     if (sliceCount == 16)
                        result += "1/2";
                     else if ((sliceCount % 8) == 0)
                        result += String.valueOf(sliceCount/8) + "/4";
                     else if ((sliceCount % 4) == 0)
                        result += String.valueOf(sliceCount/4) + "/8";
                     else if ((sliceCount % 2) == 0)
                        result += String.valueOf(sliceCount/2) + "/16";
                     else
                        result += String.valueOf(sliceCount) + "/32";
                  }
               } // end of if (pValue - (int)pValue > 0).
               else
               {
                  result += String.valueOf((int)pValue);
               }
               result += "\"";
            } // end of if (pValue > 0.5/32).
         } // end of else (pMetric).
      } // end of else (pItemType.equalsIgnoreCase("Weight")).

      return result;
   } // end of convertUnits.
}
