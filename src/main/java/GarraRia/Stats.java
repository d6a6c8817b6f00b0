/*
 * A plain holder of five integer fields, all zero on construction.
 */
package GarraRia;

public class Stats
{
   public int count;
   public int amount;
   public int bonus;
   public int slot;
   public int rate;

   public Stats()
   {
      this.count = 0;
      this.amount = 0;
      this.bonus = 0;
      this.rate = 0;
      this.slot = 0;
   }

}
