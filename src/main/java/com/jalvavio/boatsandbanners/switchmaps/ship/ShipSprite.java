/*
 * Draws and animates one ship unit on the board: a hull sprite with flag overlays, and for the
 * artillery type also a trebuchet, a ball and an arc trail. Each frame, fireActions advances
 * several separate state machines: flag frame cycling, movement through queued waypoints, a
 * two-phase melee lunge, a staged hit-and-sink sequence, idle bobbing and the trebuchet
 * projectile. setPosition then lays out the child sprites from shared offsets. Callers start an
 * action through addPath, startMelee, startAttack or launchTrebuchet; these first end the melee
 * and attack already running. Tile changes, hit results and removal are reported back to the
 * BoardView.
 */
package com.jalvavio.boatsandbanners.switchmaps.ship;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.screen.credits.ArcTrail;
import com.jalvavio.boatsandbanners.boardview.BoardView;
import com.jalvavio.boatsandbanners.ui.boat.anim.PulseColorAnimation;
import com.jalvavio.boatsandbanners.ui.boat.anim.SailTween;
import com.jalvavio.core.GameApp;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.TweenListener;
import com.jalvavio.ui.tween.YoyoTween;

import java.util.ArrayList;
import java.util.List;

public final class ShipSprite extends Widget {
   private float meleeTargetY;
   private float meleeStepX;
   private float meleeStepY;
   /**
    * 0 while ramming toward the target, 1 while returning to originX/originY.
    */
   private int meleePhase;
   private float meleeElapsed;
   private int meleeDuration;
   /**
    * attackTick and attackStage only advance while this is true; finishAttack clears it and sets
    * the stage to -1.
    */
   private boolean attacking;
   private boolean windup;
   private boolean destroying;
   private boolean trebuchetHit;
   private int attackTick;
   /**
    * Stage 0..5 of the hit timeline in fireActions, each unlocked by attackTick passing its
    * threshold.
    */
   private int attackStage;
   /**
    * Besides the sail state, a false value set in startAttack means the sails must be lowered
    * again when the attack ends.
    */
   private boolean raised;
   private int damage;
   private int frameIndex;
   private int flagFrame;
   private float frameAccum;
   private Ship pendingTarget;
   private Building pendingBuilding;
   private boolean pendingSunk;
   private int pendingDamage;
   private boolean pendingMissed;
   private IconActor label;
   private int idleTick;
   /**
    * Vertical pixel shift (0 or -1) that setPosition adds to every child sprite and the label.
    */
   private int bobOffset;
   private boolean moving;
   private float pathTargetX;
   private float pathTargetY;
   /**
    * Tile id the ship will occupy at the end of the current segment; -1 once placeUnitOnTile has
    * been called for it.
    */
   private int nextPathId;
   private float velX;
   private float velY;
   /**
    * Direction code kept for the current move or lunge and reapplied by setFacing when the move
    * ends; values below 4 face right.
    */
   private int facing;
   private float pathTimer;
   /**
    * Frame budget for the current segment; when pathTimer passes it, the segment is forced to end
    * even if the target was not reached.
    */
   private int pathDuration;
   private boolean meleeing;
   private float originX;
   private float originY;

   private float meleeTargetX;
   /**
    * Offset of the flagship flag from the hull position; setFacing rewrites it for each facing.
    */
   private float offsetX;
   private float offsetY;
   /**
    * Offset of the sail flag from the hull position; set per type and per facing.
    */
   private float flagOffsetX;
   private float flagOffsetY;
   private final TileMap.TileData.UnitType shipType;
   private int tileId;
   private final BoardView board;
   private final boolean remote;
   private final int unitId;
   private int idleCycle;
   private boolean animating = true;
   /**
    * Counts ticks up from a negative start, so a negative value is a pause before the next
    * flagship-flag cycle.
    */
   private int frameTimer;
   private int frameInterval;
   /**
    * Same pause-then-cycle counter as frameTimer, but for the sail flag; it advances once per call
    * rather than per tick.
    */
   private int flagTimer;
   private int flagInterval;
   /**
    * Tile ids parallel to pathPoints: index 0 of both lists belongs to the next segment to start,
    * so the two lists must stay the same length.
    */
   private final ArrayList<Integer> pathIds;
   private final ArrayList<Vector2> pathPoints;
   /**
    * While true, setRaised ignores every request; refreshFlash briefly clears it to reapply the
    * lowered state.
    */
   private boolean locked;
   private final MaskedAnimatedSprite sailFlag;
   private final MaskedAnimatedSprite trebuchetSprite;
   private final IconActor ball;
   private final ArcTrail trail;
   private final MaskedAnimatedSprite hullSprite;
   private final MaskedAnimatedSprite flagshipFlag;
   private final Tween bounce;
   private final SailTween sailTween;
   private final PulseColorAnimation flashTween;

   public ShipSprite(Resources res, Renderer render, WidgetFactory widgetFactory, TileMap.TileData.UnitType type, int tileId, BoardView boardLayout, boolean remote, int unitId) {
      super(res, render);
      this.shipType = type;
      this.tileId = tileId;
      this.board = boardLayout;
      this.remote = remote;
      this.unitId = unitId;
      // Random idle period, so ships on the same board do not bob in step.
      this.idleCycle = MathUtils.random(60, 180);
      this.windup = true;
      this.raised = true;
      this.pathIds = new ArrayList<>();
      this.pathPoints = new ArrayList<>();
      this.animating = true;
      // A negative start delays the first flag cycle; for example, random(200, 300) of 240 gives
      // -120 ticks before the first frame change.
      this.frameTimer = -MathUtils.random(200, 300) / 2;
      this.frameInterval = MathUtils.random(10, 15);
      this.flagTimer = -MathUtils.random(200, 300) / 2;
      this.flagInterval = MathUtils.random(10, 15);
      String spriteName = null;
      // Sets the sprite name and the first offsets; setFacing(2) at the end of the constructor
      // overwrites offsetX per type (the scout goes from 3 to 4, for example). Only the flagship,
      // ram and artillery types get a sail flag.
      switch (this.shipType) {
         case NONE:
            spriteName = "unit_" + "scout";
            this.sailFlag = null;
            break;
         case SCOUTSHIP:
            spriteName = "unit_" + "scout";
            this.animating = true;
            this.offsetX = 3.0F;
            this.offsetY = 7.0F;
            this.sailFlag = null;
            break;
         case FLAGSHIP:
            spriteName = "unit_" + "flagship";
            this.offsetX = -2.0F;
            this.offsetY = 11.0F;
            this.flagOffsetY = 19.0F;
            this.sailFlag = widgetFactory.createAnimation("unit_scout_flag", 1, 8);
            break;
         case RAMSHIP:
            spriteName = "unit_" + "meleeship";
            this.offsetX = -1.0F;
            this.offsetY = 7.0F;
            this.flagOffsetY = 18.0F;
            this.sailFlag = widgetFactory.createAnimation("unit_scout_flag", 1, 8);
            break;
         case ARTYSHIP:
            spriteName = "unit_" + "artyship";
            this.offsetX = -1.0F;
            this.offsetY = 10.0F;
            this.flagOffsetX = this.offsetX + 12;
            this.flagOffsetY = 23.0F;
            this.sailFlag = widgetFactory.createAnimation("unit_scout_flag", 1, 8);
            break;
         default:
            throw new kotlin.NoWhenBranchMatchedException();
      }

      // Only the artillery ship owns a trebuchet, a ball and an ArcTrail; every other type leaves
      // them null, so each later use is null-checked.
      if (this.shipType == TileMap.TileData.UnitType.ARTYSHIP) {
         this.trebuchetSprite = widgetFactory.createAnimation("anim_trebuchet", 2, 12);
         this.ball = widgetFactory.createIcon("anim_trebuchet_ball");
         this.trail = new ArcTrail(this.trebuchetSprite, this.ball, widgetFactory.createIcon("anim_trebuchet_ball_trail"));
      } else {
         this.trebuchetSprite = null;
         this.ball = null;
         this.trail = null;
      }

      // The hull animation has two frames: setFacing uses frame 0 for right and frame 1 for left.
      this.hullSprite = widgetFactory.createAnimation(spriteName, 1, 2);
      // A flagship flag is created, masked and drawn for every ship type, not only the flagship.
      this.flagshipFlag = widgetFactory.createAnimation("unit_flagship_flag", 1, 8);
      this.hullSprite.applyMask();
      this.flagshipFlag.applyMask();
      MaskedAnimatedSprite sail = this.sailFlag;
      if (sail != null) {
         sail.applyMask();
      }

      this.setMainAction(new YoyoTween(this, true));
      this.setDeactivateAction(new YoyoTween(this, false));
      this.bounce = new Tween(this);
      // With a duration of 8, the listener's switch at progress 4 splits the hop into equal
      // halves, and onComplete snaps back to startY so the 0.5-pixel steps leave no drift.
      this.bounce.setDuration(8);
      // short hop: moves down during the first half of the tween, up during the rest
      this.bounce.setListener(new TweenListener() {
         private float startY;
         private float startHeight;
         public ShipSprite ship;

         @Override
         public void onStart(Widget widget) {
            this.ship = (ShipSprite) widget;
            this.startY = widget.getY();
            this.startHeight = widget.getHeight();
         }

         @Override
         public void onProgress(float progress) {
            if (progress < 4.0F) {
               this.ship.moveY(-0.5F);
            } else {
               this.ship.moveY(0.5F);
            }

         }

         @Override
         public void onComplete() {
            this.ship.setY(this.startY);
         }
      });
      this.sailTween = new SailTween(this, this.hullSprite, this.flagshipFlag, this.sailFlag, null);
      this.flashTween = new PulseColorAnimation(this, this.hullSprite, null);
      this.setAbsolute(false);
      this.hullSprite.setAbsolute(false);
      this.flagshipFlag.setAbsolute(false);
      sail = this.sailFlag;
      if (sail != null) {
         sail.setAbsolute(false);
      }

      // Runs after every child exists, because setFacing sets frames, flips and type offsets on
      // them; the widget then takes the hull's size.
      this.setFacing(2);
      this.setSize(this.hullSprite.getWidth(), this.hullSprite.getHeight());
      this.refreshFrame();
   }

   @Override
   public void fireActions() {
      super.fireActions();
      // Converts frame time into 60 Hz ticks, so one frame at 60 fps gives 1.0 and one at 30 fps
      // gives about 2.0; the lower limit keeps the value positive.
      float delta = kotlin.ranges.RangesKt.coerceAtLeast(Gdx.graphics.getDeltaTime() * 60, 1.0E-4F);
      if (this.animating) {
         // The flagship-flag counter advances at most one tick per call, however large delta is.
         this.frameAccum += delta;
         boolean ticked = this.frameAccum > 1.0F;
         if (ticked) {
            --this.frameAccum;
            ++this.frameTimer;
         }

         // After the negative pause runs out, the frame advances every frameInterval ticks;
         // reaching frame 7 starts a new random pause, for example random(125, 300) of 200 gives
         // -100.
         if (ticked && this.frameTimer > 0 && this.frameTimer % this.frameInterval == 0) {
            ++this.frameIndex;
            this.flagshipFlag.setFrame(this.frameIndex);
            if (this.frameIndex == 7) {
               this.frameTimer = -MathUtils.random(125, 300) / 2;
               this.frameInterval = MathUtils.random(10, 15);
               this.frameIndex = 0;
            }
         }

         ++this.flagTimer;
         if (this.flagTimer > 0 && this.flagTimer % this.flagInterval == 0) {
            ++this.flagFrame;
            MaskedAnimatedSprite sail = this.sailFlag;
            if (sail != null) {
               sail.setFrame(this.flagFrame);
            }

            if (this.flagFrame == 7) {
               this.flagTimer = -MathUtils.random(125, 300) / 2;
               this.flagInterval = MathUtils.random(10, 15);
               this.flagFrame = 0;
            }
         }
      }

      if (this.moving) {
         // Velocity is in pixels per tick, so scaling by delta keeps the speed the same at any
         // frame rate.
         this.translate(this.velX * delta, this.velY * delta);
         // Calls onUnitClicked on every moving frame for ships that are not remote.
         if (!this.remote) {
            this.board.getGameScreen().onUnitClicked(this);
         }

         this.pathTimer += 1.0F * delta;
         // register the unit on its next tile once it is close to it
         if (this.nextPathId != -1
                 && (Math.abs(this.getX() - this.pathTargetX) <= Math.abs(this.velX) * 5 && Math.abs(this.getY() - this.pathTargetY) <= Math.abs(this.velY) * 5 || this.pathTimer > this.pathDuration)) {
            this.board.placeUnitOnTile(this, this.nextPathId);
            this.nextPathId = -1;
         }

         // Arrival means within one step on both axes or past pathDuration; the ship snaps exactly
         // onto the target so rounding errors do not build up across segments.
         if (Math.abs(this.getX() - this.pathTargetX) <= Math.abs(this.velX) && Math.abs(this.getY() - this.pathTargetY) <= Math.abs(this.velY) || this.pathTimer > this.pathDuration) {
            this.setPosition(this.pathTargetX, this.pathTargetY);
            this.setFacing(this.facing);
            if (this.pathPoints.isEmpty()) {
               this.finishPath();
            } else {
               // The next segment starts before index 0 is removed from pathIds, because startMove
               // and the visibility check both read the id of the segment being started.
               this.startMove(this.pathPoints.get(0).x, this.pathPoints.get(0).y);
               this.pathPoints.remove(0);
               if (this.remote) {
                  // A remote ship is hidden or shown depending on whether the tile it is heading
                  // into is visible.
                  this.setActive(this.board.isVisibleTile(this.pathIds.get(0).intValue()));
               }

               this.pathIds.remove(0);
            }
         }
      }

      if (this.meleeing) {
         this.translate(this.meleeStepX * delta, this.meleeStepY * delta);
         this.meleeElapsed += delta * 1.0F;
         // Same arrival rule as path movement: within one step on both axes, or meleeDuration
         // ticks used up.
         if (Math.abs(this.getX() - this.meleeTargetX) <= Math.abs(this.meleeStepX) && Math.abs(this.getY() - this.meleeTargetY) <= Math.abs(this.meleeStepY) || this.meleeElapsed > this.meleeDuration) {
            // first phase rams forward, second phase returns to the origin
            if (this.meleePhase == 0) {
               ++this.meleePhase;
               this.meleeTargetX = this.originX;
               this.meleeTargetY = this.originY;
               // Reversing the step sends the ship back along the same line at the same speed.
               this.meleeStepX = -this.meleeStepX;
               this.meleeStepY = -this.meleeStepY;
               this.meleeElapsed = 0.0F;
            } else {
               this.finishMelee();
            }
         }
      }

      if (this.attacking) {
         ++this.attackTick;
         int windupTicks;
         // With a windup, the first hit stage waits 45 calls, which leaves time for a lunge or
         // projectile to land; noWindup in startAttack removes the wait.
         if (this.windup) {
            windupTicks = 45;
         } else {
            windupTicks = 0;
         }

         // hit flash, damage text, then optional sinking
         if (this.attackTick >= windupTicks && this.attackStage == 0) {
            ++this.attackStage;
            this.setAlpha(0.0F);
            if (this.trebuchetHit) {
               this.board.getGameScreen().getBoatsAndBannersGame().getSounds().play("treb_impact");
            } else if (MathUtils.randomBoolean()) {
               this.board.getGameScreen().getBoatsAndBannersGame().getSounds().play("attackimpact1");
            } else {
               this.board.getGameScreen().getBoatsAndBannersGame().getSounds().play("attackimpact2");
            }
         } else if (this.attackTick >= windupTicks + 3 && this.attackStage == 1) {
            ++this.attackStage;
            this.setAlpha(1.0F);
         } else if (this.attackTick >= windupTicks + 8 && this.attackStage == 2) {
            ++this.attackStage;
            this.setAlpha(0.0F);
            this.board.getGameScreen().showMessage("-" + this.damage + " HP", this.board.getTileView(this.tileId));
         } else if (this.attackTick >= windupTicks + 11 && this.attackStage == 3) {
            ++this.attackStage;
            // A sinking ship becomes visible again here and continues: it is deactivated with a
            // sinking sound at +105 and removed through finishAttack at +155.
            if (this.destroying) {
               this.setAlpha(1.0F);
            } else {
               this.finishAttack();
               // Restores the lowered sails noted by startAttack.
               if (!this.raised) {
                  this.setRaised(false);
               }
            }
         } else if (this.attackTick >= windupTicks + 105 && this.attackStage == 4) {
            ++this.attackStage;
            this.setActive(false);
            this.board.getGameScreen().getBoatsAndBannersGame().getSounds().play("shipsink2");
         } else if (this.attackTick >= windupTicks + 155 && this.attackStage == 5) {
            this.finishAttack();
            if (!this.raised) {
               this.setRaised(false);
            }
         }

         GameApp.LOG.log(windupTicks + " | " + this.attackTick + " | " + this.attackStage + " | " + this.getAlpha() + "a | " + this.isActive() + " | " + this.raised + " | " + this.sailTween.getPosition());
      }

      // idle bobbing
      if (!this.attacking && !this.meleeing && !this.moving) {
         ++this.idleTick;
         if (this.idleTick == (int)(this.idleCycle * 0.5)) {
            this.bobOffset = 0;
            this.refreshFrame();
         }

         if (this.idleTick == this.idleCycle) {
            this.bobOffset = -1;
            this.refreshFrame();
         }

         if (this.idleTick == (int)(this.idleCycle * 1.5)) {
            this.bobOffset = 0;
            this.refreshFrame();
         }

         if (this.idleTick == this.idleCycle * 2) {
            this.bobOffset = 0;
            this.refreshFrame();
            this.idleTick = 0;
            this.idleCycle = MathUtils.random(60, 180);
         }
      }

      ArcTrail trail = this.trail;
      if (trail != null) {
         trail.update();
      }

      IconActor ball = this.ball;
      if (ball != null) {
         ball.fireActions();
      }

      // once the projectile has landed, apply the pending attack or building hit
      if (this.trail != null && this.trail.isFinished() && (this.pendingTarget != null || this.pendingBuilding != null)) {
         this.trail.reset();
         if (this.pendingTarget != null) {
            this.board.showUnitAttack(this.pendingTarget, this.pendingDamage, this.pendingSunk, this.pendingMissed);
         } else if (this.pendingBuilding != null) {
            this.board.showAttackResult(this.pendingBuilding, this.pendingMissed);
         }

         this.pendingTarget = null;
         this.pendingBuilding = null;
         this.pendingSunk = false;
         this.pendingDamage = 0;
         this.pendingMissed = false;
      }

      // The bounce, sail and flash tweens are advanced last, after all of this frame's position
      // changes.
      this.bounce.update();
      this.sailTween.update();
      this.flashTween.update();
   }

   public final int getActualTileID() {
      return this.tileId;
   }

   public final void setActualTileID(int tileId) {
      this.tileId = tileId;
   }

   public final boolean isRemote() {
      return this.remote;
   }

   // BoardView looks views up by the unit id.
   public final int getUnitId() {
      return this.unitId;
   }

   public final IconActor getLabel() {
      return this.label;
   }

   public final void setLabel(IconActor label) {
      this.label = label;
   }

   public final void moveToTile(BoardTile tileView) {
      // Centres the ship horizontally on the tile and sets its bottom 6 pixels below the tile
      // centre.
      this.setPosition(tileView.getCenterX() - this.getHalfWidth(), tileView.getCenterY() - 6.0F);
   }

   private final void startMove(float targetX, float targetY) {
      // Ends only melee and attack; calling finishPath here would jump the ship to the end of its
      // own queued path.
      this.settle();
      this.moving = true;
      this.pathTargetX = targetX;
      this.pathTargetY = targetY;
      // Reads the tile id before the caller removes it from pathIds.
      this.nextPathId = this.pathIds.get(0).intValue();
      // Manhattan distance, so velX and velY together always have absolute sum 1; for example,
      // (0,0) to (30,-10) gives distance 40, velocity (0.75, -0.25) and pathDuration 40 ticks.
      float distance = Math.abs(this.pathTargetX - this.getX()) + Math.abs(this.pathTargetY - this.getY());
      this.velX = (this.pathTargetX - this.getX()) / (distance / (float)1);
      this.velY = (this.pathTargetY - this.getY()) / (distance / (float)1);
      this.pathTimer = 0.0F;
      this.pathDuration = (int)(distance / (Math.abs(this.velX) + Math.abs(this.velY)));
      // Near-vertical moves keep the way the hull faces now (frame 1 faces left) instead of
      // turning left or right.
      if (Math.abs(this.pathTargetX - this.getX()) < 0.2) {
         this.facing = this.hullSprite.getCurrentFrame() == 1 ? 6 : 2;
      } else if (this.velX < 0.0F) {
         this.facing = 6;
         this.setFacing(6);
      } else {
         this.facing = 2;
         this.setFacing(2);
      }

   }

   /**
    * Ends the path first (jumping to the last waypoint), then the melee and the attack, so a new
    * action starts from a settled position.
    */
   private final void stopAll() {
      GameApp.LOG.log("stopAnims");
      this.finishPath();
      this.finishMelee();
      this.finishAttack();
   }

   private final void settle() {
      this.finishMelee();
      this.finishAttack();
   }

   private final void finishPath() {
      if (this.moving) {
         this.moving = false;
         if (!this.pathPoints.isEmpty()) {
            // Skips the rest of the queue: the ship jumps to the last queued point and claims its
            // tile id.
            this.pathTargetX = kotlin.collections.CollectionsKt.last(this.pathPoints).x;
            this.pathTargetY = kotlin.collections.CollectionsKt.last(this.pathPoints).y;
            this.nextPathId = kotlin.collections.CollectionsKt.last(this.pathIds).intValue();
            this.pathPoints.clear();
            this.pathIds.clear();
         }

         // If the current segment's tile was not registered yet, it is registered here so the
         // board never misses the ship's final tile.
         if (this.nextPathId != -1) {
            this.board.placeUnitOnTile(this, this.nextPathId);
            this.nextPathId = -1;
         }

         this.setPosition(this.pathTargetX, this.pathTargetY);
         this.setFacing(this.facing);
      }

   }

   private final void finishMelee() {
      if (this.meleeing) {
         // Jumps back to the lunge origin, whatever phase the lunge was in.
         this.setPosition(this.originX, this.originY);
         this.meleeing = false;
      }

   }

   private final void finishAttack() {
      if (this.attacking) {
         this.attacking = false;
         this.attackStage = -1;
         // A sinking ship removes its own view; any other ship is made fully visible again,
         // because the timeline may have stopped while it was hidden.
         if (this.destroying) {
            this.board.removeUnitView(this);
         } else {
            this.setAlpha(1.0F);
         }
      }

   }

   @Override
   public void setAlpha(float alpha) {
      // Alpha is passed on to every child sprite, so the hit flashes fade the hull, the flags and
      // the trebuchet together.
      super.setAlpha(alpha);
      this.hullSprite.setAlpha(alpha);
      this.flagshipFlag.setAlpha(alpha);
      MaskedAnimatedSprite sail = this.sailFlag;
      if (sail != null) {
         sail.setAlpha(alpha);
      }

      MaskedAnimatedSprite trebuchet = this.trebuchetSprite;
      if (trebuchet != null) {
         trebuchet.setAlpha(alpha);
      }

   }

   @Override
   public void setPosition(float x, float y) {
      super.setPosition(x, y);
      // Every child is placed relative to the widget position plus bobOffset, so changing that
      // shift moves the whole ship as one.
      this.hullSprite.setPosition(x, y + this.bobOffset);
      ArcTrail trail = this.trail;
      if (trail != null) {
         trail.setOffset(x, y + this.bobOffset);
      }

      this.flagshipFlag.setPosition(x + this.offsetX, y + this.offsetY + this.bobOffset);
      MaskedAnimatedSprite sail = this.sailFlag;
      if (sail != null) {
         sail.setPosition(x + this.flagOffsetX, y + this.flagOffsetY + this.bobOffset);
      }

      IconActor label = this.label;
      if (label != null) {
         // The label is centred on the ship and placed 4 pixels below its bottom edge.
         label.setCenterX(this.getCenterX());
      }

      label = this.label;
      if (label != null) {
         label.setY(this.getY() - 4.0F + this.bobOffset);
      }

   }

   /**
    * The last three arguments are the cube-coordinate delta from the ship to the target. The
    * facing passed here also sets the trail stage through setFacing: 5 when deltaS is 0 or less,
    * 0 otherwise. pendingMissed is read at launch, so any pending target or building must be set
    * before this call.
    */
   public final void launchTrebuchet(float targetX, float targetY, int deltaQ, int deltaR, int deltaS) {
      // Ends any path, melee or attack so the launch starts from a settled position.
      this.stopAll();
      if (deltaS <= 0) {
         this.setFacing(5);
      } else {
         this.setFacing(0);
      }

      ArcTrail trail = this.trail;
      if (trail != null) {
         // The trail skips the launch for non-artillery ships, but the launch sound below still
         // plays.
         trail.launch(targetX, targetY, deltaQ, deltaR, deltaS, this.pendingMissed);
      }

      this.board.getGameScreen().getBoatsAndBannersGame().getSounds().play("treb_atk");
   }

   public final void setFacing(int direction) {
      // directions below 4 face right, the rest face left with mirrored flags
      if (direction < 4) {
         this.hullSprite.setFrame(0);
         this.flagshipFlag.setFlip(false, false);
         this.flagshipFlag.setFrame(this.frameIndex);
         MaskedAnimatedSprite sail = this.sailFlag;
         if (sail != null) {
            sail.setFlip(false, false);
         }

         sail = this.sailFlag;
         if (sail != null) {
            sail.setFrame(this.flagFrame);
         }
      } else {
         this.flagshipFlag.setFlip(true, false);
         this.flagshipFlag.setFrame(this.frameIndex);
         MaskedAnimatedSprite sail = this.sailFlag;
         if (sail != null) {
            sail.setFlip(true, false);
         }

         sail = this.sailFlag;
         if (sail != null) {
            sail.setFrame(this.flagFrame);
         }

         this.hullSprite.setFrame(1);
      }

      // Flag offsets mirror around the hull for each type; for example, the flagship's flag sits
      // at x -2 with its sail at 9 when facing right, and at 26 with its sail at 15 when facing
      // left. NONE keeps its offsets.
      switch (this.shipType) {
         case SCOUTSHIP:
            if (direction < 4) {
               this.offsetX = 4.0F;
            } else {
               this.offsetX = 7.0F;
            }
            break;
         case FLAGSHIP:
            if (direction < 4) {
               this.offsetX = -2.0F;
               this.flagOffsetX = this.offsetX + 11;
            } else {
               this.offsetX = 26.0F;
               this.flagOffsetX = this.offsetX - 11;
            }
            break;
         case RAMSHIP:
            if (direction < 4) {
               this.offsetX = -1.0F;
               this.flagOffsetX = this.offsetX + 9;
            } else {
               this.offsetX = 33.0F;
               this.flagOffsetX = this.offsetX - 9;
            }
            break;
         case ARTYSHIP:
            if (direction < 4) {
               this.offsetX = -1.0F;
               this.flagOffsetX = this.offsetX + 12;
            } else {
               this.offsetX = 33.0F;
               this.flagOffsetX = this.offsetX - 12;
            }

            ArcTrail trail = this.trail;
            if (trail != null) {
               trail.setStage(direction);
            }
            break;
         default:
            break;
      }

      // refreshFrame is called after the offsets change so the new layout is applied.
      this.refreshFrame();
   }

   public final void setFlagColor(Color color) {
      // Tints both flags with the colour's RGB; its alpha is not used.
      this.flagshipFlag.setTint(color.r, color.g, color.b);
      MaskedAnimatedSprite sail = this.sailFlag;
      if (sail != null) {
         sail.setTint(color.r, color.g, color.b);
      }

   }

   public final void startMelee(float x, float y) {
      this.stopAll();
      this.meleeing = true;
      this.originX = this.getX();
      this.originY = this.getY();
      // The lunge stops at 70% of the way to the target point; for example, from (0,0) toward
      // (100,0) it stops at (70,0).
      this.meleeTargetX = this.getX() + (x - this.getX()) * 0.7F;
      this.meleeTargetY = this.getY() + (y - this.getY()) * 0.7F;
      float distance = Math.abs(this.meleeTargetX - this.getX()) + Math.abs(this.meleeTargetY - this.getY());
      // Dividing by distance/4 gives steps whose absolute values add up to 4 pixels per tick, so
      // the example lunge takes about 17 ticks out and the same back.
      this.meleeStepX = (this.meleeTargetX - this.getX()) / (distance / 4);
      this.meleeStepY = (this.meleeTargetY - this.getY()) / (distance / 4);
      this.meleeElapsed = 0.0F;
      this.meleeDuration = (int)(distance / (Math.abs(this.meleeStepX) + Math.abs(this.meleeStepY)));
      if (this.meleeTargetX < this.getX()) {
         this.facing = 6;
         this.setFacing(6);
      } else {
         this.facing = 2;
         this.setFacing(2);
      }

      this.meleePhase = 0;
      this.board.getGameScreen().getBoatsAndBannersGame().getSounds().play("attackmelee");
   }

   public final void startAttack(boolean destroy, int damage, boolean noWindup, boolean trebuchet) {
      this.stopAll();
      // Sails are raised for the hit, and raised is then set to false so the end of the attack
      // lowers them again; stopActions also stops the widget's running actions.
      if (!this.raised) {
         this.setRaised(true);
         this.raised = false;
         this.stopActions();
      }

      this.damage = damage;
      this.attacking = true;
      this.trebuchetHit = trebuchet;
      // noWindup removes the 45-call wait before the first flash.
      this.windup = !noWindup;
      this.destroying = destroy;
      // Resetting stage and tick restarts the timeline from the beginning, even if a hit was
      // already in progress.
      this.attackStage = 0;
      this.attackTick = 0;
   }

   @Override
   public void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
      // Draw order: label, hull, trebuchet, trail, ball, then each flag followed by its mask, and
      // the hull mask last, on top of the flags.
      IconActor label = this.label;
      if (label != null) {
         label.draw(batch);
      }

      this.hullSprite.draw(batch);
      MaskedAnimatedSprite trebuchet = this.trebuchetSprite;
      if (trebuchet != null) {
         trebuchet.draw(batch);
      }

      ArcTrail trail = this.trail;
      if (trail != null) {
         trail.render(batch);
      }

      IconActor ball = this.ball;
      if (ball != null) {
         ball.draw(batch);
      }

      this.flagshipFlag.draw(batch);
      this.flagshipFlag.drawMask(batch);
      MaskedAnimatedSprite sail = this.sailFlag;
      if (sail != null) {
         sail.draw(batch);
      }

      sail = this.sailFlag;
      if (sail != null) {
         sail.drawMask(batch);
      }

      this.hullSprite.drawMask(batch);
   }

   public final void setRaised(boolean raised) {
      // Raising is ignored when the tween position is already 0, lowering is ignored when it
      // already equals getAmount(), and both are ignored while locked; otherwise any running tween
      // is completed first, so the new one starts from a known position.
      if ((this.sailTween.getPosition() != 0.0F || !raised) && (this.sailTween.getPosition() != this.sailTween.getAmount() || raised) && !this.locked) {
         this.raised = raised;
         this.sailTween.completeIfRunning();
         if (this.raised) {
            this.sailTween.setPosition(0.0F);
         } else {
            this.sailTween.setPosition(this.sailTween.getAmount());
         }

         this.sailTween.start();
      }
   }

   public final void playActions() {
      // Stops a hop already running so onComplete puts the ship back to its start Y before the new
      // hop begins.
      if (this.bounce.isRunning()) {
         this.bounce.stop();
      }

      this.bounce.start();
   }

   public final void startFlash() {
      // A flash already running is left alone rather than restarted.
      if (!this.flashTween.isRunning()) {
         this.flashTween.start();
      }

   }

   public final void refreshFlash() {
      this.flashTween.stop();
      // Lowering is reapplied while the flag is briefly cleared, because setRaised ignores
      // requests while locked.
      if (this.locked) {
         this.locked = false;
         this.setRaised(false);
         this.locked = true;
      }

   }

   public final void lock() {
      // Has no effect while the flash is running; otherwise it lowers the sails and then locks
      // them down.
      if (!this.flashTween.isRunning()) {
         this.setRaised(false);
         this.locked = true;
      }

   }

   public final void unlock() {
      this.locked = false;
   }

   /**
    * pendingMissed is shared with setPendingBuilding, so the later call decides it.
    */
   public final void setPendingTarget(Ship target, int damage, boolean sunk, boolean missed) {
      this.pendingTarget = target;
      this.pendingDamage = damage;
      this.pendingSunk = sunk;
      this.pendingMissed = missed;
   }

   public final void setPendingBuilding(Building building, boolean missed) {
      // If a target is also pending, fireActions shows the target hit and clears the building
      // without showing its result.
      this.pendingBuilding = building;
      this.pendingMissed = missed;
   }

   /**
    * Points and tile ids are appended together and must match one for one.
    */
   public final void addPath(List<? extends Vector2> points, List<Integer> tileIds) {
      for (Vector2 point : points) {
         this.pathPoints.add(point);
      }

      for (int id : tileIds) {
         this.pathIds.add(id);
      }

      // An idle ship starts the first segment at once, so it needs at least one point and one id;
      // a ship already moving picks up the new points after its queued ones.
      if (!this.moving) {
         this.startMove(this.pathPoints.get(0).x, this.pathPoints.get(0).y);
         this.pathPoints.remove(0);
         if (this.remote) {
            this.setActive(this.board.isVisibleTile(this.pathIds.get(0).intValue()));
         }

         this.pathIds.remove(0);
      }

   }
}
