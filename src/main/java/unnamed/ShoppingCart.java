/*
 * Keeps the user's cart as a list of Book2 entries plus a last-update time, and round-trips both
 * through JSON under book_in_cart and last_update_timestamp. Each mutating method sets lastUpdate
 * to the current time. addBook refuses duplicates: under the NIP vendor code it compares article
 * codes; otherwise it compares book ids for single purchases and subscription package ids for
 * subscription purchases.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShoppingCart {
	public ArrayList<Book2> items;
	public Date lastUpdate;
	
	
	public ShoppingCart() {
		this.items = new ArrayList<Book2>();
		this.lastUpdate = Calendar.getInstance().getTime();
	}
	
	/**
	 * A parse failure leaves the cart empty with time 0, putting lastUpdate at the epoch; an entry
	 * that Book2.fromJson rejects is skipped while the rest still load.
	 */
	public  ShoppingCart(final String cartJson) {		
		GlobalVariables.logDebug();
		JSONArray bookInCart = null;
		long time=0;
		try{
			JSONObject cartobj = new JSONObject(cartJson);
			bookInCart = cartobj.getJSONArray("book_in_cart");  			
 			time= cartobj.optLong("last_update_timestamp", 0);
		}catch (Exception e){
			GlobalVariables.logError();
			e.printStackTrace();
		}

		this.items = new ArrayList<Book2>();
		if (bookInCart != null) {						
			new StringBuilder("ShoppingCart create from json ").append(bookInCart.length());
			GlobalVariables.logInfo();
			for (int i = 0; i < bookInCart.length(); i++) {			
				JSONObject bjson;
				try {
					bjson = (JSONObject)bookInCart.get(i);
					Book2 book = Book2.fromJson(bjson);
					
					this.items.add(book);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}			
		} else {
			GlobalVariables.logWarning();
		}
		this.lastUpdate = new Date(time);
		
		new StringBuilder("ShoppingCart create from json ").append(this.items.size()).append(" ").append(this.lastUpdate);
		GlobalVariables.logDebug();
	}
	
	public void clearCart() {
		this.items.clear();
		this.lastUpdate = Calendar.getInstance().getTime();
	}
	
	
	public void removeById(String id) {
		// Walks backward so a removal does not shift entries still to be checked; every entry with
		// the id is removed, and with a non-empty cart a non-numeric id throws
		// NumberFormatException.
		for (int i = this.items.size() - 1; i >= 0; i-- ) {
			if (this.items.get(i).bookId == Integer.parseInt(id)) {
				this.items.remove(i);
			}
		}
		this.lastUpdate = Calendar.getInstance().getTime();
	}
	
	public boolean addBook(Book2 book) {
	    boolean added = false;
		if ("NIP".equals(AppConfig.vendorCode)) {
			Boolean exists = false;
			new StringBuilder("addBookByArticleCode '").append(book.articleCode).append("'");
			GlobalVariables.logVerbose();
			// Under NIP, a book without an article code is neither added nor timestamped, and the
			// method returns false.
			if (book.articleCode!=null && !book.articleCode.equals("") && !book.articleCode.equals(null)) {
				for (int i = 0; i < this.items.size(); i++ ) {
					if (this.items.get(i).articleCode.equals(book.articleCode)) {
						 exists = true;
					}
				}
				
				if (!exists)
					this.items.add(book);
				
				this.lastUpdate = Calendar.getInstance().getTime();	
				
				added = !exists;
				
			}
						
		} else {
			Boolean exists = false;
			// Single copies and subscription purchases are deduplicated separately, so the same
			// book id can sit in the cart once as each.
			if (!book.buyAsSubs) {
				for (int i = 0; i < this.items.size(); i++ ) {
					if (!this.items.get(i).buyAsSubs && this.items.get(i).bookId == book.bookId) {
						exists = true;
					}
				}
				
					
				if (!exists)
					this.items.add(book);
			}
			else {
				for (int i = 0; i < this.items.size(); i++ ) {
					if (this.items.get(i).buyAsSubs && this.items.get(i).subsPackageId == book.subsPackageId) {
						exists = true;
					}
				}
							
				if (!exists)
					this.items.add(book);
			}
			
			this.lastUpdate = Calendar.getInstance().getTime();	
			
			added = !exists;
		}
		
		return added;
	}
	
	/**
	 * After a shelf sync, drops the single copies the user now owns; subscriptions stay.
	 */
	public void reload() {
		for (int i = this.items.size() - 1; i >= 0; i--) {
			Book2 book = this.items.get(i);
			if (!book.buyAsSubs && (GlobalVariables.isBookPending(book.bookId) || GlobalVariables.isBookConfirmed(book.bookId))) {
				this.items.remove(i);
			}
		}
		this.lastUpdate = Calendar.getInstance().getTime();
	}

	/**
	 * Serializes each item with Book2.toJson in list order; the timestamp is written in
	 * milliseconds, matching what the JSON constructor reads back.
	 */
	public String toJson() {
		JSONArray adapter = new JSONArray();
    	 for (int i = 0; i < this.items.size(); i++ ) {
    	   	adapter.put(items.get(i).toJson());
    	 }
    	 
    	 JSONObject carjson = new JSONObject();
    	 try {
			carjson.put("book_in_cart", adapter);			
			carjson.put("last_update_timestamp", this.lastUpdate.getTime());
		}catch (JSONException e) {
			e.printStackTrace();
		}
    	 return carjson.toString();
	}
}
