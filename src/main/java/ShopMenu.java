/*
 * Runs an in-game purchase menu whose screens are numbered states. open loads a list of item ids
 * and either shows the list (mode 0) or selects the first item at once. Selecting routes on the
 * item's timers entry: a non-negative entry hands the item to the pay canvas, otherwise a notice
 * or the equip flow follows. handleInput moves between states on consumed keys, render draws the
 * screen for the current state, and confirmAction grants the item, marks it in timers and saves.
 * One shared instance plus the static cursor, menuItems and timers tie these calls together.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class ShopMenu {
   public static String channelName;
   public static String channelId;
   private static String smsNumber;
   private static String smsText;
   /**
    * Set by loadConfig; only when true are smsNumber and smsText read from the config.
    */
   private static boolean smsEnabled = false;
   /**
    * Becomes true only after send returns, and is checked together with sendSms's return value.
    */
   private boolean smsSent = false;
   /**
    * Set by confirmAction in place of returning to the list; the next handleInput clears it, flags
    * a MenuScreen redraw and returns false.
    */
   public boolean pendingReturn = false;
   /**
    * 0 means the menu was opened as a list; other values select an item directly and make the
    * closing screens return false from handleInput.
    */
   public byte entryMode;
   private byte itemCount;
   /**
    * Current screen: 0 list, 1 pay canvas, 2 notices, 3 and 7 purchase results, 4 send failed, 5
    * sending, 8 after a dialog.
    */
   private byte state;
   private boolean needsRedraw = true;
   private static ShopMenu instance = null;
   /**
    * Indexed by item id; a negative entry marks the item as owned (confirmAction stores -100),
    * while ids 2 to 4 are reset to 0 and stay buyable.
    */
   public static byte[] timers = new byte[10];
   public static final byte[] pageCodes = new byte[]{2, 1, 4, 5};

   public static final byte[] altCodes = new byte[]{2};
   public static final byte[] flagCodes = new byte[]{3};
   /**
    * Item ids of the open menu, set by open; cursor indexes into it.
    */
   private static byte[] menuItems = null;
   private static byte cursor = 0;
   private static final String[] notices = new String[]{"\u8be5\u670d\u52a1\u5df2\u5f00\u542f", "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70"};
   public static boolean busy = false;
   public static int logoBackground = 16777215;
   /**
    * Indexed by item id and passed to the pay canvas as the item's code.
    */
   private static String[] itemCodes = new String[]{"02", "05", "06", "07", "08", "09", "", "", "", "", "10", ""};
   private static final String[] itemNames = new String[]{"\u5f00\u542f\u5173\u5361", "\u53cc\u500d\u7ecf\u9a8c", "\u91d1\u94b1\u793c\u5305", "\u590d\u6d3b\u9001\u7b49\u7ea7", "\u8fde\u5347\u5341\u7ea7", "\u5f11\u9b42\u5957\u88c5", "\u6b66\u56681", "\u6b66\u56682", "\u6b66\u56683", "\u6b66\u56684"};
   private static final String[] itemDescriptions = new String[]{"慕扬的命运掌控在你手中！开启弑魂全部剧情。", "获得双倍经验，使你升级更轻松，遇敌更自如！", "立即获得30000金币，并附加赠送10000金币！强化升级更随意！", "满状态原地复活,同时连升五级。", "连升十级，免去繁琐刷怪升级。", "装备弑魂套装，体验击杀快感！", "", "", "", ""};
   public static String separator = " ";
   private static byte[] itemTypes = new byte[]{4, 2, 2, 2, 2, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2};

   private ShopMenu() {
   }

   // Probes the messaging API; any exception reports billing as unavailable.
   public static boolean isBillingAvailable() {
      boolean available = false;

      try {
         ((javax.wireless.messaging.MessageConnection)null).send((javax.wireless.messaging.Message)null);
         available = true;
      } catch (Exception e) {
         ;
      }

      return available;
   }

   /**
    * Becomes true once confirmAction has stored -100 for item 0.
    */
   public static boolean isLocked() {
      return timers[0] < 0;
   }

   // If any piece of the set is above the hero's level, the whole set goes to the bag instead.
   private void tryEquip(int set) {
      if(MapData.enemyData == null) {
         MapData.loadEnemies();
      }

      boolean levelTooLow = false;
      byte index = 0;

      // Walks the set's pieces and stops at the first whose required level, element 1 of its
      // itemInfo entry, is above GameData.level; if it reaches the end with none, levelTooLow
      // stays false and the equip prompt (state 7) follows.
      while(true) {
         if(index < MapData.enemyData[set].length) {
            System.out.println(" ------- " + MapData.enemyData[set].length + "  " + MapData.itemInfo[MapData.enemyData[set][index][0]].length);
            if(MapData.itemInfo[MapData.enemyData[set][index][0]][MapData.enemyData[set][index][1]][1] > GameData.level) {
               levelTooLow = true;
            } else {
               ++index;
               continue;
            }
         }

         if(levelTooLow) {
            for(index = 0; index < MapData.enemyData[set].length; ++index) {
               GameData.getInstance().addItem(MapData.makeEntry(MapData.enemyData[set][index][0], MapData.enemyData[set][index][1], 1));
            }

            TextDialog.getInstance().showTwoLines("等级不足无法装备".toCharArray(), "物品已保存至背包".toCharArray());
            this.setState(8);
            return;
         }

         this.setState(7);
         return;
      }
   }

   public static void loadConfig() {
      // Fields are read in a fixed order that must match the resource layout; the second string
      // and the byte are read only to move past them. An IOException ends reading and keeps the
      // values read so far.
      DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(getInstance().getClass(), "/config.hy"));

      try {
         separator = stream.readUTF();
         stream.readUTF();
         channelName = stream.readUTF();
         channelId = stream.readUTF();
         logoBackground = stream.readInt();
         // The boolean chooses splash state 0 when true, 1 when false.
         if(stream.readBoolean()) {
            SplashState.setState(0);
         } else {
            SplashState.setState(1);
         }

         stream.readByte();
         smsEnabled = stream.readBoolean();
         if(smsEnabled) {
            smsNumber = stream.readUTF();
            smsText = stream.readUTF();
            String extra = stream.readUTF();
            extra.toCharArray();
         }

         stream.close();
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Ids 5 to 9 are equipment sets: unbought ones go to payment, bought ones try equipping again.
    * Any other id goes to payment if unbought, else to the notice screen (state 2).
    */
   private void handleSelect() {
      switch(menuItems[cursor]) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         if(timers[menuItems[cursor]] >= 0) {
            this.setState(1);
            return;
         }

         // The set index is the item id minus 5, e.g. id 7 uses set 2.
         this.tryEquip(menuItems[cursor] - 5);
         return;
      default:
         if(timers[menuItems[cursor]] >= 0) {
            this.setState(1);
         } else {
            this.setState(2);
         }

         return;
      }
   }

   public static int currentMenuId() {
      return menuItems[cursor];
   }

   public static ShopMenu getInstance() {
      if(instance == null) {
         instance = new ShopMenu();
      }

      return instance;
   }

   /**
    * Returns 1 only when opening, building and sending the text message all succeed; any exception
    * gives 0 with smsSent left false.
    */
   private synchronized int sendSms(String number, String text) {
      this.smsSent = false;
      String address = "sms://" + number;

      try {
         javax.wireless.messaging.MessageConnection connection = (javax.wireless.messaging.MessageConnection)javax.microedition.io.Connector.open(address);
         javax.wireless.messaging.TextMessage message = (javax.wireless.messaging.TextMessage)connection.newMessage("text");
         message.setAddress(address);
         message.setPayloadText(text);
         connection.send(message);
         this.smsSent = true;
         connection.close();
         return 1;
      } catch (Exception e) {
         ;
      }

      return 0;
   }

   /**
    * States 1 and -1 pass the selected item's id, name, description, type and code to the pay
    * canvas and make it the current display; states 0 and 8 ask the battle scene to redraw. The
    * new state is stored in every case.
    */
   public final void setState(int newState) {
      switch(newState) {
      case -1:
      case 1:
         byte id = menuItems[cursor];
         String name = itemNames[menuItems[cursor]];
         String description = itemDescriptions[menuItems[cursor]];
         byte type = itemTypes[menuItems[cursor]];
         String code = itemCodes[menuItems[cursor]];
         busy = true;
         GameMain.getInstance().payCanvas.initPurchase(false, id, name, description, type, 16439945, 5127726, '\n', code, "27", false, "10086");
         javax.microedition.lcdui.Display.getDisplay(Midlet.instance).setCurrent(GameMain.getInstance().payCanvas);
         break;
      case 0:
         BattleScene.requestRedraw();
         break;
      case 8:
         BattleScene.requestRedraw();
      }

      this.state = (byte)newState;
   }

   /**
    * The list is drawn only when needsRedraw is set; state 8 reuses the list drawing only for
    * entry mode 0.
    */
   public final void render(javax.microedition.lcdui.Graphics graphics) {
      switch(this.state) {
      case 8:
         if(this.entryMode != 0) {
            return;
         }
         // falls through to redraw the menu
      case 0:
         if(this.needsRedraw) {
            this.needsRedraw = false;
            MenuScreen.getInstance().drawListRows(graphics, this.itemCount, cursor);

            for(byte row = 0; row < this.itemCount; ++row) {
               String name = itemNames[menuItems[row]];
               // Rows are spaced 150 pixels apart in total over itemCount: with 3 items the
               // offsets are 0, 50 and 100 below the top.
               int top = 54 - ColorCodes.halfHeight;
               UiRenderer.drawColoredText(graphics, name, 160, row * 150 / this.itemCount + top, 17, 16777215);
            }
         }
         break;
      case 1:
      case 6:
      default:
         return;
      case 2:
         // Each full-screen message first clears the 320 by 240 area.
         UiRenderer.fillColorRect(graphics, 0, 0, 0, 320, 240);

         for(byte line = 0; line < notices.length; ++line) {
            UiRenderer.drawColoredText(graphics, notices[line], 160, line * 25 + (120 - ColorCodes.halfHeight), 65, 16439945);
         }

         UiRenderer.drawColoredText(graphics, "返回", 2, 234 - ColorCodes.fontHeight, 20, '\uff00');
         return;
      case 3:
         UiRenderer.fillColorRect(graphics, 0, 0, 0, 320, 240);
         UiRenderer.drawColoredText(graphics, "购买成功!", 160, 112 - ColorCodes.halfHeight, 17, 16439945);
         UiRenderer.drawColoredText(graphics, "请注意存盘", 160, 137 - ColorCodes.halfHeight, 17, 16711680);
         UiRenderer.drawColoredText(graphics, "返回", 2, 234 - ColorCodes.fontHeight, 20, '\uff00');
         return;
      case 4:
         UiRenderer.fillColorRect(graphics, 0, 0, 0, 320, 240);
         UiRenderer.drawColoredText(graphics, "发送失败", 160, 112 - ColorCodes.halfHeight, 17, 16439945);
         UiRenderer.drawColoredText(graphics, "是否重新发送？", 160, 137 - ColorCodes.halfHeight, 17, 16711680);
         UiRenderer.drawConfirmButtons(graphics);
         return;
      case 5:
         UiRenderer.fillColorRect(graphics, 0, 0, 0, 320, 240);
         UiRenderer.drawColoredText(graphics, "发送中", 160, 112 - ColorCodes.halfHeight, 17, 16439945);
         return;
      case 7:
         UiRenderer.fillColorRect(graphics, 0, 0, 0, 320, 240);
         UiRenderer.drawColoredText(graphics, "购买成功", 160, 112 - ColorCodes.halfHeight - ColorCodes.fontHeight, 17, 16439945);
         UiRenderer.drawColoredText(graphics, "是否立即装备?", 160, 112 - ColorCodes.halfHeight, 17, 16439945);
         UiRenderer.drawConfirmButtons(graphics);
         return;
      }

   }

   /**
    * needsRedraw is raised on every call so the list repaints after any input. Returns true once
    * the current state has been processed; it returns false on pendingReturn and on each exit path
    * that leaves the menu.
    */
   public final boolean handleInput() {
      boolean handled = false;
      this.needsRedraw = true;
      if(this.pendingReturn) {
         this.pendingReturn = false;
         MenuScreen.needsRedraw = true;
      } else {
         switch(this.state) {
         case 0:
            if(BattleScene.dialogOpen) {
               if(GameMain.consumeKey('\u3010')) {
                  BattleScene.dialogOpen = false;
                  break;
               }
            } else {
               if(GameMain.consumeKey(8)) {
                  --cursor;
                  // Moving up from row 0 wraps to the last row, e.g. row 2 of a 3-item list.
                  cursor = cursor < 0?(byte)(this.itemCount - 1):cursor;
                  break;
               }

               if(GameMain.consumeKey(4)) {
                  ++cursor;
                  // Moving down past the last row wraps back to row 0.
                  cursor = cursor < this.itemCount?cursor:0;
                  break;
               }

               if(GameMain.consumeKey('\u1010')) {
                  this.handleSelect();
                  break;
               }

               if(GameMain.consumeKey('\u2000')) {
                  return handled;
               }
            }
            break;
         case 2:
            if(GameMain.consumeKey('\u3010')) {
               if(this.entryMode == 0) {
                  this.setState(0);
               } else {
                  return handled;
               }
            }
            break;
         case 3:
            if(GameMain.consumeKey('\u3010')) {
               if(this.entryMode == 0) {
                  this.setState(0);
               } else {
                  return handled;
               }
            }
            break;
         case 4:
            if(GameMain.consumeKey('\u1000')) {
               this.setState(5);
            } else if(GameMain.consumeKey('\u2000')) {
               if(this.entryMode == 0) {
                  this.setState(0);
               } else {
                  return handled;
               }
            }
            break;
         // The message is sent synchronously in this input pass, after render has shown the
         // sending screen; busy is raised meanwhile. Success grants the item, failure moves to
         // state 4.
         case 5:
            busy = true;
            if(this.sendSms(smsNumber, smsText) == 1 && this.smsSent) {
               this.confirmAction();
            } else {
               this.setState(4);
            }

            busy = false;
            // Music is re-applied afterwards: an existing player only has its volume refreshed,
            // otherwise the track is rebuilt.
            BgmPlayer.play(BgmPlayer.trackId);
            break;
         case 7:
            if(GameMain.consumeKey('\u1010')) {
               // Accepting the prompt uses every piece of the set (id minus 5) on the hero.
               byte set = (byte)(menuItems[cursor] - 5);

               for(byte index = 0; index < MapData.enemyData[set].length; ++index) {
                  GameData.getInstance().useItem(MapData.makeEntry(MapData.enemyData[set][index][0], MapData.enemyData[set][index][1], 1));
               }

               TextDialog.getInstance().showTwoLines("装备成功".toCharArray(), "请及时存档".toCharArray());
               this.setState(8);
            } else if(GameMain.consumeKey('\u2000')) {
               // Declining stores every piece of the set in the bag instead.
               int set = menuItems[cursor] - 5;
               if(MapData.enemyData == null) {
                  MapData.loadEnemies();
               }

               for(byte index = 0; index < MapData.enemyData[set].length; ++index) {
                  GameData.getInstance().addItem(MapData.makeEntry(MapData.enemyData[set][index][0], MapData.enemyData[set][index][1], 1));
               }

               this.setState(7);
               TextDialog.getInstance().showTwoLines("物品已保存至背包".toCharArray(), "请及时存档".toCharArray());
               this.setState(8);
            }
            break;
         case 8:
            if(GameMain.consumeKey('\u3010')) {
               BattleScene.dialogOpen = false;
               if(this.entryMode == 0) {
                  this.setState(0);
               } else {
                  return handled;
               }
            }
            break;
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Resets the cursor to the first item; mode 0 shows the list, any other mode selects that first
    * item straight away.
    */
   public final void open(byte[] items, int mode) {
      this.entryMode = (byte)mode;
      cursor = 0;
      menuItems = items;
      this.itemCount = (byte)menuItems.length;
      this.needsRedraw = true;
      switch(mode) {
      case 0:
         this.setState(0);
         break;
      default:
         this.handleSelect();
      }

   }

   /**
    * Ids 0 and 1 are marked owned and add 3000 money; id 2 adds 40000; ids 3 and 4 raise the level
    * by 5 or 10; ids 5 to 9 are marked owned and equipped.
    */
   public final void confirmAction() {
      switch(menuItems[cursor]) {
      case 0:
      case 1:
         timers[menuItems[cursor]] = -100;
         GameData.getInstance();
         GameData.addMoney(3000);
         break;
      case 2:
         timers[menuItems[cursor]] = 0;
         GameData.getInstance();
         GameData.addMoney(40000);
         break;
      case 3:
         timers[menuItems[cursor]] = 0;
         GameData.gainLevel(5);

         for(byte slot = 0; slot < GameData.heroSlots.length; ++slot) {
            // -1 marks an empty hero slot, which gets no level bonus.
            if(GameData.heroSlots[slot][0] != -1) {
               GameData.heroSlots[slot][1] += 5;
            }
         }

         // Effect 0 holds the hero (no hp drain, no action) for 75 frames after the level gain.
         GameData.hero.addEffect(0, 0, 75);
         break;
      case 4:
         timers[menuItems[cursor]] = 0;
         GameData.gainLevel(10);

         for(byte slot = 0; slot < GameData.heroSlots.length; ++slot) {
            if(GameData.heroSlots[slot][0] != -1) {
               GameData.heroSlots[slot][1] += 10;
            }
         }
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         // Equipment sets save only to the store and return early, skipping the slot save and the
         // return-to-list step below.
         timers[menuItems[cursor]] = -100;
         this.tryEquip(menuItems[cursor] - 5);
         GameDataLoader.getInstance();
         GameDataLoader.saveToStore();
         return;
      }

      GameDataLoader loader = GameDataLoader.getInstance();
      String slotName;
      // Active slot 0 saves under "smz_1"; any other slot under "smz_2".
      if(GameDataLoader.activeSlot == 0) {
         slotName = "smz_1";
      } else {
         slotName = "smz_2";
      }

      loader.saveSlotData(slotName);
      // The list stays open only for entry mode 0 and an item other than 0; otherwise the menu is
      // left on the next input.
      if(this.entryMode == 0 && menuItems[cursor] != 0) {
         this.setState(0);
      } else {
         this.pendingReturn = true;
      }

      GameDataLoader.getInstance();
      GameDataLoader.saveToStore();
   }
}
