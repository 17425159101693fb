/*
 * Dialog click handler that saves the text of a given EditText as a collection name through a
 * ViewMyCollectionActivity, then reloads its list. The name passed in picks the action: "New"
 * inserts a collection, and any other value renames the collection whose id the activity holds in
 * collectionId.
 */
package com.belroto.meb;

import android.content.DialogInterface;
import android.widget.EditText;

class SaveCollectionListener implements DialogInterface.OnClickListener {

  private ViewMyCollectionActivity activity;
  private String name;
  private EditText editText;

  SaveCollectionListener( ViewMyCollectionActivity activity, String name, EditText editText ) {
    this.activity = activity;
    this.name = name;
    this.editText = editText;
  }

  @Override
  public void onClick( DialogInterface dialog, int which ) {
    // Only a completely empty field skips the save here; a name made of spaces counts as text.
    if( !"".equals( editText.getText().toString() ) ) {
      if( "New".equals( name ) ) {
          ViewMyCollectionActivity.insertCollection( editText.getText().toString() );
          activity.loadCollections();
      } else {
          activity.renameCollection(  editText.getText().toString() );
        activity.loadCollections();
      }
    }
    // This runs whether or not anything was saved, so the list is rebuilt from the current
    // collections list either way.
    activity.listView.setAdapter(activity.adapter);
  }

  
}
