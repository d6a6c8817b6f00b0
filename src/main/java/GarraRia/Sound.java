/*
 * Two static tables map Integer keys to Item values; getEntry and getItem look one up by int,
 * returning null when the key is absent.
 */
package GarraRia;

import java.util.Hashtable;

public class Sound {
	public static Hashtable entries;
	public static Hashtable items;

	static {
		items = new Hashtable();
		entries = new Hashtable();
	}

	public static Item getEntry(int i) {
		return (Item) entries.get(new Integer(i));
	}

	public static Item getItem(int i) {
		return (Item) items.get(new Integer(i));
	}
}
