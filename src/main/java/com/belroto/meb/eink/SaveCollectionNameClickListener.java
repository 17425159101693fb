/*
 * Dialog button handler that saves a collection name. With a non-empty name it inserts a new
 * collection in "New" mode or renames in any other mode, then reloads the activity's lists.
 * Afterwards it resets the list adapter and shows the seek bar only when there is more than one
 * page.
 */
package com.belroto.meb.eink;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

class SaveCollectionNameClickListener implements DialogInterface.OnClickListener {

	private EditText nameInput;
	private String mode;
	private EinkViewMyCollectionActivity mActivity;

	SaveCollectionNameClickListener(EinkViewMyCollectionActivity activity, String mode, EditText nameInput) {
		this.mActivity = activity;
		this.mode = mode;
		this.nameInput = nameInput;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Spaces are not trimmed here, so a name of only spaces passes this test.
		if(!"".equals(nameInput.getText().toString())){
			if("New".equals(mode)){
				EinkViewMyCollectionActivity.insertCollection(nameInput.getText().toString());
				mActivity.loadCollections();
			}else{
				mActivity.renameCollection(nameInput.getText().toString());
				mActivity.loadCollections();
			}
		}
		mActivity.listView.setAdapter(mActivity.adapter2);
		if(mActivity.paginated){
			mActivity.seekBar.setVisibility(View.VISIBLE);
		}
		else{
			mActivity.seekBar.setVisibility(View.INVISIBLE);
		}
	}

}
