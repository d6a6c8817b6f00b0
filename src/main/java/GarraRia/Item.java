/*
 * Describes one inventory item and applies it to a character. use checks the target's level, then
 * the gender and job nibbles of usableMask, then acts by type: armor and weapons toggle equipped
 * or unequipped, healing items restore HP capped at the maximum. It returns a message, or null
 * when nothing applies.
 */
package GarraRia;

public class Item {
    /**
     * use compares type with these codes exactly, so magic items or any combined value fall to the
     * default branch and return null.
     */
    public final static byte TYPE_ARMOR = 0x01; // 防具
    public final static byte TYPE_WEAPON = 0x02; // 武器
    public final static byte TYPE_HEAL = 0x04; // 恢复道具
    public final static byte TYPE_MAGIC = 0x08; // 魔法
    public final static byte TYPE_SPECIAL = 0x10; // 特殊道具

    public byte requiredLevel;// 使用等级 （使用时需要的等级）
    public short value;// 装备时加的属性值，恢复道具时回复的HP
    public short price;
    public byte type;
    public byte subId;
    public String name;
    public String description;
    /**
     * 0x0F in either nibble accepts anyone; the default 0x00 passes only a target whose gender and
     * type are both 0.
     */
    public byte usableMask = 0x00; // 0xf0 为性别，0x0f为职业

    public Item() {
        requiredLevel = 0;
        value = 0;
        price = 0;
        type = 0;
        subId = 0;
        name = "";
        description = "";
    }

    public String use(Player2 target, Player2 user) {
        if (target == null)
            return null;
        String result = null;
        if (target.level < requiredLevel)
            return "等级不够";
        // Same key as getKey: weapon with subId 3 gives 0x0203 = 515; the equip slots store this
        // key.
        int itemKey = (type << 8) + subId;
        int gender = ((usableMask >> 4) & 0x0F);
        int job = (usableMask & 0x0F);
        if (gender != target.gender && gender != 0x0F)
            return "无法用于此性别";
        if (job != target.type && job != 0x0F)
            return "无法用于此职业";
        switch (this.type) {
            case TYPE_ARMOR: {
                // Using the equipped item again unequips it; because stats are recomputed from the
                // base, equipping a different item replaces the old bonus rather than stacking.
                if (target.armorItem == itemKey) {
                    target.armorItem = -1;
                    target.setCurArmor(target.getBaseArmor());
                    result = name + "卸载成功";
                } else {
                    target.armorItem = itemKey;
                    target.setCurArmor(target.getBaseArmor() + value);
                    result = name + "装备成功";
                }
                break;
            }
            case TYPE_WEAPON: { // 武器
                if (target.weaponItem == itemKey) {
                    target.weaponItem = -1;
                    target.setCurDamage(target.getDamage());
                    result = name + "卸载成功";
                } else {
                    target.weaponItem = itemKey;
                    target.setCurDamage(target.getDamage() + value);
                    result = name + "装备成功";
                }
                break;
            }
            case TYPE_HEAL: {
                // Example: HP 90, value 30, max 100 gives 100.
                if (target.getHp() + value >= target.getMaxHp()) {
                    target.setHp(target.getMaxHp());
                } else {
                    target.setHp(target.getHp() + value);
                }
                result = "回复HP" + value;
                break;
            }
            case TYPE_SPECIAL: {
                result = "特殊道具，无法使用";
                break;
            }
            default:
                break;
        }
        return result;
    }

    public int getKey() {
        return (type << 8) + subId;
    }
}
