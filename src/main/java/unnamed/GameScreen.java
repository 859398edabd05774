/*
 * Runs a full-screen MIDP game loop on its own thread and turns raw key events into bit masks that
 * the game polls. keyPressed and keyReleased arrive on the event thread and set bits through the
 * synchronized updateKeyMask. Each loop pass paints through the subclass's render, waits for the
 * paint, sleeps, then ticks the masks so released keys leave the held mask. stop clears the
 * running flag, which ends the loop and destroys the MIDlet. The key masks, MIDlet and flags are
 * static, so all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends GameCanvas implements Runnable {
   public boolean loading = false;
   public static int frameCount = 0;
   private static int keyStates;
   /**
    * Bits of keys pressed this frame or still down; cleared only by the frame tick, clearKeys or
    * isKeyHeldTimed with holdMs 1.
    */
   private static int keysHeld;
   private static int keysReleasedMask;
   public boolean musicWasPlaying = false;
   public static MIDlet midlet;
   private static boolean running;
   public static boolean moreGamesEnabled = false;
   public static boolean vibrationEnabled = true;
   /**
    * Time before which isKeyHeldTimed reports no key; 0 means no lock is pending.
    */
   private static long keyLockUntil;
   public static boolean hidden = false;

   public void render(Graphics graphics) {
   }

   public GameScreen(MIDlet midlet) {
      // Passing false keeps key events flowing to keyPressed and keyReleased instead of
      // suppressing the game keys.
      super(false);
      this.setFullScreenMode(true);
      running = true;
      GameScreen.midlet = midlet;
   }

   /**
    * Loops until stop clears running. serviceRepaints blocks until render has drawn the frame, so
    * input is ticked only after that frame has seen it; exceptions from any step are swallowed so
    * the loop keeps going.
    */
   public final void run() {
      while(running) {
         try {
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            Thread.sleep(10L);
            // End-of-frame tick: keys released during this frame leave keysHeld now, so a press
            // and release inside one frame still shows for that frame.
            this.updateKeyMask(0, 0, 3);
            ++frameCount;
         } catch (Exception e) {
         }
      }

      // Reached only after stop has cleared running.
      midlet.notifyDestroyed();
   }

   public final void keyPressed(int code) {
      this.updateKeyMask(code, this.getGameAction(code), 1);
   }

   public final void keyReleased(int code) {
      this.updateKeyMask(code, this.getGameAction(code), 2);
   }

   /**
    * Overrides GameCanvas.getKeyStates with this class's own mask, which follows the physical key:
    * set on press, cleared on release.
    */
   public final int getKeyStates() {
      return keyStates;
   }

   /**
    * Unlike getKeyStates, a bit stays here until the frame tick after its release.
    */
   public final int getPressedKeys() {
      return keysHeld;
   }
   
   public static final void clearKeys() {
      keyStates = 0;
      keysHeld = 0;
      keysReleasedMask = 0;
   }

   /**
    * Maps a key code to one bit, then applies it by event type: 1 press, 2 release, 3 frame tick.
    * Digit keys 0 to 9 (codes 48 to 57) take bits 1 to 512, star 1024, pound 2048, and the
    * negative codes and 0 take higher bits. Unlisted codes give bit 0 and change nothing.
    * Synchronized because the event thread and the loop thread both call it.
    */
   private final synchronized void updateKeyMask(int keyCode, int gameAction, int eventType) {
      int heldBit = 0;
      int stateBit = 0;

      // Key code -10 is dropped before any mask changes.
      if (keyCode == -10) {
         return;
      }

      switch(keyCode) {
         case -8: {
            heldBit = 16777216;
            stateBit = 16777216;
            break;
         } case -7: {
            heldBit = 8388608;
            stateBit = 8388608;
            break;
         } case -6: {
            heldBit = 4194304;
            stateBit = 4194304;
            break;
         } case -5: {
            heldBit = 65536;
            stateBit = 65536;
            break;
         } case -4: {
            heldBit = 32768;
            stateBit = 32768;
            break;
         } case -3: {
            heldBit = 16384;
            stateBit = 16384;
            break;
         } case -2: {
            heldBit = 8192;
            stateBit = 8192;
            break;
         } case -1: {
            heldBit = 4096;
            stateBit = 4096;
            break;
         } case 0: {
            heldBit = 2097152;
            stateBit = 2097152;
            break;
         } case 35: {
            heldBit = 2048;
            stateBit = 2048;
            break;
         } case 42: {
            heldBit = 1024;
            stateBit = 1024;
            break;
         } case 48: {
            heldBit = 1;
            stateBit = 1;
            break;
         } case 49: {
            heldBit = 2;
            stateBit = 2;
            break;
         } case 50: {
            heldBit = 4;
            stateBit = 4;
            break;
         } case 51: {
            heldBit = 8;
            stateBit = 8;
            break;
         } case 52: {
            heldBit = 16;
            stateBit = 16;
            break;
         } case 53: {
            heldBit = 32;
            stateBit = 32;
            break;
         } case 54: {
            heldBit = 64;
            stateBit = 64;
            break;
         } case 55: {
            heldBit = 128;
            stateBit = 128;
            break;
         } case 56: {
            heldBit = 256;
            stateBit = 256;
            break;
         } case 57: {
            heldBit = 512;
            stateBit = 512;
            break;
         }
      }

      switch(eventType) {
         case 1: {
            keysHeld |= heldBit;
            if (stateBit != 0) {
               keyStates |= stateBit;
            }
            break;
         }
         case 2: {
            // The release is only recorded here; keysHeld keeps the bit until the next case 3
            // tick.
            keysReleasedMask |= heldBit;
            if (stateBit != 0) {
               keyStates &= ~stateBit;
            }
            break;
         }
         case 3: {
            keysHeld &= ~keysReleasedMask;
            keysReleasedMask = 0;
            break;
         }
      }
   }

   /**
    * Returns true if any bit of keyMask is in keysHeld and no lock is pending, then locks every
    * key for holdMs ms. holdMs 1 also clears keysHeld and uses a 50 ms lock; zero or less sets no
    * lock. Example: a true result for isKeyHeldTimed(mask, 200) at time t makes every call return
    * false until t + 200.
    */
   public static final boolean isKeyHeldTimed(int keyMask, int holdMs) {
      if (keyLockUntil != 0L) {
         if (System.currentTimeMillis() - keyLockUntil < 0L) {
            return false;
         }
         keyLockUntil = 0L;
      }

      if ((keysHeld & keyMask) != 0) {
         if (holdMs == 1) {
            keysHeld = 0;
            holdMs = 50;
         }
         if (holdMs > 0) {
            keyLockUntil = System.currentTimeMillis() + holdMs;
         }
         return true;
      }
      return false;
   }

   public final void paint(Graphics graphics) {
      this.render(graphics);
   }

   public void showNotify() {
   }

   public void hideNotify() {
   }

   /**
    * Lets run finish its current pass before it calls notifyDestroyed.
    */
   public final void stop() {
      MidiPlayer.release();
      running = false;
   }

   /**
    * Does nothing when vibrationEnabled is false; any exception from the display call is
    * swallowed.
    */
   public static final void vibrate(int duration) {
      try {
         if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(duration);
         }
      } catch (Exception e) {
      }
   }
}
