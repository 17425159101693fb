/*
 * Background task that works on the small/ and large/ folders under AppConfig.storeThumbnailDir.
 * For each one, it first has the activity rename the thumbnail files, then calls
 * GlobalVariables.deleteOldFiles, passing 3000 for small and 1000 for large. A path that is not a
 * directory is skipped.
 */
package com.belroto.meb;

import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat21;

import java.io.File;

import unnamed.AppConfig;

final class RenameStoreThumbnailsTask
  extends AsyncTask
{
  private MainTabViewActivity activity;

  RenameStoreThumbnailsTask(MainTabViewActivity paramMainTabViewActivity)
  {
    activity = paramMainTabViewActivity;
  }
  
  protected final Object doInBackground(Object... paramVarArgs)
  {
    File localFile = new File(AppConfig.storeThumbnailDir + "small/");
    if (localFile.isDirectory())
    {
      activity.renameThumbnailFiles(localFile);
      GlobalVariables.deleteOldFiles(localFile, 3000);
    }
    localFile = new File(AppConfig.storeThumbnailDir + "large/");
    if (localFile.isDirectory())
    {
      activity.renameThumbnailFiles(localFile);
      GlobalVariables.deleteOldFiles(localFile, 1000);
    }
    return null;
  }
  
  protected final void onPostExecute(Object paramObject)
  {
    // Runs on the main thread after both folders have been handled.
    ActivityCompat21.a.f("6.84_renamestorethumbnailfile");
  }
}
