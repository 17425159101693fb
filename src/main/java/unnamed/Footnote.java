/*
 * Holds one footnote's id and its detail text, which appendDetail grows by joining each new piece
 * after a blank line.
 */
package unnamed;

public final class Footnote {

	String id;
	String detail;
	
	public final void appendDetail(String detail) {
		if (this.detail == null) {
			this.detail = detail;
		} else {
			this.detail += "\n\n" + detail;
		}
	}
	
	
	@Override
	public final String toString() {
		String result = "footnote id: '" + id + "'\n";
		result += "detail: '" + detail + "'";
		return result;
	}
}
