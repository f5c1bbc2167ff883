/*
 * Full-screen canvas that turns platform callbacks into events on TextResources.events and draws
 * frames through the shared painter. Key, pointer and resize callbacks and showNotify post event
 * codes instead of acting directly: 1 and 2 for key press and release, 9, 10 and 11 for pointer
 * press, drag and release, 12 for a size change and 7 on show. renderFrame checks the display
 * size, paints under paintLock through drawScene, handles a pending resume and then flushes the
 * off-screen buffer. pressAction and releaseAction translate raw key codes into action slots on
 * the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
   public GraphicsPainter renderer;
   public short clipX;
   public short clipY;
   public short clipWidth;
   public short clipHeight;
   public int lastTime;
   public Graphics graphics;

   public GameView() {
      // Passing false keeps key events flowing to keyPressed and keyReleased; the renderer draws
      // into this canvas's off-screen Graphics.
      super(false);
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      this.renderer = (GraphicsPainter)TextResources.getPainter();
      this.renderer.graphics = this.graphics;
   }

   /**
    * Copies the clip rectangle into the fields and the renderer and points the renderer at target
    * before finishPaint runs, so the paint step sees the current clip and target.
    */
   private void drawScene(Graphics target) {
      short[] rect = TextResources.getClipRect();
      this.clipX = ActionRouter.firstShort(rect);
      this.clipY = ActionRouter.secondShort(rect);
      this.clipWidth = ActionRouter.thirdShort(rect);
      this.clipHeight = TextResources.rectHeight(rect);
      this.renderer.setRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      this.renderer.graphics = target;
      TextResources.finishPaint();
   }

   public final void renderFrame() {
      Graphics g = this.graphics;
      // A display built for other dimensions gets the same size-change event that sizeChanged
      // posts.
      if (!TextResources.getDisplay().matchesSize(this.getScreenWidth(), this.getScreenHeight())) {
         TextResources.events.post((short)12, (short)this.getScreenWidth(), (short)this.getScreenHeight());
      }

      synchronized(TextResources.paintLock) {
         this.drawScene(g);
      }

      // After a resume the display is invalidated and dirty stays true so the next frame redraws
      // it; the resumed flag is cleared so this happens once.
      TextResources.dirty = false;
      if (TextResources.events.resumed) {
         TextResources.dirty = true;
         TextResources.getDisplay().invalidate();
         TextResources.events.resumed = false;
      }

      this.flushGraphics();
   }

   public final void sizeChanged(int width, int height) {
      TextResources.events.post((short)12, (short)width, (short)height);
   }

   public final void keyPressed(int keyCode) {
      TextResources.events.post((short)1, keyCode);
   }

   public final void keyReleased(int keyCode) {
      TextResources.events.post((short)2, keyCode);
   }

   public final void pointerPressed(int x, int y) {
      TextResources.events.post((short)9, (short)x, (short)y);
   }

   public final void pointerReleased(int x, int y) {
      TextResources.events.post((short)11, (short)x, (short)y);
   }

   public final void pointerDragged(int x, int y) {
      TextResources.events.post((short)10, (short)x, (short)y);
   }

   public final void hideNotify() {
      TextResources.events.pauseGame();
      TextResources.events.resumePending = true;
   }

   public final void showNotify() {
      TextResources.events.startGame();
      TextResources.events.post((short)7);
   }

   public final void resetRenderer() {
      this.renderer = (GraphicsPainter)TextResources.getPainter();
   }

   /**
    * Compares against each configured action code in turn and returns the first hit, so an earlier
    * test wins when two getters give the same code; six codes map to 0 and every other code goes
    * to mapOtherKeyCode.
    */
   private static int mapKeyCode(int keyCode) {
      if (keyCode == TextResources.keyCodeForAction1()) {
         return 1;
      } else if (keyCode == TextResources.keyCodeForAction2()) {
         return 2;
      } else if (keyCode == TextResources.keyCodeForAction3()) {
         return 3;
      } else if (keyCode == TextResources.keyCodeForAction4()) {
         return 4;
      } else if (keyCode == TextResources.keyCodeForAction9()) {
         return 9;
      } else if (keyCode == TextResources.keyCodeForAction10()) {
         return 10;
      } else if (keyCode == TextResources.keyCodeForAction16()) {
         return 16;
      } else if (keyCode == TextResources.keyCodeForAction15()) {
         return 15;
      } else if (keyCode == TextResources.keyCodeForAction7()) {
         return 7;
      } else if (keyCode == TextResources.keyCodeForAction13()) {
         return 13;
      } else if (keyCode == TextResources.keyCodeForAction14()) {
         return 14;
      } else if (keyCode == TextResources.firstIgnoredKeyCode()) {
         return 0;
      } else if (keyCode == TextResources.secondIgnoredKeyCode()) {
         return 0;
      } else if (keyCode == TextResources.thirdIgnoredKeyCode()) {
         return 0;
      } else if (keyCode == TextResources.fourthIgnoredKeyCode()) {
         return 0;
      } else if (keyCode == TextResources.fifthIgnoredKeyCode()) {
         return 0;
      } else {
         return keyCode == TextResources.sixthIgnoredKeyCode() ? 0 : TextResources.mapOtherKeyCode(keyCode);
      }
   }

   public final void pressAction(int key) {
      pressSlot(mapKeyCode(key));
   }

   public final void releaseAction(int key) {
      releaseSlot(mapKeyCode(key));
   }

   public final void advanceTo(int time) {
      // The delta is measured from the previous call; on the first call lastTime is 0, so the
      // delta equals time.
      TextResources.getDisplay().updateElapsed(time, time - this.lastTime);
      this.lastTime = time;
      TextResources.dirty = true;
   }

   public final int getScreenWidth() {
      return super.getWidth();
   }

   public final int getScreenHeight() {
      return super.getHeight();
   }

   public static void pressSlot(int slot) {
      // A press selects the slot only when it is not the one held already; a release always goes
      // through.
      if (TextResources.getDisplay().selectedSlot != slot) {
         TextResources.getDisplay().selectSlot(slot, false);
      }
   }

   public static void releaseSlot(int slot) {
      TextResources.getDisplay().selectSlot(slot, true);
   }
}
