/*
 * Draws four scout icons, each with a faction-tinted flag, circling a point 16 units into the
 * widget. The constructor builds the scout and flag pairs and adds them as children. While the
 * ring is active and shown, fireActions lets two speed values decay each frame, widens the circle
 * by the faster one and turns two angles. setPosition places every pair on the circle from those
 * angles. boostSpeed raises both speeds, and setShown zeroes them whenever visibility flips.
 */
package com.jalvavio.boatsandbanners.hud;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.YoyoTween;

import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.collections.IndexedValue;
import kotlin.ranges.RangesKt;

public final class ScoutRing extends Widget {
   /**
    * Distance of each scout from the ring centre; fireActions rewrites it as 16 plus spinSpeed, so
    * it ranges from 16 to 26.
    */
   private float radius;
   private float flagRadius;
   /**
    * Angle in degrees for the first three scouts, which sit 0, 90 and 180 degrees on from it; sin
    * gives the x offset and cos the y offset, so 0 is straight above the centre.
    */
   private float angleA;
   /**
    * Angle for the fourth scout, placed at angleB + 270; fireActions turns it by the same step as
    * angleA.
    */
   private float angleB;
   private float startAngle;
   /**
    * Kept in 0..10 by setSpinSpeed; it drops by 0.1 per active frame and widens the radius.
    */
   private float spinSpeed;
   /**
    * Kept in 0..5; it adds to the base turn of 2 degrees per frame unit and drops by 0.05 per
    * active frame.
    */
   private float spinSpeedSlow;
   private float damping = 0.25F;
   private final IconActor[] scouts;
   private final IconActor[] flags;
   private boolean shown;
   public ScoutRing(Resources res, Renderer render, WidgetFactory factory) {
      super(res, render);
      radius = 16;
      flagRadius = 20;
      startAngle = -1;
      setMainAction(new YoyoTween(this, true));
      setDeactivateAction(new YoyoTween(this, false));

      // Scouts and flags are matched by index: pair i shares one position and one draw turn, and
      // flag i takes the colour of Faction constant i.
      this.scouts = new IconActor[]{factory.createIcon("unit_scout_single"), factory.createIcon("unit_scout_single"), factory.createIcon("unit_scout_single"), factory.createIcon("unit_scout_single")};
      this.flags = new IconActor[]{factory.createIcon("unit_scout_single_flag"), factory.createIcon("unit_scout_single_flag"), factory.createIcon("unit_scout_single_flag"), factory.createIcon("unit_scout_single_flag")};

      for(IndexedValue<IconActor> entry : ArraysKt.withIndex(this.scouts)) {
         // tint each flag with the colour of the faction at the same index
         this.flags[entry.getIndex()].setTint(PlayerState.Faction.values()[entry.getIndex()].getColor().r, PlayerState.Faction.values()[entry.getIndex()].getColor().g, PlayerState.Faction.values()[entry.getIndex()].getColor().b);

         this.addChild(entry.getValue());
         this.addChild(this.flags[entry.getIndex()]);
      }

      this.setSize(64.0F, 64.0F);
   }

   // wraps the angle by a full turn
   private final void setAngleA(float angle) {
      this.angleA = angle;
      if(this.angleA > 360.0F) {
         this.angleA -= 360.0F;
      }

      if(this.angleA < 360.0F) {
         this.angleA += 360.0F;
      }

   }

   private final void setAngleB(float angle) {
      this.angleB = angle;
      if(this.angleB > 360.0F) {
         this.angleB -= 360.0F;
      }

      if(this.angleB < 360.0F) {
         this.angleB += 360.0F;
      }

   }

   private final void setSpinSpeed(float speed) {
      this.spinSpeed = speed;
      // Clamping lets boostSpeed be called repeatedly without passing 10.
      this.spinSpeed = RangesKt.coerceIn(this.spinSpeed, 0.0F, 10.0F);
   }

   private final void setSpinSpeedSlow(float speed) {
      this.spinSpeedSlow = speed;
      this.spinSpeedSlow = RangesKt.coerceIn(this.spinSpeedSlow, 0.0F, 5.0F);
   }


   @Override
   public void setAlpha(float alpha) {
      super.setAlpha(alpha);
      for(IconActor scout : this.scouts) {
         scout.setAlpha(alpha);
      }

      Iterator<IndexedValue<IconActor>> iterator = ArraysKt.withIndex(this.scouts).iterator();

      while(iterator.hasNext()) {
         IndexedValue<IconActor> entry = iterator.next();
         entry.getValue().setAlpha(alpha);
         this.flags[entry.getIndex()].setAlpha(alpha);
      }

   }

   @Override
   public void setPosition(float x, float y) {
      super.setPosition(x, y);
      // Example with x = y = 0, radius 16 and angleA 0: scout 0 lands at (16, 32), directly above
      // the centre (16, 16), and scout 1 at angleA + 90 lands at (32, 16); each flag goes on
      // exactly the same point as its scout.
      this.scouts[0].setPosition(16.0F + x + MathUtils.sinDeg(this.angleA) * this.radius, 16.0F + y + MathUtils.cosDeg(this.angleA) * this.radius);
      this.flags[0].setPosition(16.0F + x + MathUtils.sinDeg(this.angleA) * this.radius, 16.0F + y + MathUtils.cosDeg(this.angleA) * this.radius);
      this.scouts[1].setPosition(16.0F + x + MathUtils.sinDeg(this.angleA + 90) * this.radius, 16.0F + y + MathUtils.cosDeg(this.angleA + 90) * this.radius);
      this.flags[1].setPosition(16.0F + x + MathUtils.sinDeg(this.angleA + 90) * this.radius, 16.0F + y + MathUtils.cosDeg(this.angleA + 90) * this.radius);
      this.scouts[2].setPosition(16.0F + x + MathUtils.sinDeg(this.angleA + 180) * this.radius, 16.0F + y + MathUtils.cosDeg(this.angleA + 180) * this.radius);
      this.flags[2].setPosition(16.0F + x + MathUtils.sinDeg(this.angleA + 180) * this.radius, 16.0F + y + MathUtils.cosDeg(this.angleA + 180) * this.radius);
      // The fourth pair follows angleB instead of angleA.
      this.scouts[3].setPosition(16.0F + x + MathUtils.sinDeg(this.angleB + 270) * this.radius, 16.0F + y + MathUtils.cosDeg(this.angleB + 270) * this.radius);
      this.flags[3].setPosition(16.0F + x + MathUtils.sinDeg(this.angleB + 270) * this.radius, 16.0F + y + MathUtils.cosDeg(this.angleB + 270) * this.radius);
   }

   @Override
   public void draw(SpriteBatch batch) {
      Iterator<IndexedValue<IconActor>> iterator = ArraysKt.withIndex(this.scouts).iterator();

      while(iterator.hasNext()) {
         IndexedValue<IconActor> entry = iterator.next();
         // Each scout is drawn before its flag, so SpriteBatch draw order puts the flag on top.
         entry.getValue().draw(batch);
         this.flags[entry.getIndex()].draw(batch);
      }

   }

   /**
    * Speeds are zeroed only on a real change, so setting the same value again keeps a boost
    * running; after a flip the ring turns at the base rate with radius 16.
    */
   public final void setShown(boolean active) {
      if (shown != active) {
         setSpinSpeed(0.0F);
         setSpinSpeedSlow(0.0F);
      }

      shown = active;
   }

   public final boolean isShown() {
      return shown;
   }

   @Override
   public void fireActions() {
      super.fireActions();
      // The animation runs only while both isActive() and shown hold.
      if(this.isActive() && this.shown) {
         // Speeds decay before they are used: after one boostSpeed from rest (2 and 2), the radius
         // is 17.9 on the first frame and back to 16 after 20 frames, while the extra turn fades
         // over 40 frames.
         this.setSpinSpeed(this.spinSpeed - 0.1F);
         this.setSpinSpeedSlow(this.spinSpeedSlow - 0.05F);
         this.radius = 16.0F + this.spinSpeed;
         // frameStep is elapsed time in 60ths of a second: 1 at 60 fps and 2 at 30 fps. The 0.001
         // floor keeps a zero delta from freezing the spin. Example: spinSpeedSlow 3 at 30 fps
         // lowers both angles by (2 + 3) * 2 = 10 degrees, moving the scouts from the top towards
         // the left.
         float frameStep = Gdx.graphics.getDeltaTime() * 60;
         this.setAngleA(this.angleA - (2.0F + this.spinSpeedSlow) * RangesKt.coerceAtLeast(frameStep, 0.001F));
         this.setAngleB(this.angleB - (2.0F + this.spinSpeedSlow) * RangesKt.coerceAtLeast(Gdx.graphics.getDeltaTime() * 60, 0.001F));
         this.reposition();
      }

   }

   public final void boostSpeed() {
      // Each call adds 2 to both speeds, clamped at 10 and 5, so five calls saturate spinSpeed and
      // three saturate spinSpeedSlow.
      this.setSpinSpeedSlow(this.spinSpeedSlow + 2.0F);
      this.setSpinSpeed(this.spinSpeed + 2.0F);
   }
}
