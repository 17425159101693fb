/*
 * Hash table from int keys to int values with separate chaining. put finds the bucket by the key's
 * non-negative remainder modulo the table length, then replaces a matching entry or prepends a new
 * one, rehashing when the count reaches the threshold. clone copies every chain, so the copy
 * shares no entries.
 */
package unnamed;

public final class IntHashtable implements Cloneable
{

	private transient int count;
	private float loadFactor = 0.75F;
	private transient Entry[] table = new Entry[150];
	private int threshold = 112;

	public IntHashtable() {
		this(150, 0.75F);
	}

	private IntHashtable(int capacity, float load) {
	}

	public final int put(int key, int value) {
		Entry[] localTable = this.table;
		int hashcode = key;
		int index = (hashcode & 2147483647) % localTable.length;

		Entry entry;
		for (entry = localTable[index]; entry != null; entry = entry.next) {
			if (entry.hash == hashcode && entry.key == key) {
				hashcode = entry.value;
				entry.value = value;
				return hashcode;
			}
		}

		// On reaching 112 entries the table grows to 2×150+1 = 301 buckets with threshold 225, and
		// every entry is relinked into its new bucket before the new key's index is recomputed.
		if (this.count >= this.threshold) {
			int oldCapacity = this.table.length;
			Entry[] oldTable = this.table;
			int newCapacity = (oldCapacity << 1) + 1;
			Entry[] newTable = new Entry[newCapacity];
			this.threshold = (int) ((float) newCapacity * this.loadFactor);
			this.table = newTable;

			for (int i = oldCapacity; i-- > 0; ) {
				for (Entry old = oldTable[i]; old != null; newTable[index] = entry) {
					entry = old;
					old = old.next;
					index = (entry.hash & 2147483647) % newCapacity;
					entry.next = newTable[index];
				}
			}

			localTable = this.table;
			index = (hashcode & 2147483647) % localTable.length;
		}

		localTable[index] = new Entry(hashcode, key, value, localTable[index]);
		++this.count;
		// Zero is returned for a new key, so it cannot be told apart from replacing a stored zero.
		return 0;
	}

	@Override
	public final Object clone() {
		try {
			IntHashtable table1 = (IntHashtable) super.clone();
			table1.table = new Entry[this.table.length];
			for (int i = this.table.length; i-- > 0; ) {
				table1.table[i] = this.table[i] != null ? (Entry) this.table[i].clone() : null;
			}
			return table1;
		}
		catch (CloneNotSupportedException syntax) {
			throw new InternalError();
		}
	}

	static final class Entry {
		int hash;
		int key;
		int value;
		Entry next;

		protected Entry(int hash, int key, int value, Entry next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}

		@Override
		protected final Object clone() {
			return new Entry(this.hash, this.key, this.value, this.next != null ? (Entry) this.next.clone() : null);
		}

	}

}
