/*
 * Drives the game HUD through HudFixture by tapping tiles and buttons, then checks the tile
 * details panel, the colony options, the colony dialog, the hint dialog and the player counters.
 * The helpers read HUD widgets out of named fields, and each check looks at a widget's state, at
 * the player and board objects, or at the last sound in f.played. The colony tests found a colony,
 * add resources, tap an option, confirm with the dialog's secondaryButton or primaryButton and
 * close it with declineButton. After each action the counters in the weather panel must show the
 * player's new wood, cloth, flags or score.
 */
package com.jalvavio.boatsandbanners.boardview;

import static com.jalvavio.EngineFixture.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.jalvavio.boatsandbanners.board.objects.Balance;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Building;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.Resource;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.UnitType;
import com.jalvavio.boatsandbanners.colony.ui.ColonyPanel;
import com.jalvavio.boatsandbanners.colony.ui.TileInfoDialog;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.hud.WeatherPanel;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.ui.panel.BuildingPanel;
import com.jalvavio.boatsandbanners.ui.tileinfo.TileInfoPanel;
import com.jalvavio.boatsandbanners.ui.tileinfo.UnitInfoPanel;
import com.jalvavio.scene.widget.ButtonActor;
import com.jalvavio.scene.widget.DialogText;
import com.jalvavio.scene.widget.MaskedAnimatedSprite;
import com.jalvavio.scene.widget.TypewriterLabel;
import com.jalvavio.scene.widget.Widget;

import java.util.List;
import java.util.function.IntPredicate;

import org.junit.Rule;
import org.junit.Test;

/** The HUD's tile panels, colony options and hint and perk dialogs, driven by taps. */
public class GameHudTest {
    @Rule
    public final HudFixture f = new HudFixture();

    /**
     * The panel is read from the field named unitInfoPanel. details and options look inside it.
     */
    BuildingPanel panel() {
        return field(f.hud(), "unitInfoPanel");
    }

    UnitInfoPanel details() {
        return field(panel(), "infoPanel");
    }

    TileInfoPanel options() {
        return field(panel(), "resourcePanel");
    }

    /**
     * The dialog used for colony actions and perk choices is the field named unitBar.
     */
    ColonyPanel colonyDialog() {
        return field(f.hud(), "unitBar");
    }

    /**
     * The hint dialog is the field named resourceBar.
     */
    TileInfoDialog hint() {
        return field(f.hud(), "resourceBar");
    }

    String name() {
        return ((TypewriterLabel) field(details(), "nameLabel")).getText();
    }

    /** The whole text of the hint dialog, without its styles and line breaks. */
    String hintText() {
        StringBuilder text = new StringBuilder();
        // Lines are appended in list order with nothing between them, so a phrase broken over two
        // lines still matches as one piece of text.
        for (Object line : (List<?>) field(field(hint(), "messageBox"), "lines"))
            text.append((String) field(line, "fullText"));
        return text.toString();
    }

    /** The weather panel's counter: 1 wood, 2 cloth, 3 flags, 4 score. */
    String counter(int segment) {
        List<WeatherPanel.WeatherSegment> segments = field(field(f.hud(), "playerPanel"), "segments");
        // The index is passed straight to the segment list.
        return ((TypewriterLabel) field(segments.get(segment), "counter")).getText();
    }

    void tapOption(String button) {
        f.tap(field(options(), button));
    }

    void tapDialog(String button) {
        f.tap(field(colonyDialog(), button));
    }

    /**
     * Returns the lowest tile id that passes the predicate, and fails the test when none does.
     */
    int tile(IntPredicate wanted) {
        for (int id = 0; id < f.board().getGrid().getTileCount(); id++)
            if (wanted.test(id))
                return id;
        throw new AssertionError("no such tile");
    }

    int openWater() {
        TileMap b = f.board();
        // Open water here means shown to the human, a water surface with no terrain, unit or
        // collectible on it, and no owner.
        return tile(id -> f.human().getInventory().isShown(id) && b.getSurface(b.getGrid().getTile(id)) == TileMap.TileData.Surface.WATER
                && b.getTerrain(b.getGrid().getTile(id)) == TileMap.TileData.Terrain.NONE && b.getUnit(b.getGrid().getTile(id)) == UnitType.NONE
                && b.getCollectible(b.getGrid().getTile(id)) == TileMap.TileData.Collectible.NONE && b.getOwner(b.getGrid().getTile(id)) == null);
    }

    @Test
    public void tappingATileShowsItsDetailsAndAColonyAlsoItsOptions() {
        int colony = f.foundColony();
        f.tapTile(openWater());
        // A plain water tile opens the panel without the options part, which only a colony shows.
        assertTrue(panel().isActive());
        assertFalse(panel().isPanelShown());
        assertTrue(name(), name().startsWith("Water ("));

        f.tapTile(colony);
        assertTrue(panel().isPanelShown());
        Resource resource = f.board().getResource(f.board().getGrid().getTile(colony));
        // The expected name depends on the resource the colony's tile gathers.
        assertEquals(resource == Resource.WOOD ? "Colony (Wood)" : "Colony (Cloth)", name());
        // A colony with a plain dock offers the two first ships, the flag, trade, stockade and dock.
        List<Widget> offered = options().getChildren();
        for (String button : new String[]{"buildUnitButton", "buildFlagButton", "coinButton", "stockadeButton", "dockButton"})
            assertTrue(button, offered.contains(field(options(), button)));
        // These stay off a plain dock's panel; buildMeleeButton appears once the dock is built, as
        // theColonyBuildsShipsFlagsStockadeAndDockAndTheHudFollows checks.
        for (String button : new String[]{"buildMeleeButton", "buildArtyButton", "buildFlagUnitButton"})
            assertFalse(button, offered.contains(field(options(), button)));
    }

    @Test
    public void aRefusedRepairShowsWhyInTheHintDialogAndOkClosesIt() {
        // The first tap on the flagship finds the first-turn hint on it.
        f.tapTile(f.ship(UnitType.FLAGSHIP).getPosition().getTileId());
        assertTrue(hint().isActive());
        assertTrue(hintText(), hintText().startsWith("This is your Flagship!"));
        f.tap(field(hint(), "okButton"));
        assertFalse(hint().isActive());

        // A damaged ship at sea outside the human's territory has its repair button greyed.
        int sea = openWater();
        Ship arty = f.launch(UnitType.ARTYSHIP, sea);
        arty.damage(1);
        // One point of ammo leaves the ship an action, so the refusal comes from being outside the
        // human's territory.
        arty.setAmmo(1);
        f.tapTile(sea);
        ButtonActor repair = field(details(), "topButton");
        // isChecked marks the greyed state of the repair button.
        assertTrue(repair.isChecked());
        f.tap(repair);
        assertTrue(hint().isActive());
        assertTrue(hintText(), hintText().contains("only be repaired inside your own territory"));
        // The refusal also plays the error sound, the last entry in f.played.
        assertEquals("clickerror", f.played.get(f.played.size() - 1));
        f.tap(field(hint(), "okButton"));

        // A ship that has used its actions is told so instead.
        arty.setAmmo(0);
        f.tapTile(sea);
        f.tap(repair);
        assertTrue(hintText(), hintText().contains("no actions left"));
        // The hull is still one short of full, so neither refused tap repaired the ship.
        assertEquals(arty.getMaxHull() - 1, arty.getHull());
    }

    @Test
    public void thePictureOfATileWithoutAShipDescribesTheTile() {
        int colony = f.foundColony();
        f.tapTile(openWater());
        // Tapping the picture of a tile with no ship opens the hint dialog with a description of
        // the tile.
        f.tap(field(details(), "unitImage"));
        assertTrue(hintText(), hintText().startsWith("Open sea"));
        f.tap(field(hint(), "okButton"));

        f.tapTile(colony);
        f.tap(field(details(), "unitImage"));
        assertTrue(hintText(), hintText().startsWith("A Colony gathers Resources"));
    }

    @Test
    public void theColonyBuildsShipsFlagsStockadeAndDockAndTheHudFollows() {
        int colony = f.foundColony();
        PlayerState me = f.human();
        // Enough wood and cloth for every build below.
        me.addResource(Resource.WOOD, 60);
        me.addResource(Resource.CLOTH, 20);
        // Written out in full because the imported Building is the tile data enum; this is the
        // colony's building object, whose supplies and level show the stockade and dock.
        com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building base = f.objects().getBuilding(f.board().getGrid().getTile(colony));

        f.tapTile(colony);
        tapOption("buildUnitButton");
        assertTrue(colonyDialog().isActive());
        // The secondary button confirms a scout ship; the count of 2 includes the scout the human
        // already has.
        tapDialog("secondaryButton");
        assertEquals(2, f.objects().getUnits(me).stream().filter(s -> s.getType() == UnitType.SCOUTSHIP).count());
        assertTrue(f.played.contains("success"));
        // Counter 1 is wood, 2 cloth and 4 score, and each must match the player's new value.
        assertEquals(String.valueOf(me.getWood()), counter(1));
        assertEquals(String.valueOf(me.getCloth()), counter(2));
        assertEquals(String.valueOf(me.getScore()), counter(4));

        // The new ship waits in the dock, so the next one is refused and the dock gets a hint.
        f.tapTile(colony);
        tapOption("buildUnitButton");
        tapDialog("secondaryButton");
        assertEquals("clickerror", f.played.get(f.played.size() - 1));
        assertEquals(2, f.objects().getUnits(me).stream().filter(s -> s.getType() == UnitType.SCOUTSHIP).count());
        // The message layer needs frames to pass before its text is set.
        f.frames(25);
        assertEquals("Dock is full!", ((TypewriterLabel) field(field(f.screen(), "messageLayer"), "textSprite")).getText());

        int flags = me.getFlags();
        f.tapTile(colony);
        tapOption("buildFlagButton");
        tapDialog("secondaryButton");
        assertEquals(flags + 1, me.getFlags());
        assertEquals(String.valueOf(flags + 1), counter(3));
        assertEquals("trade", f.played.get(f.played.size() - 1));
        // Closes the colony dialog before the next tap.
        tapDialog("declineButton");

        f.tapTile(colony);
        tapOption("stockadeButton");
        tapDialog("secondaryButton");
        // Building the stockade sets the base's supplies to 1, and removing it below puts them
        // back to 0.
        assertEquals(1, base.getSupplies());
        assertEquals("build", f.played.get(f.played.size() - 1));
        tapDialog("declineButton");
        // The same button now takes the stockade down.
        f.tapTile(colony);
        // With the stockade up, the same button shows the take-down icon.
        assertEquals("ui_button_icon_stockade_down", ((ButtonActor) field(options(), "stockadeButton")).getIconName());
        tapOption("stockadeButton");
        tapDialog("secondaryButton");
        assertEquals(0, base.getSupplies());
        tapDialog("declineButton");

        f.tapTile(colony);
        tapOption("dockButton");
        tapDialog("secondaryButton");
        // The dock raises the base to level 1.
        assertEquals(1, base.getLevel());
        tapDialog("declineButton");
        f.tapTile(colony);
        // With the dock built, the panel offers the melee ship and no longer the dock.
        assertTrue(options().getChildren().contains(field(options(), "buildMeleeButton")));
        assertFalse(options().getChildren().contains(field(options(), "dockButton")));
        assertEquals(String.valueOf(me.getWood()), counter(1));
        assertEquals(String.valueOf(me.getScore()), counter(4));
    }

    @Test
    public void tradeAtAColonyATempleAndTheNativeCamps() {
        int colony = f.foundColony();
        PlayerState me = f.human();
        me.addResource(Resource.WOOD, 20);
        me.addResource(Resource.CLOTH, 20);
        // The natives have come over to the human, and the map is known.
        me.getInventory().revealAll(f.board(), f.objects());
        for (PlayerState gaia : f.session().getPlayers())
            if (gaia.getFaction() == PlayerState.Faction.GAIA)
                for (com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building natives : f.objects().getBuildings(gaia)) {
                    natives.setOccupant(me);
                    f.board().setOwner(natives.getPosition(), me);
                }
        // Visibility and the screen are brought up to date after changing ownership directly.
        me.getInventory().updateVisibility(f.objects().getPlayerObjects(me), f.board());
        f.screen().onBoardChanged(f.board());

        f.tapTile(colony);
        tapOption("coinButton");
        tapDialog("primaryButton");
        // The totals expected after the colony's primary trade, which are also the starting values
        // of the counters below.
        assertEquals(31, me.getWood());
        assertEquals(26, me.getCloth());
        assertEquals("trade", f.played.get(f.played.size() - 1));
        tapDialog("declineButton");

        // One-element arrays let the lambda change the running totals.
        int[] wood = {31};
        int[] cloth = {26};
        java.util.Set<Building> traded = new java.util.HashSet<>();
        f.objects().getBuildings(me).forEach(natives -> {
            // The colony itself was traded at above and is skipped.
            if (natives.getType() == Building.BASE)
                return;
            traded.add(natives.getType());
            f.tapTile(natives.getPosition().getTileId());
            tapOption("coinButton");
            tapDialog("secondaryButton");
            // The temple sells cloth for 3 wood, the camp cloth for 2 wood, the loggers wood for 2 cloth.
            if (natives.getType() == Building.NATIVE_CAMP_2) {
                wood[0]++;
                cloth[0] -= 2;
            } else {
                cloth[0]++;
                // For example, a temple trade takes wood from 31 to 28 and cloth from 26 to 27.
                wood[0] -= natives.getType() == Building.NATIVE_TEMPLE ? 3 : 2;
            }
            assertEquals(natives.getType().toString(), wood[0], me.getWood());
            assertEquals(cloth[0], me.getCloth());
            tapDialog("declineButton");
        });
        // Each of the three native building types must have been traded at least once.
        assertEquals(java.util.Set.of(Building.NATIVE_TEMPLE, Building.NATIVE_CAMP, Building.NATIVE_CAMP_2), traded);
        assertEquals(String.valueOf(wood[0]), counter(1));
        assertEquals(String.valueOf(cloth[0]), counter(2));
    }

    @Test
    public void aShipInOwnWatersIsRepaired() {
        f.foundColony();
        TileMap b = f.board();
        // A water tile owned by the human with no unit on it, which is inside the human's
        // territory.
        int sea = tile(id -> b.getOwner(b.getGrid().getTile(id)) == f.human() && b.getSurface(b.getGrid().getTile(id)) == TileMap.TileData.Surface.WATER
                && b.getUnit(b.getGrid().getTile(id)) == UnitType.NONE);
        Ship arty = f.launch(UnitType.ARTYSHIP, sea);
        arty.damage(2);
        arty.setAmmo(1);
        f.tapTile(sea);
        // topButton is the repair button; in own waters it restores the hull to full and plays the
        // build sound.
        f.tap(field(details(), "topButton"));
        assertEquals(arty.getMaxHull(), arty.getHull());
        assertEquals("build", f.played.get(f.played.size() - 1));
    }

    @Test
    public void aLevelUpOffersPerksAndTheChosenOneApplies() {
        Ship flagship = f.ship(UnitType.FLAGSHIP);
        // Leaves the flagship one point short of the level 2 threshold.
        flagship.gainXp(Balance.getExpThresholds()[2] - 1);
        // Planting the flag brings the flagship to level 2.
        f.foundColony();
        assertTrue(f.played.contains("levelup"));
        assertTrue(colonyDialog().isActive());
        List<Balance.Upgrade> perks = field(colonyDialog(), "perks");
        for (int i = 0; i < 2; i++) {
            TypewriterLabel label = field(field(colonyDialog(), i == 0 ? "perkButtonOne" : "perkButtonTwo"), "label");
            // Hyphenated breaks and line breaks are removed from the button label before comparing
            // it with the perk's name.
            assertEquals(perks.get(i).getName(), label.getText().replace("-\n", "").replace('\n', ' '));
        }

        tapDialog("perkButtonTwo");
        assertEquals("select", f.played.get(f.played.size() - 1));
        tapDialog("declineButton");
        // Choosing the second button gives exactly that perk and uses up the perk point.
        assertEquals(List.of(perks.get(1)), flagship.getPerks());
        assertEquals(0, flagship.getPerkPoints());
        assertFalse(colonyDialog().isActive());

        // The next level, with the next colony, starts on its first perk again.
        flagship.setXp(Balance.getExpThresholds()[3] - 1);
        // Gives the human a flag to plant for the second colony.
        f.human().collect(TileMap.TileData.Collectible.FLOTSAM_FLAG, 1);
        f.foundColony();
        perks = field(colonyDialog(), "perks");
        // Declining straight away keeps the first perk, which becomes the flagship's second perk.
        tapDialog("declineButton");
        assertEquals(perks.get(0), flagship.getPerks().get(1));
    }

    @Test
    public void aShipsFlagInTheDetailsTakesItsOwnersColour() {
        f.tapTile(f.ship(UnitType.SCOUTSHIP).getPosition().getTileId());
        Color owner = f.human().getFaction().getColor();
        Color flag = ((MaskedAnimatedSprite) field(details(), "flagImage")).getTint();
        // Only red, green and blue are compared, with no tolerance; alpha is left out.
        assertArrayEquals(new float[]{owner.r, owner.g, owner.b}, new float[]{flag.r, flag.g, flag.b}, 0f);
    }

    @Test
    public void aColonysOptionsStayOnThePanelWhereverItIsPlaced() {
        f.tapTile(f.foundColony());
        // Moves the options panel, after which every button must still lie within the top and
        // bottom of the panel's background.
        options().setY(100);
        Widget background = field(options(), "background");
        for (Widget button : options().getChildren())
            assertTrue(button.getY() >= background.getY() && button.getTop() <= background.getTop());
    }
}
