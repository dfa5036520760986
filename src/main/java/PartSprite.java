import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;

public abstract class PartSprite extends Creature
{

  /**
   * Expanded animation sequences of layout ids, with one entry per displayed tick step.
   */
  public short[][] frames;
  public Sprite[] parts;
  private int frameIndex;
  public byte[][][] partData;
  /**
   * Scratch coordinates shared by both draw methods.
   */
  private int partX;
  private int partY;

  public final void setPart(int slot, Sprite part)
  {
	// The old part in the slot is released before it is replaced.
	if (this.parts[slot] != null)
	{
	  this.parts[slot].release();
	}

	this.parts[slot] = part;
  }

  @Override
  public void drawScrolled(Graphics graphics)
  {
	frameIndex = this.frames[animIndex][animFrame];

	for (int i = 0; i < this.partData[frameIndex].length; i++)
	{
	  // Each entry holds a part slot, a frame inside that part, and an x and y offset from the
	  // creature, shifted by the battle camera.
	  partX = posX + this.partData[frameIndex][i][2] - BattleScene.cameraX;
	  partY = posY + this.partData[frameIndex][i][3] - BattleScene.cameraY;

	  // Empty slots are skipped, so a layout can refer to parts that are not attached yet.
	  if (this.parts[this.partData[frameIndex][i][0]] != null)
	  {
		// The mask reads the part frame as 0..255 rather than a signed byte.
		this.parts[this.partData[frameIndex][i][0]].draw(graphics, this.partData[frameIndex][i][1] & 0xFF, partX, partY);
	  }
	}
  }

  @Override
  public final void drawFrameAt(Graphics graphics, int category, int frameNumber, int x, int y)
  {
	frameIndex = this.frames[category][frameNumber];

	for (int i = 0; i < this.partData[frameIndex].length; i++)
	{
	  // Same as drawScrolled, but for any animation and frame at a given point instead of the
	  // current state.
	  partX = this.partData[frameIndex][i][2] + x - BattleScene.cameraX;
	  partY = this.partData[frameIndex][i][3] + y - BattleScene.cameraY;

	  if (this.parts[this.partData[frameIndex][i][0]] != null)
	  {
		this.parts[this.partData[frameIndex][i][0]].draw(graphics, this.partData[frameIndex][i][1] & 0xFF, partX, partY);
	  }
	}
  }

  public final void loadSprite(String file)
  {
	DataInputStream stream =
		new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/n/" + file + ".hy"));

	try
	{
	  // Layout table: a count, then for each layout a byte count of entries with four bytes each.
	  this.partData = new byte[stream.readShort()][][];

	  for (int index = 0; index < this.partData.length; index++)
	  {
		this.partData[index] = new byte[stream.readByte()][4];

		for (int entry = 0; entry < this.partData[index].length; entry++)
		{
		  for (byte i = 0; i < 4; i++)
		  {
			this.partData[index][entry][i] = stream.readByte();
		  }
		}
	  }

	  this.frames = new short[stream.readShort()][];

	  for (int index = 0; index < this.frames.length; index++)
	  {
		// first half holds repeat counts, second half the frame ids to repeat
		short[] frame = new short[stream.readShort()];
		int offset = 0;

		for (int index2 = 0; index2 < frame.length; index2++)
		{
		  frame[index2] = stream.readShort();

		  if (index2 < frame.length >> 1)
		  {
			offset += frame[index2];
		  }
		}

		// Run-length expansion: the read values [2,1,5,9] give counts 2 and 1 for ids 5 and 9, so
		// offset is 3 and the sequence is [5,5,9]. An odd trailing value is ignored.
		this.frames[index] = new short[offset];
		int pos = 0;

		for (int x = 0; x < frame.length >> 1; x++)
		{
		  for (int y = 0; y < frame[x]; y++)
		  {
			this.frames[index][pos++] = frame[(frame.length >> 1) + x];
		  }
		}
	  }

	  this.hitBoxes = new short[stream.readShort()][];

	  for (int index = 0; index < this.hitBoxes.length; index++)
	  {
		this.hitBoxes[index] = new short[stream.readShort()];

		for (int i = 0; i < this.hitBoxes[index].length; i++)
		{
		  this.hitBoxes[index][i] = stream.readShort();
		}
	  }

	  stream.close();
	}
	catch (IOException ex)
	{
	  // On a read error the trace is printed and the tables read so far stay in place.
	  ex.printStackTrace();
	}
  }

  @Override
  public final short getBoundValue(int anim, int animFrame, int edge)
  {
	// The frame table entry is used as the row index into hitBoxes, so boxes follow the expanded
	// frame sequence.
	return this.hitBoxes[this.frames[anim][animFrame]][edge];
  }

  @Override
  public final void advanceFrame()
  {
	++this.animFrame;
	// Wraps to frame 0 after the last entry of the current sequence.
	this.animFrame =
		this.animFrame >= this.frames[this.animIndex].length ? 0 : this.animFrame;
  }

  @Override
  public final void release()
  {
  }

  @Override
  public final void tick()
  {
	++this.frameTick;

	// An out-of-range frame forces an immediate advance, which wraps it to 0.
	if (this.animFrame >= this.frames[this.animIndex].length)
	{
	  this.frameTick = this.frameDelay;
	}

	// With a frameDelay of 3, a frame is shown for three ticks before it advances.
	if (this.frameTick >= this.frameDelay)
	{
	  this.frameTick = 0;
	  this.advanceFrame();
	}
  }

  @Override
  public final int getFrameCountOf(int category)
  {
	return this.frames[category].length;
  }

  @Override
  public final short getBox(int index)
  {
	return this.hitBoxes[this.frames[this.animIndex][this.animFrame]][index];
  }
}
