package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the canvas and starts its loop, which ends the MIDlet.
public final class DakarMIDlet extends MIDlet {
   private DakarGameCanvas canvas;

   public void startApp() {
      if (canvas == null) {
         canvas = new DakarGameCanvas(this);
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(canvas).start();
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }
}
