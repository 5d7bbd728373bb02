/*
 * Shows whose turn it is as a strip of faction icons over a background, with the current player's
 * name and blinking dots under the centre icon. setPlayers builds one animated icon per padded
 * player entry and lays them out around a focus index. nextIcon advances that index and starts a
 * slide, which fireActions plays frame by frame. During the slide the old focus, left, right and
 * far-right icons move left while the left one fades out and the far-right one fades in. When the
 * old right icon reaches the centre slot, layoutIcons snaps the icons and label to the new focus.
 */
package com.jalvavio.boatsandbanners.hud;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.YoyoTween;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.ranges.RangesKt;

public final class TurnIndicator extends Widget {
   private boolean shown;
   private final IconActor background;
   private final TypewriterLabel label;
   /**
    * Fade level of the outgoing left icon; it starts at 1 and falls by 0.05 per sliding frame, so
    * the icon is gone after 20 frames.
    */
   private float leftAlpha;
   /**
    * Fade level of the incoming far-right icon; it starts at 0 and rises by 0.05 per sliding
    * frame.
    */
   private float rightAlpha;
   /**
    * Label text without trailing dots, saved in layoutIcons so fireActions can rebuild the dots
    * onto it.
    */
   private String baseText;
   private int dotCount;
   /**
    * Frame units since the dot count last toggled; at 60 fps the toggle comes roughly every 51
    * frames.
    */
   private float turnTimer;
   /**
    * Frame units since nextIcon started the slide; icons wait until it passes 32 before moving.
    */
   private float slideTimer;
   /**
    * Index into both icons and players for the player whose turn is shown; it wraps to 0 after the
    * last entry.
    */
   private int iconFocusIndex;
   private final ArrayList<PlayerState.Faction> players;
   private final ArrayList<MaskedAnimatedSprite> icons;
   private final WidgetFactory factory;
   /**
    * The four icons in the visible slots, 32 units apart: left, centre (focus), right, and the
    * far-right one that fades in during a slide.
    */
   private MaskedAnimatedSprite leftIcon;
   private MaskedAnimatedSprite focusIcon;
   private MaskedAnimatedSprite rightIcon;
    private MaskedAnimatedSprite farRightIcon;
   /**
    * True from nextIcon until fireActions finishes the slide.
    */
   private boolean spinning;

   public TurnIndicator(Resources res, Renderer render, WidgetFactory factory) {
      super(res, render);
      this.factory = factory;


      this.background = this.factory.createIcon("turn_bg");
      this.players = new ArrayList<>();
      this.label = this.factory.createLabel("", false);
      this.dotCount = 1;
      this.baseText = "";

      setMainAction(new YoyoTween(this, true));
      setDeactivateAction(new YoyoTween(this, false));


      // Until setPlayers runs, the list holds a single icon and every slot points at it.
      this.icons = CollectionsKt.arrayListOf(new MaskedAnimatedSprite[]{factory.createAnimation("color_select_button5", 1, 2)});
      this.focusIcon = this.icons.get(0);
      this.leftIcon = this.icons.get(0);
      this.rightIcon = this.icons.get(0);
       this.farRightIcon = this.icons.get(0);

      Iterator<IndexedValue<MaskedAnimatedSprite>> iterator = CollectionsKt.withIndex(this.icons).iterator();

      while(iterator.hasNext()) {
         IndexedValue<MaskedAnimatedSprite> entry = iterator.next();
      }

      this.setSize(this.background.getWidth(), this.background.getHeight());
   }

   private final void layoutIcons() {
      // move every icon off screen before placing the visible ones
      Iterator<MaskedAnimatedSprite> iterator = this.icons.iterator();

      while(iterator.hasNext()) {
         MaskedAnimatedSprite icon = iterator.next();
         icon.setX(-999999.0F);
      }

      // Neighbours wrap around the list: with four icons, focus 0 gives left 3, right 1 and far
      // right 2, while focus 3 gives left 2, right 0 and far right 1.
      this.focusIcon = this.icons.get(this.iconFocusIndex);
      if(this.iconFocusIndex == 0) {
         this.leftIcon = this.icons.get(this.icons.size() - 1);
      } else {
         this.leftIcon = this.icons.get(this.iconFocusIndex - 1);
      }

      if(this.iconFocusIndex == this.icons.size() - 1) {
         this.rightIcon = this.icons.get(0);
      } else {
         this.rightIcon = this.icons.get(this.iconFocusIndex + 1);
      }

       if(this.iconFocusIndex == icons.size() - 2) {
           this.farRightIcon = this.icons.get(0);
       } else {
           if(this.iconFocusIndex == icons.size() - 1) {
               this.farRightIcon = this.icons.get(1);
           } else {
               this.farRightIcon = this.icons.get(this.iconFocusIndex + 2);
           }
       }

       // This reads players at iconFocusIndex, so players needs an entry for every icon index;
       // setPlayers builds both lists from the same entries.
       this.label.setText(players.get(iconFocusIndex).getName() + "'s turn", false);


      this.baseText = this.label.getText();

      // Dots are added after baseText is saved, so baseText never holds them.
      for(int dot = 0; dot < this.dotCount; ++dot) {
         this.label.setText(this.label.getText() + ".", false);
      }

      // The focus icon is centred on the background, and the others step 32 units left or right
      // from it; all sit one unit below the background's y.
      this.focusIcon.setPosition(this.background.getCenterX() - this.focusIcon.getHalfWidth(), this.background.getY() - 1);
      this.leftIcon.setPosition(this.focusIcon.getX() - 32.0F, this.background.getY() - 1);
      this.rightIcon.setPosition(this.focusIcon.getX() + 32.0F, this.background.getY() - 1);
       this.farRightIcon.setPosition(this.rightIcon.getX() + 32.0F, this.background.getY() - 1);
      this.label.centerAt(this.focusIcon.getCenterX(), this.focusIcon.getCenterY());
      // centerAt sets x, then y is overridden so the label sits 4 units below the focus icon.
      this.label.setY(this.focusIcon.getY() - this.label.getHeight() - 4.0F);
   }

   @Override
   public void setAlpha(float alpha) {
      super.setAlpha(alpha);
      this.focusIcon.setAlpha(alpha);
      this.leftIcon.setAlpha(alpha);
      this.rightIcon.setAlpha(alpha);
       this.background.setAlpha(alpha);
       this.label.setAlpha(alpha);
   }

   @Override
   public void setPosition(float x, float y) {
      super.setPosition(x, y);
      // Only the background moves here; icons and label are placed relative to it in layoutIcons,
      // so they follow a move only when layoutIcons runs again.
      this.background.setPosition(x, y);
   }

   @Override
   public void draw(SpriteBatch batch) {
      Iterator<IndexedValue<MaskedAnimatedSprite>> iterator = CollectionsKt.withIndex(this.icons).iterator();

      while(iterator.hasNext()) {
         IndexedValue<MaskedAnimatedSprite> entry = iterator.next();
         // Icons parked at -999999 by layoutIcons are still drawn, but off screen.
         entry.getValue().draw(batch);
      }

      // The background is drawn after the icons so it covers them, and the label is drawn last, on
      // top.
      this.background.draw(batch);
      this.label.draw(batch);
   }

   public final void setPlayers(List<? extends PlayerState.Faction> players) {
       this.players.clear();
       this.players.addAll(players);
       // Short lists are padded: three players [a, b, c] become [a, b, c, a, c], two players
       // [a, b] become [a, b, a, b], and the last captain left [a] becomes [a, a], since
       // layoutIcons needs two icons. Other sizes are used as given.
       if(players.size() == 3) {
           this.players.add(CollectionsKt.first(players));
           this.players.add(CollectionsKt.last(players));
       } else {
           if(players.size() == 2) {
               this.players.add(players.get(0));
               this.players.add(players.get(1));
           }
           if(players.size() == 1) {
               this.players.add(players.get(0));
           }
       }

      // One sprite is made per entry, so a padded faction gets its own second sprite and can fill
      // two slots at once.
      this.icons.clear();
      Iterator<PlayerState.Faction> factions = this.players.iterator();

      while(factions.hasNext()) {
         PlayerState.Faction faction = factions.next();
         MaskedAnimatedSprite icon;
         // PIRATE and GAIA share one animation; any constant not listed here ends in
         // NoWhenBranchMatchedException.
         switch(faction) {
         case BLUE:
            icon = this.factory.createAnimation("color_select_button1", 1, 2);
            break;
         case RED:
            icon = this.factory.createAnimation("color_select_button2", 1, 2);
            break;
         case GREEN:
            icon = this.factory.createAnimation("color_select_button3", 1, 2);
            break;
         case YELLOW:
            icon = this.factory.createAnimation("color_select_button4", 1, 2);
            break;
         case PURPLE:
            icon = this.factory.createAnimation("color_select_button5", 1, 2);
            break;
         case LIME:
            icon = this.factory.createAnimation("color_select_button6", 1, 2);
            break;
         case PIRATE:
            icon = this.factory.createAnimation("color_select_buttonp", 1, 2);
            break;
         case GAIA:
            icon =  this.factory.createAnimation("color_select_buttonp", 1, 2);
            break;
          default:
             throw new NoWhenBranchMatchedException();
         }

         this.icons.add(icon);
      }

      // Focus restarts at the first player. After layout, every icon except the focus, left and
      // right ones is made transparent, so the far-right icon stays hidden until a slide fades it
      // in.
      this.iconFocusIndex = 0;
      this.layoutIcons();
      Iterator<MaskedAnimatedSprite> iterator = this.icons.iterator();

      while(iterator.hasNext()) {
         MaskedAnimatedSprite icon = iterator.next();
         icon.setAlpha(0.0F);
      }

      this.focusIcon.setAlpha(this.getAlpha());
      this.leftIcon.setAlpha(this.getAlpha());
      this.rightIcon.setAlpha(this.getAlpha());
   }

   @Override
   public void fireActions() {
      super.fireActions();
      if(this.isActive()) {
         // frameStep is elapsed time in 60ths of a second, for example 2 at 30 fps; the tiny floor
         // keeps the timers moving on a zero delta.
         float frameStep = RangesKt.coerceAtLeast(Gdx.graphics.getDeltaTime() * 60, 1.0E-7F);
         this.turnTimer += frameStep;
         // alternates between one and two trailing dots
         if(this.turnTimer > 50.0F) {
            this.turnTimer = 0.0F;
            if(this.dotCount == 1) {
               this.dotCount = 2;
            } else {
               if(this.dotCount == 2) {
                  this.dotCount = 1;
               }
            }
            // Rebuilding from baseText keeps dots from piling up: the text alternates between the
            // name plus "'s turn." and the same with two dots.
            label.setText(baseText, false);

            for(int dot = 0; dot < this.dotCount; ++dot) {
               this.label.setText(this.label.getText() + ".", false);
            }
         }

         if(this.spinning) {
            this.slideTimer += frameStep;
            if(this.slideTimer > 32) {
               // eases the slide in, holds it, then slows it down
               float speed;
               // Speed worked through: slideTimer 36 gives 0.9 units per frame unit, 40 to 48
               // gives 1, 64 gives 48/64 = 0.75, and from 96 on it stays at 0.5.
               if(this.slideTimer < 40.0F) {
                  speed = RangesKt.coerceAtMost(this.slideTimer / 40.0F, 1.0F);
               } else {
                  if(this.slideTimer < 48.0F) {
                     speed = 1.0F;
                  } else {
                     speed = RangesKt.coerceAtLeast(48.0F / this.slideTimer, 0.5F);
                  }
               }

               this.focusIcon.moveX(-frameStep * speed);
               this.leftIcon.moveX(-frameStep * speed);
               this.rightIcon.moveX(-frameStep * speed);
                this.farRightIcon.moveX(speed * -frameStep);
               this.leftAlpha -= 0.05F;
               this.rightAlpha += 0.05F;
               this.leftIcon.setAlpha(RangesKt.coerceIn(this.leftAlpha, 0.0F, 1.0F));
               this.farRightIcon.setAlpha(RangesKt.coerceIn(this.rightAlpha, 0.0F, 1.0F));
               // The slide ends once the old right icon has moved more than 32 units left, past
               // the centred slot; nextIcon already made that icon the new focus. layoutIcons then
               // snaps the positions and updates the name. At 60 fps this takes roughly 37 frames
               // of movement after the 32-frame wait.
               if(this.rightIcon.getX() < this.background.getCenterX() - this.focusIcon.getHalfWidth()) {
                  this.slideTimer = 0.0F;
                  this.layoutIcons();
                  this.spinning = false;
               }
            }
         }
      }
   }

   public final void nextIcon() {
      // Only the index moves here; the slot fields keep the old icons so the slide can animate
      // them, and layoutIcons reassigns them when the slide ends.
      ++this.iconFocusIndex;
      if(this.iconFocusIndex == this.icons.size()) {
         this.iconFocusIndex = 0;
      }

      this.slideTimer = 0.0F;
      this.spinning = true;
      Iterator<MaskedAnimatedSprite> iterator = this.icons.iterator();

      // All icons go transparent, then the three visible ones return to the widget's alpha; the
      // far-right icon starts hidden and fades in through rightAlpha.
      while(iterator.hasNext()) {
         MaskedAnimatedSprite icon = iterator.next();
         icon.setAlpha(0.0F);
      }

      this.focusIcon.setAlpha(this.getAlpha());
      this.leftIcon.setAlpha(this.getAlpha());
      this.rightIcon.setAlpha(this.getAlpha());
      this.leftAlpha = 1.0F;
      this.rightAlpha = 0.0F;
   }

   public final void show() {
      // Laying out before nextIcon puts the current focus in the centre, so showing starts with a
      // slide to the following player.
      this.layoutIcons();
      this.nextIcon();
      this.shown = true;
   }

   public final void reset() {
      // Icon positions and label are left as they are; the next show lays them out again from
      // index 0.
      this.spinning = false;
      this.shown = false;
      this.iconFocusIndex = 0;
      this.turnTimer = 0.0F;
      this.dotCount = 1;
      this.slideTimer = 0.0F;
   }

   public final boolean isShown() {
      return this.shown;
   }
}
