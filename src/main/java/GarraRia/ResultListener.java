/*
 * Callback through which an ItemList reports an integer result.
 */
package GarraRia;

public interface ResultListener
{
   void onResult(ItemList caller, int result);
}
