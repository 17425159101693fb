/*
 * Handles a pick in the language list: position 0 selects language mode 0 and any other position
 * selects mode 1. Each branch refreshes the settings menu and, if the signed-in user has a users
 * row, stores the mode there. It then sets the global language mode and picks a sort order from
 * the effective mode and the current view mode. The language dialog is closed at the end.
 */
package com.belroto.meb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;

final class LanguageItemClickListener implements AdapterView.OnItemClickListener{

	private SettingActivity activity;

	LanguageItemClickListener(SettingActivity activity) 
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> paramAdapterView, View view, int position, long id) 
	{
		SQLiteDatabase sqLiteDB;
		// Only position 0 maps to mode 0; every other index falls to the else branch and mode 1.
		if(position==0)
		{
			
			activity.setupMenu();
			if(!GlobalVariables.isMebUser)
				activity.mainAdapter.notifyDataSetChanged();
			else
				activity.guestAdapter.notifyDataSetChanged();
			activity.mainAdapter.notifyDataSetChanged();
			sqLiteDB = GlobalVariables.dbHelper.getReadableDatabase();
			// The query only tests whether a row exists for this user name. With no row nothing is
			// written, but the global mode is still set below.
			Cursor result = sqLiteDB.rawQuery("SELECT * FROM users WHERE user_name = ?",new String [] { GlobalVariables.userProfile.getUserName() });
			if(result.moveToFirst()) 
			{
				activity.LogD("SettingActivity", "rows = " + result.getCount());
				// The cursor and read handle are closed before a writable handle is opened for the
				// update.
				result.close();
				sqLiteDB.close();
				sqLiteDB = GlobalVariables.dbHelper.getWritableDatabase();
				String sql = "UPDATE users SET language_mode = \"0\" WHERE user_name = ?;";			
				sqLiteDB.execSQL(sql, new Object[] { GlobalVariables.userProfile.getUserName() });
				sqLiteDB.close();
			}					
			
			// The cursor is still open here only when moveToFirst found no row.
			if(!result.isClosed())
			{
				result.close();
				sqLiteDB.close();
			}
			GlobalVariables.setLanguageMode(0);
			// The effective mode, not the raw value just set, chooses between the Thai and English
			// sort arrays, and getViewMode indexes the chosen array.
			if (GlobalVariables.getEffectiveLanguageMode() == 0)
				activity.sortOrder = SettingActivity.sortOptionsThai[GlobalVariables.getViewMode()];
			else
				activity.sortOrder = SettingActivity.sortOptionsEnglish[GlobalVariables.getViewMode()];

			activity.updateUserInfo();
			
		}
		else{
			activity.setupMenu();
			if(!GlobalVariables.isMebUser)
				activity.mainAdapter.notifyDataSetChanged();
			else
				activity.guestAdapter.notifyDataSetChanged();
			sqLiteDB = GlobalVariables.dbHelper.getReadableDatabase();
			Cursor result = sqLiteDB.rawQuery("SELECT * FROM users WHERE user_name = ?",
					new String[] { GlobalVariables.userProfile.getUserName() });
			if(result.moveToFirst()) {
				activity.LogD("SettingActivity", "rows = " + result.getCount());
				result.close();
				sqLiteDB.close();
				sqLiteDB = GlobalVariables.dbHelper.getWritableDatabase();
				String sql = "UPDATE users SET language_mode = \"1\" WHERE user_name = ?;";			
				sqLiteDB.execSQL(sql, new Object[] { GlobalVariables.userProfile.getUserName() });
				sqLiteDB.close();
			}	
			if(!result.isClosed()) {
				result.close();
				sqLiteDB.close();
			}
			GlobalVariables.setLanguageMode(1);
			if (GlobalVariables.getEffectiveLanguageMode() == 0)
				activity.sortOrder = SettingActivity.sortOptionsThai[GlobalVariables.getViewMode()];
			else
				activity.sortOrder = SettingActivity.sortOptionsEnglish[GlobalVariables.getViewMode()];

			activity.updateUserInfo();
		}
		
		// Runs after either branch, once the user info has been refreshed.
		activity.languageDialog.dismiss();
		
	}
	

}
