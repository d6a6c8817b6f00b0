/*
 * Models one character: stats, money, a packed item list, map position and a list of byte scripts.
 * attack and attackWithSkill feed the attacker's and the target's numbers into
 * GameUtil.computeStat and lower the target's hp in place. levelUp recomputes hp, damage and armor
 * from the level once enough experience is held. addItem and useItem share the packed id/count
 * item format, which toSaveString also writes out. runScript hands the current script to
 * PacketHandler.dispatch, and each onResult callback calls runScript again with the stored
 * opponent.
 */
package GarraRia;

import java.util.Vector;

public class Player2 implements ResponseListener {
   /**
    * status starts at 1, the STATUS_IDLE value.
    */
   public static final byte STATUS_IDLE = 1;
   public static final byte STATUS_ACTIVE = 2;
   public int frameWidth;
   /**
    * Only the value 1 makes setHp and setMaxHp cap at 9999; the default 2 leaves them uncapped.
    */
   public byte hpLimitMode;
   public byte status;
   public byte type;
   public byte level;
   public int dropChance;
   public int experience;
   public int frameHeight;
   public int kills;
   public int deaths;
   public int rank;
   public int maxWaitTime;
   public int maxIdleTime;
   public int maxDelay;
   public int defaultTimeout;
   public boolean active;
   public boolean canMove;
   public int attackBonus;
   public int defenseBonus;
   public int weaponItem;
   public int armorItem;
   public int faceIndex;
   /**
    * Each element is an Integer packing item id << 16 with the count in the low 16 bits; addItem,
    * useItem and toSaveString all rely on this layout.
    */
   public Vector items;
   public int mapX;
   public int mapY;
   public String name;
   public String note;
   public String battleImageFile;
   public String imageFile;
   public String placeName;
   public int playerId;
   public byte gender;
   /**
    * curDamage and curArmor are the values combat reads; levelUp sets them to base damage or armor
    * plus the equipped item's value.
    */
   private int curDamage;
   private int curArmor;
   private int baseArmor;
   private int damage;
   private int maxHp;
   private int hp;
   public int money;
   public int place;
   public short scriptIndex;
   public Vector scripts;
   public short imageIndex;
   public boolean inBattle;
   /**
    * Kept so onResult can rerun runScript against the same opponent.
    */
   private Player2 opponent;
   public String title;

   /**
    * Applies the same defaults as the private constructor, then overwrites id, name, place and map
    * position with the arguments.
    */
   public Player2(int id, String name, int place, int mapX, int mapY) {
      this.playerId = 0;
      this.name = "";
      this.gender = 0;
      this.type = 0;
      this.level = 1;
      this.curDamage = 10;
      this.damage = 2;
      this.kills = 0;
      this.deaths = 0;
      this.rank = 0;
      this.curArmor = 2;
      this.baseArmor = 2;
      this.attackBonus = 0;
      this.defenseBonus = 0;
      this.hp = 200;
      this.money = 1000;
      this.maxHp = 200;
      this.experience = 0;
      this.dropChance = 2;
      this.weaponItem = -1;
      this.armorItem = -1;
      this.faceIndex = -1;
      this.status = 1;
      this.place = 0;
      this.placeName = "";
      this.mapX = 5;
      this.mapY = 3;
      this.canMove = true;
      this.active = true;
      this.scripts = new Vector();
      this.scriptIndex = 0;
      this.items = new Vector();
      this.frameWidth = 16;
      this.frameHeight = 32;
      this.title = "";
      this.defaultTimeout = 60;
      this.maxIdleTime = 60;
      this.maxWaitTime = 60;
      this.maxDelay = 60;
      this.imageIndex = 0;
      this.inBattle = false;
      this.opponent = null;
      this.hpLimitMode = 2;
      this.playerId = id;
      this.name = name;
      this.place = place;
      this.mapX = mapX;
      this.mapY = mapY;
   }

   /**
    * Only the defaults: level 1, 200 of 200 hp, 1000 money, no weapon or armor (-1) and status 1.
    */
   private Player2() {
      this.playerId = 0;
      this.name = "";
      this.gender = 0;
      this.type = 0;
      this.level = 1;
      this.curDamage = 10;
      this.damage = 2;
      this.kills = 0;
      this.deaths = 0;
      this.rank = 0;
      this.curArmor = 2;
      this.baseArmor = 2;
      this.attackBonus = 0;
      this.defenseBonus = 0;
      this.hp = 200;
      this.money = 1000;
      this.maxHp = 200;
      this.experience = 0;
      this.dropChance = 2;
      this.weaponItem = -1;
      this.armorItem = -1;
      this.faceIndex = -1;
      this.status = 1;
      this.place = 0;
      this.placeName = "";
      this.mapX = 5;
      this.mapY = 3;
      this.canMove = true;
      this.active = true;
      this.scripts = new Vector();
      this.scriptIndex = 0;
      this.items = new Vector();
      this.frameWidth = 16;
      this.frameHeight = 32;
      this.title = "";
      this.defaultTimeout = 60;
      this.maxIdleTime = 60;
      this.maxWaitTime = 60;
      this.maxDelay = 60;
      this.imageIndex = 0;
      this.inBattle = false;
      this.opponent = null;
      this.hpLimitMode = 2;
   }

   /**
    * Adds amount to the count of a matching entry, or appends a new entry when none matches; an id
    * with no entry in GameHost.itemsById is ignored. Example: holding item 5 with count 3 (entry
    * 0x50003), addItem(5, 2) replaces that entry with 0x50005.
    */
   public void addItem(int itemId, int amount) {
      // An item id of -1 stands for money
      if (itemId == -1) {
         this.money += amount;
      } else if (GameHost.itemsById.get(new Integer(itemId)) != null) {
         boolean found = false;

         // Each entry packs the item id in the high 16 bits and the count in the low 16 bits
         for(int i = 0; i < this.items.size(); ++i) {
            Integer entry = (Integer)this.items.elementAt(i);
            int entryId = entry.intValue() >> 16;
            int count = entry.intValue() & 0xffff;
            // The loop does not stop at a match, so every entry with this id is updated.
            if (entryId == itemId) {
               // Removing and then inserting at i keeps the entry at the same position in the
               // list.
               this.items.removeElementAt(i);
               Integer updated = new Integer(entryId << 16 | count + amount);
               this.items.insertElementAt(updated, i);
               found = true;
            }
         }

         if (!found) {
            // A new entry keeps the low 16 bits of amount, the width of the count field.
            this.items.addElement(new Integer(itemId << 16 | amount & 0xffff));
         }

      }
   }

   /**
    * Returns -1 and leaves the target untouched when this player has no hp left; otherwise returns
    * the damage dealt.
    */
   public int attack(Player2 target) {
      if (this.hp <= 0) {
         return -1;
      } else {
         short power = 3;
         Item weapon = (Item)GameHost.itemsById.get(new Integer(this.weaponItem));
         // When the lookup finds no weapon, the attack power stays 3.
         if (weapon != null) {
            power = weapon.value;
         }

         // factor = curDamage - targetArmor/2 (at least 1), with a roll of 90..109. Defaults of
         // power 3, curDamage 10 and target armor 2 give factor 9, and a roll of 100 gives 1 +
         // 3*9*100/256 = 11.
         int dealt = GameUtil.computeStat(GameUtil.FORMULA_ATTACK, new int[]{power, this.curDamage, target.curArmor});
         // hp is written directly, bypassing setHp, and floored at 0.
         target.hp -= dealt;
         if (target.hp < 0) {
            target.hp = 0;
         }

         return dealt;
      }
   }

   /**
    * Skill damage scales with level instead of curDamage: factor = level*4 - armor/2 (at least 1),
    * result = 10 + value*factor*roll/256. Level 1 against armor 2, with skill value 20 and a roll
    * of 100, gives factor 3 and 10 + 6000/256 = 33.
    */
   public int attackWithSkill(Player2 target, Item skill) {
      int dealt = GameUtil.computeStat(GameUtil.FORMULA_SKILL, new int[]{skill.value, this.level, target.curArmor});
      target.hp -= dealt;
      if (target.hp < 0) {
         target.hp = 0;
      }

      return dealt;
   }

   /**
    * Removes amount of an item and reports success. It returns false when the item is unknown, not
    * held, or held fewer times than amount. Money (-1) always succeeds and is clamped at 0 even
    * when amount exceeds it.
    */
   public boolean useItem(int itemId, int amount) {
      if (itemId == -1) {
         this.money -= amount;
         if (this.money < 0) {
            this.money = 0;
         }

         return true;
      } else {
         Item item = (Item)GameHost.itemsById.get(new Integer(itemId));
         if (item == null) {
            return false;
         } else {
            for(int i = 0; i < this.items.size(); ++i) {
               Integer entry = (Integer)this.items.elementAt(i);
               int entryId = entry.intValue() >> 16;
               int count = entry.intValue() & 0xffff;
               if (entryId == itemId) {
                  if (count < amount) {
                     return false;
                  }

                  // Giving up the last piece of an equipped item triggers its effect
                  if ((itemId == this.weaponItem && this.weaponItem != -1 || itemId == this.armorItem && this.armorItem != -1) && count == 1) {
                     item.use(this, this);
                  }

                  this.items.removeElementAt(i);
                  int remaining = count - amount;
                  // An entry that reaches zero is dropped from the list instead of being kept with
                  // count 0.
                  if (remaining <= 0) {
                     return true;
                  }

                  Integer updated = new Integer(entryId << 16 | remaining);
                  this.items.insertElementAt(updated, i);
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Writes key=value; pairs, the form GameUtil.getFieldValue reads by finding the first key= and
    * taking the text up to the next ';'. Each plain key (damage, armor, hp) comes before the key
    * that ends with it (cur_damage, cur_armor, max_hp), so that first match lands on the plain
    * one.
    */
   public String toSaveString() {
      StringBuffer save = new StringBuffer();
      save.append("id=" + this.playerId + ";");
      save.append("title=" + this.title + ";");
      save.append("name=" + this.name + ";");
      save.append("gender=" + this.gender + ";");
      save.append("type=" + this.type + ";");
      save.append("level=" + this.level + ";");
      save.append("damage=" + this.damage + ";");
      save.append("cur_damage=" + this.curDamage + ";");
      save.append("armor=" + this.baseArmor + ";");
      save.append("cur_armor=" + this.curArmor + ";");
      save.append("hp=" + this.hp + ";");
      save.append("money=" + this.money + ";");
      save.append("max_hp=" + this.maxHp + ";");
      save.append("experience=" + this.experience + ";");
      save.append("wuqi=" + this.weaponItem + ";");
      save.append("fangju=" + this.armorItem + ";");
      save.append("status=" + this.status + ";");
      save.append("place=" + this.place + ";");
      // Refreshes placeName from the current map layer before writing it, so saving also changes
      // this field.
      this.placeName = GameHost.gameScene.mapLayer.placeName;
      save.append("placename=" + this.placeName + ";");
      save.append("mapx=" + this.mapX + ";");
      save.append("mapy=" + this.mapY + ";");
      StringBuffer itemList = new StringBuffer();

      // Items are written as their packed ints in decimal, each followed by a comma; an empty list
      // gives itemlist=;.
      for(int i = 0; i < this.items.size(); ++i) {
         itemList.append(String.valueOf(this.items.elementAt(i)) + ",");
      }

      save.append("itemlist=" + itemList.toString() + ";");
      save.append("curimg=" + this.imageIndex + ";");
      return save.toString();
   }

   /**
    * Raises the level by at most one per call, once experience reaches 50*n*n + 50*n for the next
    * level n; going from level 1 to level 2 needs 300.
    */
   public boolean levelUp() {
      if (this.experience < GameUtil.computeStat(GameUtil.FORMULA_EXPERIENCE, new int[]{this.level + 1})) {
         return false;
      } else {
         ++this.level;
         // Type 0 at level 2: hp = 90 + 47*r/256 with r in 256..286, giving 137..142; damage = 11
         // + 26/9 = 13; armor = 7 + 14/5 = 9. Types other than 0 and 1 gain the level without new
         // stats.
         if (this.type == 0) {
            this.hp = GameUtil.computeStat(GameUtil.FORMULA_HP, new int[]{45, this.level});
            this.damage = GameUtil.computeStat(GameUtil.FORMULA_DAMAGE, new int[]{11, this.level, 13, 9});
            this.baseArmor = GameUtil.computeStat(GameUtil.FORMULA_ARMOR, new int[]{7, this.level, 7, 5});
         } else if (this.type == 1) {
            this.hp = GameUtil.computeStat(GameUtil.FORMULA_HP, new int[]{35, this.level});
            this.damage = GameUtil.computeStat(GameUtil.FORMULA_DAMAGE, new int[]{3, this.level, 5, 9});
            this.baseArmor = GameUtil.computeStat(GameUtil.FORMULA_ARMOR, new int[]{5, this.level, 4, 3});
         }

         // maxHp takes the freshly computed hp, which leaves types 0 and 1 at full health.
         this.maxHp = this.hp;
         // Without equipment, curDamage and curArmor keep their old values.
         if (this.weaponItem != -1) {
            Item weapon = (Item)GameHost.itemsById.get(new Integer(this.weaponItem));
            this.curDamage = this.damage + weapon.value;
         }

         if (this.armorItem != -1) {
            Item armor = (Item)GameHost.itemsById.get(new Integer(this.armorItem));
            this.curArmor = this.baseArmor + armor.value;
         }

         return true;
      }
   }

   /**
    * Does not advance scriptIndex itself. It runs the script at the current index, or, at or past
    * the end of the list, resets the index to 0 and reports to gameScene.onResult. currentScreen
    * is cleared first in both cases.
    */
   public void runScript(Player2 opponent) {
      GameHost.gameCanvas.currentScreen = null;
      this.opponent = opponent;
      Object[] args = new Object[]{this, opponent};
      if (this.scriptIndex >= this.scripts.size()) {
         this.scriptIndex = 0;
         GameHost.gameScene.onResult(this);
      } else {
         byte[] script = (byte[])this.scripts.elementAt(this.scriptIndex);
         PacketHandler.dispatch(script, args);
      }
   }

   public int getBaseArmor() {
      return this.baseArmor;
   }

   public int getCurArmor() {
      return this.curArmor;
   }

   public int getCurDamage() {
      return this.curDamage;
   }

   public int getDamage() {
      return this.damage;
   }

   public int getHp() {
      return this.hp;
   }

   public int getMaxHp() {
      return this.maxHp;
   }

   /**
    * Each response continues the script run against the opponent stored by the last runScript
    * call.
    */
   public void onResult(Object result) {
      this.runScript(this.opponent);
   }

   /**
    * Result codes are ignored.
    */
   public void onResultCode(int code) {
   }

   /**
    * Caps only from above at 255, so negative values are stored as given; the three setters below
    * follow the same rule.
    */
   public void setBaseArmor(int value) {
      if (value > 255) {
         this.baseArmor = 255;
      } else {
         this.baseArmor = value;
      }

   }

   public void setCurArmor(int value) {
      if (value > 255) {
         this.curArmor = 255;
      } else {
         this.curArmor = value;
      }

   }

   public void setCurDamage(int value) {
      if (value > 255) {
         this.curDamage = 255;
      } else {
         this.curDamage = value;
      }

   }

   public void setDamage(int value) {
      if (value > 255) {
         this.damage = 255;
      } else {
         this.damage = value;
      }

   }

   /**
    * Caps at 9999 only when hpLimitMode is 1; under the default 2 any value is stored.
    */
   public void setHp(int value) {
      if (this.hpLimitMode == 1) {
         if (value > 9999) {
            this.hp = 9999;
         } else {
            this.hp = value;
         }
      } else {
         this.hp = value;
      }

   }

   /**
    * Follows the same hpLimitMode rule as setHp.
    */
   public void setMaxHp(int value) {
      if (this.hpLimitMode == 1) {
         if (value > 9999) {
            this.maxHp = 9999;
         } else {
            this.maxHp = value;
         }
      } else {
         this.maxHp = value;
      }

   }
}
