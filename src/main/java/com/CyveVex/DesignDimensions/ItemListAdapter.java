package com.CyveVex.DesignDimensions;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Serves one row per dimension group, plus an image row at position 0 when includeImage is set.
 * The cursor columns are read as 0 name, 1 orderNumber, 2 letter, 3 value and 4 asIsValue.
 */
public class ItemListAdapter implements ListAdapter
{
   // Data members set by the caller.
   public long itemID;
   public String itemName;
   public Cursor cursor;
   /**
    * Each entry is the cursor position of the first row of one group. Rows of a group must be
    * adjacent and share column 1, because getView reads forward until that value changes.
    */
   public int[] offsets;
   public boolean metric;
   public boolean includeImage;
   public String itemType;
   // Options passed to the decodeResource method.
   BitmapFactory.Options bitmapOptions;

   @Override
   public int getCount()
   {
      // There are two cases:
      //   1. This is the Main item with an image, description, etc., in which
      //      case the number of views this adapter controls is the same as the
      //      number of dimensions plus 1 for the image.
      //
      //   2. This is an item page without an image, in which case the number
      //      of views this adapter manages is the same as the number of
      //      dimensions.
      if (includeImage)
         return offsets.length + 1;
      else
         return offsets.length;
   } // end of getCount(ItemListAdapter)

   @Override
   public Object getItem(int pIndex) { return null; }

   @Override
   public long getItemId(int pIndex) { return pIndex; }

   @Override
   public int getItemViewType(int pIndex)
   {
      // 1 is the image row and 0 a dimension row. Values must stay below getViewTypeCount, which
      // is 2.
      int result = 0;

      // There are two  types of views this adapter manipulates.  One is for
      //   the item image, and one is for dimensions.
      if (includeImage && (pIndex == 0))
         result = 1;
      return result;
   }

   @Override
   public View getView(int pIndex, View pConvertedView, ViewGroup pContainer)
   {
      LinearLayout result;

      if ((pIndex != 0) || !includeImage)
      {
         // This is a dimension view.
         int theOffset = 1;
         if (!includeImage)
            theOffset = 0;
         // With an image row, list position 1 maps to offsets[0].
         cursor.moveToPosition(offsets[pIndex - theOffset]);

         // Since each dimension item consists of a linear layout we need to
         //   use LayoutInflater to place the pieces in it.
         LayoutInflater layoutInflater = (LayoutInflater) pContainer.
                                         getContext()
                                         .getSystemService(Context.
                                                           LAYOUT_INFLATER_SERVICE);

         // If a view already exists it is reused, but if it doesn't exist a
         //   View is created from the XML defined in item_dimension.xml.
         //   The special LayoutInflater class is used for such purposes.
         //   Note that it returns an abstract class that in this case is a
         //   linear layout.
         if (pConvertedView != null) result = (LinearLayout) pConvertedView;
         else result = (LinearLayout) layoutInflater.inflate(R.layout.item_dimension,
                                                             pContainer, false);

         // Only add dimension names that exist in the database.  After all, we
         //   have to use As Is since some dimensions are not predictable.  For
         //   instance a plant can have any height.
         if (cursor.getString(0).length() == 0)
         {
            // 0 height hides the dummy dimension Text View.
            ((TextView) result.findViewById(R.id.dimension_name)).
               setHeight(0);
            // Force the text in the name to blank so it is invisible.
            ((TextView) result.findViewById(R.id.dimension_name)).setText("");
         }
         else
         {
            // Name exists use it, and lift the 0 height a reused view may carry.
            ((TextView) result.findViewById(R.id.dimension_name)).setMaxLines(Integer.MAX_VALUE);
            ((TextView) result.findViewById(R.id.dimension_name)).setText(cursor.
                                                     getString(0));
         }

         // All of the records in the database associated with this dimension
         //   will have the same order number, so we can use one field to
         //   search for all the ones we need.  Each line of the dimension is
         //   put as its own view into the LinearLayout we just inflated.
         LinearLayout dimensionsLayout = (LinearLayout) result.
            findViewById(R.id.dimensions);

         // Clear any lines left from a reused view.
         dimensionsLayout.removeAllViews();
         // Lines are appended in cursor order, so letters appear in the order the rows were
         // stored.
         int lineNumber = 0;
         // Remember this value for comparison with the next record.
         int orderNumber = cursor.getInt(1);
         int currentOrderNumber = orderNumber;

         // Loop through each record that has the same order number which means
         //   that it is in the same dimension group.  Load the associated
         //   dimensions into the layout.  Each line shows the letter and the
         //   value or As Is Value.
         while (currentOrderNumber == orderNumber)
         {
            // Inflate a line for this dimension.
            TextView dimensionView = (TextView) layoutInflater.
               inflate(R.layout.dimension_line, dimensionsLayout, false);
            // "As Is" items show the stored text in column 4 unconverted. Every other type
            // converts the number in column 3.
            if (itemType.equalsIgnoreCase("As Is"))
               dimensionView.setText(cursor.getString(2) + " : " +
                                     cursor.getString(4));
            else
               dimensionView.setText(cursor.getString(2) + " : " + 
                                     Item.convertUnits(cursor.getDouble(3), metric, itemType));
            dimensionsLayout.addView(dimensionView, lineNumber++);

            // Try to move to the next row in the cursor.  If it exists, get
            //   it's dimension order number in case it is in the group we are
            //   dealing with.
            if (cursor.moveToNext())
               currentOrderNumber = cursor.getInt(1);
            else
               // We ran off the end of the cursor, so get out of here.
               break;
         }
      } // end of if ((pIndex != 0) || !includeImage).
      else
      {
         // The list recycles views only within the same view type, so a reused view here is always
         // an item_image layout.
         if (pConvertedView != null) result = (LinearLayout) pConvertedView;
         else {
            // The image item is a linear layout as well, so use
            //   LayoutInflater to create it.
            LayoutInflater layoutInflater = (LayoutInflater) pContainer.
                                            getContext()
                                            .getSystemService(Context.
                                                              LAYOUT_INFLATER_SERVICE);
            result = (LinearLayout) layoutInflater.inflate(R.layout.item_image,
                                                               pContainer, false);
         }

         // Put the item name centered at the top just like a title.
         ((TextView) result.findViewById(R.id.name)).setText(itemName);

         // Now load the image associated with the item into the view below
         //   the name.
         ImageView itemImage;

         // Uses the same naming rule that loadItems checks against. An identifier of 0 means no
         // drawable has that name.
         int imageID = pContainer.getResources().getIdentifier(Item.imagePath(itemName),
                                           "drawable",
                                           "com.CyveVex.DesignDimensions");
         itemImage = (ImageView) result.findViewById(R.id.image);
         if (imageID != 0)
         {
            // If the image was found set it.  The BitmapFactory options are
            //   reused between calls.
            if (bitmapOptions == null)
            {
               bitmapOptions = new BitmapFactory.Options();
               bitmapOptions.outHeight = 90;
               bitmapOptions.inScaled = true;
            }
            itemImage.setImageBitmap(BitmapFactory.
                                     decodeResource(pContainer.getResources(), imageID, 
                                                    bitmapOptions));
         }
         else
            // No image so set the image view to none.
            itemImage.setImageResource(0);
      } // end of else ((pIndex != 0) || !includeImage)

      return result;
   } // end of getView(ItemListAdapter, pIndex, pConvertedView, pContainer)

   // The functions below this are ListAdapter methods that don't require
   //   modification.
   @Override
   public int getViewTypeCount() { return 2; }

   /**
    * The ids are the positions themselves, as returned by getItemId.
    */
   @Override
   public boolean hasStableIds() { return true; }

   @Override
   public boolean isEmpty() { return false; }

   /**
    * Changes are never reported to observers, so the list only redraws from what these fields hold
    * when it asks again.
    */
   @Override
   public void registerDataSetObserver(DataSetObserver pObserver) { }

   @Override
   public void unregisterDataSetObserver(DataSetObserver pObserver) { }

   @Override
   public boolean areAllItemsEnabled() { return true; }

   /**
    * Only the upper bound is checked, against the same count getCount returns.
    */
   @Override
   public boolean isEnabled(int pIndex)
   {
      // Every index within the range of views this adapter manages is
      //   enabled.
      if (includeImage)
         return (pIndex < (offsets.length + 1));
      else
         return (pIndex < offsets.length);
   }
} // end of ItemListAdapter
