/*
 * Runs a full-screen purchase dialog that charges an in-game item by sending one or more text
 * messages and reports the outcome to the SmsPay screen. initPurchase picks the destination
 * number, message body and per-message price from the SMS center address. It also loads how many
 * messages were already sent for the item from a record store, then starts a thread whose run loop
 * calls updateState, calls processSend while sending, and repaints once per frame. Key and pointer
 * handlers only store a command code in pendingCmd, which updateState consumes on the next frame
 * to move between the numbered screen states that paint draws. Most fields are static, so text,
 * prices, counters and layout are shared by every instance.
 */
package com;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Canvas that draws the payment screens and Runnable that drives them: the same object is the
 * display target, the input sink and the body of the frame thread, which synchronizes on it.
 */
public class PayCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Provider details shown in the prompt, plus the destination number and body of the next
   * message; configureSms sets them, and processSend may replace smsNumber.
   */
  public static String serviceTel = null;
  public static String providerName;
  public static String serviceKind;
  public static String smsNumber;
  public static String smsContent;
  /**
   * The 4, 8, 4096 and 8192 values equal the kind codes the second constructor looks for in
   * hitAreas, where it compares against the same numbers written as literals.
   */
  public static final byte FLAG_1 = 1;
  public static final byte FLAG_2 = 2;
  public static final byte FLAG_4 = 4;
  public static final byte FLAG_8 = 8;
  public static final byte FLAG_16 = 16;
  public static final byte FLAG_32 = 32;
  public static final byte FLAG_64 = 64;
  public static final short FLAG_128 = 128;
  public static final short FLAG_256 = 256;
  public static final short FLAG_512 = 512;
  public static final short FLAG_1024 = 1024;
  public static final short FLAG_2048 = 2048;
  public static final short FLAG_4096 = 4096;
  public static final short FLAG_8192 = 8192;
  /**
   * Used in place of the platform SMS center only when useShortCode is set and this is non-empty;
   * see resolveSmsc.
   */
  private static String smscOverride;
  public static final int SIGNAL_0 = 0;
  public static final int SIGNAL_1 = 1;
  public static final int PHASE_0 = 0;
  public static final int PHASE_1 = 1;
  public static final int PHASE_2 = 2;
  public static final int PHASE_3 = 3;
  public static final int PHASE_4 = 4;
  public static final int PHASE_5 = 5;
  public static final int PHASE_6 = 6;
  public static final int PHASE_7 = 7;
  /**
   * Same values as the literals 1000, 1001 and 100 that the input handlers and updateState store
   * and compare in pendingCmd.
   */
  private static final int CMD_CONFIRM = 1000;
  private static final int CMD_CANCEL = 1001;
  private static final byte CMD_IDLE = 100;
  /**
   * Set by splitLines when the wrapped text has more lines than fit, and cleared by paint after
   * drawing the scroll bar, so it reflects the text of the last frame drawn.
   */
  private static boolean scrollable;
  /**
   * Shared buffer that every build*Text method clears and rebuilds; a returned string stays valid,
   * but the field changes on the next such call.
   */
  private static String message;
  /**
   * Character that splitLines treats as a forced line break; the text builders place it around the
   * product name and description.
   */
  private static char separator;
  private static String extraCode1;
  private static String extraCode2;
  /**
   * Record ID of the current item in the record store, one more than the item index because record
   * IDs start at 1.
   */
  private static int propId;
  /**
   * Touch rectangles, each row read as kind, x, y, width, height; null selects the fixed corner
   * layout in the pointer handlers.
   */
  private static short[][] hitAreas;
  /**
   * Lines that fit on screen, first line shown, and total wrapped lines; updateState keeps
   * scrollOffset between 0 and lineCount - visibleLines.
   */
  private static int visibleLines;
  private static int scrollOffset;
  private static int lineCount;
  private static int height;
  private static int width;
  /**
   * Last input command: a game action (1 up, 6 down, 2 or 5 sideways), 1000 or 1001, or 100 for
   * none. The input handlers write it and updateState consumes it on the frame thread.
   */
  private int pendingCmd;
  /**
   * True after the first message of a confirmation purchase is sent; while set, processSend only
   * animates and counts cycles instead of sending.
   */
  private static boolean waitingReply = false;
  /**
   * Set by configureSms for the default tariff, so the first message asks for confirmation and a
   * second one completes the payment.
   */
  private static boolean confirmFirst = false;
  /**
   * Set when the confirmation wait ends; selects the longer texts in buildSuccessText and
   * buildFailText and is cleared again on the prompt screen.
   */
  private static boolean failed = false;
  /**
   * Completed animation cycles while waitingReply is set.
   */
  private int replyCount;
  /**
   * Messages already sent for the current item, loaded from purchaseCounts or the record store and
   * raised by recordSuccess.
   */
  private static int sentCount = 0;
  /**
   * Price of one message and of the whole item; totalPrice / pricePerSms is the number of messages
   * needed, e.g. 4 / 2 = 2. configureSms overwrites pricePerSms.
   */
  public static int pricePerSms = 2;
  public static int totalPrice = 4;
  public static int retryLimit = 0;
  /**
   * Animation cycles to wait before showing the confirmation screen; processSend sets it to 2.
   */
  public static int replyLimit = 0;
  /**
   * An item that stays bought: its count is never cleared after the last message, and a full count
   * opens state 5 in initPurchase.
   */
  private static boolean oneTime = false;
  private static String productName = "";
  private static String productDesc = "";
  /**
   * Messages needed for the item, computed by initPurchase after configureSms has set pricePerSms.
   */
  private static int maxSmsCount = 1;
  private static int textColor = 9554873;
  private static int bgColor = 0;
  /**
   * System face, plain style, small size (Font constants 0, 0 and 8); all layout metrics come from
   * it.
   */
  private static Font font = Font.getFont(0, 0, 8);
  /**
   * Width of one CJK character and the line height of font, filled in the static initializer.
   */
  private static int charWidth;
  private static int lineHeight;
  private static int margin;
  /**
   * Chooses the soft-key labels on the prompt and failure screens; configureSms sets it for the
   * default tariff.
   */
  private static boolean canRetry;
  private static boolean useShortCode;
  /**
   * When true, sendSmsText reports success without opening a connection.
   */
  private static boolean skipSms;
  /**
   * Ends the run loop; set when the dialog hands the display back to smsPay.
   */
  private static boolean finished;
  /**
   * Origin of the dialog inside the screen; -1 in either leaves the Graphics untranslated.
   */
  private static int offsetX;
  private static int offsetY;
  /**
   * Row in hitAreas for each touch kind, or -1 when none was found.
   */
  private static int okAreaIndex;
  private static int backAreaIndex;
  private static int confirmAreaIndex;
  private static int cancelAreaIndex;
  /**
   * 1 after a send succeeds; processSend resets it to 0 before each attempt, and so does the retry
   * path in updateState.
   */
  private static int sendResult;
  /**
   * Selects whether pointer input is hit-tested on release (true) or on press (false); the other
   * pointer event only sets exitRequested through keyReleased.
   */
  private boolean touchOnly;
  private MIDlet midlet;
  private long frameDelay;
  private String deviceId;
  private String gameCode;
  private String channelId;
  private String smscAddress;
  private String recordStoreName;
  /**
   * Sent counts keyed by record ID, so initPurchase reads the record store only once per item for
   * this instance.
   */
  private Hashtable purchaseCounts;
  /**
   * Screen state: 0 prompt, 1 sending, 2 failure, 3 success, 5 already bought, 6 second
   * confirmation, 7 missing IDs. updateState and processSend change it and paint draws it.
   */
  private int state;
  /**
   * Space kept below the centered one-line notices of states 5 and 7.
   */
  private int bottomMargin;
  /**
   * Set by keyReleased; once true, each updateState pass ends by dropping the pending command.
   */
  boolean exitRequested;
  /**
   * frameTick2 counts frames since a held command last acted; updateState lets it act again only
   * after the count reaches maxFrames.
   */
  byte maxFrames;
  byte frameTick2;
  private int[] offsetTable;
  boolean animating;
  /**
   * Position in offsetTable of the first character of the sending animation; it runs from 5 to the
   * last index and wraps back to 5.
   */
  private int animIndex2;
  private SmsPay smsPay;
  
  /**
   * Sets up a dialog with no touch rectangles, so the pointer handlers use the fixed corner layout
   * and offsetX/offsetY keep their static values (-1 unless another instance changed them).
   */
  public PayCanvas(MIDlet paramMIDlet, SmsPay paramSmsPay, String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2)
  {
    this.touchOnly = false;
    this.midlet = null;
    this.frameDelay = 50L;
    this.deviceId = "";
    this.gameCode = "";
    this.channelId = "";
    this.smscAddress = "";
    this.recordStoreName = "";
    this.purchaseCounts = new Hashtable();
    this.state = 0;
    this.bottomMargin = 20;
    this.exitRequested = false;
    this.maxFrames = 5;
    this.frameTick2 = 0;
    // vertical bounce offsets for the sending animation
    this.offsetTable = new int[] { 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0 };
    this.animating = true;
    this.animIndex2 = 5;
    
    this.midlet = paramMIDlet;
    this.smsPay = paramSmsPay;
    this.deviceId = paramString1;
    this.gameCode = paramString2;
    this.channelId = paramString3;
    this.recordStoreName = paramString4;
    width = paramInt1;
    height = paramInt2;
    skipSms = paramBoolean1;
    this.touchOnly = paramBoolean2;
    // Full-screen mode gives the canvas the whole display, so the soft-key labels drawn in the
    // bottom corners are visible.
    setFullScreenMode(true);
  }
  
  /**
   * Variant for touch layouts: takes the hit rectangles plus the dialog's origin and size, and
   * leaves touchOnly false so pointer input is hit-tested on press.
   */
  public PayCanvas(MIDlet paramMIDlet, SmsPay paramSmsPay, String paramString1, String paramString2, String paramString3, String paramString4, short[][] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
  {
    this.touchOnly = false;
    this.midlet = null;
    this.frameDelay = 50L;
    this.deviceId = "";
    this.gameCode = "";
    this.channelId = "";
    this.smscAddress = "";
    this.recordStoreName = "";
    this.purchaseCounts = new Hashtable();
    this.state = 0;
    this.bottomMargin = 20;
    this.exitRequested = false;
    this.maxFrames = 5;
    this.frameTick2 = 0;
    this.offsetTable = new int[] { 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0 };
    this.animating = true;
    this.animIndex2 = 5;
    
    this.midlet = paramMIDlet;
    this.smsPay = paramSmsPay;
    this.deviceId = paramString1;
    this.gameCode = paramString2;
    this.channelId = paramString3;
    this.recordStoreName = paramString4;
    hitAreas = paramArrayOfShort;
    int i = 0;
    // Records the row of each recognised kind; when a kind appears twice the later row wins, and
    // unknown kinds are ignored.
    while (i < hitAreas.length)
    {
      if (hitAreas[i][0] == 4) {
        okAreaIndex = i;
      } else if (hitAreas[i][0] == 8) {
        backAreaIndex = i;
      } else if (hitAreas[i][0] == 4096) {
        confirmAreaIndex = i;
      } else if (hitAreas[i][0] == 8192) {
        cancelAreaIndex = i;
      }
      i++;
    }
    offsetX = paramInt1;
    offsetY = paramInt2;
    width = paramInt3;
    height = paramInt4;
    skipSms = paramBoolean;
    
    setFullScreenMode(true);
  }
  
  /**
   * Builds the state 0 prompt from the product line plus either the confirmation notice or the
   * per-message price text. With totalPrice 4 and pricePerSms 2, i = 2 messages and k = 4. After
   * one message has been sent, j = 2, so the multi-message text asks the user to order the second
   * one.
   */
  private static String buildPromptText()
  {
    int i = totalPrice / pricePerSms;
    int j = sentCount + 1;
    int k = pricePerSms * i;
    
    message = "";
    // String.valueOf(message) is evaluated before buildProductLine resets message, so the result
    // is the empty string followed by the product line.
    message = new StringBuffer(String.valueOf(message)).append(buildProductLine()).toString();
    if (confirmFirst)
    {
      message = new StringBuffer(String.valueOf(message)).append(separator).append("尊敬的用户，点击下一步即同意向,").append(smsNumber).append("发送短信以确认购买,【").append(productName).append("】,费用为【").append(totalPrice).append("】元,").append("客服【").append(serviceTel).append("】").toString();
    }
    else
    {
      // Only the multi-message text names which message is next.
      if (i > 1)
      {
        message = new StringBuffer(String.valueOf(message)).append("共需").append(k).append("元，").append(pricePerSms).append("元/条(不含通信费)，").append("需发送").append(i).append("条扣费短信。请点击点播第").append(j).append("条。").append(separator).toString();
      }
      else
      {
        message = new StringBuffer(String.valueOf(message)).append("共需").append(k).append("元，").append(pricePerSms).append("元/条(不含通信费)，").append("需发送").append(i).append("条扣费短信。 ").append(separator).toString();
      }
      message = new StringBuffer(String.valueOf(message)).append("您将选择使用由").append(providerName).append("提供的").append(serviceKind).append("，信息费").append(pricePerSms).append("元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(serviceTel).toString();
    }
    return message;
  }
  
  /**
   * Text for state 3: after a confirmation purchase (failed set) it names the item and price,
   * otherwise it is a short success note.
   */
  public static String buildSuccessText()
  {
    message = "";
    if (failed) {
      message = new StringBuffer(String.valueOf(message)).append("感谢您使用通讯帐户支付服务,购买【").append(productName).append("】,费用【").append(totalPrice).append("】元.").append("客服010-55550000-100").toString();
    } else {
      message = new StringBuffer(String.valueOf(message)).append("操作成功,请注意存档").toString();
    }
    return message;
  }
  
  /**
   * Text for state 2, long or short on the same failed flag.
   */
  public static String buildFailText()
  {
    message = "";
    if (failed) {
      message = new StringBuffer(String.valueOf(message)).append("用户您好!此手机号暂时无法完成通讯帐户支付,请稍后再试或使用其他支付方式购买,感谢您的支持,详情请咨询4000000001").toString();
    } else {
      message = new StringBuffer(String.valueOf(message)).append("操作失败").toString();
    }
    return message;
  }
  
  /**
   * Product name and description, each framed by separator. splitLines turns this into an empty
   * first line, the name line and the description line.
   */
  public static String buildProductLine()
  {
    message = "";
    message = new StringBuffer(String.valueOf(message)).append(separator).toString();
    message = new StringBuffer(String.valueOf(message)).append(productName).toString();
    message = new StringBuffer(String.valueOf(message)).append(separator).toString();
    message = new StringBuffer(String.valueOf(message)).append(productDesc).toString();
    message = new StringBuffer(String.valueOf(message)).append(separator).toString();
    return message;
  }
  
  /**
   * Writes a one-byte zero over the item's record and the cache, so a repeatable item starts again
   * from its first message. The cache is zeroed even when the record does not exist, and store
   * errors are only printed.
   */
  private void clearPurchaseRecord()
  {
    RecordStore record = null;
    try
    {
      record = RecordStore.openRecordStore(recordStoreName, true);
      if (record.getNumRecords() >= propId) {
        record.setRecord(propId, new byte[1], 0, 1);
      } else {
        System.out.println("deleteConsumeData db error");
      }
      this.purchaseCounts.put(new Integer(propId), new Integer(0));
    }
    catch (Exception ee)
    {
      ee.printStackTrace();
    }
    finally
    {
      if (record != null) {
        try
        {
          record.closeRecordStore();
        }
        catch (Exception e2)
        {
          e2.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Sends text as one SMS to smsNumber through the Wireless Messaging API and returns true when
   * sendResult is 1. It only ever sets sendResult to 1, so callers clear it first. The static lock
   * keeps two sends from overlapping.
   */
  private static synchronized boolean sendSmsText(String text)
  {
    if (skipSms)
    {
      sendResult = 1;
      return sendResult == 1;
    }
    MessageConnection mc = null;
    
    // The same address is used to open the client connection and on the message itself.
    String smsUrl = "sms://" + smsNumber;
    try
    {
      mc = (MessageConnection)Connector.open(smsUrl);
      TextMessage message = (TextMessage)mc.newMessage("text");
      System.out.println("address = " + smsUrl);
      message.setAddress(smsUrl);
      System.out.println("content = " + text);
      message.setPayloadText(text);
      
      mc.send(message);
      sendResult = 1;
    }
    catch (Exception ee)
    {
      ee.printStackTrace();
    }
    finally
    {
      if (mc != null) {
        try
        {
          // The connection is closed whether or not the send worked; close errors are ignored.
          mc.close();
        }
        catch (Exception e2) {}
      }
    }
    return sendResult == 1;
  }
  
  public static int textWidth(Font pFont, String pText)
  {
    return pFont.stringWidth(pText);
  }
  
  /**
   * Draws pString centered horizontally inside maxWidth, shifted right by margin, and returns the
   * number of wrapped lines. Text wider than maxWidth goes through splitLines, which also
   * refreshes visibleLines, lineCount and scrollable used just below.
   */
  public static int drawWrapped(Graphics pGraphics, String pString, int pX, int baseY, int anchor, int textColor, int maxWidth, char separator, Font pFont)
  {
    int line = 0;
    
    int drawnLines = 0;
    if (pFont.stringWidth(pString) > maxWidth)
    {
      String[] pieces = splitLines(pString, pFont, maxWidth, separator);
      drawnLines = pieces.length;
      if (drawnLines > 0)
      {
        if (drawnLines < 5) {
          // Short texts are centered vertically as if they had five lines. + binds tighter than
          // >>, so with height 320 and lineHeight 20 this is (-40 + 320 - 100) >> 1 = 90. Longer
          // texts keep baseY.
          baseY = -40 + (height - (lineHeight * 5)) >> 1;
        }
        pGraphics.setColor(textColor);
        
        // When scrolling, only visibleLines rows starting at scrollOffset are drawn.
        int shownLines = scrollable ? visibleLines : PayCanvas.lineCount;
        
        line = 0;
        for (int end = shownLines; line < end; line++)
        {
          // Each row is centered on its own width: (maxWidth - rowWidth) >> 1.
          int lineX = scrollable ? maxWidth - pFont.stringWidth(pieces[(scrollOffset + line)]) >> 1 : maxWidth - pFont.stringWidth(pieces[line]) >> 1;
          
          pGraphics.drawString(pieces[(scrollOffset + line)], lineX + margin, pFont.getHeight() * line + baseY, anchor);
        }
      }
    }
    else
    {
      pGraphics.setColor(textColor);
      
      int textX = maxWidth - pFont.stringWidth(pString) >> 1;
      
      // One line is centered in the height minus 40: with height 320 and lineHeight 20, (320 - 40
      // - 20) >> 1 = 130.
      int textY = -40 + height - lineHeight >> 1;
      
      pGraphics.drawString(pString, textX + margin, textY, anchor);
      
      drawnLines = 1;
    }
    return drawnLines;
  }
  
  /**
   * Bounds are inclusive on all sides, so a point exactly at rectX + rectWidth or rectY +
   * rectHeight still hits.
   */
  private static boolean inRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight)
  {
    return (x - rectX >= 0) && (x - rectX <= rectWidth) && (y - rectY >= 0) && (y - rectY <= rectHeight);
  }
  
  /**
   * Breaks pText into lines that fit segWidth, forcing a break at every segSep, and records the
   * line count and scroll state for drawWrapped and paint. For "AB|CD" with '|' as segSep and
   * enough width, the result is {"AB", "CD"}; a leading or doubled separator yields an empty line.
   */
  public static String[] splitLines(String pText, Font pFont, int segWidth, char segSep)
  {
    Vector v = new Vector();
    try
    {
      // The added separator makes the loop flush the final line.
      pText = new StringBuffer(String.valueOf(pText)).append(segSep).toString();
      int start = 0; int lastBreak = 0;
      for (int i = 0; i < pText.length(); i++)
      {
        char c = pText.charAt(i);
        boolean isSep = c == segSep ? true : false;
        // Break candidates are Latin spaces and commas, the separator, and any character with a
        // code of 255 or more, so CJK text may break between any two characters.
        if (((c == ' ') || (c == ',')) && (isLatin1(c))) {
          lastBreak = i;
        } else if (isSep) {
          lastBreak = i;
        } else if (!isLatin1(c)) {
          lastBreak = i;
        }
        // Width is measured on the line so far, including the current character.
        boolean exceedsWidth = pFont.stringWidth(pText.substring(start, i + 1)) > segWidth ? true : false;
        if ((exceedsWidth) || (isSep))
        {
          // On overflow the line is cut just before the current character, which then starts the
          // next line; at a separator, the separator itself is skipped.
          if (exceedsWidth) {
            lastBreak = i;
          }
          v.addElement(pText.substring(start, lastBreak));
          if (isSep) {
            start = lastBreak + 1;
          } else {
            start = lastBreak;
          }
        }
      }
    }
    catch (Exception ex) {}
    String[] result = new String[v.size()];
    v.copyInto(result);
    
    // With height 320 and lineHeight 20, (320 - 30) / 20 = 14 lines fit. scrollable is only set
    // here; paint clears it each frame.
    visibleLines = (height - 30) / lineHeight;
    lineCount = v.size();
    if (lineCount > visibleLines) {
      scrollable = true;
    }

    return result;
  }
  
  /**
   * Drops the pending command and the repeat counter.
   */
  private void resetFrame()
  {
    this.pendingCmd = 100;
    this.frameTick2 = 0;
  }
  
  /**
   * Consumes pendingCmd once per frame: scrolls when the text is scrollable, then applies confirm
   * (1000) or cancel (1001) to the current state. Confirm and cancel are cleared right after, so
   * each press acts once; scroll commands stay pending and repeat.
   */
  private void updateState()
  {
    if (this.pendingCmd == 100) {
      return;
    }
    // Repeat delay: after a command acts, frameTick2 is 1, and the next four frames only count it
    // up to maxFrames (5). From then on, a held command acts every frame until it is cleared.
    if ((this.frameTick2 > 0) && (this.frameTick2 < this.maxFrames))
    {
      this.frameTick2 = ((byte)(this.frameTick2 + 1));
      return;
    }
    if (scrollable) {
      // Up (1) and down (6) move scrollOffset within 0 to lineCount - visibleLines; confirm and
      // cancel return to the top so the next screen starts at its first line.
      if (this.pendingCmd == 1) {
        scrollOffset = (scrollOffset > 0 ? scrollOffset - 1 : 0);
      } else if (this.pendingCmd == 6) {
        scrollOffset = (scrollOffset < lineCount - visibleLines ? scrollOffset + 1 : lineCount - visibleLines);
      } else if ((this.pendingCmd == 1000) || (this.pendingCmd == 1001)) {
        scrollOffset = 0;
      }
    }
    switch (this.state)
    {
    // Prompt: confirm starts sending in state 1; cancel reports 0 to smsPay and gives the display
    // back.
    case 0: 
      // Clearing failed here makes the following texts use the short form until another
      // confirmation wait ends.
      failed = false;
      if (this.pendingCmd == 1000)
      {
        this.state = 1;
      }
      else if (this.pendingCmd == 1001)
      {
        this.smsPay.notifyResult(0);
        switchTo((Displayable) this.smsPay);
        finished = true;
      }
      break;
    // Already bought: only cancel leaves.
    case 5: 
      if (this.pendingCmd == 1001)
      {
        this.smsPay.notifyResult(0);
        switchTo((Displayable) this.smsPay);
        finished = true;
      }
      break;
    // Success: confirm ends the dialog once every message is sent, or else returns to the prompt
    // for the next one. processSend has already reported the result, so leaving does not report
    // again.
    case 3: 
      if (this.pendingCmd == 1000)
      {
        if (sentCount >= maxSmsCount)
        {
          switchTo((Displayable) this.smsPay);
          finished = true;
        }
        else
        {
          this.state = 0;
        }
      }
      else if (this.pendingCmd == 1001)
      {
        switchTo((Displayable) this.smsPay);
        finished = true;
      }
      break;
    // Failure: confirm clears sendResult and tries the same message again.
    case 2: 
      if (this.pendingCmd == 1000)
      {
        sendResult = 0;
        this.state = 1;
      }
      else if (this.pendingCmd == 1001)
      {
        this.smsPay.notifyResult(0);
        switchTo((Displayable) this.smsPay);
        finished = true;
      }
      break;
    // Second confirmation: confirm sends again, to the number processSend switched to.
    case 6: 
      if (this.pendingCmd == 1000)
      {
        this.state = 1;
      }
      else if (this.pendingCmd == 1001)
      {
        this.smsPay.notifyResult(0);
        switchTo((Displayable) this.smsPay);
        finished = true;
      }
      break;
    }
    // Confirm and cancel act only once per press.
    if ((this.pendingCmd == 1000) || (this.pendingCmd == 1001)) {
      resetFrame();
    }
    // Any other command starts the repeat counter.
    if ((this.pendingCmd != 100) && (this.frameTick2 == 0)) {
      this.frameTick2 = 1;
    }
    // Once keyReleased has set exitRequested, every pass ends here with no pending command, so
    // scroll commands also act only once.
    if (this.exitRequested) {
      this.pendingCmd = 100;
      this.frameTick2 = 0;
    }
  }
  
  /**
   * Draws the up arrow, down arrow, track and thumb at the right edge; step is the number of
   * scroll positions and yOffset the current one. The track end ty is rounded down to a multiple
   * of step: with height 320 and step 3, ty = 256 / 3 * 3 = 255, the track is 208 high, and the
   * 69-high thumb is drawn at 42 + 69 * yOffset.
   */
  private static void drawScrollBar(Graphics g, int yOffset, int step, int color)
  {
    int tx = width - 16;
    int ty = (height - 64) / step * step;
    g.setColor(color);
    g.fillTriangle(tx, 20, tx - 10, 35, tx + 10, 35);
    g.fillTriangle(tx + 10, ty, tx - 10, ty, tx, ty + 15);
    g.drawRect(tx - 4, 40, 9, ty + 3 - 50);
    g.fillRect(tx - 2, (ty + 3 - 50) / step * yOffset + 42, 6, (ty + 3 - 50) / step);
  }
  
  /**
   * True for char codes below 255; splitLines treats every other character as a break point.
   */
  public static boolean isLatin1(char c)
  {
    return (short) c < 255;
  }
  
  /**
   * Text for state 6 asking the user to confirm the second message; it names smsNumber, which
   * processSend has switched by then.
   */
  private static String buildConfirmText()
  {
    message = "";
    message = new StringBuffer(String.valueOf(message)).append(separator).toString();
    message = new StringBuffer(String.valueOf(message)).append("再次点击下一步即同意向").append(smsNumber).append("发送短信以完成支付【").append(productName).append("】,【").append(totalPrice).append("】元 ").append("客服4000000001").toString();
    return message;
  }
  
  /**
   * Shows the given screen on the MIDlet's display; the parameter is the Displayable, not the
   * MIDlet.
   */
  public void switchTo(Displayable midlet)
  {
    Display.getDisplay(this.midlet).setCurrent(midlet);
  }
  
  /**
   * Draws one character every 20 pixels, starting where the text would be centered using charWidth
   * plus two characters of slack. Each character is lifted by offsetTable[animIndex2 - i], so the
   * bump moves along the word as animIndex2 advances. animIndex2 is at least 5, so texts of up to
   * six characters keep the index at 0 or above.
   */
  public void drawBouncingText(Graphics g, String text, int baseY)
  {
    int pos = width - charWidth * (text.length() + 2) >> 1;
    g.setColor(textColor);
    for (int i = 0; i < text.length(); i++) {
      g.drawString(text.substring(i, i + 1), i * 20 + pos, baseY - this.offsetTable[(this.animIndex2 - i)], 0);
    }
  }
  
  /**
   * Prepares and starts one purchase. With both extra codes present, it picks the tariff, loads
   * the sent count, and opens the prompt, or state 5 for a fully bought oneTime item; otherwise it
   * shows the state 7 warning. Each call starts a new frame thread, and since run is synchronized,
   * a second thread waits until the running loop ends.
   */
  public void initPurchase(boolean oneTime, int propIndex, String productName, String productDesc, int totalPrice, int textColor, int bgColor, char separator, String extraCode1, String extraCode2, boolean useShortCode, String smscOverride)
  {
    // These this. assignments write static fields, so they are shared with every other instance.
    this.oneTime = oneTime;
    this.productName = productName;
    this.productDesc = productDesc;
    this.totalPrice = totalPrice;
    this.textColor = textColor;
    this.bgColor = bgColor;
    this.separator = separator;
    propId = propIndex + 1;
    this.useShortCode = useShortCode;
    this.smscOverride = smscOverride;
    this.extraCode1 = extraCode1;
    this.extraCode2 = extraCode2;
    if ((this.extraCode1 != null) && (this.extraCode2 != null) && 
      (!"".equals(this.extraCode1)) && (!"".equals(this.extraCode2)))
    {
      // resolveSmsc must run before maxSmsCount is computed, because configureSms sets
      // pricePerSms.
      resolveSmsc();
      if (this.purchaseCounts.containsKey(new Integer(propId))) {
        sentCount = ((Integer)this.purchaseCounts.get(new Integer(propId))).intValue();
      } else {
        sentCount = readRecord(this.recordStoreName, propId);
        this.purchaseCounts.put(new Integer(propId), new Integer(sentCount));
      }
      // For the default tariff pricePerSms equals totalPrice, giving 1 message; a price of 4 at 2
      // per message gives 2.
      maxSmsCount = this.totalPrice / pricePerSms;
      
      // finished is cleared so the new thread's loop runs.
      this.state = 0;
      finished = false;
      if ((this.oneTime) && (sentCount >= maxSmsCount)) {
        this.state = 5;
      }
    }
    else
    {
      finished = false;
      this.state = 7;
    }
    resetFrame();
    new Thread(this).start();
  }
  
  /**
   * Runs each frame in state 1. While waiting after a confirmation message, it only animates and
   * counts cycles. Otherwise it sends smsContent on the frame thread, blocking that frame, and
   * picks the next state from the result.
   */
  public void processSend()
  {
    if (waitingReply)
    {
      // A cycle runs animIndex2 from 5 up to 19, 15 frames, so with replyLimit 2 the wait lasts
      // about 30 frames, at least 1.5 seconds.
      this.animIndex2 += 1;
      if (this.animIndex2 > this.offsetTable.length - 1) {
        this.animIndex2 = 5;
        this.replyCount += 1;
      }
      // Ending the wait shows the second confirmation and sets failed, which switches the success
      // and failure texts to their long form.
      if (this.replyCount >= replyLimit)
      {
        this.state = 6;
        
        waitingReply = false;
        
        failed = true;
        
        this.replyCount = 0;
      }
    }
    else
    {
      this.animIndex2 += 1;
      if (this.animIndex2 > this.offsetTable.length - 1) {
        this.animIndex2 = 5;
      }
      // sendSmsText only ever sets sendResult to 1, so it is cleared before each try.
      sendResult = 0;
      if ((sendSmsText(smsContent)) && (sendResult == 1))
      {
        // First message of a confirmation purchase: stay in state 1 to wait, and point smsNumber
        // at the number for the second message. The same smsContent goes there after the user
        // confirms in state 6.
        if (confirmFirst)
        {
          this.state = 1;
          
          waitingReply = true;
          replyLimit = 2;
          
          confirmFirst = false;
          if (this.useShortCode) {
            smsNumber = "10086";
          } else {
            smsNumber = "1065800000000002";
          }
        }
        else
        {
          // Each completed message is counted and stored before the game is told.
          recordSuccess();
          System.out.println("成功通知游戏");
          // When all messages are sent, a repeatable item has its count cleared and the game gets
          // 1; otherwise the game gets 2 and the success screen leads back to the prompt.
          if (sentCount >= maxSmsCount)
          {
            if (!oneTime) {
              clearPurchaseRecord();
            }
            this.smsPay.notifyResult(1);
          }
          else
          {
            this.smsPay.notifyResult(2);
          }
          this.state = 3;
        }
      }
      else
      {
        // A failed send shows the failure screen, where confirm retries.
        this.state = 2;
      }
    }
  }
  
  /**
   * Adds one to sentCount and writes it as a single byte into the item's record and the cache; the
   * cache is updated even when the record does not exist yet.
   */
  public void recordSuccess()
  {
    this.sentCount += 1;
    RecordStore record = null;
    try
    {
      record = RecordStore.openRecordStore(this.recordStoreName, true);
      System.out.println(record.getNumRecords());
      System.out.println(propId);
      if (record.getNumRecords() >= propId) {
        record.setRecord(propId, new byte[] { (byte)this.sentCount }, 0, 1);
      } else {
        System.out.println("sendOK db error");
      }
      this.purchaseCounts.put(new Integer(propId), new Integer(this.sentCount));
    }
    catch (Exception ee)
    {
      ee.printStackTrace();
    }
    finally
    {
      if (record != null) {
        try
        {
          record.closeRecordStore();
        }
        catch (Exception e2)
        {
          e2.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Returns the first byte of record pRecordId, the stored sent count. If the store has fewer
   * records, it first appends one-byte zero records until IDs up to pRecordId exist, and then
   * returns 0.
   */
  public byte readRecord(String pRecordStore, int pRecordId)
  {
    System.out.println("dbRecord" + pRecordId);
    byte[] data = (byte[])null;
    RecordStore record = null;
    try
    {
      record = RecordStore.openRecordStore(this.recordStoreName, true);
      if (record.getNumRecords() >= pRecordId)
      {
        data = record.getRecord(pRecordId);
      }
      else
      {
        data = new byte[1];
        // getNextRecordID is the ID the next addRecord will get, so with records 1 and 2 and
        // pRecordId 4 this adds records 3 and 4.
        while (record.getNextRecordID() <= pRecordId) {
          record.addRecord(data, 0, data.length);
        }
      }
    }
    catch (Exception ee)
    {
      ee.printStackTrace();
    }
    finally
    {
      if (record != null) {
        try
        {
          record.closeRecordStore();
        }
        catch (Exception e2)
        {
          e2.printStackTrace();
        }
      }
    }
    return data[0];
  }
  
  /**
   * Clears the dialog area, draws the scroll bar from the previous layout, then the screen for the
   * current state, and lets smsPay draw on top.
   */
  @Override
  protected void paint(Graphics g)
  {
    // -1 in either offset means the dialog is drawn at the screen origin.
    if ((offsetX != -1) && (offsetY != -1)) {
      g.translate(offsetX, offsetY);
    }
    g.setFont(font);
    g.setColor(this.bgColor);
    
    g.fillRect(0, 0, width, height);
    if (scrollable)
    {
      // Cleared here and set again by splitLines inside drawWrapped if the new text still
      // overflows, so the bar disappears one frame after a short text is shown.
      scrollable = false;
      // lineCount - visibleLines + 1 is the number of scroll positions; e.g. 20 lines with 14
      // visible gives 7.
      drawScrollBar(g, scrollOffset, lineCount - visibleLines + 1, 9554873);
    }
    switch (this.state)
    {
    case 0: 
      drawWrapped(g, buildPromptText(), margin, 0, 0, 
        this.textColor, width - margin * 2, separator, font);
      if (canRetry) {
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the soft-key labels in the
        // bottom corners that the fixed pointer layout maps to confirm and cancel.
        g.drawString("是", 1, height - 1, 36);
        g.drawString("否", width - 1, height - 1, 40);
      } else {
        g.drawString("点播", 1, height - 1, 36);
        g.drawString("返回", width - 1, height - 1, 40);
      }
      break;
    case 1: 
      // The sending screen has no input of its own; processSend drives it, and updateState ignores
      // confirm and cancel in state 1.
      drawBouncingText(g, "发送中", (height >> 1) - 50);
      drawBouncingText(g, "请勿退出游戏", (height >> 1) - 20);
      drawBouncingText(g, "正常进行", (height >> 1) + 40);
      drawBouncingText(g, "否则将无法", (height >> 1) + 10);
      break;
    case 2: 
      drawWrapped(g, buildFailText(), margin, 0, 0, 
        this.textColor, width - margin * 2, separator, font);
      if (canRetry) {
        g.drawString("继续", 1, height - 1, 36);
      } else {
        g.drawString("重试", 1, height - 1, 36);
      }
      g.drawString("退出", width - 1, height - 1, 40);
      break;
    case 3: 
      drawWrapped(g, buildSuccessText(), margin, 0, 0, 
        this.textColor, width - margin * 2, separator, font);
      
      g.drawString("继续", 1, height - 1, 36);
      g.drawString("退出", width - 1, height - 1, 40);
      break;
    case 5: 
      g.setColor(this.textColor);
      // Anchor 33 is BOTTOM|HCENTER; with height 320 the notice ends at y (320 - 20 - 4) >> 1 =
      // 148.
      g.drawString("己购买", width >> 1, height - this.bottomMargin - 4 >> 1, 33);
      
      g.drawString("返回", width - 1, height - 1, 40);
      break;
    case 6: 
      drawWrapped(g, buildConfirmText(), margin, 0, 0, 
        this.textColor, width - margin * 2, separator, font);
      g.drawString("是", 1, height - 1, 36);
      g.drawString("否", width - 1, height - 1, 40);
      break;
    // Shown when initPurchase received an empty or null extra code.
    case 7: 
      g.setColor(this.textColor);
      g.drawString("警告:道具ID或者机型ID为空", width >> 1, height - this.bottomMargin - 4 >> 1, 33);
    }
    // smsPay draws last, over every state.
    this.smsPay.paintOverlay(g);
  }
  
  /**
   * Devices that are not touchOnly hit-test here. Without hitAreas, a strip at x 211 to 234
   * scrolls (y 251 to 269 down, 14 to 32 up), and the bottom corners confirm and cancel. With
   * hitAreas, the first matching rectangle wins, checked in the order ok, back, confirm, cancel.
   */
  @Override
  protected void pointerPressed(int x, int y)
  {
    if (this.touchOnly)
    {
      // On touchOnly devices a press only sets exitRequested; the command comes from
      // pointerReleased.
      keyReleased(0);
    }
    else
    {
      if (hitAreas == null)
      {
        // Corner size is an eighth of the height in portrait and a quarter of the width otherwise.
        // A 240x320 screen gives 40, so confirm covers x up to 40 and cancel covers x above 200,
        // both with y from 280.
        int cornerSize = height > width ? height / 8 : width / 4;
        if ((x > 210) && (x < 235))
        {
          if ((y > 250) && (y < 270)) {
            this.pendingCmd = 6;
          } else if ((y > 13) && (y < 33)) {
            this.pendingCmd = 1;
          }
        }
        if (y >= height - cornerSize) {
          if (x <= cornerSize) {
            this.pendingCmd = 1000;
          } else if (x > width - cornerSize) {
            this.pendingCmd = 1001;
          }
        }
      }
      else if ((okAreaIndex > -1) && (inRect(x, y, hitAreas[okAreaIndex][1], hitAreas[okAreaIndex][2], hitAreas[okAreaIndex][3], hitAreas[okAreaIndex][4]))) {
        // The ok area scrolls down and the back area scrolls up, like the 8 and 2 keys.
        this.pendingCmd = 6;
      } else if ((backAreaIndex > -1) && (inRect(x, y, hitAreas[backAreaIndex][1], hitAreas[backAreaIndex][2], hitAreas[backAreaIndex][3], hitAreas[backAreaIndex][4]))) {
        this.pendingCmd = 1;
      } else if ((confirmAreaIndex > -1) && (inRect(x, y, hitAreas[confirmAreaIndex][1], hitAreas[confirmAreaIndex][2], hitAreas[confirmAreaIndex][3], hitAreas[confirmAreaIndex][4]))) {
        this.pendingCmd = 1000;
      } else if ((cancelAreaIndex > -1) && (inRect(x, y, hitAreas[cancelAreaIndex][1], hitAreas[cancelAreaIndex][2], hitAreas[cancelAreaIndex][3], hitAreas[cancelAreaIndex][4]))) {
        this.pendingCmd = 1001;
      }
    }
  }
  
  /**
   * Mirror of pointerPressed: touchOnly devices hit-test on release with the same layout, while
   * others only set exitRequested here.
   */
  @Override
  public void pointerReleased(int x, int y)
  {
    if (this.touchOnly)
    {
      if (hitAreas == null)
      {
        int cornerSize = height > width ? height / 8 : width / 4;
        if ((x > 210) && (x < 235))
        {
          if ((y > 250) && (y < 270)) {
            this.pendingCmd = 6;
          } else if ((y > 13) && (y < 33)) {
            this.pendingCmd = 1;
          }
        }
        if (y >= height - cornerSize) {
          if (x <= cornerSize) {
            this.pendingCmd = 1000;
          } else if (x > width - cornerSize) {
            this.pendingCmd = 1001;
          }
        }
      }
      else if ((okAreaIndex > -1) && (inRect(x, y, hitAreas[okAreaIndex][1], hitAreas[okAreaIndex][2], hitAreas[okAreaIndex][3], hitAreas[okAreaIndex][4]))) {
        this.pendingCmd = 6;
      } else if ((backAreaIndex > -1) && (inRect(x, y, hitAreas[backAreaIndex][1], hitAreas[backAreaIndex][2], hitAreas[backAreaIndex][3], hitAreas[backAreaIndex][4]))) {
        this.pendingCmd = 1;
      } else if ((confirmAreaIndex > -1) && (inRect(x, y, hitAreas[confirmAreaIndex][1], hitAreas[confirmAreaIndex][2], hitAreas[confirmAreaIndex][3], hitAreas[confirmAreaIndex][4]))) {
        this.pendingCmd = 1000;
      } else if ((cancelAreaIndex > -1) && (inRect(x, y, hitAreas[cancelAreaIndex][1], hitAreas[cancelAreaIndex][2], hitAreas[cancelAreaIndex][3], hitAreas[cancelAreaIndex][4]))) {
        this.pendingCmd = 1001;
      }
    }
    else
    {
      keyReleased(0);
    }
  }
  
  /**
   * Maps a key to a command. The game actions up, left, right and down are kept as they are.
   * Anything else falls back to the absolute key code, where 6 or 21 confirm, 7 or 22 cancel, and
   * KEY_NUM2 (50) and KEY_NUM8 (56) scroll up and down, so soft-key codes such as -6 and -7 become
   * 6 and 7.
   */
  @Override
  protected void keyPressed(int keyCode)
  {
    try
    {
      // getGameAction throws for codes that are not valid keys; the raw code is then used.
      this.pendingCmd = ((byte)getGameAction(keyCode));
    }
    catch (Exception ex)
    {
      this.pendingCmd = keyCode;
    }
    switch (this.pendingCmd)
    {
    case 1: 
    case 2: 
    case 5: 
    case 6: 
      break;
    default: 
      // Codes that match nothing stay in pendingCmd and only run the repeat counter in
      // updateState.
      this.pendingCmd = ((byte)Math.abs(keyCode));
      switch (this.pendingCmd)
      {
      case 21: 
      case 6: 
        this.pendingCmd = 1000;
        break;
      case 22: 
      case 7: 
        this.pendingCmd = 1001;
        break;
      case 50: 
        this.pendingCmd = 1;
        break;
      case 56: 
        this.pendingCmd = 6;
      }
      break;
    }
  }
  
  /**
   * Release of any key, and the pointer event that is not hit-tested, sets exitRequested;
   * updateState then clears each later command after one pass.
   */
  @Override
  protected void keyReleased(int keyCode)
  {
    this.exitRequested = true;
  }
  
  /**
   * Writes recordData as a single byte into record recordId and the cache. A RecordStoreException
   * from opening or writing skips the cache update.
   */
  public void saveRecord(int recordId, int recordData)
  {
    try
    {
      RecordStore record = RecordStore.openRecordStore(this.recordStoreName, true);
      if (record.getNumRecords() >= recordId) {
        record.setRecord(recordId, new byte[] { (byte)recordData }, 0, 1);
      } else {
        System.out.println("sendOK db error");
      }
      this.purchaseCounts.put(new Integer(recordId), new Integer(recordData));
    }
    catch (RecordStoreException ee) {}
  }
  
  /**
   * Frame loop of the purchase thread, running until finished: update from input, send while in
   * state 1, then repaint and wait for the paint with serviceRepaints. Because the canvas lock is
   * held for the whole loop, only one loop runs at a time.
   */
  @Override
  public synchronized void run()
  {
    try
    {
      while (!finished)
      {
        long startTime = System.currentTimeMillis();
        
        updateState();
        if (this.state == 1) {
          processSend();
        }
        repaint();
        serviceRepaints();
        // The frame takes at least frameDelay ms (50), and a slow frame runs without sleeping.
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < this.frameDelay) {
          Thread.sleep(this.frameDelay - elapsed);
        }
      }
    }
    catch (Exception ee)
    {
      ee.printStackTrace();
    }
  }
  
  /**
   * The platform property wireless.messaging.sms.smsc gives the SMS center address and may be
   * null; configureSms treats null like an empty address.
   */
  public void resolveSmsc()
  {
    if ((this.useShortCode) && (this.smscOverride != null) && (!this.smscOverride.equals(""))) {
      this.smscAddress = this.smscOverride;
    } else {
      this.smscAddress = System.getProperty("wireless.messaging.sms.smsc");
    }
    configureSms();
  }
  
  // Picks the SMS number, content and pricing from the SMS center address prefix
  public void configureSms()
  {
    // No SMS center address: default tariff of one message at the full price, with the
    // confirmation step and retry labels turned on. Only a totalPrice of 2, 4, 6 or 8 sets a body,
    // each starting with its own price code.
    if (("".equals(this.smscAddress)) || (this.smscAddress == null))
    {
      if (totalPrice == 4)
      {
        if (this.useShortCode) {
          smsNumber = "10086";
        } else {
          smsNumber = "1065800000000001";
        }
        smsContent = new StringBuffer("040#").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).append(" ").append(extraCode1).append(" ").append(extraCode2).toString();
      }
      else if (totalPrice == 2)
      {
        if (this.useShortCode) {
          smsNumber = "10086";
        } else {
          smsNumber = "1065800000000001";
        }
        smsContent = new StringBuffer("020#").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).append(" ").append(extraCode1).append(" ").append(extraCode2).toString();
      }
      else if (totalPrice == 6)
      {
        if (this.useShortCode) {
          smsNumber = "10086";
        } else {
          smsNumber = "1065800000000001";
        }
        smsContent = new StringBuffer("060#").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).append(" ").append(extraCode1).append(" ").append(extraCode2).toString();
        System.out.println("6元");
      }
      else if (totalPrice == 8)
      {
        if (this.useShortCode) {
          smsNumber = "10086";
        } else {
          smsNumber = "1065800000000001";
        }
        System.out.println("8元");
        smsContent = new StringBuffer("080#").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).append(" ").append(extraCode1).append(" ").append(extraCode2).toString();
      }
      providerName = "";
      serviceKind = "";
      serviceTel = "010-55550000-100";
      pricePerSms = totalPrice;
      confirmFirst = true;
      canRetry = true;
    }
    else if ((this.smscAddress.indexOf("1380055") >= 0) || 
      (this.smscAddress.indexOf("1380056") >= 0) || 
      (this.smscAddress.indexOf("1380037") >= 0) || 
      (this.smscAddress.indexOf("1380039") >= 0) || 
      (this.smscAddress.indexOf("1380045") >= 0) || 
      (this.smscAddress.indexOf("1380047") >= 0) || 
      (this.smscAddress.indexOf("1380048") >= 0) || 
      (this.smscAddress.indexOf("1380097") >= 0) || 
      (this.smscAddress.indexOf("1380099") >= 0) || 
      (this.smscAddress.indexOf("1380090") >= 0) || 
      (this.smscAddress.indexOf("1380059") >= 0) || 
      (this.smscAddress.indexOf("1380027") >= 0) || 
      (this.smscAddress.indexOf("1380071") >= 0) || 
      (this.smscAddress.indexOf("1380072") >= 0)) {
      // Addresses match by substring anywhere, and the branches are tried in order, so the first
      // matching list decides. These branches set the number, body, provider text and a fixed
      // per-message price, and leave confirmFirst and canRetry unchanged.
      if (this.useShortCode) {
        smsNumber = "10086";
      } else {
        smsNumber = "10660000003";
      }
      smsContent = new StringBuffer("8888 ").append(this.gameCode).append(" ").append(this.deviceId).toString();
      providerName = "示例服务商丙";
      serviceKind = "游戏风云榜业务";
      serviceTel = "4000000002";
      // With pricePerSms 1, an item with totalPrice 4 needs 4 messages.
      pricePerSms = 1;
    } else if (this.smscAddress.indexOf("13010") >= 0) {
      if (this.useShortCode) {
        smsNumber = "10086";
      } else {
        smsNumber = "10660004";
      }
      // This branch sends a fixed body with no game, channel or device codes.
      smsContent = "ABNA";
      providerName = "示例服务商甲(10660004)";
      serviceKind = "业务";
      serviceTel = "010-55550001";
      pricePerSms = 2;
    } else if ((this.smscAddress.indexOf("1380010") >= 0) || 
      (this.smscAddress.indexOf("1380031") >= 0) || 
      (this.smscAddress.indexOf("1380033") >= 0) || 
      (this.smscAddress.indexOf("1380021") >= 0)) {
      if (this.useShortCode) {
        smsNumber = "10086";
      } else {
        smsNumber = "106600005";
      }
      smsContent = new StringBuffer("M08 ").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).toString();
      providerName = "示例服务商乙";
      serviceKind = "开心乐园 业务";
      serviceTel = "010-55550002";
      pricePerSms = 2;
    }
    else
    {
      // Any other address uses the same default tariff as an empty one.
      if (totalPrice == 4)
      {
        if (this.useShortCode) {
          smsNumber = "10086";
        } else {
          smsNumber = "1065800000000001";
        }
        smsContent = new StringBuffer("040#").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).append(" ").append(extraCode1).append(" ").append(extraCode2).toString();
      }
      else if (totalPrice == 2)
      {
        if (this.useShortCode) {
          smsNumber = "10086";
        } else {
          smsNumber = "1065800000000001";
        }
        smsContent = new StringBuffer("020#").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).append(" ").append(extraCode1).append(" ").append(extraCode2).toString();
      }
      else if (totalPrice == 6)
      {
        if (this.useShortCode) {
          smsNumber = "10086";
        } else {
          smsNumber = "1065800000000001";
        }
        smsContent = new StringBuffer("060#").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).append(" ").append(extraCode1).append(" ").append(extraCode2).toString();
        System.out.println("6元");
      }
      else if (totalPrice == 8)
      {
        if (this.useShortCode) {
          smsNumber = "10086";
        } else {
          smsNumber = "1065800000000001";
        }
        System.out.println("8元");
        smsContent = new StringBuffer("080#").append(this.gameCode).append(" ").append(this.channelId).append(" ").append(this.deviceId).append(" ").append(extraCode1).append(" ").append(extraCode2).toString();
      }
      providerName = "";
      serviceKind = "";
      serviceTel = "010-55550000-100";
      // One message carries the whole price, so initPurchase sets maxSmsCount to 1.
      pricePerSms = totalPrice;
      confirmFirst = true;
      canRetry = true;
    }
  }
  
  /**
   * Layout metrics come from the shared small font; charWidth is the width of one CJK character,
   * used by drawBouncingText for centering. The -1 offsets and area indexes mean unset.
   */
  static
  {
    charWidth = font.charWidth('爱');
    lineHeight = font.getHeight();
    margin = 30;
    canRetry = false;
    useShortCode = false;
    skipSms = false;
    finished = false;
    offsetX = -1;
    offsetY = -1;
    okAreaIndex = -1;
    backAreaIndex = -1;
    confirmAreaIndex = -1;
    cancelAreaIndex = -1;
  }
}
