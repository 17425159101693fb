/*
 * Turns the application grid forward one page when its button is clicked.
 */
package com.belroto.meb.eink;

import android.view.View;

class NextPageClickListener implements View.OnClickListener {

	private EinkGetApplication activity;
	
	NextPageClickListener(EinkGetApplication activity){
		
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.turnPage(true);
	}

}
