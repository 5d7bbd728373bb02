/*
 * Drives the game screen through the HudFixture rule: each test taps HUD buttons found by their
 * field names, runs frames, then reads the scene in the HUD's slot and its labels by reflection.
 * The tests cover the tech tree, ending a turn, the pause screen and its ranking, victory and
 * defeat, and two layout checks. sinkTheOthers empties ships from both BoardObjects and the
 * TileMap, so the next end of turn finds fewer captains afloat. The list of played sounds and the
 * app live in the fixture and are shared by the helpers within one test.
 */
package com.jalvavio.boatsandbanners.boardview;

import static com.jalvavio.EngineFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.jalvavio.boatsandbanners.board.objects.Balance;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.UnitType;
import com.jalvavio.boatsandbanners.colony.ui.RankingDialog;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.hud.Firework;
import com.jalvavio.boatsandbanners.hud.ScoutRing;
import com.jalvavio.boatsandbanners.hud.TurnIndicator;
import com.jalvavio.boatsandbanners.hud.WeatherPanel;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.screen.base.MainMenuScreen;
import com.jalvavio.boatsandbanners.ui.victory.VictoryScreen;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.IconActor;
import com.jalvavio.scene.widget.MaskedSprite;
import com.jalvavio.scene.widget.TypewriterLabel;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** The HUD's buttons for the tech tree, the end of the turn and the pause, and the game's end. */
public class HudFlowTest {
    /**
     * Rebuilt for each test instance, and its before() opens the game again, so researched techs,
     * hidden captains and cleared ships from one test do not reach the next.
     */
    @Rule
    public final HudFixture f = new HudFixture();

    /**
     * Taps the centre of the HUD widget stored in the named field of GameHud.
     */
    void tapHud(String button) {
        f.tap(field(f.hud(), button));
    }

    /**
     * The owner can be a scene, a HUD part or a list element such as a weather segment; only a
     * TypewriterLabel field can be read this way.
     */
    static String text(Object owner, String label) {
        return ((TypewriterLabel) field(owner, label)).getText();
    }

    /** Every captain but the human loses all ships; GAIA's natives stay. */
    void sinkTheOthers(boolean human) {
        // Neutral players are always skipped; the flag decides which of the others lose their
        // ships by comparing it with isActive().
        for (PlayerState p : f.session().getPlayers())
            if (!p.isNeutral() && p.isActive() != human)
                for (Ship s : f.objects().getUnits(p)) {
                    // The ship is removed from both BoardObjects and the tile map's unit layer, so
                    // both records of the board agree that the tile is empty.
                    f.objects().clearUnit(s.getPosition());
                    f.board().setUnit(s.getPosition(), UnitType.NONE);
                }
    }

    @Test
    public void theFlaskOpensTheTechTreeWhereResearchSpendsPointsAndBackClosesIt() {
        PlayerState me = f.human();
        // The points are read before the tap so the research cost can be checked as a difference:
        // TECH_0 must take exactly 100.
        int points = me.getTechPoints();
        tapHud("flaskButton");
        f.frames(40);
        // The 40 frames let the HUD's slot switch to the tech tree before it is read.
        assertTrue(f.hudSlot() instanceof TechTreeScreen);
        TechTreeScreen tree = (TechTreeScreen) f.hudSlot();
        List<ButtonActor> techs = field(tree, "techButtons");
        // At the start only the first tech can be researched: its button is unchecked, while the
        // second one is checked.
        assertFalse(techs.get(0).isChecked());
        assertTrue(techs.get(1).isChecked());
        // The label holds the points, a line break and the income per turn.
        assertEquals(points + " Tech Points\n+10/turn", text(tree, "pointsLabel"));

        // The research button acts on the tech selected by the tap before it.
        f.tap(techs.get(0));
        f.tap(field(tree, "researchButton"));
        assertTrue(me.hasTech(Balance.Tech.TECH_0));
        assertEquals(points - 100, me.getTechPoints());
        // The tech's connector is lit and the techs after it open.
        assertEquals("ui_tech_connection0", ((IconActor) field(tree, "connection0")).getAssetName());
        assertFalse(techs.get(1).isChecked());
        assertEquals((points - 100) + " Tech Points\n+10/turn", text(tree, "pointsLabel"));

        // In the tech tree the button stored as pauseButton leads back, and the slot then holds
        // the HUD again.
        f.tap(field(tree, "pauseButton"));
        f.frames(40);
        assertSame(f.hud(), f.hudSlot());
    }

    @Test
    public void endTurnPlaysTheCaptainsTurnsWhileTheHudShowsWhoseAndThenWhichTurnItIs() {
        ScoutRing ring = field(f.hud(), "dashboard");
        TurnIndicator captains = field(f.hud(), "playerList");
        // The ring and the captains' carousel stay up only while the other captains play.
        tapHud("endTurnButton");
        assertTrue(ring.isShown());
        assertTrue(captains.isShown());
        // The carousel slides on to the captain whose turn it is.
        f.until(() -> f.session().getPlayers().stream().anyMatch(p -> p.isActive() && !p.isNeutral()
                && text(captains, "label").startsWith(p.getFaction().getName() + "'s turn")), 2000);

        // Turn 2 with seat 0 current means that every other captain has played; until ticks the
        // session on each frame, for at most 20000 frames.
        f.until(() -> f.session().getTurn() == 2 && (int) field(f.session(), "current") == 0, 20000);
        assertFalse(ring.isShown());
        assertFalse(captains.isShown());
        // The first weather segment shows the turn against the turn limit.
        List<WeatherPanel.WeatherSegment> segments = field(field(f.hud(), "playerPanel"), "segments");
        assertEquals("2/30", text(segments.get(0), "counter"));
        assertEquals("2       2", text(field(f.hud(), "endTurnButton"), "label"));
        // played keeps the order of the play() calls, so its last entry is the most recent sound.
        assertEquals("turn", f.played.get(f.played.size() - 1));
    }

    @Test
    public void pauseShowsTheRankingOpensLinksContinuesAndReturnsToTheMenu() {
        // A mock Net lets the link button's call be checked without opening anything.
        Gdx.net = mock(Net.class);
        tapHud("pauseButton");
        f.frames(40);
        assertTrue(f.hudSlot() instanceof PauseScreen);
        PauseScreen pause = (PauseScreen) f.hudSlot();
        // The ranking lists the human but leaves out GAIA.
        String names = text((RankingDialog) field(pause, "scoreList"), "namesLabel");
        assertTrue(names, names.contains(f.human().getName()));
        assertFalse(names, names.contains(PlayerState.Faction.GAIA.getName()));

        f.tap(field(pause, "twitterButton"));
        verify(Gdx.net).openURI("https://twitter.com/example_studio");
        f.tap(field(pause, "continueButton"));
        f.frames(40);
        assertSame(f.hud(), f.hudSlot());

        // The tap goes through input by screen position, so it reaches whatever button lies at
        // that spot once the pause screen shows again.
        tapHud("pauseButton");
        f.frames(40);
        f.tap(field(pause, "returnButton"));
        f.until(() -> f.app.getScreen() instanceof MainMenuScreen, 200);
        // Going back to the menu keeps the save, while the defeat test's new game removes it.
        assertTrue(f.app.getHasSaveFile());
    }

    @Test
    public void theLastCaptainAfloatWinsWithFireworksAndPlaysOn() {
        sinkTheOthers(false);
        tapHud("endTurnButton");
        f.frames(40);
        assertTrue(f.hudSlot() instanceof VictoryScreen);
        VictoryScreen end = (VictoryScreen) f.hudSlot();
        assertEquals("win", f.played.get(f.played.size() - 1));
        assertEquals("Victory!", text(end, "resultLabel"));
        // At least one firework row must be running.
        assertTrue(((List<Firework>) field(end, "rows")).stream().anyMatch(Firework::isRunning));
        // One row per captain, shown one after another.
        List<TypewriterLabel> rows = field(end, "scoreLabels");
        assertTrue(rows.get(0).getText(), rows.get(0).getText().startsWith("1) " + f.human().getName()));
        // Four seconds at 60 frames is enough for the fourth row to appear.
        f.frames(4 * 60);
        assertTrue(rows.get(3).isActive());

        f.tap(field(end, "continueButton"));
        f.frames(40);
        assertSame(f.hud(), f.hudSlot());
    }

    @Test
    public void aSunkHumanLosesAndNewGameLeavesToTheMenu() {
        sinkTheOthers(true);
        tapHud("endTurnButton");
        // Defeat comes only after game ticks, so until drives session updates, for at most 2000
        // frames.
        f.until(() -> f.hudSlot() instanceof VictoryScreen, 2000);
        VictoryScreen end = (VictoryScreen) f.hudSlot();
        assertTrue(f.played.contains("lose"));
        assertEquals("Defeat!", text(end, "resultLabel"));
        // The captain ranked first is named.
        PlayerState winner = f.session().players().get(0);
        // The message wraps, so its line breaks are dropped before the prefix is compared.
        String message = text(end, "messageLabel").replace("\n", "");
        assertTrue(message, message.startsWith(winner.getName() + " wins with " + winner.getScore() + " points!"));

        f.tap(field(end, "newGameButton"));
        f.until(() -> f.app.getScreen() instanceof MainMenuScreen, 200);
        // A new game deletes the save.
        assertFalse(f.app.getHasSaveFile());
    }

    @Test
    public void researchingALaterTechSelectsAndHighlightsTheFirstAgain() {
        ((Boolean[]) field(f.human(), "techs"))[Balance.Tech.TECH_0.ordinal()] = true;
        // TECH_0 is set directly in the player's techs array, so the second tech can be researched
        // at once.
        tapHud("flaskButton");
        f.frames(40);
        TechTreeScreen tree = (TechTreeScreen) f.hudSlot();
        List<ButtonActor> techs = field(tree, "techButtons");
        f.tap(techs.get(1));
        f.tap(field(tree, "researchButton"));
        assertTrue(f.human().hasTech(Balance.Tech.TECH_1));
        // After research the selection goes back to the first tech, and the highlight moves onto
        // its button.
        assertEquals(Balance.Tech.TECH_0.getTitle(), text(tree, "nameLabel"));
        IconActor highlight = field(tree, "highlight");
        assertEquals(techs.get(0).getX(), highlight.getX(), 0);
        assertEquals(techs.get(0).getY(), highlight.getY(), 0);
    }

    @Test
    public void aSunkCaptainsLineFollowsHisPlaceInTheRanking() {
        // Non-neutral captains in seat order; seat 0 is the human, so indexes 1 and 2 are two
        // other captains.
        List<PlayerState> captains = f.session().getPlayers().stream().filter(p -> !p.isNeutral()).toList();
        PlayerState sunk = captains.get(1);
        PlayerState other = captains.get(2);
        sunk.hide();
        tapHud("pauseButton");
        f.frames(40);
        PauseScreen pause = (PauseScreen) f.hudSlot();
        // Opening and closing the pause once lays the ranking out with the old order, so the
        // second opening has to move the line.
        f.tap(field(pause, "continueButton"));
        f.frames(40);
        // The sunk captain and another swap places in the ranking.
        int moves = sunk.getMoves();
        // Swapping the move counts swaps the two captains' places in the ranking.
        sunk.setMoves(other.getMoves());
        other.setMoves(moves);
        tapHud("pauseButton");
        f.frames(40);
        RankingDialog ranking = field(pause, "scoreList");
        List<MaskedSprite> lines = field(ranking, "rows");
        // The place is the index among the non-neutral captains in ranked order.
        int place = f.session().players().stream().filter(p -> !p.isNeutral()).toList().indexOf(sunk);
        // Lines sit 13 units apart from the background's bottom plus 9, first place highest: place
        // 0 is at +48, place 3 at +9. The rows are indexed by slot, not by place.
        assertEquals(((IconActor) field(ranking, "background")).getY() + 9 + (3 - place) * 13, lines.get(sunk.getSlot()).getY(), 0.5);
    }

    @Test
    public void theTurnCounterStaysCentredWhenTheTurnGainsADigit() {
        List<WeatherPanel.WeatherSegment> segments = field(field(f.hud(), "playerPanel"), "segments");
        // At turn 10 the counter grows to five characters; its centre must still match the label
        // above within 0.01.
        f.hud().setTurnNumber(10, 30);
        TypewriterLabel counter = field(segments.get(0), "counter");
        assertEquals("10/30", counter.getText());
        assertEquals(((TypewriterLabel) field(segments.get(0), "label")).getCenterX(), counter.getCenterX(), 0.01f);
    }
}
