/*
 * Holds one parse item's reader, from/to pair, impl and location; toString prints "[start + size]"
 * when bounded, else the single position, with an empty name when impl is null.
 */
package unnamed;

public final class ParseItem
{

	public ByteReader reader;
	public int from;
	public int to;
	public RemoteInput.RemoteInputImpl impl;
	public int position;
	public int start;
	public int size;
	public boolean bounded;

	@Override
	public final String toString() {
		String name = "";

		if (this.impl != null) {
			name = this.impl.getClass().getName();
		}

		return this.bounded ? String.format("(%d %d R)/%s @ [%d + %d]", this.from, this.to, name, this.start, this.size) : String.format("(%d %d R)/%s @ %d", this.from, this.to, name, this.position);
	}

}
