package com.belroto.meb;

/**
 * Answer of a two-button alert: OK or Cancel.
 */
public interface AlertDialogListener {

	void onOKSelect();

	void onCancelSelect();
}
