/*
 * Background task that walks a list of top-level files. For each directory except three excluded
 * ones, it passes every file returned by GlobalVariables.listAllFiles to
 * StructMeb.convertMediaFile. When the work ends, onPostExecute on the main thread calls
 * ActivityCompat21.a.f with a fixed tag string.
 */
package com.belroto.meb;

import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat21;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.StructMeb;

final class RenameMediaFilesTask
  extends AsyncTask
{
  private ArrayList files;
  private File skipDir1;
  private File skipDir2;
  private File skipDir3;

  RenameMediaFilesTask(MainTabViewActivity paramMainTabViewActivity, ArrayList paramArrayList, File paramFile1, File paramFile2, File paramFile3)
  {
    files = paramArrayList;
    skipDir1 = paramFile1;
    skipDir2 = paramFile2;
    skipDir3 = paramFile3;
  }
  
  protected final Object doInBackground(Object... paramVarArgs)
  {
    // A null or empty list returns at once, and onPostExecute still runs afterwards.
    if ((files == null) || (files.isEmpty())) {
      GlobalVariables.traceHook();
      return null;
    }
    Iterator localIterator = files.iterator();
    while (localIterator.hasNext())
    {
      File localFile = (File)localIterator.next();
      // Message is built but only passed to the empty trace hook
      new StringBuilder("checkRenameMediaFile: ").append(localFile.getAbsolutePath());
      GlobalVariables.traceHook();
      // The exclusion compares absolute path strings, so all three skip directories must be
      // non-null whenever an entry is a directory. For example, with entries /sd/a (a directory),
      // /sd/b.txt and skipDir1's path, only /sd/a is scanned.
      if ((localFile.isDirectory()) && (!localFile.getAbsolutePath().equals(skipDir1.getAbsolutePath())) && (!localFile.getAbsolutePath().equals(skipDir2.getAbsolutePath())) && (!localFile.getAbsolutePath().equals(skipDir3.getAbsolutePath())))
      {
        Iterator mediaIterator = new ArrayList(GlobalVariables.listAllFiles(localFile).values()).iterator();
        while (mediaIterator.hasNext())
        {
          File mediaFile = (File)mediaIterator.next();
          new StringBuilder("checkRenameMediaFile media file: ").append(mediaFile.getAbsolutePath());
          GlobalVariables.debugHook();
          StructMeb.convertMediaFile(mediaFile);
        }
      }
    }
    return null;
  }
  
  protected final void onPostExecute(Object paramObject)
  {
    ActivityCompat21.a.f("6.84_renamemediafile");
  }
}
