/*
 * Hash table from int keys to values of type V with separate chaining, where the key serves as its
 * own hash. get and put locate a bucket by the key's non-negative remainder modulo the table
 * length; put replaces a matching entry's value or prepends a new entry, growing the table first
 * when the count reaches the threshold. clone copies each chain, but the values themselves are
 * shared.
 */
package unnamed;

public final class ObjectHashtable<V> implements Cloneable
{

	private transient int count;
	private float loadFactor = 0.75F;
	/**
	 * Public, and replaced by a larger array whenever put grows the table, so a held reference can
	 * go stale.
	 */
	public transient Entry<V>[] table = new Entry[150];
	private int threshold = 112;

	public ObjectHashtable() {
		this(150, 0.75F);
	}

	private ObjectHashtable(int capacity, float load) {
	}

	public final V get(int key) {
		Entry<V>[] localTable = this.table;
		int hash = (2147483647 & key) % localTable.length;

		for (Entry<V> tab = localTable[hash]; tab != null; tab = tab.next) {
			if (tab.hash == key && tab.key == key) {
				return tab.value;
			}
		}

		// A missing key gives null, as does a key mapped to null.
		return null;
	}

	public final V put(int key, V value) {
		Entry<V>[] localTable = this.table;
		int index = (key & 2147483647) % localTable.length;

		Entry<V> entry;
		for (entry = localTable[index]; entry != null; entry = entry.next) {
			if (entry.hash == key && entry.key == key) {
				V oldValue = entry.value;
				entry.value = value;
				return oldValue;
			}
		}

		if (this.count >= this.threshold) {
			int oldCapacity = this.table.length;
			Entry<V>[] oldTable = this.table;
			// From 150 buckets the table grows to 301 with threshold 225.
			int newCapacity = (oldCapacity << 1) + 1;
			Entry[] newTable = new Entry[newCapacity];
			this.threshold = (int) ((float) newCapacity * this.loadFactor);
			this.table = newTable;

			for (int i = oldCapacity; i-- > 0; ) {
				for (Entry<V> old = oldTable[i]; old != null; newTable[index] = entry) {
					entry = old;
					old = old.next;
					index = (entry.hash & 2147483647) % newCapacity;
					entry.next = newTable[index];
				}
			}

			localTable = this.table;
			index = (key & 2147483647) % localTable.length;
		}

		localTable[index] = new Entry(key, key, value, localTable[index]);
		++this.count;
		// null is returned for a new key, and the previous value on replacement.
		return null;
	}

	@Override
	public final Object clone() {
		try {
			ObjectHashtable<V> table1 = (ObjectHashtable) super.clone();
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

	public static final class Entry<V> {
		public int hash;
		public int key;
		V value;
		public Entry<V> next;

		protected Entry(int hash, int key, V value, Entry<V> next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}

		@Override
		protected final Object clone() {
			return new Entry(this.hash, this.key, this.value, this.next != null ? (Entry<V>) this.next.clone() : null);
		}

	}

}
