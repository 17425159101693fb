/*
 * Turns the application grid back one page when its button is clicked.
 */
package com.belroto.meb.eink;

import android.view.View;

class PrevPageClickListener implements View.OnClickListener {

	private EinkGetApplication activity;
	
	PrevPageClickListener(EinkGetApplication activity){
		
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.turnPage(false);
	}

}
