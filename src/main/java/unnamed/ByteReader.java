/*
 * Cursor over a byte array that reads big-endian unsigned integers and ASCII decimals, skips
 * whitespace and searches for byte patterns; position is the shared cursor that each read
 * advances, and limit bounds reading.
 */
package unnamed;

public final class ByteReader
{

	public byte[] buffer;
	public int position;
	public int limit;

	public ByteReader() {
	}

	public ByteReader(byte[] buffer) {
		this.buffer = buffer;
		position = 0;
		limit = this.buffer.length;
	}

	/**
	 * Reads length bytes (1 to 4) as a big-endian unsigned value and advances position past them;
	 * bytes 0x01 0x02 with length 2 give 258. A length of 0, or one reaching past limit, throws
	 * before anything is read.
	 */
	public final int readUnsigned(int length) {
		if (length == 0 || position + length > limit) {
			throw new ParserException("Out of range");
		}
		int value = buffer[position++] & 255;
		if (length != 1) {
			value = value << 8 | buffer[position++] & 255;
			if (length != 2) {
				value = value << 8 | buffer[position++] & 255;
				if (length != 3) {
					value = value << 8 | buffer[position++] & 255;
					if (length != 4) {
						throw new ParserException("Invalid bytes length");
					}
				}
			}
		}
		return value;
	}

	// Searches backwards from the end index for the given bytes, going back at most
	// the given number of positions; leaves the position at the match or at the search stop.
	public final int lastIndexOf(int index, byte[] bytes, int validation) {
		position = index - bytes.length;
		if (position >= 0) {
			// validation now holds the lowest start tried; with index 10, a 3-byte pattern and a
			// limit of 4, starts 7 down to 3 are checked.
			validation = position - validation;
			if (validation < 0) {
				validation = 0;
			}

			while (position >= validation) {
				boolean ok = true;

				for (int i = 0; i < bytes.length; ++i) {
					if (buffer[position + i] != bytes[i]) {
						ok = false;
						break;
					}
				}

				if (ok) {
					return position;
				}

				--position;
			}

			position = validation;
		} else {
			position = 0;
		}

		return -1;
	}

	public final void skipWhitespace() {
		while (position < limit) {
			byte currentByte = buffer[position];
			// Treats space, tab, line feed, carriage return and NUL as whitespace.
			if (currentByte != 32 && currentByte != 9 && currentByte != 10 && currentByte != 13 && currentByte != 0) {
				break;
			}

			++position;
		}

	}

	public final boolean matchesAt(int position, byte[] bytes) {
		int lastIndex = position + bytes.length;
		if (lastIndex <= limit) {
			int index = 0;
			for (int i = position; i < lastIndex; ++index)
			{
				if (buffer[i] != bytes[index])
				{
					return false;
				}
				++i;
			}
			return true;
		}
		return false;
	}

	public final boolean matchesHere(byte[] bytes) {
		return matchesAt(position, bytes);
	}

	/**
	 * Skips whitespace, then accumulates digits until a non-digit or limit; for "  42x" it returns
	 * 42 and leaves position on the x. At least one digit is required.
	 */
	public final int readDecimal() {
		int value = 0;

		skipWhitespace();
		int startPos = position;

		while (position < limit) {
			switch (buffer[position]) {
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				value = value * 10 + (buffer[position] - 48);
				++position;
				break;
			default:
				if (startPos == position) {
					throw new ParserException("Expected number, but got #" + Integer.toHexString(buffer[position]));
				}
				return value;
			}
		}

		if (startPos == position) {
			throw new ParserException("Expected number, but got end of data");
		}

		return value;
	}

}
