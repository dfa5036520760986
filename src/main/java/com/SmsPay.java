package com;

import javax.microedition.lcdui.Graphics;

/**
 * Callbacks of the SMS purchase canvas: the purchase result and an overlay drawn after each paint.
 */
public interface SmsPay {
    /**
     * Receives the result code of an SMS purchase.
     */
    void notifyResult(int result);

    void paintOverlay(Graphics g);
}
