/*
 * Deletes the app's cached image folders on a background thread. On the UI thread it then clears
 * the image loader's memory and disk caches and calls the settings activity's
 * dismissLoadingDialog, so it pairs with a loading dialog shown before execute.
 */
package com.belroto.meb;

import android.os.AsyncTask;

import java.io.File;

import unnamed.AppConfig;

final class ClearImageCacheTask extends AsyncTask{

	private SettingActivity activity;

	ClearImageCacheTask(SettingActivity activity) 
	{
		super();
		this.activity = activity;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) 
	{
		
    	// Each folder is removed only when its path names an existing directory. A missing path or
    	// a plain file is skipped, not treated as an error.
    	File file = new File(AppConfig.storeThumbnailDir);
    	if (file.isDirectory()){
			GlobalVariables.deleteDirectoryRecursive(file);
    	}
    	
    	file = new File(AppConfig.bannerAdDir);
    	if (file.isDirectory()){
			GlobalVariables.deleteDirectoryRecursive(file);
    	}
    	
    	file = new File(AppConfig.publisherThumbnailDir);
    	if (file.isDirectory()){
			GlobalVariables.deleteDirectoryRecursive(file);
    	}
    	
    	file = new File(AppConfig.getThumbnailDir());
    	if (file.isDirectory()){
			GlobalVariables.deleteDirectoryRecursive(file);
    	}
    	
    	file = new File(AppConfig.storeAppThemeDir);
    	if (file.isDirectory()){
			GlobalVariables.deleteDirectoryRecursive(file);
    	}
    	
		// Runs after all five deletion checks, still off the UI thread.
		GlobalVariables.incrementUpdateCount();
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) 
	{
		// The loader keeps its own caches apart from the folders deleted above, so both are
		// cleared here on the UI thread.
		com.nostra13.universalimageloader.core.ImageLoader imageLoader = GlobalVariables.createImageLoader(activity); imageLoader.clearMemoryCache(); imageLoader.clearDiskCache();
		activity.dismissLoadingDialog();	
		GlobalVariables.logError();
	}
	

}
