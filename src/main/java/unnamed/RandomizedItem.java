/*
 * A Book2 subclass carrying parallel id and name arrays, which shuffle reorders at random while
 * keeping each id paired with its name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public final class RandomizedItem extends Book2 {
    public Integer[] ids;
    public String[] names;
	
	public RandomizedItem(Integer[] ids, String[] names) {
        super(-3);
		this.ids = ids;
		this.names = names;
	}

    // shuffles ids and names together, keeping each pair aligned
    public final void shuffle() {
        ArrayList<Integer> intArray = new ArrayList<Integer>(Arrays.asList(this.ids));
        ArrayList<String> strArray = new ArrayList<String>(Arrays.asList(this.names));
        Random r = new Random();
        Integer[] newIds = new Integer[this.ids.length];
        String[] newNames = new String[this.names.length];
        int i = 0;
        while (i < this.ids.length) {
            // Draws from the shrinking pools, so each original pair is placed once; names must be
            // at least as long as ids.
            int randomIndex = r.nextInt(intArray.size());
            newIds[i] = intArray.get(randomIndex);
            newNames[i] = strArray.get(randomIndex);
            intArray.remove(newIds[i]);
            strArray.remove(randomIndex);
            i++;
        }
        this.ids = newIds;
        this.names = newNames;
    }
}
