/*
 * Loads game resources and keeps save data in MIDP record stores. Item tables, maps, entity lists
 * and raw bytes are read from classpath resources, where multi-byte numbers are little-endian, and
 * strings are looked up in an in-memory table. Saves are key=value text in record 1 of a store,
 * and the flag table is kept in record 2. The static flagData array is shared by loadGame, which
 * clears or replaces it, by setFlag and isFlagSet, which create it when it is null, and by
 * saveGame, which writes it back.
 */
package GarraRia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/************************************************************
 * 游戏内的各种调用信息，如：地图
 ************************************************************/
public class ResourceManager {
	// 字符串常量
	public final static String creditsText =
			"<#C10023>[制 作 人 员 名 单]</#C10023>\n" +
			"<#6D9130>项目经理:</#6D9130>\n" +
			"陈一\n" +
			"<#6D9130>策划:</#6D9130>\n" +
			"林二\n" +
			"<#6D9130>程序:</#6D9130>\n" +
			"周三、吴四、郑五\n" +
			"<#6D9130>美术:</#6D9130>\n" +
			"黄六、何七、许八";
	public final static String strategyGuide =
			"          <#C10023>[简 明 功 略]</#C10023>\n" +
			"<#6D9130>1.千帆镇</#6D9130>\n" +
			"首先和警备队长说话，得到一把剑，建议立即装备上，没有武器不可能打败任何妖怪！　　和商店里的老人对话，得知老人的货物丢失了，商店因此无法开门，只好去寻找货物。在一个桶里找到了货物，交还给老人，商店开门了。可以购买最初的武器防具和草药，魔法威力和等级有关，低等级的魔法如果主角等级够高也会有很大的威力。向下走可以到千帆镇的港口。（建议先去港口，有分支剧情）向右走就出城到后山。\n" +
			"<#6D9130>2.港口</#6D9130>\n" +
			"  来到港口，发现这里的木桶摆放奇怪。\n" +
			"  和两个站在一起的人对话，得知魔晶石的相关情报，此时需要解答一个迷题：“１和３在一起，２和６在一起，９和谁在一起？”观察木桶，发现桶分九堆，每堆各有１到９个，１个和３个，２个和６个，最后是９个和５个。显然答案是５。调查５个桶中间的那个，得到魔晶石。\n" +
			"  再和两个人对话，加入“魔晶石猎人团”，以后在有的场景可以得到魔晶石的情报。利用魔晶石可以制作强力武器。\n" +
			"<#6D9130>3.后山</#6D9130>\n" +
			"  和离入口最近的人说话，得知魔晶石的消息，总共有５块石头藏在地图里。当然找不到也不影响后面的剧情。\n" +
			"  向右一直走可以到无尽溪谷。\n" +
			"<#6D9130>4.无尽溪谷</#6D9130>\n" +
			"  这里的怪物比较强，准备了足够的草药，练练级再来。路上有路牌指明方向，但是有的路牌是怪物伪装的，调查后会触发战斗。\n" +
			"  从右下脚走出去到那基平原。\n" +
			"<#6D9130>5.那基平原</#6D9130>\n" +
			"  希德和他的女儿在地图右上角，他们可以将魔晶石打造成强力装备。\n" +
			"  地图中间的商人有不错的装备出售。\n" +
			"  向上走到圣山。\n" +
			"  向下走去沙漠，在沙漠可以搜集魔晶石。\n" +
			"\n" +
			"<#6D9130>6.沙漠</#6D9130>\n" +
			"  沙漠分为地表和地下两块，沙丘上的洞就是出入的通道。\n" +
			"<#6D9130>7.圣山</#6D9130>\n" +
			"  最终ＢＯＳＳ在山顶左侧，但是不要急于触发剧情。\n" +
			"  先和山腰上的人对话，得知山顶雕像身后藏有魔晶石。\n" +
			"  找到足够的魔晶石，整理好足够的药品，可以和ＢＯＳＳ对话触发剧情了。\n" +
			"<#6D9130>8.迷宫</#6D9130>\n" +
			"  ＢＯＳＳ把主角传送到迷宫，这里是出不去的。只能一路杀到ＢＯＳＳ面前，战胜后游戏结束。\n" +
			"  ＢＯＳＳ实力很强，建议在周围练练级，搜集足够的药品后在去打最终ＢＯＳＳ。";
	public final static String controlsHelp =
			"<#C10023>[操 作 方 法]</#C10023>\n" +
			"<#6D9130>方向键</#6D9130>：控制人物行走，移动光标。\n" +
			"<#6D9130>左软键：</#6D9130>确定\n" +
			"<#6D9130>右软键：</#6D9130>取消\n" +
			"<#C10023>[友 情 提 示]</#C10023>\n" +
			"出城战斗前一定要记得装备武器和防具！\n" +
			"按返回键退出";
	// 新游戏的初始存档数据
	private final static String DEFAULT_SAVE = "0;userid=1;gender=0;firstname=菲利克;lastname=;type=0;hp=91;max_hp=91;damage=12;cur_damage=12;armor=8;cur_armor=8;title=见习剑士;level=1;money=1000;experience=0;wuqi=-1;fangju=-1;status=1;place=1;mapx=4;mapy=9;normalitemlist=;skillitemlist=;curimg=0;";
	/**
	 * Flag table shared by the flag and save methods. Index 0 is a leading byte that is never
	 * read. From index 1 it holds 2-byte little-endian entries: the low 15 bits are the flag id,
	 * and bit 15 set means the flag is cleared.
	 */
	private static byte[] flagData = null;

	/** 删除存档以外的RecordStore；参数为false时也保留游戏状态。 */
	public static void clearSaveStores(boolean savesOnly) {
		// A RecordStoreException from any listing or delete ends the whole loop, so stores after
		// the failing one are kept.
		try {
			String[] stores = RecordStore.listRecordStores();
			// 系统中没有RecordStore，直接返回。
			if (stores == null) {
				return;
			}
			for (int i = 0; i < stores.length; i++) {
				// 为true时，只保留存档的RecordStore。
				if (savesOnly) {
					// Names must match exactly and are case-sensitive; every other store,
					// including "gamestatus" in this branch, is deleted.
					if (!stores[i].equals("save1") &&
							!stores[i].equals("save2") &&
							!stores[i].equals("save3") &&
							!stores[i].equals("save4")) {
						RecordStore.deleteRecordStore(stores[i]);
					}
				} else { // 为false时，保留游戏状态和存档的RecordStore。
					if (!stores[i].equals("gamestatus") &&
							!stores[i].equals("save1") &&
							!stores[i].equals("save2") &&
							!stores[i].equals("save3") &&
							!stores[i].equals("save4")) {
						RecordStore.deleteRecordStore(stores[i]);
					}
				}
			}
		} catch (RecordStoreException e) {
			// 不做处理
		}
	}

	/** 删除所有RecordStore */
	public static void clearAllStores() {
		// 删除所有RecordStore, 包括游戏状态和所有存档。
		try {
			String[] stores =RecordStore.listRecordStores();
			// 系统中没有RecordStore，直接返回。
			if (stores == null) {
				return;
			}
			// Deletes in list order; the first failure stops the loop and leaves the rest in
			// place.
			for (int i = 0; i < stores.length; i++) {
				RecordStore.deleteRecordStore(stores[i]);//删除指定的RecordStore。
			}
		} catch(RecordStoreException e) {
			// 不做处理
		}
	}

	/** 读入图片文件。*/
	public static Image loadImage(String fileName) {
		Image img = null;
		try {
			img = Image.createImage(fileName);
		} catch (IOException e) {}
		// Returns null when createImage throws IOException, so callers must expect null for a
		// missing or unreadable image.
		return img;
	}

	/** 读入道具信息。 */
	public static void loadItemInfo(Hashtable items) {
		if (items == null)
			return;
		try {
			// The resource path is absolute; a null stream returns early and leaves the table
			// unchanged.
			InputStream in = Runtime.getRuntime().getClass().getResourceAsStream("/res/iteminfo.dat");
			if (in == null)
				return;
			// 前两个字节不使用
			in.read(); in.read();
			// Record count as a 16-bit little-endian value; for example, bytes 03 01 give 3 + 256
			// = 259.
			int count = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
			while (count > 0) {
				Item item = new Item();
				item.requiredLevel = (byte)(in.read() & 0xFF);
				item.usableMask = (byte)(in.read() & 0xFF);
				// The (short) cast turns values from 32768 to 65535 into negative numbers.
				item.price = (short)((in.read() & 0xFF) + ((in.read() & 0xFF) << 8));
				item.value = (short)((in.read() & 0xFF) + ((in.read() & 0xFF) << 8));
				item.type = (byte)(in.read() & 0xFF);
				item.subId = (byte)(in.read() & 0xFF);
				int len = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
				// A non-positive text length skips to the next record header without storing an
				// item.
				if (len <= 0)
					continue;
				byte[] bt = new byte[len];
				in.read(bt);
				// 第一行是名称，其余是说明
				String text = new String(bt, "UTF-8");
				// Text with no newline makes indexOf return -1, so substring throws; the outer
				// catch then ends loading and keeps the items already stored.
				item.name = text.substring(0, text.indexOf('\n'));
				// The description is set only if text follows the newline, so "Sword\n" leaves it
				// unset.
				if (text.indexOf('\n') < text.length() - 1) {
					item.description = text.substring(text.indexOf('\n') + 1, text.length());
				}
				// The key packs type into the high byte and subId into the low byte. For example,
				// type 2 and subId 5 give 517.
				items.put(new Integer((item.type << 8) + item.subId), item);
				count--;
			}
			in.close();
		} catch (Exception e) {}
	}

	/** 读入地图 */
	public static void loadMap(TileMap map, String fileName) {
		InputStream in = null;
		int r = 0; // 行
		int c = 0; // 列
		int size = 0;
		if (map == null || fileName == null)
			return;
		// A missing resource gives a null stream, whose first read throws; the catch returns with
		// the map unchanged.
		try {
			in = Runtime.getRuntime().getClass().getResourceAsStream(fileName);
            // 前两个16位值不使用
            in.read(); in.read();
            in.read(); in.read();
            // The header holds two unused 16-bit values, the frame count, then a length-prefixed
            // UTF-8 place name and description of up to 255 bytes each.
            map.frameCount = (in.read() & 0xFF);
			int len = in.read() & 0xFF;
			byte[] bt = new byte[len];
			in.read(bt, 0, len);
			map.placeName = new String(bt, "UTF-8");
            len = in.read() & 0xFF;
            bt = new byte[len];
            in.read(bt, 0, len);
            map.description = new String(bt, "UTF-8");
            map.mapCols = in.read() & 0xFF;
			map.mapRows = in.read() & 0xFF;
			size = map.mapRows * map.mapCols;
			// Tiles are indexed [row][column], with rows taken from mapRows.
			map.mapData = new short[map.mapRows][map.mapCols];
            map.focusCol = in.read() & 0xFF;
            map.focusRow = in.read() & 0xFF;
			// 读入地图数据
			while (size > 0) {
				// Fills the tiles row by row, one byte each; with 3 columns and 2 rows, the cell
				// after [1][2] wraps r to 2 and the loop breaks.
				map.mapData[r][c] = (short)(in.read() & 0xFF);
				// 变换坐标
				c++;
				if (c >= map.mapCols) {
					c = 0;
					r++;
					if (r >= map.mapRows)
						break;
				}
				size--;
			}
            // 读取特殊格式设置
            size = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
            int key = 0;
            int val = 0;
            // Each override is a 16-bit key and a 1-byte value; the table is not cleared first,
            // and put replaces any value already stored under the same key.
            while (size > 0) {
                key = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
                val = in.read() & 0xFF;
                map.cellOverrides.put(new Integer(key), new Integer(val));
                size--;
            }
            // 读取属性
            size = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
            // Attribute keys are a single byte, unlike the 16-bit override keys.
            while (size > 0) {
                key = (in.read() & 0xFF);
                val = in.read() & 0xFF;
                map.tileAttributes.put(new Integer(key), new Integer(val));
                size--;
            }
            in.close();
            in = null;
		} catch (Exception e) {}
	}
	
	/** 读入文件字节. */
	public static byte[] readResourceBytes(String path, boolean fromStore) {
		InputStream in = null;
		// An empty path returns an empty array without looking up any resource.
		if (path.length() == 0)
			return new byte[0];
		byte[] btBuffer = null;
		try {
			in = Runtime.getRuntime().getClass().getResourceAsStream("/res/" + path);
			// The path gets a "/res/" prefix. If the resource is missing, the stream is null and
			// the read throws, so the method returns null.
			int len = 0;
			// 无法得到尺寸
			int ch = 0;
			// The file size is not known ahead, so bytes go into a 20000-byte buffer. A larger
			// resource throws ArrayIndexOutOfBoundsException, which is caught and gives null.
			// Otherwise only the bytes read are copied into an array of exact length.
			btBuffer = new byte[20000];
			while ((ch = in.read()) != -1) {
				btBuffer[len] = (byte)ch;
				len++;
			}
			in.close();
			byte[] returnBuffer = new byte[len];
			System.arraycopy(btBuffer, 0, returnBuffer, 0, len);
			btBuffer = null;
			return returnBuffer;
		} catch (Exception e) {
			btBuffer = null;
		}
		return btBuffer;
	}

	/** 读入leader. */
	public static void loadEntities(Hashtable npcs, int mapId, String npcFileName) {
		int c = 0;
		int j = 0;
		if (npcs == null)
			return;
		// The table is cleared before parsing, so after an exception it holds only the entities
		// read so far.
		npcs.clear();
		int amount = 0;
		int val = 0;
		try  {
			mapId++;
			byte[] bt = ResourceManager.readResourceBytes(npcFileName, false);
			ByteArrayInputStream in = new ByteArrayInputStream(bt);
			Player2 p = null;
			int size = 0;
			int len = 0;
			in.skip(2); // 跳过文件头
			// The entity count is one byte, so a file lists at most 255 entities.
			size = in.read() & 0xFF;
			for (c = 0; c < size; c++) {
				p = new Player2(1, "", 1, 0, 0);
				in.skip(4);
				len = in.read() & 0xFF;
				bt = new byte[len];
				in.read(bt);
				String idString = new String(bt, "UTF-8");
				// An empty id string keeps the id that the Player2 constructor set.
				if (!idString.equals("")) {
					p.playerId = Integer.parseInt(idString);
				}
				len = in.read() & 0xFF;
				bt = new byte[len];
				in.read(bt);
				p.name = new String(bt, "UTF-8");
				len = in.read() & 0xFF;
				bt = new byte[len];
				in.read(bt);
				p.imageFile = new String(bt, "UTF-8");
				len = in.read() & 0xFF;
				bt = new byte[len];
				in.read(bt);
				p.battleImageFile = new String(bt, "UTF-8");
				bt = ResourceManager.readResourceBytes(p.battleImageFile, false);
				p.level = (byte)in.read();
				// Experience, damage, armor, hp and money are each 32-bit little-endian; for
				// example, bytes 0A 00 00 00 give 10.
				p.experience = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24);
				p.setDamage((in.read() & 0xFF) + ((in.read() & 0xFF) << 8) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24));
				// Current damage, current armor and max hp start equal to the base values just
				// read.
				p.setCurDamage(p.getDamage());
				p.setBaseArmor((in.read() & 0xFF) + ((in.read()& 0xFF) << 8) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24));
				p.setCurArmor(p.getBaseArmor());
				p.setHp((in.read()& 0xFF) + ((in.read() & 0xFF) << 8) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24));
				p.setMaxHp(p.getHp());
				p.money = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8) + ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 24);
				len = in.read() & 0xFF;
				// The item count is one byte, and each entry is a 16-bit item id followed by a
				// 16-bit amount, both passed to addItem.
				for (j = 0; j < len; j++) {
					val = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
					amount = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
					p.addItem(val, amount);
				}
				p.status = (byte)in.read();
				// Every entity loaded here gets type 2, whatever the file holds.
				p.type = 2;
				// 处理对话信息
				p.faceIndex = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
				in.skip(1);
				val = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
				for (j = 0; j < val; j++) {
					int dlgId = (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
					int dlgLen = in.read() & 0xFF;
					// Each script is kept as its id in two little-endian bytes followed by its
					// text bytes; id 0x0102 with 3 text bytes gives a 5-byte array that starts 02
					// 01.
					byte[] npcDlg = new byte[2 + dlgLen];
					npcDlg[0] = (byte) (dlgId & 0xff);
					npcDlg[1] = (byte)((dlgId >> 8) & 0xff);
					in.read(npcDlg, 2, dlgLen);
					p.scripts.addElement(npcDlg);
				}
				// 把该Leader放到所有拥有此Leader的地图中。
				mapId++;
				// The cell count is one byte; the keys that follow are 4 bytes each.
				int cellCount = in.read() & 0xFF;
				for (j = 0; j < cellCount; j++) {
					int cellKey = (in.read() & 0xFF) << 16;
					// The cell key bytes arrive as bits 16–23, 24–31, 0–7, then 8–15. For example,
					// bytes 01 00 03 00 give 0x00010003, which is 65539.
					cellKey += ((in.read() & 0xFF) << 24) + (in.read() & 0xFF) + ((in.read() & 0xFF) << 8);
					// The same Player2 instance is stored under every listed cell, so a change made
					// through one cell shows on all of them.
					npcs.put(new Integer(cellKey), p);
				}
			}
			in.close();
		} catch (Exception e) {}
	}

	/** 检查标志；最高位为0时表示已设置。 */
	public static boolean isFlagSet(short flagId) {
		// The table is created on first use, which is the case before any loadGame that brought in
		// a flag record.
		if (flagData == null)
			initFlagData();
		// Parse through flagData structure.
		for (int b = 1; b < flagData.length; b += 2 ) {
			// Scans from index 1 in 2-byte steps and rebuilds each entry from a low byte at b and
			// a high byte at b+1.
			short entry = (short)(((flagData[b + 1] << 8) & 0xFFFF) | (flagData[b] & 0xFF));
			if ((short)(entry &0x7FFF) == flagId) {
				// A clear top bit means set; for example, entry 0x0005 reads flag 5 as set, while
				// 0x8005 reads it as cleared.
				if ((byte)(((short)(entry & 0x8000)) >> 15) == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
		// A flag with no entry reads as not set.
		return false;
	}

	/** 读入资源文件字节. */
	public static byte[] readResource(String name) {
		return readResourceBytes(name, false);
	}

	/** 由ID取出存放在i18n中的String. */
	public static String lookupString(int id) {
		int HEADER_SIZE = 2;
		// pos counts bytes consumed, starting after the 2-byte header, and the loop stops once it
		// reaches the header's length plus 2.
		int pos = HEADER_SIZE;
		int entryId = 0;
		int totalSize = 0;
		byte[] header = new byte[2];
		byte[] idBytes = new byte[2];
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(GameHost.mapStrings);
			in.read(header);
			// mapStrings starts with a 2-byte little-endian length of the entry area. Each entry is
			// a 2-byte id, a 2-byte length, then UTF-8 text.
			totalSize = (header[1] << 8) & 0xFFFF | (header[0] & 0xFF);
			totalSize += HEADER_SIZE;
			while (pos < totalSize) {
				in.read(idBytes);
				entryId = (idBytes[1] << 8) & 0xFFFF | (idBytes[0] & 0xFF);
				in.read(header);
				int stringLength = (header[1] << 8) & 0xFFFF | (header[0] & 0xFF);
				if (entryId == id) {
					byte[] text = new byte[stringLength];
					in.read(text);
					in.close();
					return new String(text, "UTF-8");
				} else {
					in.skip(stringLength);
				}
				// Each entry takes 4 header bytes plus its text; with a 3-byte text, pos goes from
				// 2 to 9.
				pos += 4 + stringLength;
			}
			in.close();
		} catch (IOException io) {
		}
		// Returns null when the id is not found or the stream throws IOException.
		return null;
	}

    /**
     * Starts an empty flag table of one leading byte, which the scans skip because they begin at
     * index 1. Callers here ignore the return value.
     */
    private static int initFlagData() {
        flagData = new byte[1];
        return 0;
    }

	/** 读入游戏状态. */
	public static void loadSave(String file) {
		// Loads with flags, so the saved flag table replaces the one in memory.
		GameHost.player = loadGame(file, true);
	}

	/** 读入游戏. */
	public static Player2 loadGame(String file, boolean loadFlags) {
		byte[] bytes = null;
        // Dropping the old table means a save without a flag record starts with no flags, instead
        // of keeping flags from an earlier game.
        if (loadFlags)
            flagData = null;
		try {
			// 用RecordStore读入存档
			RecordStore rs = RecordStore.openRecordStore(file, false);
			if (rs.getNumRecords() == 0) {
				// 如果是新的存档，就载入原始游戏数据
				bytes = DEFAULT_SAVE.getBytes("UTF-8");
			} else {
				bytes = rs.getRecord(1);
                if (loadFlags)
                    flagData = rs.getRecord(2);
			}
			rs.closeRecordStore();
		} catch (Exception e) {}
		try {
			// The name "new" always gives the default save, even if a store of that name was read
			// above.
			if (file.equals("new")) {
				bytes = DEFAULT_SAVE.getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException u) {}
		String data = null;
		try {
			data = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException u) {}
		// Each field is taken from the key=value text by key name through GameUtil.getFieldValue.
		Player2 player = new Player2(Integer.parseInt(GameUtil.getFieldValue("id", data)),
									 GameUtil.getFieldValue("name", data),
									 Integer.parseInt(GameUtil.getFieldValue("place", data)),
									 Short.parseShort(GameUtil.getFieldValue("mapx", data)),
									 Short.parseShort(GameUtil.getFieldValue("mapy", data)));
		player.placeName = GameUtil.getFieldValue("placename", data);
		player.gender = Byte.parseByte(GameUtil.getFieldValue("gender", data));
		player.type = Byte.parseByte(GameUtil.getFieldValue("type", data));
		player.setBaseArmor(Integer.parseInt(GameUtil.getFieldValue("armor", data)));
		player.setCurArmor(Integer.parseInt(GameUtil.getFieldValue("cur_armor", data)));
		player.setCurDamage(Integer.parseInt(GameUtil.getFieldValue("cur_damage", data)));
		player.setDamage(Integer.parseInt(GameUtil.getFieldValue("damage", data)));
		player.experience = Integer.parseInt(GameUtil.getFieldValue("experience", data));
		player.armorItem = Integer.parseInt(GameUtil.getFieldValue("fangju", data));
		player.setHp(Integer.parseInt(GameUtil.getFieldValue("hp", data)));
		player.level = Byte.parseByte(GameUtil.getFieldValue("level", data));
		player.setMaxHp(Integer.parseInt(GameUtil.getFieldValue("max_hp", data)));
		player.money = Integer.parseInt(GameUtil.getFieldValue("money", data));
		//-----------------------------------------------------
		// Parse out item data
		//-----------------------------------------------------
		String itemlist = GameUtil.getFieldValue("itemlist",data);
		int stop = 0, start = 0;
		//parse item data
		while ((stop = itemlist.indexOf(",", start)) != -1) {
			// while there is still another 'delimiter' get the integer
			// put into vector, set new start
			String entry = itemlist.substring(start, stop);
			start = stop + 1;
			player.items.addElement(new Integer(Integer.parseInt(entry)));
		}
		player.status = Byte.parseByte(GameUtil.getFieldValue("status", data));
		player.title = GameUtil.getFieldValue("title", data);
		player.weaponItem = Integer.parseInt(GameUtil.getFieldValue("wuqi", data));
		// Image file names are fixed here rather than read from the save.
		player.battleImageFile = "fight.png";
		player.imageFile = "player1.png";
		//-----------------------------------------------------
		return player;
	}

	/** 保存游戏. */
	public static boolean saveGame(String file) {
		Player2 p = GameHost.player;
		try {
            if (flagData == null)
                initFlagData();
            // Copies the scene's current tile position into the player so the save string carries
            // it.
            p.mapY = GameHost.gameScene.getTileY();
            p.mapX = GameHost.gameScene.getTileX();
			// 保存游戏
			byte[] data = p.toSaveString().getBytes("UTF-8");
			// 保存存档到RecordStore
			RecordStore rs = RecordStore.openRecordStore(file, true);
			// In a freshly created store, the two added records get IDs 1 and 2, which are the IDs
			// that loadGame reads. Later saves overwrite those same IDs.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
                rs.addRecord(flagData, 0, flagData.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
                rs.setRecord(2, flagData, 0, flagData.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			// Any failure, including in serializing or opening the store, returns false, and the
			// store may be left open.
			return false;
		}
	}

    /** Set a flag. */
    public static void setFlag(short flagId, boolean value) {
        if (flagData == null)
            initFlagData();
        try {
            boolean set = false;
            // First, parse through flagData structure.
            for (int b = 1; b < flagData.length; b += 2) {
                short entry = (short)(((flagData[b + 1] << 8) & 0xFFFF) | (flagData[b] & 0xFF));
                if ((short)(entry & 0x7FFF) == flagId) {
                    // Found it.
                    if (!value) {
                        // Setting bit 15 marks the flag cleared; clearing it marks the flag set.
                        flagData[b + 1] = (byte)(flagData[b + 1] | 0x80);
                    } else {
                        flagData[b + 1] = (byte)(flagData[b + 1] & 0x7F);
                    }
                    set = true;
                    break;
                }
            }
            if (!set) {
                // An unknown id is appended as a new 2-byte entry. For flag 5 set to true on the
                // 1-byte initial table, the result is {x, 05, 00}, where x is the leading byte.
                byte[] temp = new byte[flagData.length + 2];
                System.arraycopy(flagData, 0, temp, 0, flagData.length);
                // Set flag.
                int len = temp.length - 1;
                temp[len-1] = (byte)(flagId & 0xFF);
                temp[len] = (byte)(flagId >> 8);
                if (!value) {
                    temp[len] = (byte)(temp[len] | 0x80);
                } else {
                    temp[len] = (byte)(temp[len] & 0x7F);
                }
                flagData = null;
                flagData = temp;
            }
        } catch (Exception e) {
            // Nothing
        }
    }
}
