/*
 * Interprets a per-creature AI bytecode in which each script row is one instruction and its first
 * byte is the opcode; rows come from a resource or from a given array. Each update call runs rows
 * back to back while active, and stops when a row starts waiting (a timed wait, a walk, or an
 * ActionScript sub-script) or ends the script. A waiting row then gets one tick per later update
 * call until it advances. Branches test distances, hp, flags, keys, timers and angles against a
 * logic byte, then jump to label rows (opcode 23), either by searching for them or by a direct row
 * index. Nothing runs until start or runLabel sets the active flag.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class AiScript {

	/**
	 * Instruction rows: byte 0 is the opcode and the rest are operands. A 16-bit operand is split
	 * across two bytes and joined with ByteUtils.combineShort.
	 */
	private byte[][] script;
	/**
	 * Index of the current row. advance moves it one row on, and label jumps leave it on the row
	 * after the label.
	 */
	private int pc = 0;
	private Creature actor;
	/**
	 * When active is set, rows run back to back inside update; when waiting is set, the row at pc
	 * is a multi-frame instruction ticked once per update. No method sets both flags at once.
	 */
	private boolean active = false,waiting = false;
	/**
	 * Scratch slots shared by all opcodes. While a walk waits, 0 holds its frames left, 1 its move
	 * type, 2 its speed and 6 its target index; other opcodes can reuse these slots because no row
	 * runs while a walk waits. originX and originY are the script's own anchor, set by opcode 41
	 * and separate from the actor's origin.
	 */
	private int registers[] = new int[10],originX,originY;
	/**
	 * Sub-script started by opcode 31 and run once per update while that row waits.
	 */
	private ActionScript action;
	
	/**
	 * Five counters changed by opcode 40 and tested by branch condition 0x09; the operand byte
	 * indexes this array directly.
	 */
	public short[] timers = new short[5];
	
	public AiScript(Creature actor,int id){
		this.loadScript(id);
		this.actor = actor;
		this.action = new ActionScript(this.actor);
	}
	
	/**
	 * Keeps the given array reference, so an instance built from another instance's getScript
	 * shares the same rows.
	 */
	public AiScript(Creature actor,byte[][] script){
		this.script = script;
		this.actor = actor;
		this.action = new ActionScript(this.actor);
	}
	
	private int checkRange(Creature creature,int range) {
		return this.checkDistance(creature.posX, creature.posY, range);
	}
	/**
	 * With paramB equal to -1, the rows are searched for the first label row whose operand equals
	 * paramA; otherwise paramB is used as a row index. In both cases advance then puts pc one row
	 * past the target. If no label matches, pc and the flags stay unchanged.
	 */
	private void gotoLabel(byte paramA,int paramB){
		if( paramB == -1 ){
			for( int a = 0; a < this.script.length; a++ ){
				if( this.script[a][0] == 23 )//label
					if( this.script[a][1] == paramA ){
						this.pc = a;
						this.advance();
						return;
					}
			}
		}else{
			this.pc = paramB;
			this.advance();
		}
	}
	private void loadScript(int id){
		// Resource layout is an int row count, then for each row a length byte followed by that
		// many bytes. An IOException is caught and ignored, so any rows not yet read stay null.
		DataInputStream input = new DataInputStream(MIDPHelper.getResourceAsStream(this.getClass(), "/ai/"+id+".hy"));
		try{
			this.script = new byte[input.readInt()][];
			for( int a = 0; a < this.script.length; a++ ){
				this.script[a] = new byte[input.readByte()];
				for( byte b = 0; b < this.script[a].length; b++ )
					this.script[a][b] = input.readByte();
			}
			input.close();
		}catch( IOException ioex ){}
	}
	/**
	 * Returns -1 when the point lies inside an octagon around the actor: both axis distances must
	 * be below range and their sum below range + range / 2. Otherwise it returns 1. With range 10,
	 * offsets (6, 6) sum to 12 < 15 and give -1, while offsets (9, 8) sum to 17 and give 1.
	 */
	private int checkDistance(int x,int y,int range) {
		int a = Math.abs(this.actor.posX - x);
		int b = Math.abs(this.actor.posY - y);
		return !((a + b < (range >> 1) + range)&&( a < range )&&( b < range ) ) ? 1 : -1;//-1 inside range
	}
	private void advance() {
		this.waiting = false;
		this.active = true;
		this.pc++;
	}
	private void setWaiting() {
		this.waiting = true;
		this.active = false;
	}
	private void stop() {
		this.active = false;
		this.waiting = false;
	}
	/**
	 * Measures from the origin stored on the actor, which must be an Animated, not from the opcode
	 * 41 anchor.
	 */
	private int checkHomeRange(int paramA){
		return this.checkDistance(((Animated)this.actor).originX, ((Animated)this.actor).originY, paramA);
	}
	
	public final boolean isRunning(){
		return this.active || this.waiting;
	}
	public final byte[][] getScript(){
		return this.script;
	}

	/**
	 * Each case either advances and continues, which runs the next row in the same call, or calls
	 * setWaiting or stop, which ends the loop because active turns false.
	 */
	public final boolean update(){
		while( this.active ){
			switch(this.script[this.pc][0]){
			case 20://move actor
				// Operands: [1] move type, [2] speed, [3..4] frames to walk. Type 3 and types
				// above 5 choose no new heading and keep the current direction; types above 5 also
				// set renderMode to 1.
				byte moveType = this.script[this.pc][1];
				byte speed = this.script[this.pc][2];
				int time = ByteUtils.combineShort(this.script[this.pc][3], this.script[this.pc][4]);
				if(moveType > 5 )
					this.actor.renderMode = 1;
				else
					this.actor.renderMode = 0;

				this.registers[0] = time;
				this.registers[1] = moveType;
				this.registers[2] = speed;
				switch( this.registers[1] ){//move type
				case 0://random direction
					this.actor.setDirection((byte)ByteUtils.randomInRange(0, 3));
					break;
				case 1://nearest enemy
					this.registers[6] = BattleScene.findTarget(this.actor);
					if( this.registers[6] != -1 ){
						this.actor.setAngleTo(BattleScene.enemies[this.registers[6]].posX - this.actor.posX, BattleScene.enemies[this.registers[6]].posY - this.actor.posY);
					}else{
						// With no target the walk is skipped, and the next row runs in this call
						// instead of walking for the full frame count.
						this.advance();//no target, go to next command instead of waiting
						continue;
					}
					break;
				case 2://home
					this.actor.setAngleTo(((Animated)this.actor).originX - this.actor.posX, ((Animated)this.actor).originY - this.actor.posY);
					break;
				case 4://hero
					this.actor.setAngleTo(GameData.hero.posX - this.actor.posX, GameData.hero.posY - this.actor.posY);
					break;
				case 5://script origin
					this.actor.setAngleTo(this.originX - this.actor.posX, this.originY - this.actor.posY);
					break;
				}
				this.actor.setActionAnimation(1);
				this.actor.setAngleToDirection();
				this.setWaiting();
				continue;
			case 21://set anim
				this.actor.setActionAnimation(this.script[this.pc][1]);
				this.advance();
				continue;
			case 24://branch
				// Layout: [1] condition, [2] logic value compared with the check's result, [3..4]
				// paramA, [5..6] paramB, [7] label id, and on 10-byte rows [8..9] a direct row
				// index. Shorter rows give -1, which makes gotoLabel search by label id.
				byte conditionType = this.script[this.pc][1];
				byte logic = this.script[this.pc][2];
				int paramA = ByteUtils.combineShort(this.script[this.pc][3], this.script[this.pc][4]);
				int paramB = ByteUtils.combineShort(this.script[this.pc][5], this.script[this.pc][6]);
				// modified on case 33
				byte paramC = this.script[this.pc][7];
				int paramD = this.script[this.pc].length != 10 ? -1 : ByteUtils.combineShort(this.script[this.pc][8], this.script[this.pc][9]);
				boolean predicate = false;
				switch (conditionType) {
				case -1://unconditional
					this.gotoLabel(paramC,paramD);
					continue;
				// A negative enemy index leaves the predicate false whatever the logic byte asks
				// for.
				case ICODE_CHECK_BATTLE_TARGET_LOST:
					this.registers[1] = BattleScene.findTarget(this.actor);
					if( this.registers[1] >= 0 && this.checkRange(BattleScene.enemies[this.registers[1]],paramA) == logic )//battle target distance
						predicate = true;
					break;
				case ICODE_CHECK_ACTOR_ORIGIN_DIST_OUT:
					if( this.checkHomeRange(paramA) == logic )//actor and origin
						predicate = true;
					break;
				case ICODE_CHECK_ACTOR_HP:
				    // Computes hp * 100 / stat 7 and compares it with paramA; hp 30 with stat 7 at
				    // 120 gives 25.
				    if( ByteUtils.compareInts((this.actor.hp * 100) / this.actor.getStat((byte) 7),paramA) == logic )
		            	predicate = true;
					break;
				case ICODE_CHECK_KEYHELD_STATE:
					if( GameMain.isKeyHeld(paramA) )
						predicate = true;
					break;
				case ICODE_CHECK_FLAG_VALUE:
					if( ByteUtils.compareInts(GameDataLoader.flags[paramA],paramB) == logic )
						predicate = true;
					break;
				case ICODE_CHECK_ATTACK_ANGLE_DIST:
					// Adding 360 before the modulo keeps the difference non-negative when the
					// actor's angle is larger: an angle to the hero of 10 and an actor angle of
					// 350 give (370 - 350) % 360 = 20.
					predicate = ByteUtils.compareInts(Math.abs(((ByteUtils.angleDegreesApprox(GameData.hero.posX - this.actor.posX,GameData.hero.posY - this.actor.posY) + 360) - this.actor.angle) % 360), paramA) == logic;
					break;
				case ICODE_CHECK_ONWALL:
					if( this.actor.hitsWall(this.actor.posX,this.actor.posY) )
						predicate = true;
					break;
				case ICODE_CHECK_SCREEN_VIS_DIST:
					// Both axes are tested against paramA + 160 around (cameraX + 160, cameraY +
					// 120). -1 means inside that box, the same inside value that checkDistance
					// uses.
					int outbound = Math.abs(this.actor.posX - BattleScene.cameraX - 160) < (paramA + 160) && Math.abs(this.actor.posY - BattleScene.cameraY - 120) < (paramA + 160) ? -1 : 1;
					predicate = outbound==logic;
					break;
				case ICODE_CHECK_ACTOR_DIRECTION:
					if( this.actor.direction == paramA)
						predicate = true;
					break;
				case ICODE_CHECK_TIMER_VALUE:
					if( ByteUtils.compareInts(this.timers[paramA],paramB) == logic )
						predicate = true;
					break;
				case ICODE_CHECK_PLAYER_DIST:
					if( this.checkRange(GameData.hero,paramA) == logic )
						predicate = true;
					break;
				case ICODE_CHECK_HOME_PLAYER_DIST:
					// Measures from the opcode 41 anchor, not from the actor's origin.
					if( this.checkDistance(this.originX, this.originY, paramA) == logic )
						predicate = true;
					break;
				}
				// A true predicate jumps; otherwise the next row runs in this same call.
				if( predicate )
					this.gotoLabel(paramC,paramD);
				else
					this.advance();
				continue;
			case 27://change direction
				this.actor.setDirection(this.script[this.pc][1]);
				this.advance();
				continue;
			case 28://wait
				// The waiting phase below already decrements this count in this call, so a value
				// of 3 lets the next row run on the fourth update call.
				this.registers[0] = ByteUtils.combineShort(this.script[this.pc][1], this.script[this.pc][2]);
				this.setWaiting();
				continue;
			case 31://move script
				this.action.jumpToLabel(ByteUtils.combineShort(this.script[this.pc][1], this.script[this.pc][2]));
				this.setWaiting();
				continue;
			case 32://end
				this.stop();
				break;
			case 33://jump to hit script
				// Operand [1] is the MapScript label to jump to. The break leaves the loop with
				// active still true, so the row after this one runs on the next update call.
				paramC = this.script[this.pc][1];
				this.actor.clearEffects();
				BattleScene.getInstance().setState( 6 );
				MapScript.getInstance().jumpToLabel(paramC);
				this.advance();
				break;
			case 34://hide
				this.actor.setEnabled( this.script[this.pc][1] == 1 );
				this.advance();
				continue;
			case 35://gain exp
				// Experience is (kind * 20 + 20) * power, doubled while ShopMenu.timers[1] is
				// negative: kind 2 and power 3 give 180, or 360 doubled. The actor must be an
				// Animated.
				int exp = (((Animated)this.actor).kind * 20 + 20) * ((Animated)this.actor).power;
				if( ShopMenu.timers[1] < 0 )
					exp <<= 1;
				
				GameData.addExp(exp);
				MapData.spawnDrops(((Animated)this.actor).level,this.actor);
				this.advance();
				continue;
			case 36://flag
				// Operands: [1..2] flag index, [3] operation (-1 subtract, 0 set, 1 add; other
				// values change nothing), [4] signed amount.
				switch( this.script[this.pc][3] ){
				case TIMER_OP_SUB:
					GameDataLoader.flags[ByteUtils.combineShort(this.script[this.pc][1], this.script[this.pc][2])] -= this.script[this.pc][4];
					break;
				case TIMER_OP_SET:
					GameDataLoader.flags[ByteUtils.combineShort(this.script[this.pc][1], this.script[this.pc][2])] = this.script[this.pc][4];
					break;
				case TIMER_OP_ADD:
					GameDataLoader.flags[ByteUtils.combineShort(this.script[this.pc][1], this.script[this.pc][2])] += this.script[this.pc][4];
					break;
				}
				this.advance();
				continue;
			case 37://change hp
				// Operand [1] is a signed percent of stat 7: stat 7 of 200 with -25 changes hp by
				// -50.
				this.actor.changeHp(this.actor.getStat((byte) 7) * this.script[this.pc][1] / 100);
				this.advance();
				continue;
			case 39://wall check
				this.actor.hitsWall(this.actor.posX,this.actor.posY);
				this.advance();
				continue;
			case 40://timer
				byte timerId = this.script[this.pc][1];
				byte op = this.script[this.pc][2];
				// Operands: [1] timer index 0 to 4, [2] operation, [3..4] amount. Setting a timer
				// truncates the amount to short.
				int timeOrSpeed = ByteUtils.combineShort(this.script[this.pc][3], this.script[this.pc][4]);
				switch( op ){
				case TIMER_OP_SUB:
					this.timers[timerId] -= timeOrSpeed;
					break;
				case TIMER_OP_SET:
					this.timers[timerId] = (short) timeOrSpeed;
					break;
				case TIMER_OP_ADD:
					this.timers[timerId] += timeOrSpeed;
					break;
				case TIMER_OP_SET_DIST:
					// Uses the absolute axis distances to the nearest enemy. Opcode 22 shifts sine
					// results right by 10, so (dy << 10) / sin here gives dy / sin(angle), the
					// straight-line distance. When the sine is not positive, dx alone is used, and
					// 30000 is stored when there is no target.
					this.registers[1] = BattleScene.findTarget(this.actor);
					if(this.registers[1] >= 0 ){
						this.registers[4] = Math.abs(this.actor.posX - BattleScene.enemies[this.registers[1]].posX);
	    	            this.registers[5] = Math.abs(this.actor.posY - BattleScene.enemies[this.registers[1]].posY);
	    				this.registers[2] = ByteUtils.angleDegreesApprox(this.registers[4], this.registers[5]);
	    				this.registers[3] = ByteUtils.sinDegrees(this.registers[2]);
						if( this.registers[3] > 0 )
							this.timers[timerId] = (short) ((this.registers[5] << 10) / this.registers[3]);
						else
							this.timers[timerId] = (short) this.registers[4];
					}else
						this.timers[timerId] = 30000;
					break;
				}
				this.advance();
				continue;
			case 41://set origin
				int newPosX = ByteUtils.combineShort(this.script[this.pc][1], this.script[this.pc][2]);
				int newPosY = ByteUtils.combineShort(this.script[this.pc][3], this.script[this.pc][4]);
				// This anchor is used by move type 5, branch condition 0x0B and the absolute
				// teleport target.
				this.originX = newPosX;
				this.originY = newPosY;
				this.advance();
				continue;
			case 42:
				this.advance();
				continue;
			case 43:
				this.stop();
				continue;
			case 44://remove
				BattleScene.getInstance().removeUnit(this.actor);
				this.stop();
				continue;
			case 23://label
				this.advance();
				continue; //loop again until wait/stop
			case 22://move to target
				// Places the actor at once without walking. Operands: [4..5] angle in degrees (-1
				// picks a random 0 to 359), [2..3] distance, [1] reference point. The offset is
				// the distance times cos or sin, shifted right by 10.
				this.registers[6] = ByteUtils.combineShort(this.script[this.pc][4], this.script[this.pc][5]);
				if( this.registers[6] == -1 ) this.registers[6] = ByteUtils.randomInRange(0, 359);//random
				this.registers[7] = ByteUtils.combineShort(this.script[this.pc][2], this.script[this.pc][3]);
				this.registers[8] = (ByteUtils.cosDegrees(this.registers[6]) * this.registers[7]) >> 10;
				this.registers[9] = (ByteUtils.sinDegrees(this.registers[6]) * this.registers[7]) >> 10;
				switch( this.script[this.pc][1] ){
				case TARGET_PLAYER:
					this.actor.setPosition(GameData.hero.posX + this.registers[8], GameData.hero.posY + this.registers[9]);
					break;
				case TARGET_CAMERA:
					this.actor.setPosition(BattleScene.cameraX + 160 + this.registers[8], BattleScene.cameraY + 120 + this.registers[9]);
					break;
				case TARGET_HOME:
					this.actor.setPosition(((Animated)this.actor).originX + this.registers[8], ((Animated)this.actor).originY + this.registers[9]);
					break;
				case TARGET_SELF:
					this.actor.setPosition(this.actor.posX + this.registers[8], this.actor.posY + this.registers[9]);
					break;
				case TARGET_ABSOLUTE:
					this.actor.setPosition(this.originX+ this.registers[8], this.originY + this.registers[9]);
					break;
				case TARGET_BATTLE_UNIT:
					this.registers[1] = BattleScene.findTarget(this.actor);
					// With no battle target the actor stays put, but the row still advances.
					if( this.registers[1] >= 0 )
						this.actor.setPosition(BattleScene.enemies[this.registers[1]].posX + this.registers[8], BattleScene.enemies[this.registers[1]].posY + this.registers[9]);
					break;
				}
				this.advance();
				continue;
			default:
				continue;
			}
			break; //exit loop after end or hit script
		}
		// Ticks the waiting row; only opcodes 28, 31 and 20 ever call setWaiting.
		if( this.waiting ){
			switch( this.script[this.pc][0] ){
			case 28: //wait
				this.registers[0]--;
				if( this.registers[0] <= 0 )
					this.advance();
				break;
			case 31: //move script
				this.action.run();
				if( this.action.finished ){
					this.advance();
					// Runs the next instructions in the same frame once the action finishes.
					this.update();
				}
				break;
			case 20://move actor
				// Types 1 and 4 end the walk once within range 10 of their target, and otherwise
				// re-aim only when the target is at least 90 degrees off the current heading.
				// Types 2 and 5 end the walk within range 10 without re-aiming, and type 0 just
				// walks for its frame count.
				switch( this.registers[1] ){//type
				case 1://nearest enemy
					if( this.registers[6] != -1 ){
						if( this.checkRange(BattleScene.enemies[this.registers[6]],10) == -1 ){//10
							this.registers[0] = 0;
							this.actor.setAngleTo(BattleScene.enemies[this.registers[6]].posX - this.actor.posX, BattleScene.enemies[this.registers[6]].posY - this.actor.posY);
							this.actor.setActionAnimation(1);
							this.actor.setAngleToDirection();
						}else{//rotate on the spot towards enemy
							this.registers[3] = ByteUtils.angleDegrees(BattleScene.enemies[this.registers[6]].posX - this.actor.posX, BattleScene.enemies[this.registers[6]].posY - this.actor.posY);
							// Folds the angle difference into 0..180: 350 against 10 gives 340,
							// which folds to 20; that is under 90, so the heading is kept.
							this.registers[4] = Math.abs(this.registers[3] - this.actor.angle);
							if( this.registers[4] > 180 )
								this.registers[4] = 360 - this.registers[4];
							// This break leaves only the type switch, so the walk goes on along
							// the old heading.
							if( this.registers[4] < 90 ) break;
							
		                    this.actor.angle = this.registers[3];
		                    this.actor.setActionAnimation(1);
		                    this.actor.setAngleToDirection();
						}
					}
					break;
				case 4://hero
					if( this.checkRange(GameData.hero,10) == -1 ){//10
						this.registers[0] = 0;
						this.actor.setAngleTo(GameData.hero.posX - this.actor.posX, GameData.hero.posY - this.actor.posY);
						this.actor.setActionAnimation(1);
						this.actor.setAngleToDirection();
					}else{//rotate on the spot towards hero
						this.registers[3] = ByteUtils.angleDegrees(GameData.hero.posX - this.actor.posX, GameData.hero.posY - this.actor.posY);
						this.registers[4] = Math.abs(this.registers[3] - this.actor.angle);
						if( this.registers[4] > 180 )
							this.registers[4] = 360 - this.registers[4];
						if( this.registers[4] < 90 ) break;
						
	                    this.actor.angle = this.registers[3]; 
	                    this.actor.setActionAnimation(1);
	                    this.actor.setAngleToDirection();
					}
					break;
				case 2://home
					if( this.checkHomeRange(10) == -1 )//10
						this.registers[0] = 0;
					break;
				case 5://script origin
					if( this.checkDistance(this.originX, this.originY, 10) == -1 )//10
						this.registers[0] = 0;
					break;
				}
				// Reaching range sets the frame count to 0, so the row advances in this call.
				if( this.registers[0] > 0 ){
					// A blocked move turns the heading 90 degrees either way at random, to (angle
					// + 270) or (angle + 450) mod 360; angle 0 gives 270 or 90. Resetting
					// registers[1] to 0 stops later frames from re-aiming at the target.
					if(this.actor.move(0, this.actor.direction, this.registers[2]))//blocked: turn aside
		    		{
						this.registers[1] = 0;
			    		this.registers[4] = (this.actor.angle + 270 + ( ByteUtils.randomInRange(0, 1) == 1 ? 180 : 0 ))%360;
			    		this.actor.angle = this.registers[4];
			    		this.actor.setActionAnimation(1);
			    		this.actor.setAngleToDirection();
		    		}
					this.registers[0]--;
				} else
					this.advance();
				break;
			}
		}
		return this.active || this.waiting;
	}
	
	public final void start(){
		this.waiting = false;
		this.active = true;
	}
	
	/**
	 * Public entry by label id. It uses the same search as gotoLabel but has no row-index form,
	 * and leaves the state unchanged when no label matches.
	 */
	public final void runLabel(byte i){
        for(int j = 0; j < this.script.length; j++)
            if(( script[j][0] == 23 )&&( script[j][1] == i )){//23==label
                this.pc = j;
                this.advance();
                break;
            }
	}
	
	/**
	 * After this call update must not run again, since script and registers are null.
	 */
	public final void dispose(){
		this.script = null;
		this.registers = null;
		this.timers = null;
		this.action.release();
		this.action = null;
	}

	
	
	/**
	 * Branch condition codes, read from operand [1] of opcode 24.
	 */
	private static final byte 	ICODE_CHECK_BATTLE_TARGET_LOST 	= 0x00,
			   					ICODE_CHECK_ACTOR_ORIGIN_DIST_OUT  	= 0x01,
			   					ICODE_CHECK_ACTOR_HP 			= 0x02,
				   				ICODE_CHECK_KEYHELD_STATE 		= 0x03,
			   					ICODE_CHECK_FLAG_VALUE = 0x04,
			   					ICODE_CHECK_ATTACK_ANGLE_DIST 	= 0x05,
			   					ICODE_CHECK_ONWALL 				= 0x06,
			   					ICODE_CHECK_SCREEN_VIS_DIST 	= 0x07,
			   					ICODE_CHECK_ACTOR_DIRECTION 	= 0x08,
			   					ICODE_CHECK_TIMER_VALUE 		= 0x09,
			   					ICODE_CHECK_PLAYER_DIST 		= 0x0A,
			   					ICODE_CHECK_HOME_PLAYER_DIST 	= 0x0B;
	/**
	 * Operation codes shared by the flag (36) and timer (40) opcodes; SET_DIST is handled only by
	 * the timer opcode.
	 */
	private static final byte   TIMER_OP_SUB 				= -1,
								TIMER_OP_SET 				= 0,
								TIMER_OP_ADD 				= 1,
								TIMER_OP_SET_DIST 			= 2;//time till contact
	/**
	 * Reference points for the teleport opcode 22.
	 */
	private static final byte 	TARGET_PLAYER			= 0,
								TARGET_CAMERA 			= 1,
								TARGET_HOME 			= 2,
								TARGET_SELF 			= 3,
	    						TARGET_ABSOLUTE 		= 4,
	    						TARGET_BATTLE_UNIT		= 5;
}
