package unnamed;

/**
 * One shelf collection (a row of table collections).
 */
public class CollectionItem {

    public int collectionId;
    public String collectionName;
}
