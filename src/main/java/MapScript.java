/*
 * Runs a per-map event script: a table of byte rows, one step per row with its opcode in byte 0,
 * loaded with a string table and walked by scriptPos. Entry points find a header row, point
 * scriptPos at it and call advance. After that, each update call executes steps back to back while
 * ready is set, then ticks the one paused step that waits on frames, a dialog, a screen effect or
 * menu input. Steps move the camera and units, change flags, items and experience, open dialogs
 * and menus, and branch through labels, if/else and switch rows. A parallel block copies each
 * waiting step's scratch state into its own slot so update can tick them together, with locked
 * keeping those ticks from moving the script.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class MapScript {

   /**
    * Number of pendingStates slots that update scans: one past the highest slot that a parallel
    * block filled when it started.
    */
   private int blockCount;
   /**
    * Per-step copies of state for the waiting steps of a parallel block, 20 slots of 11 ints each;
    * a slot whose index 0 is 0 is taken as free when the block starts, and update skips slots at 0
    * or below.
    */
   private int[][] pendingStates;
   /**
    * Opcode of the step held in the same pendingStates slot, written into byte 0 of the current
    * row while that slot is ticked.
    */
   private byte[] pendingKinds;
   /**
    * True from a block's closing marker until every pending slot has run down, or until a 9/3 row
    * discards them.
    */
   private boolean looping;
   /**
    * While true, advance, hold and waitStep change nothing, so ticking a pending step cannot move
    * scriptPos or the ready and paused flags.
    */
   private boolean locked;
   /**
    * 0 when the block was closed by a 9/1 row and the main script waits for it, 1 when it was
    * closed by 9/2 and the script runs on beside it.
    */
   private byte loopMode;
   /**
    * Scratch values for the step now waiting: index 0 is mostly a frame countdown and index 1 a
    * mode, and the rest depend on the opcode. The reference is swapped for a pending slot's array
    * while that slot is ticked.
    */
   private int[] state;
   /**
    * Index of the current row in script; loadScript sets it to -1 and the entry points set it to a
    * header row.
    */
   private int scriptPos;
   /**
    * One byte row per step with the opcode in byte 0; 16-bit numbers are read from two adjacent
    * bytes with ByteUtils.combineShort.
    */
   private byte[][] script;
   /**
    * Five slots of unit indexes that opcode 2 moves together; a null slot is free, and every slot
    * is cleared when a timed move ends.
    */
   private int[][] groupIndices;
   /**
    * True while the current step waits and runStep must tick it each update.
    */
   private boolean paused;
   /**
    * True while update should execute the row at scriptPos at once; advance sets it and hold and
    * waitStep clear it.
    */
   private boolean ready;
   /**
    * Text table for the loaded script, indexed by 16-bit numbers inside the steps.
    */
   private String[] strings;
   private static MapScript instance;
   private GameDataLoader game;
   /**
    * Set by the opcode-13 step; nothing in this class clears it.
    */
   public static boolean runsDuringPlay;
   /**
    * Set by a closing marker and cleared when the block ends; while it is set, an opcode 9/0 row
    * runs none of its inner steps.
    */
   private boolean loopDone;
   /**
    * Messages queued by the experience step, one row each: a kind (0 for the experience amount, 1
    * for a new level) and its number.
    */
   private int[][] rewardList;
   /**
    * Two side prompts, index 0 drawn at the left and 1 at the right; each has a text and a label
    * id that checkDialogKeys jumps to.
    */
   private boolean[] dialogVisible;
   private String[] dialogText;
   private byte[] dialogTarget;

   /**
    * Picks the first trigger whose flag has the wanted value. With a real level, the script
    * jumps two steps per trigger index, so trigger 2 lands four steps further on; a level of
    * -1 ends the script on a match and just steps on when none matches.
    */
   private void tryTrigger(byte level, short[][] triggers, int mapX, int mapY, byte direction) {
      int back = 0;

      // The body runs once: it only loops to step past triggers whose flag differs, and every path
      // ends at the return.
      while(true) {
         if(back < triggers.length) {
            if(GameDataLoader.flags[triggers[back][0]] != triggers[back][1]) {
               ++back;
               continue;
            }

            // each trigger owns two script steps after this one
            if(level != -1) {
               this.scriptPos += back << 1;
               this.advance();
            } else {
               this.cancelStep();
            }
         } else if(level == -1) {
            this.advance();
         } else {
            // No trigger matched and a real level was given: the hero's arrival position,
            // direction and level are stored, a screen effect starts and the step waits; opcode 16
            // in runStep then rewinds the script to row 0 once the effect ends.
            GameDataLoader.heroX = mapX;
            GameDataLoader.heroY = mapY;
            GameDataLoader.heroDirection = direction;
            GameDataLoader.nextLevel = level;
            BattleScene.getInstance().setEffect((byte)-1, 0);
            GameMain.getInstance().initEffect(-1);
            this.waitStep();
         }

         return;
      }
   }

   /**
    * Returns the index of the first unit of the given entity type. For type 6 any unit of that
    * type matches; for other types its moveSpeed must also equal level. When nothing matches it
    * returns 0, so callers then act on unit 0.
    */
   private static int findActorIndex(int kind, int level) {
      int i;
      switch(kind) {
      case 6:
         for(i = 0; i < BattleScene.unitCount; ++i) {
            if(BattleScene.units[i].entityType == kind) {
               return i;
            }
         }
         break;
      default:
         for(i = 0; i < BattleScene.unitCount; ++i) {
            if(BattleScene.units[i].entityType == kind && BattleScene.units[i].moveSpeed == level) {
               return i;
            }
         }
      }

      return 0;
   }

   /**
    * Creates the single instance on first call; the constructor is private.
    */
   public static MapScript getInstance() {
      if(instance == null) {
         instance = new MapScript();
      }

      return instance;
   }

   /**
    * Allocates 11 scratch ints, five group slots and the two prompt sides; the script and strings
    * come later through loadScript.
    */
   private MapScript() {
      this.state = new int[11];
      this.groupIndices = new int[5][];
      this.paused = false;
      this.looping = false;
      this.ready = true;
      this.locked = false;
      this.loopMode = 0;
      this.game = GameDataLoader.getInstance();
      this.loopDone = false;
      this.dialogVisible = new boolean[2];
      this.dialogText = new String[2];
      this.dialogTarget = new byte[2];
   }

   /**
    * Moves to the next row and marks it to run on the next pass of update's loop, so scriptPos 4
    * becomes 5 with ready set and paused cleared. Does nothing while locked.
    */
   private void advance() {
      if(!this.locked) {
         this.paused = false;
         this.ready = true;
         ++this.scriptPos;
      }
   }

   /**
    * Stops the script: nothing runs and nothing waits until an entry point such as jumpToLabel or
    * onEvent calls advance.
    */
   private void hold() {
      if(!this.locked) {
         this.ready = false;
         this.paused = false;
      }
   }

   /**
    * Keeps scriptPos on the current row and hands it to runStep on every update until the step
    * itself calls advance.
    */
   private void waitStep() {
      if(!this.locked) {
         this.paused = true;
         this.ready = false;
      }
   }

   // Ticks the step that is waiting on frames or on input.
   private void runStep() {
      int i;
      // Only a paused step is ticked. Byte 0 of the current row picks the wait logic, and inside a
      // parallel block that byte has been swapped for a pending step's opcode.
      if(this.paused) {
         switch(this.script[this.scriptPos][0]) {
         case 1:
            // Camera pan. Mode 0 recomputes the step each frame as the distance left over the
            // frames left, so rounding is absorbed and the last frame lands on the target: from 0
            // to 10 in 4 frames the camera moves 2, 2, 3 and 3. Mode 1 keeps the fixed per-frame
            // step that execute stored.
            switch(this.state[1]) {
            case 0:
               this.state[5] = (this.state[2] - BattleScene.cameraX) / this.state[0];
               this.state[6] = (this.state[3] - BattleScene.cameraY) / this.state[0];
               break;
            case 2:
               // Mode 2 follows a unit: the target is taken from its current position less 160 and
               // 120, which centres it on the 320 by 240 view, so the pan tracks a unit that
               // moves.
               this.state[5] = (BattleScene.units[this.state[4]].posX - 160 - BattleScene.cameraX) / this.state[0];
               this.state[6] = (BattleScene.units[this.state[4]].posY - 120 - BattleScene.cameraY) / this.state[0];
               break;
            default:
               break;
            }

            BattleScene.cameraX += this.state[5];
            BattleScene.cameraY += this.state[6];
            // Clamps to 0..mapWidth-320 and 0..mapHeight-240, with an upper bound of 0 on a map
            // smaller than the view. Example: on a map 600 wide, camera x 300 becomes 280.
            BattleScene.cameraX = BattleScene.cameraX < 0?0:(BattleScene.cameraX > TileMap.getInstance().pixelWidth - 320?(TileMap.getInstance().pixelWidth - 320 > 0?TileMap.getInstance().pixelWidth - 320:0):BattleScene.cameraX);
            BattleScene.cameraY = BattleScene.cameraY < 0?0:(BattleScene.cameraY > TileMap.getInstance().pixelHeight - 240?(TileMap.getInstance().pixelHeight - 240 > 0?TileMap.getInstance().pixelHeight - 240:0):BattleScene.cameraY);
            // The pan ends on the tick that brings the count to 0, so a count of 3 runs three
            // ticks.
            --this.state[0];
            if(this.state[0] <= 0) {
               this.advance();
            }

            return;
         case 2:
            // Unit move. Mode 0 heads for a fixed point, dividing the gap by the frames left as
            // the camera pan does; mode 1 uses state 3 and 4 as a per-frame step; mode 2 heads for
            // the unit in state 8; mode 3 heads for a point relative to the camera held in state 8
            // and 9.
            switch(this.state[1]) {
            case 0:
               this.state[6] = (this.state[3] - BattleScene.units[this.state[2]].posX) / this.state[0];
               this.state[7] = (this.state[4] - BattleScene.units[this.state[2]].posY) / this.state[0];
               break;
            case 1:
               this.state[6] = this.state[3];
               this.state[7] = this.state[4];
               break;
            case 2:
               this.state[6] = (BattleScene.units[this.state[8]].posX - BattleScene.units[this.state[2]].posX) / this.state[0];
               this.state[7] = (BattleScene.units[this.state[8]].posY - BattleScene.units[this.state[2]].posY) / this.state[0];
               break;
            case 3:
               this.state[6] = (BattleScene.cameraX + this.state[8] - BattleScene.units[this.state[2]].posX) / this.state[0];
               this.state[7] = (BattleScene.cameraY + this.state[9] - BattleScene.units[this.state[2]].posY) / this.state[0];
            }

            // Unit types 3, 5, 6 and 8 move a single unit found in execute; other types move every
            // member of the group slot in state 2. The camera follows only when the mode is not 3
            // and the region in state 5 is 0, and for a group only when it has one member.
            switch(this.state[10]) {
            case 3:
            case 5:
            case 6:
            case 8:
               BattleScene.units[this.state[2]].move(this.state[6], this.state[7]);
               if(this.state[1] != 3 && this.state[5] == 0) {
                  BattleScene.clampCamera(BattleScene.units[this.state[2]].posX, BattleScene.units[this.state[2]].posY);
               }
               break;
            default:
               if(this.state[0] == 0) {
                  BattleScene.units[this.state[2]].move(this.state[6], this.state[7]);
                  if(this.state[1] != 3 && this.state[5] == 0) {
                     BattleScene.clampCamera(BattleScene.units[this.state[2]].posX, BattleScene.units[this.state[2]].posY);
                  }
               } else if(this.groupIndices[this.state[2]] != null) {
                  for(i = 0; i < this.groupIndices[this.state[2]].length; ++i) {
                     BattleScene.units[this.groupIndices[this.state[2]][i]].move(this.state[6], this.state[7]);
                  }

                  if(this.groupIndices[this.state[2]].length == 1 && this.state[1] != 3 && this.state[5] == 0) {
                     BattleScene.clampCamera(BattleScene.units[this.groupIndices[this.state[2]][0]].posX, BattleScene.units[this.groupIndices[this.state[2]][0]].posY);
                  }
               }
            }

            --this.state[0];
            if(this.state[0] <= 0) {
               // Groups are released only when this move ends, and every slot is cleared, not only
               // the one this move used.
               for(i = 0; i < this.groupIndices.length; ++i) {
                  this.groupIndices[i] = null;
               }

               this.advance();
            }
            break;
         case 3:
            // Countdown set by opcode 3 mode 2 while a unit plays an effect; the step ends when it
            // reaches 0.
            --this.state[0];
            if(this.state[0] <= 0) {
               this.advance();
            }

            return;
         case 4:
            // Experience report from opcode 4 mode 2. Each time the dialog is closed, the next
            // rewardList row is shown, with state 0 as the next row and state 2 as the row count;
            // after the last row the list is dropped and the script moves on.
            switch(this.state[1]) {
            case 2:
               if(!BattleScene.dialogOpen) {
                  if(this.state[0] < this.state[2]) {
                     switch(this.rewardList[this.state[0]][0]) {
                     case 0:
                        // Kind 0 rows carry the experience amount, and the text is chosen by its
                        // sign; kind 1 rows carry the new level.
                        TextDialog.getInstance().showTwoLines(GameDataLoader.heroNames[GameData.hero.level].toCharArray(), this.rewardList[this.state[0]][1] < 0?("\u5931\u53bb\u7ecf\u9a8c:" + -this.rewardList[this.state[0]][1]).toCharArray():("\u83b7\u5f97\u7ecf\u9a8c:" + this.rewardList[this.state[0]][1]).toCharArray());
                        break;
                     case 1:
                        TextDialog.getInstance().showTwoLines(GameDataLoader.heroNames[GameData.hero.level].toCharArray(), ("\u5347\u7ea7\u5230:" + this.rewardList[this.state[0]][1] + "\u7ea7\uff01").toCharArray());
                     }

                     ++this.state[0];
                  } else {
                     this.rewardList = null;
                     this.advance();
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 5:
            // Waits for the dialog opened by opcode 5 mode 0 to close.
            switch(this.state[1]) {
            case 0:
               if(!BattleScene.dialogOpen) {
                  this.advance();
               }
               break;
            default:
               return;
            }
            return;
         case 6:
            // Mode 0 waits for the screen effect started by opcode 6 to finish; mode 1 counts down
            // the shake length.
            switch(this.state[1]) {
            case 0:
               if(!GameMain.getInstance().effectActive) {
                  this.advance();
               }
               break;
            default:
               return;
            case 1:
               --this.state[0];
               if(this.state[0] <= 0) {
                  this.advance();
               }
               return;
            }
            return;
         case 8:
            // Each mode polls the UI that opcode 8 opened in the same mode: the shop until it
            // stops taking input, the HUD until it shows again, paging until it ends, the scene
            // list while it shows, the menu until it is back in screen mode 0, and the idle screen
            // until tickIdle returns false.
            switch(this.state[1]) {
            case 0:
               switch(BattleScene.getInstance().pollInput()) {
               case 0:
                  // The answer goes into the flag named by bytes 2 and 3 of the step: 1 for yes, 0
                  // for no; any other result keeps waiting.
                  GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3])] = 1;
                  this.advance();
                  break;
               case 1:
                  GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3])] = 0;
                  this.advance();
                  break;
               default:
                  break;
               }
               break;
            case 1:
               if(!ShopMenu.getInstance().handleInput()) {
                  BattleScene.showAlert = false;
                  this.advance();
               }
               break;
            case 2:
               if(!BattleScene.hudHidden) {
                  this.advance();
               } else {
                  MenuScreen.getInstance().handleMapInput();
               }
               break;
            case 3:
               if(MenuScreen.busy) {
                  MenuScreen.getInstance().updatePaging();
               } else {
                  // Modes 3 to 6 call update right after advance so the next step starts in this
                  // same frame rather than the next one.
                  this.advance();
                  this.update();
               }
               break;
            case 4:
               if(BattleScene.showMenu) {
                  if(MenuScreen.getInstance().selectSceneEntry() != -1) {
                     // A picked scene entry switches BattleScene to state 0; the step itself only
                     // ends once the menu is hidden.
                     BattleScene.getInstance().setState(0);
                  }
               } else {
                  this.advance();
                  this.update();
               }
               break;
            case 5:
               if(MenuScreen.getInstance().screenMode == 0) {
                  this.advance();
                  this.update();
                  BattleScene.paused = false;
               } else {
                  MenuScreen.getInstance().handleInput();
               }
               break;
            case 6:
               if(!MenuScreen.getInstance().tickIdle()) {
                  this.advance();
                  this.update();
                  BattleScene.showSpecialPanel = false;
               }
               break;
            default:
               break;
            }
            break;
         case 11:
            --this.state[0];
            if(this.state[0] <= 0) {
               this.advance();
            }
            break;
         case 16:
            // After the level-change effect from tryTrigger ends, the scene goes to state 0 and
            // the script rewinds to row 0 but stays stopped, because hold clears ready.
            if(!GameMain.getInstance().effectActive) {
               BattleScene.getInstance().setState(0);
               GameMain.getInstance().reverseEffect = false;
               this.scriptPos = 0;
               this.hold();
            }
            break;
         case 20:
            // The dialog from opcode 20 ends this step when it closes, and rendering is switched
            // back on.
            if(!BattleScene.dialogOpen) {
               BattleScene.skipRender = false;
               this.advance();
            }
            break;
         default:
            break;
         }

      }
   }

   // Starts the script step at scriptPos; the first byte of the step is its opcode.
   private void execute() {
      // The label lets a case leave the whole switch from inside a nested switch, which skips the
      // advance at the end of that case.
      dispatch:
      switch(this.script[this.scriptPos][0]) {
      default:
         break;
      case 1: {
         // Camera step: byte 1 is the mode, bytes 2-3 x, 4-5 y and 6-7 the frame count. Mode 0
         // targets a map point, mode 1 moves by a fixed step per frame, and mode 2 targets the
         // unit of type x and id y.
         byte mode = this.script[this.scriptPos][1];
         int targetX = ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3]);
         int targetY = ByteUtils.combineShort(this.script[this.scriptPos][4], this.script[this.scriptPos][5]);
         int frames = ByteUtils.combineShort(this.script[this.scriptPos][6], this.script[this.scriptPos][7]);
         switch(mode) {
         case 0:
            break;
         case 1:
            this.state[1] = mode;
            this.state[5] = targetX;
            this.state[6] = targetY;
            this.state[0] = frames;
            this.waitStep();
            break dispatch;
         case 2:
            this.state[4] = findActorIndex(targetX, targetY);
            targetX = BattleScene.units[this.state[4]].posX;
            targetY = BattleScene.units[this.state[4]].posY;
            break;
         default:
            break dispatch;
         }

         if(frames == 0) {
            // no frames: centre the camera at once
            targetX -= 160;
            // The point is centred on the 320 by 240 view, so a target at 400,300 puts the camera
            // at 240,180 before clamping.
            BattleScene.cameraX = targetX;
            targetY -= 120;
            BattleScene.cameraY = targetY;
            // Same bounds as in runStep, except that on a map narrower than the view a
            // non-negative value is kept as computed.
            BattleScene.cameraX = BattleScene.cameraX < 0?0:(BattleScene.cameraX > TileMap.getInstance().pixelWidth - 320 && TileMap.getInstance().pixelWidth - 320 >= 0?TileMap.getInstance().pixelWidth - 320:BattleScene.cameraX);
            BattleScene.cameraY = BattleScene.cameraY < 0?0:(BattleScene.cameraY > TileMap.getInstance().pixelHeight - 240 && TileMap.getInstance().pixelHeight - 240 >= 0?TileMap.getInstance().pixelHeight - 240:BattleScene.cameraY);
            this.advance();
         } else {
            // A timed pan keeps the centred target in state 2 and 3 and the frame count in state 0
            // for runStep.
            this.state[1] = mode;
            targetX -= 160;
            this.state[2] = targetX;
            targetY -= 120;
            this.state[3] = targetY;
            this.state[0] = frames;
            this.waitStep();
         }
         break;
      }
      case 2: {
         // Unit move: byte 1 mode, 2 unit type, 3 id, bytes 4-5 x, 6-7 y, 8-9 frames, 10 animation
         // (-1 keeps the current one), 11 region. The type is kept in state 10 so that runStep
         // knows whether state 2 holds a unit index or a group slot.
         byte mode = this.script[this.scriptPos][1];
         byte kind = this.script[this.scriptPos][2];
         byte id = this.script[this.scriptPos][3];
         int x = ByteUtils.combineShort(this.script[this.scriptPos][4], this.script[this.scriptPos][5]);
         int y = ByteUtils.combineShort(this.script[this.scriptPos][6], this.script[this.scriptPos][7]);
         int frames = ByteUtils.combineShort(this.script[this.scriptPos][8], this.script[this.scriptPos][9]);
         byte animation = this.script[this.scriptPos][10];
         byte region = this.script[this.scriptPos][11];
         this.state[10] = kind;
         switch(kind) {
         case 3:
         case 5:
         case 6:
         case 8:
            this.state[2] = findActorIndex(kind, id);
            BattleScene.units[this.state[2]].setEnabled(true);
            if(animation != -1) {
               BattleScene.units[this.state[2]].setAnimation(animation);
            }
            break;
         default:
            // For other types an instant move acts on one unit, while a timed move collects every
            // matching unit into a group.
            if(frames == 0) {
               this.state[2] = findActorIndex(kind, id);
               BattleScene.units[this.state[2]].setEnabled(true);
               if(animation != -1) {
                  BattleScene.units[this.state[2]].setAnimation(animation);
               }
               break;
            }

            // all matching actors move together as one group
            for(int slot = 0; slot < this.groupIndices.length; ++slot) {
               // Takes the first free slot. Matches are counted first to size the array and then
               // filled in, and each member is enabled and given the animation.
               if(this.groupIndices[slot] == null) {
                  int count = 0;

                  for(int i = 0; i < BattleScene.unitCount; ++i) {
                     if(BattleScene.units[i].entityType == kind && BattleScene.units[i].moveSpeed == id) {
                        ++count;
                     }
                  }

                  int[] members = new int[count];
                  int filled = 0;

                  for(int i = 0; i < BattleScene.unitCount; ++i) {
                     if(BattleScene.units[i].entityType == kind && BattleScene.units[i].moveSpeed == id) {
                        members[filled++] = i;
                        BattleScene.units[i].setEnabled(true);
                        if(animation != -1) {
                           BattleScene.units[i].setAnimation(animation);
                        }
                     }
                  }

                  this.groupIndices[slot] = members;
                  this.state[2] = slot;
                  break;
               }
            }
         }

         // Instant placement. Mode 0 puts the unit at x,y; mode 2 puts it on the unit of type x
         // and id y; mode 3 puts it on the view, where region picks a cell of a grid three cells
         // wide with cells of 160 by 120. Example: region 4 adds 160 and 120, so x 10 lands at
         // cameraX + 170.
         if(frames == 0) {
            switch(mode) {
            case 0:
               BattleScene.units[this.state[2]].setPosition(x, y);
               break;
            default:
               break;
            case 2:
               this.state[3] = findActorIndex(x, y);
               BattleScene.units[this.state[2]].setPosition(BattleScene.units[this.state[3]].posX, BattleScene.units[this.state[3]].posY);
               break;
            case 3:
               BattleScene.units[this.state[2]].setPosition(x + region % 3 * 160 + BattleScene.cameraX, y + region / 3 * 120 + BattleScene.cameraY);
            }

            // The camera follows the placed unit unless the mode is screen-relative or a region
            // was given.
            if(mode != 3 && region == 0) {
               BattleScene.clampCamera(BattleScene.units[this.state[2]].posX, BattleScene.units[this.state[2]].posY);
            }

            this.advance();
         } else {
            // Timed move: runStep reads frames from state 0, mode from 1, x and y from 3 and 4,
            // region from 5, and for modes 2 and 3 the target unit or the view offset from 8 and
            // 9.
            this.state[0] = frames;
            this.state[1] = mode;
            this.state[3] = x;
            this.state[4] = y;
            this.state[5] = region;
            switch(mode) {
            case 2:
               this.state[8] = findActorIndex(x, y);
               break;
            case 3:
               this.state[8] = x + region % 3 * 160;
               this.state[9] = y + region / 3 * 120;
            }

            this.waitStep();
         }
         break;
      }
      case 3: {
         // Unit property step: byte 1 mode, 2 type, 3 id (-1 matches every unit of the type), 4
         // value. Mode 0 sets the animation, 1 shows or hides (value 1 shows), 3 sets extraFlag;
         // modes 4 and 5 act on enemies instead, setting active or the direction.
         byte mode = this.script[this.scriptPos][1];
         byte kind = this.script[this.scriptPos][2];
         byte id = this.script[this.scriptPos][3];
         byte value = this.script[this.scriptPos][4];
         switch(mode) {
         case 0:
            for(int i = 0; i < BattleScene.unitCount; ++i) {
               if(BattleScene.units[i].entityType == kind && (id == -1 || BattleScene.units[i].moveSpeed == id)) {
                  BattleScene.units[i].setAnimation(value);
               }
            }
            break;
         case 1:
            for(int i = 0; i < BattleScene.unitCount; ++i) {
               if(BattleScene.units[i].entityType == kind && (id == -1 || BattleScene.units[i].moveSpeed == id)) {
                  BattleScene.units[i].setEnabled(value == 1);
               }
            }
            break;
         case 2:
            for(int i = 0; i < BattleScene.unitCount; ++i) {
               if(BattleScene.units[i].entityType == kind && (id == -1 || BattleScene.units[i].moveSpeed == id)) {
                  GameDataLoader.ensureFaces();
                  // Mode 2 starts an effect on the first matching unit only and waits twice the
                  // effect's frame count plus three ticks: with 3 frames, (3 + 1) * 2 + 1 = 9.
                  this.state[0] = (GameDataLoader.faceCache.frameSets[value].length + 1 << 1) + 1;
                  this.state[1] = findActorIndex(kind, BattleScene.units[i].moveSpeed);
                  BattleScene.units[i].startEffect(value, 0);
                  this.waitStep();
                  return;
               }
            }
            break;
         case 3:
            for(int i = 0; i < BattleScene.unitCount; ++i) {
               if(BattleScene.units[i].entityType == kind && (id == -1 || BattleScene.units[i].moveSpeed == id)) {
                  BattleScene.units[i].extraFlag = value;
               }
            }
            break;
         case 4:
         case 5:
            for(int i = 0; i < BattleScene.enemyCount; ++i) {
               if(BattleScene.enemies[i].entityType == kind && (id == -1 || BattleScene.enemies[i].moveSpeed == id)) {
                  switch(mode) {
                  case 4:
                     BattleScene.enemies[i].active = value;
                     break;
                  case 5:
                     BattleScene.enemies[i].setDirection(value);
                  }
               }
            }
         }

         this.advance();
         break;
      }
      case 4:
         // Hero progress step. Mode 0 sets the level from byte 2, calls gainLevel(0) and zeroes
         // experience; mode 1 sets the hero's level field; mode 3 only calls gainLevel(0).
         switch(this.script[this.scriptPos][1]) {
         case 0:
            GameData.level = this.script[this.scriptPos][2];
            GameData.gainLevel(0);
            GameData.exp = 0;
            break;
         case 1:
            GameData.hero.level = this.script[this.scriptPos][2];
            break;
         case 2: {
            // Mode 2: bytes 2 to 4 form an unsigned 24-bit amount, high byte first, so 0x00, 0x01,
            // 0x2C gives 300.
            int gained = (this.script[this.scriptPos][2] & 255) << 16 | (this.script[this.scriptPos][3] & 255) << 8 | this.script[this.scriptPos][4] & 255;
            // The list has room for the experience row plus rows for nine new levels.
            this.rewardList = new int[10][2];
            this.state[1] = 2;
            this.state[2] = 0;
            GameData.exp += gained;
            if(GameData.exp < 0) {
               GameData.exp = 0;
            }

            this.rewardList[this.state[2]][0] = 0;
            this.rewardList[this.state[2]][1] = gained;
            ++this.state[2];

            // one entry per level gained
            while(true) {
               // Carries the surplus over: with 150 experience and 120 needed, one level is
               // gained, 30 remains, and the next threshold is then tested.
               int needed = GameData.expForNextLevel();
               if(GameData.exp < needed) {
                  break;
               }

               GameData.exp -= needed;
               GameData.gainLevel(1);
               this.rewardList[this.state[2]][0] = 1;
               this.rewardList[this.state[2]][1] = GameData.level;
               ++this.state[2];
            }

            // State 0 is the next row to show; runStep case 4 shows one row per closed dialog.
            this.state[0] = 0;
            this.waitStep();
            break dispatch;
         }
         case 3:
            GameData.gainLevel(0);
            break;
         default:
            break;
         }

         this.advance();
         break;
      case 5:
         // Item step. Mode 0 grants something and waits for its dialog: byte 2 is the kind, byte 3
         // the id, bytes 4-5 the amount. Kind 7 is money in hundreds, so an amount of 5 gives 500.
         // Kind 8 sets the bit given by the negated second column of strengthTable, so -3 sets bit
         // 3. Kind 9 only shows a message. Other kinds go to the inventory.
         switch(this.script[this.scriptPos][1]) {
         case 0: {
            byte itemType = this.script[this.scriptPos][2];
            byte itemId = this.script[this.scriptPos][3];
            int amount = ByteUtils.combineShort(this.script[this.scriptPos][4], this.script[this.scriptPos][5]);
            this.state[1] = 0;
            if(itemType == 7) {
               GameData.getInstance();
               GameData.addMoney(amount * 100);
               TextDialog.getInstance().showTwoLines("获得金钱:".toCharArray(), ("" + amount * 100).toCharArray());
            } else if(itemType == 8) {
               GameData.counter |= 1 << -GameDataLoader.strengthTable[itemId][1];
               TextDialog.getInstance().showOptions("习得技能".toCharArray(), GameDataLoader.heroStats[itemId], 16711680);
            } else if(itemType == 9) {
               TextDialog.getInstance().showTwoLines("自动存档".toCharArray(), "!".toCharArray());
            } else {
               GameData.getInstance().addItem(MapData.makeEntry(itemType, itemId, amount));
               TextDialog.getInstance().showOptionsWithLine("获得".toCharArray(), MapData.itemNames[itemType][itemId], ("x" + amount).toCharArray(), MapData.getColor(itemType, itemId));
            }

            this.waitStep();
            break dispatch;
         }
         case 1:
            // Mode 1 takes items away: kind in byte 2, id in byte 3, amount in bytes 4-5.
            GameData.getInstance().consumeItem(this.script[this.scriptPos][2], this.script[this.scriptPos][3], ByteUtils.combineShort(this.script[this.scriptPos][4], this.script[this.scriptPos][5]));
            break;
         case 2:
            switch(this.script[this.scriptPos][2]) {
            case 8:
               GameData.getInstance();
               // Mode 2 with kind 8 passes byte 4, the kind and the id from byte 3 to
               // setInventory.
               GameData.setInventory(this.script[this.scriptPos][4], this.script[this.scriptPos][2], this.script[this.scriptPos][3]);
               break;
            case 9:
               for(int i = 0; i < GameData.heroSlots.length; ++i) {
                  if(GameData.heroSlots[i][0] == this.script[this.scriptPos][3]) {
                     GameData.getInstance();
                     break;
                  }
               }
               break;
            default:
               // Other kinds add one of the item and then use it at once.
               short[] entry = MapData.makeEntry(this.script[this.scriptPos][2], this.script[this.scriptPos][3], 1);
               GameData.getInstance().addItem(entry);
               GameData.getInstance().useItem(entry);
            }
            break;
         default:
            break dispatch;
         }

         this.advance();
         break;
      case 6:
         // Screen step. -4 hides the colour overlay; -3 sets the background colour to -1; 0 starts
         // a screen effect and waits; 1 shakes for the frames in bytes 2-3 and waits; 2 sets a
         // scene effect; 3 and 4 set the background or overlay colour from RGB bytes 2-4, so 0x10,
         // 0x20, 0x30 gives 0x102030.
         switch(this.script[this.scriptPos][1]) {
         case -4:
            BattleScene.showColorOverlay = false;
            this.advance();
         default:
            break;
         case -3:
            BattleScene.getInstance().backgroundColor = -1;
            this.advance();
            break;
         case 0:
            this.state[1] = 0;
            GameMain.getInstance().initEffect(this.script[this.scriptPos][2]);
            this.waitStep();
            break;
         case 1:
            this.state[1] = 1;
            this.state[0] = ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3]);
            BattleScene.getInstance().shakeTimer = this.state[0];
            this.waitStep();
            break;
         case 2:
            BattleScene.getInstance().setEffect(this.script[this.scriptPos][2], -1);
            this.advance();
            break;
         case 3:
            this.state[1] = (this.script[this.scriptPos][2] & 255) << 16 | (this.script[this.scriptPos][3] & 255) << 8 | this.script[this.scriptPos][4] & 255;
            BattleScene.getInstance().backgroundColor = this.state[1];
            this.advance();
            break;
         case 4:
            this.state[1] = (this.script[this.scriptPos][2] & 255) << 16 | (this.script[this.scriptPos][3] & 255) << 8 | this.script[this.scriptPos][4] & 255;
            BattleScene.getInstance().overlayColor = this.state[1];
            BattleScene.showColorOverlay = true;
            this.advance();
         }
         break;
      case 7:
         switch(this.script[this.scriptPos][1]) {
         case 0:
            // Compare step, writing the flag chosen by bytes 2-3. Mode 0 compares the flags at
            // bytes 4-5 and 6-7 and writes -1 if the first is smaller, 0 if it is larger and 1 if
            // they are equal, so 3 against 5 gives -1. Mode 1 writes 1 when the shop timer at byte
            // 4 is negative. Mode 2 writes 1 when canAfford accepts bytes 4, 5 and 6-7.
            this.state[2] = GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][4], this.script[this.scriptPos][5])] - GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][6], this.script[this.scriptPos][7])];
            this.state[3] = ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3]);
            if(this.state[2] < 0) {
               GameDataLoader.flags[this.state[3]] = -1;
            } else if(this.state[2] > 0) {
               GameDataLoader.flags[this.state[3]] = 0;
            } else {
               GameDataLoader.flags[this.state[3]] = 1;
            }
            break;
         case 1:
            if(ShopMenu.timers[this.script[this.scriptPos][4]] < 0) {
               GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3])] = 1;
            } else {
               GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3])] = 0;
            }
            break;
         case 2:
            if(GameData.getInstance().canAfford(this.script[this.scriptPos][4], this.script[this.scriptPos][5], ByteUtils.combineShort(this.script[this.scriptPos][6], this.script[this.scriptPos][7]))) {
               GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3])] = 1;
            } else {
               GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3])] = 0;
            }
         }

         this.advance();
         break;
      case 8:
         // Menu step: byte 1 picks the UI and is kept in state 1 so that runStep polls the same
         // one; every mode ends in a wait.
         this.state[1] = this.script[this.scriptPos][1];
         switch(this.state[1]) {
         case 0:
            this.state[2] = ByteUtils.combineShort(this.script[this.scriptPos][4], this.script[this.scriptPos][5]);
            // Mode 0 shows the three strings that start at the index in bytes 4-5 and asks the
            // question whose answer runStep stores.
            BattleScene.getInstance().showDialogText(this.strings[this.state[2]], this.strings[this.state[2] + 1], this.strings[this.state[2] + 2]);
            break;
         case 1:
            BattleScene.showAlert = true;
            ShopMenu.getInstance().open(new byte[]{this.script[this.scriptPos][2]}, 2);
            break;
         case 2:
            MenuScreen.getInstance().setArea(this.script[this.scriptPos][2], this.script[this.scriptPos][3]);
            break;
         case 3:
            MenuScreen.getInstance().loadPage(this.script[this.scriptPos][2], this.script[this.scriptPos][3]);
            break;
         case 4:
            MenuScreen.getInstance().initSceneList();
            break;
         case 5:
            MenuScreen.getInstance().resetAll();
            MenuScreen.getInstance().subMode = this.script[this.scriptPos][2];
            MenuScreen.getInstance().setSubState(this.script[this.scriptPos][2] + 1);
            MenuScreen.getInstance().changeScreen(this.script[this.scriptPos][2] + 1);
            BattleScene.paused = true;
            break;
         case 6:
            MenuScreen.getInstance().initFromArea(this.script[this.scriptPos][2], this.script[this.scriptPos][2]);
         }

         this.waitStep();
         break;
      case 9:
         // Parallel block: 9/0 opens it, 9/1 or 9/2 closes it, and 9/3 discards the pending steps.
         switch(this.script[this.scriptPos][1]) {
         case 0: {
            if(this.pendingStates == null) {
               this.pendingStates = new int[20][11];
               this.pendingKinds = new byte[20];
            }

            // start every step up to the closing marker; waiting ones are kept to run side by side
            int pos = this.scriptPos + 1;

            // Each inner step runs through execute at once, and the loop stops at the first
            // closing marker. pos is kept apart from scriptPos because inner steps move scriptPos
            // when they advance. A step left paused has its opcode and a copy of its state stored
            // in the first slot whose index 0 is 0.
            while(!this.loopDone && (this.script[pos][0] != 9 || this.script[pos][1] != 1 && this.script[pos][1] != 2)) {
               this.scriptPos = pos;
               this.execute();
               if(this.paused) {
                  for(int slot = 0; slot < this.pendingStates.length; ++slot) {
                     if(this.pendingStates[slot][0] == 0) {
                        this.pendingKinds[slot] = this.script[this.scriptPos][0];

                        for(int k = 0; k < 11; ++k) {
                           this.pendingStates[slot][k] = this.state[k];
                        }
                        break;
                     }
                  }
               }

               ++pos;
            }

            // blockCount becomes one past the highest filled slot; when no slot is filled it keeps
            // its previous value.
            for(int slot = this.pendingStates.length - 1; slot >= 0; --slot) {
               if(this.pendingStates[slot][0] != 0) {
                  this.blockCount = slot + 1;
                  break;
               }
            }

            // Stepping back one row and then calling advance lands on the closing marker, which
            // the next execute handles.
            --pos;
            this.scriptPos = pos;
            this.advance();
            break;
         }
         case 1:
         case 2:
            // Marker 9/1 gives loopMode 0 and clears ready, so the main script waits for the
            // block; 9/2 gives mode 1 and keeps running the rows after the marker. scriptPos moves
            // past the marker directly, not through advance.
            this.loopMode = (byte)(this.script[this.scriptPos][1] - 1);
            this.looping = true;
            ++this.scriptPos;
            this.loopDone = true;
            switch(this.loopMode) {
            case 0:
               this.ready = false;
               break;
            case 1:
               this.ready = true;
            }
            break;
         case 3:
            // 9/3 drops the pending steps and ends the block at once.
            this.pendingStates = null;
            this.pendingKinds = null;
            this.looping = false;
            this.advance();
         }
         break;
      case 11: {
         // Wait step: bytes 1-2 give the frame count that runStep counts down.
         int frames = ByteUtils.combineShort(this.script[this.scriptPos][1], this.script[this.scriptPos][2]);
         this.state[0] = frames;
         this.waitStep();
         break;
      }
      case 12:
         // Ends the script: BattleScene goes to state 1 and the script holds.
         this.cancelStep();
         break;
      case 13:
         // Opcodes 13 and 14 switch the scene state and continue at the label given in byte 1.
         BattleScene.getInstance().setState(1);
         this.jumpToLabel(this.script[this.scriptPos][1]);
         runsDuringPlay = true;
         break;
      case 14:
         BattleScene.getInstance().setState(6);
         this.jumpToLabel(this.script[this.scriptPos][1]);
         break;
      case 15:
         BattleScene.getInstance().setState(1);
         // Starts the skill given in byte 1 and goes on.
         GameData.getInstance().startSkill(this.script[this.scriptPos][1]);
         this.advance();
         break;
      case 16: {
         // Trigger step: byte 2 is the level passed to tryTrigger, where -1 means no level change.
         int count = this.script[this.scriptPos][3];
         short[][] triggers = new short[count][2];

         for(int i = 0; i < this.script[this.scriptPos][3]; ++i) {
            // Each trigger takes 3 bytes after the count at byte 3: a flag id as a short, then the
            // wanted value. The position and direction bytes follow straight after the triggers.
            triggers[i][0] = (short)ByteUtils.combineShort(this.script[this.scriptPos][3 + i * 3 + 1], this.script[this.scriptPos][3 + i * 3 + 2]);
            triggers[i][1] = this.script[this.scriptPos][3 + i * 3 + 3];
         }

         // With one trigger, the trigger uses bytes 4-6, x comes from 7-8, y from 9-10 and the
         // direction from byte 11.
         int mapX = ByteUtils.combineShort(this.script[this.scriptPos][3 + this.script[this.scriptPos][3] * 3 + 1], this.script[this.scriptPos][3 + this.script[this.scriptPos][3] * 3 + 2]);
         int mapY = ByteUtils.combineShort(this.script[this.scriptPos][3 + this.script[this.scriptPos][3] * 3 + 3], this.script[this.scriptPos][3 + this.script[this.scriptPos][3] * 3 + 4]);
         byte direction = this.script[this.scriptPos][3 + this.script[this.scriptPos][3] * 3 + 5];
         this.tryTrigger(this.script[this.scriptPos][2], triggers, mapX, mapY, direction);
         break;
      }
      case 17:
         // Starts the closing effect in the direction from TitleScene and stops the script.
         GameMain.getInstance().initEffect(TitleScene.closingDirection());
         this.hold();
         break;
      case 20: {
         // Dialog step: speaker type in byte 1, id in byte 2, style in byte 3, text index in bytes
         // 5-6. The speaker name comes from the table for its type: 5 uses messages, 6 hero names,
         // 7 and 8 enemy names, and any other type an empty name.
         byte speakerType = this.script[this.scriptPos][1];
         byte speakerId = this.script[this.scriptPos][2];
         byte style = this.script[this.scriptPos][3];
         String text = this.strings[ByteUtils.combineShort(this.script[this.scriptPos][5], this.script[this.scriptPos][6])];
         TextDialog.getInstance();
         byte animation = TextDialog.startAnimation(speakerType, speakerId, style);
         TextDialog dialog = TextDialog.getInstance();
         char[] textChars = text.toCharArray();
         String speakerName;
         switch(speakerType) {
         case 5:
            speakerName = GameDataLoader.messages[speakerId];
            break;
         case 6:
            speakerName = GameDataLoader.heroNames[speakerId];
            break;
         case 7:
         case 8:
            speakerName = GameDataLoader.enemyNames[speakerId];
            break;
         default:
            speakerName = "";
         }

         dialog.showCaptionedText(animation, textChars, speakerName);
         // Types 6 and 0 only wait for the dialog; other types also start effect 8 on the speaking
         // unit found by type and id.
         if(speakerType == 6 || speakerType == 0) {
            this.waitStep();
            break;
         }

         GameDataLoader.ensureFaces();
         this.state[0] = (GameDataLoader.faceCache.frameSets[8].length + 1 << 1) + 1;
         this.state[1] = findActorIndex(speakerType, speakerId);
         BattleScene.units[this.state[1]].startEffect(8, 0);
         this.waitStep();
         break;
      }
      case 21:
         // Turn step: the unit of type byte 1 and id bytes 2-3 turns to face the unit of type byte
         // 4 and id bytes 5-6. The angle from their position difference is mapped to a direction,
         // which is also used as the animation.
         this.state[1] = findActorIndex(this.script[this.scriptPos][1], ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3]));
         this.state[2] = findActorIndex(this.script[this.scriptPos][4], ByteUtils.combineShort(this.script[this.scriptPos][5], this.script[this.scriptPos][6]));
         BattleScene.units[this.state[1]].angle = ByteUtils.angleDegrees(BattleScene.units[this.state[2]].posX - BattleScene.units[this.state[1]].posX, BattleScene.units[this.state[2]].posY - BattleScene.units[this.state[1]].posY);
         BattleScene.units[this.state[1]].setAngleToDirection();
         BattleScene.units[this.state[1]].setAnimation(BattleScene.units[this.state[1]].direction);
         this.advance();
         break;
      case 22:
         Effects.getInstance().clear();
         this.advance();
         break;
      case 23:
         // Save step: activeSlot 0 writes the first slot name and any other value the second.
         String slotName = GameDataLoader.activeSlot == 0?"smz_1":"smz_2";
         GameDataLoader.getInstance().saveSlotData(slotName);
         this.advance();
         break;
      case 24:
         // Label row: it does nothing when reached and only marks a target for jumps.
         this.advance();
         break;
      case 25:
         // jump to the label step (opcode 24) with the same id: forward, backward or from the start
         switch(this.script[this.scriptPos][2]) {
         case 0:
            for(int i = this.scriptPos + 1; i < this.script.length; ++i) {
               if(this.script[i][0] == 24 && this.script[i][1] == this.script[this.scriptPos][1]) {
                  this.scriptPos = i;
                  break;
               }
            }
            break;
         case 1:
            if(this.scriptPos > 0) {
               for(int i = this.scriptPos - 1; i >= 0; --i) {
                  if(this.script[i][0] == 24 && this.script[i][1] == this.script[this.scriptPos][1]) {
                     this.scriptPos = i;
                     break;
                  }
               }
            }
            break;
         case 2:
            for(int i = 0; i < this.script.length; ++i) {
               if(this.script[i][0] == 24 && this.script[i][1] == this.script[this.scriptPos][1]) {
                  this.scriptPos = i;
                  break;
               }
            }
         }

         // A found label leaves scriptPos on it, so advance runs the row after it; if no label
         // matches, scriptPos is unchanged and the row after this jump runs.
         this.advance();
         break;
      case 26: {
         // Flag arithmetic: bytes 1-2 pick the flag and byte 4 is a signed amount from -128 to
         // 127; operation -1 subtracts, 0 sets, 1 adds, and any other value changes nothing.
         int flag = ByteUtils.combineShort(this.script[this.scriptPos][1], this.script[this.scriptPos][2]);
         byte operation = this.script[this.scriptPos][3];
         byte amount = this.script[this.scriptPos][4];
         switch(operation) {
         case -1:
            GameDataLoader.flags[flag] -= amount;
            break;
         case 0:
            GameDataLoader.flags[flag] = amount;
            break;
         case 1:
            GameDataLoader.flags[flag] += amount;
         }

         this.advance();
         break;
      }
      case 27:
         // Opcodes 27, 31, 33, 35, 36 and 41 are markers with no effect of their own, so reaching
         // one just steps on.
         this.advance();
         break;
      case 28:
         // Opens the warp whose index is in byte 1.
         GameDataLoader.warpsOpen[this.script[this.scriptPos][1]] = true;
         this.advance();
         break;
      case 29: {
         // If step: byte 1 is the block id and byte 2 the condition count, followed by three bytes
         // per condition from byte 3: a flag id as a short and the wanted value. Every condition
         // must hold.
         boolean matched = true;

         for(int i = 0; i < this.script[this.scriptPos][2]; ++i) {
            if(GameDataLoader.flags[ByteUtils.combineShort(this.script[this.scriptPos][3 + i * 3], this.script[this.scriptPos][3 + i * 3 + 1])] != this.script[this.scriptPos][3 + i * 3 + 2]) {
               matched = false;
               break;
            }
         }

         // on a failed condition skip to the matching else (30) or end (31) step
         if(!matched) {
            // The search starts at this row, which cannot match because its opcode is 29; if no
            // else or end row is found, scriptPos stays here and the next row runs.
            for(int pos = this.scriptPos; pos < this.script.length; ++pos) {
               if((this.script[pos][0] == 30 || this.script[pos][0] == 31) && this.script[pos][1] == this.script[this.scriptPos][1]) {
                  this.scriptPos = pos;
                  break;
               }
            }
         }

         this.advance();
         break;
      }
      case 30:
         // Else row, reached by running the true branch: the script skips to the end row with the
         // same id so the else part is passed over.
         for(int pos = this.scriptPos; pos < this.script.length; ++pos) {
            if(this.script[pos][0] == 31 && this.script[pos][1] == this.script[this.scriptPos][1]) {
               this.scriptPos = pos;
               break;
            }
         }

         this.advance();
         break;
      case 31:
         this.advance();
         break;
      case 32:
         // Switch step: byte 1 is the block id and bytes 2-3 the flag. The first later case row
         // (33) with the same id whose byte 2 equals the flag value is chosen; otherwise the
         // default row (36) is chosen. State 0 records whether a case matched. Example: a flag
         // value of 2 picks the case row whose byte 2 is 2, and advance then runs the row after
         // it.
         this.state[0] = 0;
         this.state[1] = ByteUtils.combineShort(this.script[this.scriptPos][2], this.script[this.scriptPos][3]);

         for(int i = this.scriptPos + 1; i < this.script.length; ++i) {
            if(this.script[i][0] == 33 && this.script[i][1] == this.script[this.scriptPos][1] && this.script[i][2] == GameDataLoader.flags[this.state[1]]) {
               this.state[0] = 1;
               this.scriptPos = i;
               break;
            }
         }

         if(this.state[0] == 0) {
            for(int i = this.scriptPos + 1; i < this.script.length; ++i) {
               if(this.script[i][0] == 36 && this.script[i][1] == this.script[this.scriptPos][1]) {
                  this.scriptPos = i;
                  break;
               }
            }
         }

         this.advance();
         break;
      case 33:
         this.advance();
         break;
      case 34:
         // Break row inside a switch: the script jumps to the end row (35) with the same id and
         // runs the row after it.
         for(int i = this.scriptPos + 1; i < this.script.length; ++i) {
            if(this.script[i][0] == 35 && this.script[i][1] == this.script[this.scriptPos][1]) {
               this.scriptPos = i;
               this.advance();
               break;
            }
         }
         break;
      case 35:
         this.advance();
         break;
      case 36:
         this.advance();
         break;
      case 37: {
         // Side prompt: byte 3 picks the side (0 or 1), bytes 1-2 the text, and byte 4 the label
         // that checkDialogKeys jumps to.
         byte side = this.script[this.scriptPos][3];
         String text = this.strings[ByteUtils.combineShort(this.script[this.scriptPos][1], this.script[this.scriptPos][2])];
         byte target = this.script[this.scriptPos][4];
         this.dialogVisible[side] = true;
         this.dialogText[side] = text;
         this.dialogTarget[side] = target;
         this.advance();
         break;
      }
      case 38: {
         // Hides the prompt on the side given in byte 1; its label stays stored.
         byte side = this.script[this.scriptPos][1];
         this.dialogVisible[side] = false;
         this.dialogText[side] = null;
         this.advance();
         break;
      }
      case 41:
         this.advance();
         break;
      case 42:
         // Any non-zero byte 1 sets the boss flag, and introFrames is set to 31.
         BattleScene.inBoss = this.script[this.scriptPos][1] != 0;
         BattleScene.introFrames = 31;
         this.advance();
      }

   }

   /**
    * Ends the running script: the scene goes to state 1 and nothing runs until an entry point
    * restarts it.
    */
   private void cancelStep() {
      BattleScene.getInstance().setState(1);
      this.hold();
   }

   /**
    * Reads the string table from /s/d<id>.hy and the step table from /s/e<id>.hy, so id 3 reads
    * /s/d3.hy and /s/e3.hy. scriptPos is set to -1, so no row is current until an entry point sets
    * one.
    */
   public final void loadScript(int id) {
      String stringsName = "d" + id;

      try {
         DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(this.getClass(), "/s/" + stringsName + ".hy"));
         this.strings = ByteUtils.readStrings(stream);
         stream.close();
      } catch (IOException e) {
         // a missing resource leaves the previous strings in place
      }

      String scriptName = "e" + id;
      this.scriptPos = -1;

      try {
         DataInputStream stream = new DataInputStream(MIDPHelper.getResourceAsStream(this.getClass(), "/s/" + scriptName + ".hy"));
         this.script = ByteUtils.readByteMatrix(stream);
         stream.close();
      } catch (IOException e) {
         // a missing resource leaves the previous script in place
      }

   }

   /**
    * Starts the first opcode-18 header whose bytes 1 and 2 equal type and id and whose conditions
    * all hold, with the count in byte 3 and three bytes each from byte 4: a flag short and the
    * wanted value. The row after the header runs next with BattleScene in state 6. Without such a
    * header the script ends through cancelStep.
    */
   public final void jumpIfReady(int type, int id) {
      for(int entry = 0; entry < this.script.length; ++entry) {
         if(this.script[entry][0] == 18 && this.script[entry][1] == type && this.script[entry][2] == id) {
            boolean matched = true;

            for(int i = 0; i < this.script[entry][3]; ++i) {
               if(GameDataLoader.flags[ByteUtils.combineShort(this.script[entry][4 + i * 3], this.script[entry][4 + i * 3 + 1])] != this.script[entry][4 + i * 3 + 2]) {
                  matched = false;
                  break;
               }
            }

            if(matched) {
               this.scriptPos = entry;
               BattleScene.getInstance().setState(6);
               this.advance();
               return;
            }
         }
      }

      this.cancelStep();
   }

   /**
    * Each visible prompt is drawn twice, first in white one pixel right and down, then in the
    * second colour on top, which gives shadowed text; side 0 is placed near x 4 and side 1 near x
    * 314.
    */
   public final void drawDialogs(javax.microedition.lcdui.Graphics surface) {
      if(this.dialogVisible[0]) {
         UiRenderer.drawColoredText(surface, this.dialogText[0], 5, 235, 68, 16777215);
         UiRenderer.drawColoredText(surface, this.dialogText[0], 4, 234, 68, 12649224);
      }

      if(this.dialogVisible[1]) {
         UiRenderer.drawColoredText(surface, this.dialogText[1], 315, 235, 72, 16777215);
         UiRenderer.drawColoredText(surface, this.dialogText[1], 314, 234, 72, 12649224);
      }

   }

   /**
    * Matches opcode-19 headers keyed by byte 1 the same way as jumpIfReady, with the count in byte
    * 2 and the conditions from byte 3; when nothing matches, nothing changes, whereas jumpIfReady
    * ends the script.
    */
   public final void onEvent(int eventId) {
      for(int entry = 0; entry < this.script.length; ++entry) {
         if(this.script[entry][0] == 19 && this.script[entry][1] == eventId) {
            boolean matched = true;

            for(int i = 0; i < this.script[entry][2]; ++i) {
               if(GameDataLoader.flags[ByteUtils.combineShort(this.script[entry][3 + i * 3], this.script[entry][3 + i * 3 + 1])] != this.script[entry][3 + i * 3 + 2]) {
                  matched = false;
                  break;
               }
            }

            if(matched) {
               this.scriptPos = entry;
               BattleScene.getInstance().setState(6);
               this.advance();
               return;
            }
         }
      }

   }

   public final void release() {
      // After this the entry points cannot scan rows until loadScript runs again.
      this.strings = null;
      this.script = null;
   }

   /**
    * Looks for the opcode-16 trigger row whose byte 1 is the id. Setting scriptPos one row before
    * it and calling advance makes that trigger row itself run next, so its flag checks decide
    * where the script goes. Key state is cleared and the hero plays action animation 1; when no
    * row matches, nothing changes.
    */
   public final void onInteract(byte id) {
      int i = 0;

      while(i < this.script.length) {
         if(this.script[i][0] != 16 || this.script[i][1] != id) {
            ++i;
            continue;
         }

         int start = i - 1;
         this.scriptPos = start;
         GameData.hero.setActionAnimation(1);
         GameMain.keyState = 0;
         BattleScene.getInstance().setState(6);
         this.advance();
         return;
      }

   }

   /**
    * Continues after the first label row (24) with the given id; if there is none, the row after
    * the current one runs.
    */
   public final void jumpToLabel(int label) {
      for(int i = 0; i < this.script.length; ++i) {
         if(this.script[i][0] == 24 && this.script[i][1] == label) {
            this.scriptPos = i;
            break;
         }
      }

      this.advance();
   }

   /**
    * Key bits 4096 and 8192 belong to side 0 and side 1; a key is consumed only while its prompt
    * is visible, because && skips the call otherwise.
    */
   public final void checkDialogKeys() {
      if(this.dialogVisible[0] && (GameMain.consumeKey(4096))) {
         this.jumpToLabel(this.dialogTarget[0]);
      }

      if(this.dialogVisible[1] && (GameMain.consumeKey(8192))) {
         this.jumpToLabel(this.dialogTarget[1]);
      }

   }

   /**
    * Starts the first opcode-10 header whose conditions all hold, with the count at byte 1 and
    * three bytes each from byte 2. It sets paused, ready and scriptPos itself rather than through
    * advance, so it acts even while locked. No match ends the script through cancelStep.
    */
   public final void checkLocation() {
      for(int entry = 0; entry < this.script.length; ++entry) {
         if(this.script[entry][0] == 10) {
            boolean matched = true;

            for(int i = 0; i < this.script[entry][1]; ++i) {
               if(GameDataLoader.flags[ByteUtils.combineShort(this.script[entry][2 + i * 3], this.script[entry][2 + i * 3 + 1])] != this.script[entry][2 + i * 3 + 2]) {
                  matched = false;
                  break;
               }
            }

            if(matched) {
               this.scriptPos = entry;
               this.paused = false;
               this.ready = true;
               ++this.scriptPos;
               return;
            }
         }
      }

      this.cancelStep();
   }

   public final void update() {
      // Runs every step that finishes at once, since each ends by calling advance and leaves ready
      // set, until one waits or stops the script.
      while(this.ready) {
         this.execute();
      }

      // tick every step of a parallel block, then restore the current one
      if(this.looping) {
         // locked makes advance, hold and waitStep no-ops, so a pending step that reaches its end
         // cannot move scriptPos; it finishes only by running its count down to 0.
         this.locked = true;
         boolean wasPaused = this.paused;
         // runStep dispatches on byte 0 of the current row and works on this.state, so both are
         // swapped in for each pending slot and put back afterwards; because the array is swapped
         // by reference, the slot's own counters are the ones updated.
         byte savedKind = this.script[this.scriptPos][0];
         int[] savedState = this.state;

         // allDone is decided before the ticks: a slot that reaches 0 during this frame keeps the
         // block alive for one more update, and the cleanup happens then.
         byte allDone = 1;
         for(int i = 0; i < this.blockCount; i++) {
            if (this.pendingStates[i][0] <= 0) {
               continue;
            }
            this.script[this.scriptPos][0] = this.pendingKinds[i];
            this.state = this.pendingStates[i];
            this.paused = true;

            this.runStep();
            allDone = 0;

         }
         this.script[this.scriptPos][0] = savedKind;
         this.state = savedState;
         this.paused = false;
         this.locked = false;
         if(allDone != 0) {
            this.pendingStates = null;
            this.pendingKinds = null;
            this.looping = false;
            this.loopDone = false;
            switch(this.loopMode) {
            case 0:
               // Mode 0 had parked the main script past the marker with ready cleared; setting
               // ready lets the next update run on from there.
               this.ready = true;
            }
         }

         // In mode 1 the main script kept running, so its own waiting step gets its paused flag
         // back before runStep below.
         if(this.loopMode == 1) {
            this.paused = wasPaused;
         }
      }

      // Ticks the main script's own waiting step, if any.
      this.runStep();
   }

}
