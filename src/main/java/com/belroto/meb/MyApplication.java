/*
 * Starts the application: sets up paths and the app context, makes sure the Controller singleton
 * holds an initialized GlobalState, and builds the memory, image and reader library objects on the
 * main thread. The reader cache folder is created in an AsyncTask. Only after that step ends does
 * the main thread point the temp-directory option at the folder and set up the database and
 * language mode.
 */
package com.belroto.meb;

import android.app.Application;
import android.os.AsyncTask;

import java.io.File;

import org.geometerplus.fbreader.Paths;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageManager;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

import unnamed.AppConfig;
import unnamed.Controller;
import unnamed.GlobalState;
import unnamed.MemoryConfig;

public class MyApplication
  extends Application
{
  public static int startCount = 0;
  
  public void onCreate()
  {
    GlobalVariables.traceHook();
    AppConfig.initPaths(this);
    GlobalVariables.setAppContext(getApplicationContext());
    super.onCreate();
    // Loads the AsyncTask class ahead of its first use
    try {
      Class.forName("android.os.AsyncTask");
    } catch (Throwable localThrowable) {}
    Controller localController = Controller.getInstance();
    // GlobalState is created only when the singleton has none yet, but init() runs on every
    // onCreate.
    if (localController.gstate == null) {
      localController.gstate = new GlobalState(this);
    }
    localController.gstate.init();
    new MemoryConfig();
    new ZLAndroidImageManager();
    new ZLAndroidLibrary(this);
    // The path is joined by string concatenation, so storageDir must end with a separator.
    final String str = AppConfig.storageDir + "reader/cache";
    final File localFile = new File(str);
    new AsyncTask()
    {
      protected final Object doInBackground(Object... paramAnonymousVarArgs)
      {
        if (!localFile.isDirectory()) {
          localFile.mkdir();
        }
        return null;
      }
      
      protected final void onPostExecute(Object paramAnonymousObject)
      {
        Paths.TempDirectoryOption.setValue(str);
        new StringBuilder("MyApplication onCreate myConfig TempDirectoryOption ").append(Paths.TempDirectoryOption.getValue());
        GlobalVariables.debugHook();
        GlobalVariables.initDatabase(MyApplication.this);
        GlobalVariables.loadLanguageMode();
      }
    }.execute(new Object[0]);
  }
}
