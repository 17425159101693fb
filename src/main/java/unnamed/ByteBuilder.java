/*
 * Growable byte buffer usable as an OutputStream: appendByte and both write methods store bytes at
 * the end of a backing array and grow it when needed, while toByteArray and toString read back the
 * first count bytes.
 */
package unnamed;

import java.io.OutputStream;

public final class ByteBuilder extends OutputStream
{

	private int count;
	private byte[] buffer;

	public ByteBuilder() {
		this(128);
	}

	public ByteBuilder(int size) {
		this.buffer = new byte[size <= 0 ? 128 : size];
	}

	public final ByteBuilder appendByte(int value) {
		int newCount = this.count + 1;
		// Growth doubles the capacity or, if more is needed, uses the required size; a full
		// 128-byte buffer grows to 256.
		if (newCount > this.buffer.length) {
			byte[] array = new byte[Math.max(this.buffer.length << 1, newCount)];
			System.arraycopy(this.buffer, 0, array, 0, this.count);
			this.buffer = array;
		}
		this.buffer[this.count] = (byte) value;
		this.count = newCount;
		return this;
	}

	/**
	 * Only the count is cleared, so the existing array is reused.
	 */
	public final void reset() {
		this.count = 0;
	}

	public final byte[] toByteArray() {
		byte[] array = new byte[this.count];
		System.arraycopy(this.buffer, 0, array, 0, this.count);
		return array;
	}

	@Override
	public final String toString() {
		return new String(this.buffer, 0, this.count);
	}

	@Override
	public final void write(int i) {
		this.appendByte((byte) i);
	}

	@Override
	public final void write(byte[] array, int offset, int size) {
		if (offset >= 0 && offset <= array.length && size >= 0 && offset + size <= array.length && offset + size >= 0) {
			if (size != 0) {
				int count = this.count + size;
				if (count > this.buffer.length) {
					byte[] array2 = new byte[Math.max(this.buffer.length << 1, count)];
					System.arraycopy(this.buffer, 0, array2, 0, this.count);
					this.buffer = array2;
				}
				System.arraycopy(array, offset, this.buffer, this.count, size);
				this.count = count;
			}
		}
	}

}
