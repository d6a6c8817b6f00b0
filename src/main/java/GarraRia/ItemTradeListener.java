/*
 * Declares one callback that receives the Item a trade concerns.
 */
package GarraRia;

public interface ItemTradeListener {
    public abstract void onItemTrade(Item targetItem);
}
