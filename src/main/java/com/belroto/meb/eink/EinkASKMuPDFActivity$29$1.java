package com.belroto.meb.eink;

final class EinkASKMuPDFActivity$29$1  implements Runnable {
	private EinkASKMuPDFActivity$29 owner;

	EinkASKMuPDFActivity$29$1(EinkASKMuPDFActivity$29 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// A dialog cancelled before the 200 ms delay ran is never shown.
		if (!owner.progressDialog.wasCancelled)
			owner.progressDialog.show();
	}
}
