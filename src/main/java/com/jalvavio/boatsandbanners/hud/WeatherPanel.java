/*
 * Draws a resource and turn bar: five labelled segments in a row, above a background strip
 * carrying five temperature icons. The constructor builds the segments with types 0 to 4, adds
 * every actor as a child and sizes the panel to the row width, and setPosition then lays
 * everything out from the panel's origin. updateStats and setProgress write counter text by
 * segment index, which matches the type given at construction. fireActions forwards ticks so each
 * segment's icon animation advances, and alpha changes on the panel pass to the background, the
 * icons and the segments.
 */
package com.jalvavio.boatsandbanners.hud;

import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.core.Resources;
import com.jalvavio.render.Renderer;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;
import com.jalvavio.scene.widget.WidgetFactory;
import com.jalvavio.ui.tween.Tween;
import com.jalvavio.ui.tween.TweenListener;
import com.jalvavio.ui.tween.YoyoTween;

import java.util.ArrayList;
import java.util.Iterator;

public final class WeatherPanel extends Widget {
    /**
     * Highest segment index rather than a count; the constructor builds segmentCount + 1 = 5
     * segments.
     */
    private final int segmentCount;
    private final IconActor background;
    /**
     * A segment's index in this list equals its type, which updateStats and setProgress rely on.
     */
    private final ArrayList<WeatherSegment> segments = new ArrayList<>();
    /**
     * Five temperature icons laid out left to right in the order they are added: two cold, one
     * medium and two hot.
     */
    private final ArrayList<IconActor> icons = new ArrayList<>();

    @Override
    public void setAlpha(float alpha) {
        // Passes the same alpha to every part so the panel fades as one.
        super.setAlpha(alpha);
        for (IconActor icon : this.icons) {
            icon.setAlpha(alpha);
        }
        this.background.setAlpha(alpha);
        for (WeatherSegment segment : this.segments) {
            segment.setAlpha(alpha);
        }
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        Iterator<IndexedValue<WeatherSegment>> iterator = kotlin.collections.CollectionsKt.withIndex(this.segments).iterator();
        while (iterator.hasNext()) {
            IndexedValue<WeatherSegment> entry = iterator.next();
            // Segments sit side by side at their own width; with a width of 32 they land at x, x +
            // 32 and so on up to x + 128, all 16 above the panel's y.
            entry.getValue().setPosition(x + (entry.getIndex() * entry.getValue().getWidth()), y + 16);
        }
        // The background is centred on the panel and shares its bottom edge; the icons below are
        // placed from its position, so it must be set first.
        this.background.setCenterX(getCenterX());
        this.background.setY(getY());
        Iterator<IndexedValue<IconActor>> iconIterator = kotlin.collections.CollectionsKt.withIndex(this.icons).iterator();
        while (iconIterator.hasNext()) {
            IndexedValue<IconActor> entry = iconIterator.next();
            entry.getValue().setY(this.background.getY() + 4);
            // Icons start 13 in from the background's left edge with a 1-unit gap; with icon width
            // w, the i-th one sits at 13 + i × (w + 1).
            entry.getValue().setX(13 + this.background.getX() + (entry.getIndex() * (entry.getValue().getWidth() + 1)));
        }
    }

    public WeatherPanel(Resources res, Renderer render, WidgetFactory factory) {
        super(res, render);
        this.segmentCount = 4;
        setMainAction(new YoyoTween(this, true));
        setDeactivateAction(new YoyoTween(this, false));
        // Indices 0 to segmentCount inclusive: turn, wood, cloth, flags and score.
        int lastIndex = this.segmentCount;
        // Builds segments until i equals lastIndex, then breaks; the 0 <= lastIndex guard skips
        // the loop for a negative value.
        if (0 <= lastIndex) {
            int i = 0;
            while (true) {
                this.segments.add(new WeatherSegment(res, render, factory));
                kotlin.collections.CollectionsKt.last(this.segments).setType(i);
                if (i == lastIndex) {
                    break;
                }
                i++;
            }
        }
        this.icons.add(factory.createIcon("ui_weather_segment_cold"));
        this.icons.add(factory.createIcon("ui_weather_segment_cold"));
        this.icons.add(factory.createIcon("ui_weather_segment_medium"));
        this.icons.add(factory.createIcon("ui_weather_segment_hot"));
        this.icons.add(factory.createIcon("ui_weather_segment_hot"));
        this.background = factory.createIcon("ui_weather_bg");
        // Children are added in this order: background first, then the segments, then the icons.
        addChild(this.background);
        Iterator<WeatherSegment> segmentIterator = this.segments.iterator();
        while (segmentIterator.hasNext()) {
            WeatherSegment segment = segmentIterator.next();
            addChild(segment);
        }
        Iterator<IconActor> iconIterator = this.icons.iterator();
        while (iconIterator.hasNext()) {
            IconActor icon = iconIterator.next();
            addChild(icon);
        }
        // The width is the full row of segments, 32 × 5 = 160, with a fixed height of 36.
        setSize(kotlin.collections.CollectionsKt.first(this.segments).getWidth() * this.segments.size(), 36.0f);
        refreshLayout();
    }

    /**
     * One counter cell: a title label with a counter below it and, for every type except turn, a
     * resource icon beside the counter, plus a copy of that icon that the animation slides onto
     * it.
     */
    public static final class WeatherSegment extends Widget {
        public static final Companion Companion = new Companion(null);
        /**
         * Type codes set in the static block; setType checks them in a fixed order, so each code
         * must stay distinct.
         */
        private static int typeCloth;
        private static int typeFlag;
        private static int typeGold;
        private static int typeScore;
        private static final int typeTurn;
        private static int typeWood;

        private final TypewriterLabel label;
        private final TypewriterLabel counter;
        private final IconActor icon;
        private final IconActor fadeIcon;
        /**
         * Tween whose listener moves fadeIcon; it is updated once per fireActions.
         */
        private final Tween animation;

        public final Tween getAnimation() {
            return this.animation;
        }

        /**
         * Start point of the sliding copy, read when the animation starts.
         */
        private final Vector2 offset;
        /**
         * Type code from the last setType call; setPosition and draw use it to leave out the icon
         * for turn.
         */
        private int type;

        public WeatherSegment(Resources res, Renderer render, WidgetFactory factory) {
            super(res, render);
            this.label = factory.createLabel("", false);
            this.counter = factory.createLabel("0", false);
            this.icon = factory.createIcon("icon_resource_wood");
            this.fadeIcon = factory.createIcon("icon_resource_wood");
            // The copy stays invisible until the animation starts and is hidden again on
            // completion.
            this.fadeIcon.setAlpha(0.0f);
            this.animation = new Tween(this);
            this.offset = new Vector2();
            this.animation.setDuration(0);
            // Moves the fading copy of the icon from the offset onto the icon.
            this.animation.setListener(new TweenListener() {
                private WeatherSegment target;
                private Vector2 origin = new Vector2();
                private Vector2 iconPos = new Vector2();
                private Vector2 delta = new Vector2();

                @Override
                public void onStart(Widget widget) {
                    this.target = (WeatherSegment) widget;
                    WeatherPanel.WeatherSegment.this.fadeIcon.setPosition(WeatherPanel.WeatherSegment.this.offset.x, WeatherPanel.WeatherSegment.this.offset.y);
                    this.origin.set(WeatherPanel.WeatherSegment.this.offset.x, WeatherPanel.WeatherSegment.this.offset.y);
                    this.iconPos.set(WeatherPanel.WeatherSegment.this.icon.getX(), WeatherPanel.WeatherSegment.this.icon.getY());
                    // The path is stored once at start, so each progress step only scales delta.
                    this.delta.set(WeatherPanel.WeatherSegment.this.icon.getX() - WeatherPanel.WeatherSegment.this.offset.x, WeatherPanel.WeatherSegment.this.icon.getY() - WeatherPanel.WeatherSegment.this.offset.y);
                    WeatherPanel.WeatherSegment.this.fadeIcon.setAlpha(1.0f);
                }

                @Override
                public void onProgress(float t) {
                    // Linear move where t over the duration gives the fraction: with offset (0,
                    // 0), the icon at (40, 10), duration 20 and t 5, the copy lands at (10, 2.5).
                    WeatherPanel.WeatherSegment.this.fadeIcon.setPosition(this.origin.x + ((t / WeatherPanel.WeatherSegment.this.getAnimation().getDuration()) * this.delta.x), this.origin.y + ((t / WeatherPanel.WeatherSegment.this.getAnimation().getDuration()) * this.delta.y));
                }

                @Override
                public void onComplete() {
                    WeatherPanel.WeatherSegment.this.fadeIcon.setAlpha(0.0f);
                }
            });
            setSize(32.0f, 20.0f);
            refreshLayout();
        }

        @Override
        public void setAlpha(float value) {
            // fadeIcon is left out; its alpha is set only in the constructor and by the animation
            // listener.
            super.setAlpha(value);
            this.label.setAlpha(value);
            this.counter.setAlpha(value);
            this.icon.setAlpha(value);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }

        /**
         * An unknown code keeps the current label and icon, but is still stored as type.
         */
        public final void setType(int value) {
            // Turn sets only the label, since its icon is never drawn.
            if (value == typeTurn) {
                this.label.setText("Turn", false);
            } else if (value == typeWood) {
                this.label.setText("Wood", false);
                this.icon.setAsset("icon_resource_wood");
            } else if (value == typeCloth) {
                this.label.setText("Cloth", false);
                this.icon.setAsset("icon_resource_cloth");
            } else if (value == typeGold) {
                this.label.setText("Gold", false);
                this.icon.setAsset("icon_resource_cloth");
            } else if (value == typeFlag) {
                this.label.setText("Flags", false);
                this.icon.setAsset("icon_resource_flag");
            } else if (value == typeScore) {
                this.label.setText("Score", false);
                this.icon.setAsset("icon_resource_points");
            }
            refreshLayout();
            this.type = value;
        }

        public final void setCounter(String value) {
            this.counter.setText(value, false);
        }

        @Override
        public void setPosition(float x, float y) {
            super.setPosition(x, y);
            this.label.setCenterX(getCenterX());
            // The label sits against the top edge, and the counter sits 4 below it on the same
            // centre line.
            this.label.setY(getTop() - this.label.getHeight());
            this.counter.setCenterX(this.label.getCenterX());
            this.counter.setY((this.label.getY() - this.counter.getHeight()) - 4.0f);
            if (this.type != typeTurn) {
                // For resource types, the counter and icon are centred as a pair: with a centre of
                // 16, a counter 10 wide and an icon 8 wide, the counter goes at 7 and the icon at
                // 19, two units right of the counter's edge.
                this.counter.setX(this.label.getCenterX() - ((this.counter.getWidth() + this.icon.getWidth()) / 2));
                this.icon.setPosition(this.counter.getRight() + 2, this.counter.getY() - 1);
            }
        }

        @Override
        public void draw(SpriteBatch batch) {
            this.label.drawIfVisible(batch);
            this.counter.drawIfVisible(batch);
            // Turn segments draw only their text.
            if (this.type != typeTurn) {
                this.icon.drawIfVisible(batch);
                this.fadeIcon.drawIfVisible(batch);
            }
        }

        @Override
        public void fireActions() {
            super.fireActions();
            // Advances this segment's tween once per tick; the panel calls this for each segment.
            this.animation.update();
        }

        static {
            // Codes 0 to 4 match the panel's construction order, so index 3 is flags and index 4
            // is score.
            typeTurn = 0;
            typeWood = 1;
            typeCloth = 2;
            typeGold = 5;
            typeFlag = 3;
            typeScore = 4;
        }
    }

    @Override
    public void draw(SpriteBatch batch) {
        // Drawn back to front: background, then temperature icons, then segments on top.
        this.background.drawIfVisible(batch);
        for (IconActor icon : this.icons) {
            icon.drawIfVisible(batch);
        }
        Iterator<WeatherSegment> iterator = this.segments.iterator();
        while (iterator.hasNext()) {
            WeatherSegment segment = iterator.next();
            segment.drawIfVisible(batch);
        }
    }

    public final void updateStats(PlayerState player) {
        // Indices match types: 1 is wood, 2 is cloth, 3 is flags and 4 is score; index 0 is left
        // for setProgress.
        this.segments.get(1).setCounter(String.valueOf(player.getWood()));
        this.segments.get(2).setCounter(String.valueOf(player.getCloth()));
        this.segments.get(3).setCounter(String.valueOf(player.getFlags()));
        this.segments.get(4).setCounter(String.valueOf(player.getScore()));
        refreshLayout();
    }

    public final void setProgress(int turn, int turnMax) {
        // Turn counter text, so turn 3 of 10 shows as 3/10.
        this.segments.get(0).setCounter(turn + "/" + turnMax);
        refreshLayout();
    }

    @Override
    public void fireActions() {
        super.fireActions();
        // Forwards the tick to each segment so its slide animation advances.
        Iterator<WeatherSegment> iterator = this.segments.iterator();
        while (iterator.hasNext()) {
            WeatherSegment segment = iterator.next();
            segment.fireActions();
        }
    }
}
