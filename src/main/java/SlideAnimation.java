/**
 * Scrolls a target widget inside this sprite's clipped area. Modes 0 and 1 loop horizontally and
 * vertically, with a second copy following the first; modes 2 and 3 slide back and forth between
 * two ends, pausing at each. setup and refreshSlide decide through updateClamp whether motion is
 * needed, begin starts the phases, onEvent advances the offsets and draw paints the target shifted
 * by them. Phase 0 is stopped, 1 pausing and 2 moving.
 */
public final class SlideAnimation extends Sprite {
   public int phase;
   public int speed;
   public int pauseTime;
   /**
    * Time gathered since the last step; starting at 50 lets the first tick in phase 2 move at
    * once.
    */
   public int timer;
   public int elapsed;
   public boolean forward;
   /**
    * True until the first pause has ended; that pause does not reverse the direction.
    */
   public boolean waiting;
   public short anchor;
   public int offset;
   public int baseX;
   public int baseY;
   /**
    * Offset of the first copy; baseX and baseY hold the second copy used by the looping modes.
    */
   public int accumX;
   public int accumY;
   public boolean clamped;
   public boolean moving;
   public short startPos;
   public boolean reverse;
   public int mode;
   public Widget target;

   public SlideAnimation() {
      this.phase = 0;
      this.mode = 0;
      this.timer = 50;
      this.forward = true;
      this.waiting = true;
   }

   public final void startSlide(Widget source, Widget area, int speed, int direction, int pauseTime, int offset) {
      this.setup(source, area, speed, direction, pauseTime, offset, false);
   }

   /**
    * Records the source's own x and y offset as its resting place, makes this sprite cover area
    * and clip its children, then decides on motion. A clamped slide starts backwards.
    */
   private void setup(Widget source, Widget area, int speed, int direction, int pauseTime, int offset, boolean reverse) {
      short sourceWidth = source.width;
      short sourceHeight = source.height;
      this.startPos = source.x;
      this.anchor = source.getOffsetY();
      this.mode = direction;
      this.pauseTime = pauseTime;
      this.speed = speed;
      this.reverse = reverse;
      this.offset = offset;
      this.setSize(area.width, area.height);
      this.setPosition(area.x, area.y);
      this.clipChildren = true;
      this.target = source;
      this.updateClamp();
      if (this.clamped) {
         this.forward = false;
      }

      // The offscreen start is the source size plus the pause scaled by speed, so with pauseTime
      // 1000 and speed 512 a 40-wide source starts at -(40 + 500) = -540.
      int span = scale(this.pauseTime, this.speed);
      if (direction == 0) {
         this.baseX = -(sourceWidth + span);
      } else if (direction == 1) {
         this.baseY = -(sourceHeight + span);
      }

      this.applyTarget();
   }

   public final void draw(Sprite2 clip) {
      short clipX = clip.getX();
      short clipY = clip.getY();
      short clipWidth = clip.getWidth();
      short clipHeight = clip.getHeight();
      int left = this.x;
      int top = this.y;
      int right = this.x + this.width;
      int clipRight = clipX + clipWidth;
      int bottom = this.y + this.height;
      int clipBottom = clipY + clipHeight;
      int visibleLeft = clipX >= left ? clipX : left;
      int visibleTop = clipY >= top ? clipY : top;
      int visibleRight = right <= clipRight ? right : clipRight;
      int visibleBottom = bottom <= clipBottom ? bottom : clipBottom;
      short visibleWidth = (short)(visibleRight - visibleLeft);
      short visibleHeight = (short)(visibleBottom - visibleTop);
      // Nothing is drawn when this sprite lies outside the clip; otherwise the clip is narrowed to
      // the overlap and restored afterwards.
      if (visibleWidth > 0 && visibleHeight > 0) {
         clip.setBounds((short)visibleLeft, (short)visibleTop, visibleWidth, visibleHeight);
         // A moving target is drawn shifted by the first copy's offset, and in looping modes again
         // by the second copy's offset; each shift is undone right after its draw.
         if (this.moving) {
            clip.moveBy((short)(-this.accumX), (short)(-this.accumY));
            this.target.draw(clip);
            clip.moveBy((short)this.accumX, (short)this.accumY);
            if (this.mode == 0 || this.mode == 1) {
               clip.moveBy((short)(-this.baseX), (short)(-this.baseY));
               this.target.draw(clip);
               clip.moveBy((short)this.baseX, (short)this.baseY);
            }
         } else {
            clip.moveBy(this.x, (short)0);
            this.target.draw(clip);
            clip.moveBy((short)(-this.x), (short)0);
         }

         clip.setBounds(clipX, clipY, clipWidth, clipHeight);
      }
   }

   private static int scale(int i, int c) {
      return i * c / 1024;
   }

   /**
    * The first start pauses for pauseTime before moving; later starts move at once.
    */
   public final void begin() {
      if (this.waiting) {
         this.phase = 1;
      } else {
         this.phase = 2;
      }

      this.register();
   }

   /**
    * Recomputes fit and target position after a change in size, and rewinds the offsets when
    * motion is needed.
    */
   public final void refreshSlide() {
      this.updateClamp();
      this.applyTarget();
      if (this.moving) {
         this.restart();
      }

      this.invalidate();
   }

   private void applyTarget() {
      if (this.moving) {
         if (this.mode == 0) {
            this.target.setPosition((short)(this.x + this.offset), this.anchor);
         } else if (this.mode == 2 || this.mode == 3) {
            this.target.setPosition(this.x, this.anchor);
         } else if (this.mode == 1) {
            this.target.setPosition(this.x, (short)(this.y + this.offset));
         }
      } else {
         this.target.setPosition(this.startPos, this.anchor);
      }
   }

   public final void onEvent(int time, int delta) {
      if (this.isRunning() && this.moving) {
         if (this.phase == 2) {
            if (this.timer >= 50) {
               // The step grows with the time gathered: timer 64 at speed 512 gives 64 * 512 /
               // 1024 = 32.
               int step = scale(this.timer, this.speed);
               if (this.mode == 0) {
                  this.wrapX(step);
               } else if (this.mode == 2) {
                  this.clampX(step);
               } else if (this.mode == 1) {
                  this.wrapY(step);
               } else if (this.mode == 3) {
                  this.clampY(step);
               }

               this.timer = 0;
               this.invalidate();
            } else {
               this.timer += delta;
            }
         } else if (this.phase == 1) {
            this.elapsed += delta;
            // Phase 1 is the pause: once pauseTime has passed, motion resumes in phase 2.
            if (this.elapsed >= this.pauseTime) {
               this.elapsed = 0;
               this.phase = 2;
               if (this.waiting) {
                  this.waiting = false;
               } else {
                  this.forward = !this.forward;
               }
            }
         }
      }
   }

   public final void stop() {
      this.phase = 0;
      this.unregister();
   }

   /**
    * Rewinds both copies to their starting offsets and arms the initial pause; a clamped slide
    * again starts backwards.
    */
   public final void restart() {
      this.forward = !this.clamped;
      this.waiting = true;
      this.accumX = 0;
      this.accumY = 0;
      int span = scale(this.pauseTime, this.speed);
      if (this.mode == 0) {
         this.baseX = -(this.target.width + span);
      } else if (this.mode == 1) {
         this.baseY = -(this.target.height + span);
      }

      this.invalidate();
   }

   private boolean isRunning() {
      return this.phase != 0;
   }

   /**
    * moving is true when the target overflows the area or reverse is set; clamped is true only
    * when reverse is set and the target fits. With an area 100 wide and both x offsets 0, a target
    * 160 wide moves unclamped, while one 80 wide moves only with reverse, and then clamped.
    */
   private void updateClamp() {
      int targetWidth = this.target.width;
      int targetHeight = this.target.height;
      if (this.mode != 0 && this.mode != 2) {
         this.clamped = this.reverse && targetHeight - this.anchor <= this.height - this.getOffsetY();
         this.moving = !(targetHeight - this.anchor <= this.height - this.getOffsetY() && !this.reverse);
      } else {
         this.clamped = this.reverse && targetWidth + this.target.getOffsetX() <= this.width + this.getOffsetX();
         this.moving = !(targetWidth + this.target.getOffsetX() <= this.width + this.getOffsetX() && !this.reverse);
      }
   }

   private void wrapX(int step) {
      this.accumX += step;
      this.baseX += step;
      // Both copies wrap at the same limit, so they stay about target size plus span apart: with
      // target 40, span 500, width 100 and offset 0 the limit is 980, and a copy passing it
      // restarts at -100.
      int limit = 2 * (this.target.width + scale(this.pauseTime, this.speed)) - (this.width - this.offset);
      if (this.accumX > limit) {
         this.accumX = -(this.width - this.offset);
      }

      if (this.baseX > limit) {
         this.baseX = -(this.width - this.offset);
      }
   }

   private void wrapY(int step) {
      this.accumY += step;
      this.baseY += step;
      int limit = 2 * (this.target.height + scale(this.pauseTime, this.speed)) - (this.height - this.offset);
      if (this.accumY > limit) {
         this.accumY = -(this.height - this.offset);
      }

      if (this.baseY > limit) {
         this.baseY = -(this.height - this.offset);
      }
   }

   private void clampX(int step) {
      if (this.forward) {
         this.accumX += step;
         // Unclamped, the offset runs between 0 and the overflow, e.g. 0 to 60 for a target 160
         // wide in an area 100 wide; clamped, it runs between the negative slack and 0, e.g. -20
         // to 0 for a target 80 wide. Reaching an end starts a pause.
         int limit = !this.clamped ? this.target.width - this.width : 0;
         if (this.accumX >= limit) {
            this.accumX = limit;
            this.phase = 1;
         }
      } else {
         this.accumX -= step;
         int limit = !this.clamped ? 0 : -this.width + this.target.width;
         if (this.accumX <= limit) {
            this.accumX = limit;
            this.phase = 1;
         }
      }
   }

   /**
    * Same as clampX on the vertical axis.
    */
   private void clampY(int step) {
      if (this.forward) {
         this.accumY += step;
         int limit = !this.clamped ? this.target.height - this.height : 0;
         if (this.accumY >= limit) {
            this.accumY = limit;
            this.phase = 1;
         }
      } else {
         this.accumY -= step;
         int limit = !this.clamped ? 0 : -this.height + this.target.height;
         if (this.accumY <= limit) {
            this.accumY = limit;
            this.phase = 1;
         }
      }
   }
}
