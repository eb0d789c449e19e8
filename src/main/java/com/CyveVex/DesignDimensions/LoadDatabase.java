package com.CyveVex.DesignDimensions;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LoadDatabase extends AsyncTask<Activity, Integer, Long>
{
   Activity activity;

   @Override
   protected void onPreExecute() {
   }

   @Override
   protected Long doInBackground(Activity... pActivity) {
      // Only the first activity passed is used, and onPostExecute relies on it being set.
      activity = pActivity[0];
      try
      {
         ItemOpenHelper itemDatabase = new ItemOpenHelper(activity);
         // Toast.makeText needs a Looper on the calling thread, and this runs on a background
         // thread, which a later start may reuse with its Looper already prepared.
         if (Looper.myLooper() == null)
            Looper.prepare();
         // Opening the database runs the create or upgrade if needed.
         SQLiteDatabase database = itemDatabase.getReadableDatabase();
         // Only opening matters: that runs onCreate or onUpgrade before the main display starts.
         database.close();
      } catch (RuntimeException exception)
      {
         Toast.makeText(activity,
                        "Error Loading Database : " + exception.getMessage(),
                        Toast.LENGTH_SHORT).show();
         // 0 tells onPostExecute not to start the main display.
         return 0L;
      }
      return 1L;
   }

   @Override
   protected void onPostExecute(Long result) {
      TextView loadingView = (TextView) activity.findViewById(R.id.loading_text);
      loadingView.setVisibility(View.INVISIBLE);
      ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progress_bar);
      progressBar.setVisibility(View.INVISIBLE);
      if (result == 0L)
         return;

      Runnable completeLoadTask =
         new Runnable()
         {
            @Override
            public void run()
            {
               Intent intent = new Intent();
               // Request code 1 identifies this launch to onActivityResult.
               intent.setClassName(activity,
                                   "com.CyveVex.DesignDimensions.DisplayMain");
               activity.startActivityForResult(intent, 1);
            }
         };
      // Start the main display after a two second delay.
      ScheduledExecutorService poolExecutor =
         Executors.newScheduledThreadPool(1);
      // The task runs on the executor's own thread, not the UI thread.
      poolExecutor.schedule(completeLoadTask, 2, TimeUnit.SECONDS);
      // The scheduled task still runs, and the thread ends after it.
      poolExecutor.shutdown();
   }
}
