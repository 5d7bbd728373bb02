/*
 * Drives a GameSession through its public actions and checks the outcome through the GameListener
 * callbacks it fires, which a dynamic-proxy Recorder logs by method name and arguments. Each test
 * calls start, which seeds MathUtils.random, builds a session, calls exportState and then
 * resumeTurn, and reads the board and players from the recorded events. Tile and ship helpers then
 * pick positions by scanning the board with predicates over surface, unit, cargo, resource and
 * owner. Actions return a string that is compared either with OK or with a refusal reason.
 * endRound hands control to the AI by calling update until the human's turn starts again.
 */
package com.jalvavio.boatsandbanners.board.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.EngineFixture;
import com.jalvavio.boatsandbanners.ai.AiPlayer;
import com.jalvavio.boatsandbanners.ai.DefaultAiStrategy;
import com.jalvavio.boatsandbanners.ai.AiDifficulties.Difficulty;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData;
import com.jalvavio.boatsandbanners.board.objects.TileMap.TileData.UnitType;
import com.jalvavio.boatsandbanners.config.GameListener;
import com.jalvavio.boatsandbanners.config.PlayerSetup;
import com.jalvavio.boatsandbanners.entities.Entity;
import com.jalvavio.boatsandbanners.entities.Garrison;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.player.PlayerState.Faction;
import com.jalvavio.hex.HexTile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;

public class GameSessionTest {
    /**
     * Every session action returns this value on success and a short reason string otherwise, so
     * the asserts compare results with OK or with the expected reason.
     */
    static final String OK = GameSession.SUCCESS;

    /** A listener that records every event as its method name and arguments. */
    static final class Recorder implements InvocationHandler {
        /**
         * Each entry is a two-element array: the callback name, then its argument array.
         */
        final List<Object[]> calls = new ArrayList<>();
        /**
         * Passed to GameSession as its listener, so every callback the session makes lands in
         * calls through invoke.
         */
        final GameListener listener = (GameListener) Proxy.newProxyInstance(GameListener.class.getClassLoader(), new Class<?>[]{GameListener.class}, this);

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // equals, hashCode and toString are answered here and not recorded, so comparing or
            // printing the listener never adds spurious entries to the log.
            if (method.getDeclaringClass() == Object.class) {
                // equals is identity on the proxy, hashCode is the identity hash, and any other
                // Object method, in practice toString, gets a fixed string.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "recorder";
            }
            // A no-argument callback passes args as null; storing an empty array lets callers
            // index the arguments without a null check.
            calls.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
            return null;
        }

        /**
         * Returns the argument arrays of every call with this name, in the order they were made;
         * the list is empty if the callback never fired.
         */
        List<Object[]> of(String name) {
            List<Object[]> result = new ArrayList<>();
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    result.add((Object[]) call[1]);
                }
            }
            return result;
        }

        /**
         * Gives the arguments of the most recent such call, or null if there was none; the tests
         * use the null to check that an event such as onGameEnded has not happened yet.
         */
        Object[] last(String name) {
            List<Object[]> all = of(name);
            return all.isEmpty() ? null : all.get(all.size() - 1);
        }
    }

    /**
     * Every call to start replaces all five of these fields, so a test may restart with a
     * different setup part-way through.
     */
    Recorder rec;
    GameSession session;
    TileMap board;
    PlayerState human;
    PlayerState ai;

    /**
     * The fixed seed makes everything drawn from MathUtils.random repeat from run to run, such as
     * map layout and hit rolls. The loops in the combat tests depend on this.
     */
    GameSession start(Faction faction, Difficulty difficulty, boolean bonus) {
        MathUtils.random.setSeed(42);
        rec = new Recorder();
        session = new GameSession(new PlayerSetup(faction, difficulty, bonus), null, rec.listener);
        session.exportState();
        session.resumeTurn();
        // The first onPerspectiveChanged carries the viewer's inventory as argument 0 and the
        // board as argument 1.
        board = (TileMap) rec.of("onPerspectiveChanged").get(0)[1];
        // Slot 0 is the human and slot 1 is the first AI captain; slots 2 and 3 are the other
        // captains and slot 4 the natives.
        human = session.getPlayers().get(0);
        ai = session.getPlayers().get(1);
        return session;
    }

    /**
     * Rebuilt from every onUnitPlaced event, whose argument 2 is the ship, so ships spawned later
     * are included too. Ships with hull 0 are left out, so sunk ships drop out of the result.
     */
    List<Ship> ships(PlayerState owner) {
        List<Ship> ships = new ArrayList<>();
        for (Object[] e : rec.of("onUnitPlaced")) {
            Ship ship = (Ship) e[2];
            if (ship.getOccupant() == owner && ship.getHull() > 0) {
                ships.add(ship);
            }
        }
        return ships;
    }

    /**
     * Returns the first living ship of that type in placement order, or null if the owner has
     * none.
     */
    Ship ship(PlayerState owner, UnitType type) {
        for (Ship ship : ships(owner)) {
            if (ship.getType() == type) {
                return ship;
            }
        }
        return null;
    }

    boolean free(HexTile t) {
        // A null tile counts as not free, so callers may pass the result of a lookup that found
        // nothing.
        return t != null && board.getSurface(t) == TileData.Surface.WATER && board.getUnit(t) == UnitType.NONE && board.getCollectible(t) == TileData.Collectible.NONE;
    }

    /**
     * Returns the first valid neighbour that is water with no ship and no cargo, or null.
     */
    HexTile freeNeighbour(HexTile tile) {
        for (HexTile n : tile.getValidNeighbors()) {
            if (free(n)) {
                return n;
            }
        }
        return null;
    }

    // Water without a ship, where a ship may be spawned.
    boolean open(HexTile t) {
        return board.getSurface(t) == TileData.Surface.WATER && board.getUnit(t) == UnitType.NONE;
    }

    /**
     * Unlike freeNeighbour, this accepts water that holds cargo.
     */
    HexTile openNeighbour(HexTile tile) {
        return tile.getValidNeighbors().stream().filter(this::open).findFirst().orElse(null);
    }

    /**
     * Scans tile ids from 0 upward and returns the first match. fail throws, so the null return
     * after it is never reached.
     */
    HexTile find(Predicate<HexTile> test) {
        for (int id = 0; id < board.getGrid().getTileCount(); id++) {
            HexTile t = board.getGrid().getTile(id);
            if (test.test(t)) {
                return t;
            }
        }
        fail("no such tile");
        return null;
    }

    Ship spawn(UnitType type, HexTile at, PlayerState owner) {
        // This overload takes a type, a tile and an owner, and places the ship directly. It needs
        // no building.
        assertEquals(OK, session.spawnUnit(type, at.getTileId(), owner));
        // The ship that was just placed is read from the newest onUnitPlaced event, argument 2.
        Ship ship = (Ship) rec.last("onUnitPlaced")[2];
        // Refilling the ship's action points lets it act at once; a ship built at a dock starts
        // with 0.
        ship.refillAmmo();
        return ship;
    }

    List<HexTile> path(Ship ship, HexTile to) {
        // Passes the LAND surface index to the grid's path search. Callers take the size of the
        // result as the step count, and an empty result as unreachable.
        return board.getGrid().findPath(ship.getPosition(), to, TileData.Surface.LAND.getIndex());
    }

    // A free resource tile [0] with a free water tile beside it [1].
    HexTile[] colonySite() {
        // Besides a free water neighbour for the flagship, the site needs at least two open water
        // neighbours. That leaves one for a ship built at the new colony's dock once the flagship
        // takes the first.
        HexTile site = find(t -> board.getResource(t) != TileData.Resource.NONE && board.getOwner(t) == null
                && board.getBuilding(t) == TileData.Building.NONE && freeNeighbour(t) != null && t.getValidNeighbors().stream().filter(this::open).count() >= 2);
        return new HexTile[]{site, freeNeighbour(site)};
    }

    /**
     * Spawns the owner's flagship beside a colony site and plants a flag on the resource. The
     * owner must still hold a flag, which is why the tech test collects one before its second
     * colony.
     */
    Building foundColony(PlayerState owner) {
        HexTile[] site = colonySite();
        spawn(UnitType.FLAGSHIP, site[1], owner);
        assertEquals(OK, session.flagResource(site[1].getTileId(), site[0].getTileId()));
        return (Building) rec.last("onBuildingPlaced")[2];
    }

    // Plays on until the human's next turn starts.
    void endRound() {
        // The count is taken before ending the turn, so the turn start already recorded for the
        // human is not mistaken for the next one.
        int starts = rec.of("onTurnStarted").size();
        assertEquals(OK, session.endTurn());
        // Capped at 100000 updates so that a stuck AI fails the test instead of hanging it. The
        // loop also stops if the game ends, which then falls through to fail.
        for (int i = 0; i < 100000 && rec.last("onGameEnded") == null; i++) {
            Object[] last = rec.last("onTurnStarted");
            // Argument 1 of onTurnStarted is the player whose turn begins.
            if (rec.of("onTurnStarted").size() > starts && last[1] == human) {
                return;
            }
            session.update();
        }
        fail("the human's turn did not come back");
    }

    @Test
    public void newGameHasMapCaptainsShipsNativesAndCargo() {
        start(Faction.RED, Difficulty.Medium, true);
        // 756 tiles is the size of the generated grid for this setup.
        assertEquals(756, board.getGrid().getTileCount());
        assertFalse(board.getTilesBySurface(TileData.Surface.LAND).isEmpty());
        List<PlayerState> players = session.getPlayers();
        // The five slots hold the human, three AI captains and, last, the GAIA natives.
        assertEquals(5, players.size());
        assertEquals(Faction.RED, human.getFaction());
        // isActive is false for the human and true for AI-controlled captains; the turn-limit test
        // uses it to count only AI moves.
        assertFalse(human.isActive());
        for (int slot = 1; slot < 4; slot++) {
            assertTrue(players.get(slot).isActive());
            assertFalse(players.get(slot).isNeutral());
            assertEquals(2, ships(players.get(slot)).size());
            assertNotNull(ship(players.get(slot), UnitType.FLAGSHIP));
            // Each AI flagship starts on a tile the human has not explored.
            assertFalse(human.getInventory().isExplored(ship(players.get(slot), UnitType.FLAGSHIP).getPosition().getTileId()));
        }
        assertEquals(Faction.GAIA, players.get(4).getFaction());
        // The RED bonus adds a second scout to the flagship and scout.
        assertEquals(3, ships(human).size());
        Ship flagship = ship(human, UnitType.FLAGSHIP);
        assertTrue(human.getInventory().isVisible(flagship.getPosition().getTileId()));

        assertNotNull(temple());
        // At the start every building placed belongs to the natives in slot 4.
        for (Object[] e : rec.of("onBuildingPlaced")) {
            assertSame(players.get(4), ((Building) e[2]).getOccupant());
        }
        assertEquals(12, rec.of("onCargoPlaced").size());
        assertSame(human.getInventory(), rec.of("onPerspectiveChanged").get(0)[0]);
        assertNotNull(rec.last("onBoardChanged"));
        Object[] turnStart = rec.last("onTurnStarted");
        assertSame(human, turnStart[1]);
        // Argument 2 of onTurnStarted is the tile id of the human's flagship.
        assertEquals(flagship.getPosition().getTileId(), turnStart[2]);
        assertEquals(1, session.turn());
        // The game starts at turn 1 of a 30-turn limit.
        assertEquals(30, session.maxTurns());
    }

    @Test
    public void factionBonusesOnlyWhenEnabled() {
        // Each start reseeds and rebuilds the whole session, so the checks below are independent.
        // GREEN without its bonus has 10 wood, and with its bonus 15 cloth.
        start(Faction.GREEN, Difficulty.Medium, false);
        assertEquals(10, human.getWood());
        start(Faction.GREEN, Difficulty.Medium, true);
        assertEquals(15, human.getCloth());
        start(Faction.RED, Difficulty.Medium, false);
        assertEquals(2, ships(human).size());
        // With bonuses on, the YELLOW flagship has a max hull of 6 and the PURPLE flagship a melee
        // total of 3.
        start(Faction.YELLOW, Difficulty.Medium, true);
        assertEquals(6, ship(human, UnitType.FLAGSHIP).getMaxHull());
        start(Faction.PURPLE, Difficulty.Medium, true);
        assertEquals(3, ship(human, UnitType.FLAGSHIP).getMeleeStat().getTotal());
    }

    @Test
    public void selectingATileReportsWhatThePlayerSees() {
        start(Faction.BLUE, Difficulty.Medium, false);
        Ship flagship = ship(human, UnitType.FLAGSHIP);
        int at = flagship.getPosition().getTileId();
        session.selectTile(at);
        // onBoardEvent fields used here: 0 is the viewer, 5 the unit type seen, 11 the unit's
        // owner and 12 the tile id.
        Object[] e = rec.last("onBoardEvent");
        assertSame(human, e[0]);
        assertEquals(UnitType.FLAGSHIP, e[5]);
        assertSame(human, e[11]);
        assertEquals(at, e[12]);
        assertEquals(true, e[13]);
        assertSame(flagship, rec.last("onUnitsChanged")[0]);
        // onUnitStats fields used here: 0 is the type, 1 a value of 5, 2 and 4 stats with totals 5
        // and 3, and 9 the tile id. Field 6 is false here and true after the level-up in the
        // combat test.
        Object[] stats = rec.last("onUnitStats");
        assertEquals(UnitType.FLAGSHIP, stats[0]);
        assertEquals(5, stats[1]);
        assertEquals(5, ((Entity.Stat) stats[2]).getTotal());
        assertEquals(3, ((Entity.Stat) stats[4]).getTotal());
        assertEquals(false, stats[6]);
        assertEquals(at, stats[9]);

        // Nothing is known of an unexplored tile.
        int events = rec.of("onBoardEvent").size();
        // Selecting a tile the human has not explored fires no onBoardEvent at all.
        session.selectTile(find(t -> !human.getInventory().isExplored(t.getTileId())).getTileId());
        assertEquals(events, rec.of("onBoardEvent").size());

        // Once a scout sails off, a ship in the waters it left is not seen.
        HexTile sea = null;
        for (int id = 0; id < board.getGrid().getTileCount(); id++) {
            HexTile t = board.getGrid().getTile(id);
            if (free(t) && !human.getInventory().isExplored(t.getTileId()) && (sea == null || water(t) > water(sea))) {
                sea = t;
            }
        }
        Ship scout = spawn(UnitType.SCOUTSHIP, sea, human);
        // Sailing to the farthest reachable tile leaves behind tiles that are explored but no
        // longer visible.
        assertEquals(OK, session.moveUnit(sea.getTileId(), farthestReachable(scout).getTileId()));
        HexTile fogged = find(t -> open(t) && human.getInventory().isExplored(t.getTileId()) && !human.getInventory().isVisible(t.getTileId()));
        spawn(UnitType.SCOUTSHIP, fogged, ai);
        session.selectTile(fogged.getTileId());
        e = rec.last("onBoardEvent");
        // The board does hold the AI scout, but the event shows no unit and no owner, because the
        // tile is fogged for the human.
        assertEquals(UnitType.NONE, e[5]);
        assertNull(e[11]);
        assertEquals(UnitType.SCOUTSHIP, board.getUnit(fogged));
    }

    /**
     * Returns the first native temple placed at the start, or null if there is none.
     */
    Building temple() {
        for (Object[] e : rec.of("onBuildingPlaced")) {
            if (((Building) e[2]).getType() == TileData.Building.NATIVE_TEMPLE) {
                return (Building) e[2];
            }
        }
        return null;
    }

    HexTile farFrom(Ship ship, TileData.Surface surface) {
        // Returns the first tile of that surface more than three steps from the ship. The callers
        // use it to get the "not adjacent land" refusal.
        return find(t -> board.getSurface(t) == surface && t.distanceTo(ship.getPosition()) > 3);
    }

    long water(HexTile t) {
        // Counts the open water within three tiles of t; it is used to rank candidate starting
        // spots.
        return board.getGrid().getTilesInRange(t, 3).stream().filter(this::open).count();
    }

    /**
     * Looks only at tiles within the ship's action points and keeps those that are free, explored
     * and reachable by a non-empty path of at most that many steps. Of these it returns the one
     * farthest by hex distance from the ship; on a tie the earlier tile is kept. It returns null
     * if no tile qualifies.
     */
    HexTile farthestReachable(Ship ship) {
        HexTile best = null;
        for (HexTile t : board.getGrid().getTilesInRange(ship.getPosition(), ship.getAmmo())) {
            int steps = path(ship, t).size();
            if (free(t) && human.getInventory().isExplored(t.getTileId()) && steps > 0 && steps <= ship.getAmmo()
                    && (best == null || t.distanceTo(ship.getPosition()) > best.distanceTo(ship.getPosition()))) {
                best = t;
            }
        }
        return best;
    }

    @Test
    public void shipsSailWithinTheirActionPointsAndPickUpCargo() {
        start(Faction.BLUE, Difficulty.Medium, false);
        Ship scout = ship(human, UnitType.SCOUTSHIP);
        HexTile origin = scout.getPosition();
        HexTile target = farthestReachable(scout);
        List<HexTile> path = path(scout, target);
        int explored = human.getInventory().getExploredCount();
        assertEquals(OK, session.moveUnit(origin.getTileId(), target.getTileId()));
        assertSame(target, scout.getPosition());
        // The scout starts with 4 action points and spends one per step, so a path of 3 leaves 1.
        assertEquals(4 - path.size(), scout.getAmmo());
        assertEquals(UnitType.NONE, board.getUnit(origin));
        assertEquals(UnitType.SCOUTSHIP, board.getUnit(target));
        Object[] moved = rec.last("onUnitPathChosen");
        assertSame(scout, moved[2]);
        // Argument 3 of onUnitPathChosen is the list of tile ids sailed, and its last entry is the
        // destination.
        assertEquals(path.get(path.size() - 1).getTileId(), ((List<?>) moved[3]).get(path.size() - 1));
        // One point per newly explored tile.
        assertEquals(human.getInventory().getExploredCount() - explored, human.getScore());

        // Keeps the last recorded cargo that has a free water neighbour, so a picker can be
        // spawned next to it.
        Garrison cargo = null;
        for (Object[] e : rec.of("onCargoPlaced")) {
            if (freeNeighbour(((Garrison) e[0]).getPos()) != null) {
                cargo = (Garrison) e[0];
            }
        }
        Ship picker = spawn(UnitType.SCOUTSHIP, freeNeighbour(cargo.getPos()), human);
        int goods = human.getWood() + human.getCloth() + human.getFlags();
        // Flag cargo always yields one flag, while other cargo yields its amount in wood or cloth.
        int gain = cargo.getType() == TileData.Collectible.FLOTSAM_FLAG ? 1 : cargo.getAmount();
        assertEquals(OK, session.moveUnit(picker.getPosition().getTileId(), cargo.getPos().getTileId()));
        assertEquals(goods + gain, human.getWood() + human.getCloth() + human.getFlags());
        assertEquals(TileData.Collectible.NONE, board.getCollectible(cargo.getPos()));
        // Picking up cargo earns the ship 5 xp, and onScoreChanged reports the COLLECT_FLOTSAM
        // action.
        assertEquals(5, picker.getXp());
        assertTrue(rec.of("onScoreChanged").stream().anyMatch(e -> e[1] == Balance.Action.COLLECT_FLOTSAM));

        int from = picker.getPosition().getTileId();
        HexTile land = find(t -> board.getSurface(t) == TileData.Surface.LAND && human.getInventory().isExplored(t.getTileId()));
        // The refusals below each isolate one condition: land, unexplored water, a tile with a
        // ship on it, a path longer than the points left, and no points at all.
        assertEquals("target is land", session.moveUnit(from, land.getTileId()));
        HexTile fog = find(t -> board.getSurface(t) == TileData.Surface.WATER && !human.getInventory().isExplored(t.getTileId()));
        assertEquals("tile not explored", session.moveUnit(from, fog.getTileId()));
        assertEquals("tile occupied", session.moveUnit(from, scout.getPosition().getTileId()));
        // With 1 point left, a tile two steps away is out of range; with 0 points the reason
        // becomes "no actions left".
        picker.setAmmo(1);
        HexTile two = find(t -> free(t) && human.getInventory().isExplored(t.getTileId()) && path(picker, t).size() == 2);
        assertEquals("out of range", session.moveUnit(from, two.getTileId()));
        picker.setAmmo(0);
        assertEquals("no actions left", session.moveUnit(from, two.getTileId()));
        Ship enemy = ship(ai, UnitType.SCOUTSHIP);
        // Moving an AI ship during the human's turn is refused as "not your turn"; an empty start
        // tile gives "no unit".
        assertEquals("not your turn", session.moveUnit(enemy.getPosition().getTileId(), two.getTileId()));
        assertEquals("no unit", session.moveUnit(two.getTileId(), from));
    }

    @Test
    public void meleeAndRangedAttacksDamageSinkAndLevelUp() {
        start(Faction.BLUE, Difficulty.Medium, false);
        HexTile a = find(t -> free(t) && freeNeighbour(t) != null);
        Ship ram = spawn(UnitType.RAMSHIP, a, human);
        Ship prey = spawn(UnitType.SCOUTSHIP, freeNeighbour(a), ai);
        // Setting xp to 10 makes the 5 xp for sinking a scout reach 15, which is level 2 and
        // grants one perk point.
        ram.setXp(10);
        assertEquals(OK, session.meleeAttack(a.getTileId(), prey.getPosition().getTileId()));
        Object[] clash = rec.last("onUnitClash");
        assertSame(ram, clash[0]);
        assertSame(prey, clash[1]);
        // onUnitClash fields: 0 is the attacker, 1 the defender, 2 whether the attack was melee
        // and 3 whether it missed.
        assertEquals(true, clash[2]);
        assertEquals(false, clash[3]);
        assertEquals(0, prey.getHull());
        assertEquals(UnitType.NONE, board.getUnit(prey.getPosition()));
        assertFalse(((List<?>) rec.last("onShipsAfloat")[0]).contains(prey));
        // 10 + 5 for a scout: level 2 and a perk to choose.
        assertEquals(15, ram.getXp());
        assertEquals(2, ram.getLevel());
        assertEquals(1, ram.getPerkPoints());
        // The ram has 1 action point left after the attack.
        assertEquals(1, ram.getAmmo());
        assertNotNull(rec.last("onUnitLeveledUp"));
        assertSame(ram, rec.last("onUnitSelected")[0]);
        Object[] levelUp = rec.last("onUnitStats");
        assertEquals(true, levelUp[6]);
        // Argument 8 of the level-up stats offers at least two perk choices.
        assertTrue(((List<?>) levelUp[8]).size() >= 2);
        assertEquals(OK, session.applyPerk(a.getTileId(), Balance.Upgrade.HULL));
        // The HULL perk raises the ram's max hull to 8, and a second pick is refused once the
        // single point is spent.
        assertEquals(8, ram.getMaxHull());
        assertEquals("no perk points", session.applyPerk(a.getTileId(), Balance.Upgrade.HULL));

        // A flagship survives one ram.
        Ship tough = spawn(UnitType.FLAGSHIP, freeNeighbour(a) != null ? freeNeighbour(a) : prey.getPosition(), ai);
        assertEquals(OK, session.meleeAttack(a.getTileId(), tough.getPosition().getTileId()));
        // The ram deals 3 damage, so the flagship drops from 5 to 2 hull, and prevHull keeps the
        // 5.
        assertEquals(2, tough.getHull());
        assertEquals(5, tough.getPrevHull());
        // This second attack used the ram's last point, so a third is refused.
        assertEquals("no actions left", session.meleeAttack(a.getTileId(), tough.getPosition().getTileId()));

        // The artillery ship may miss; a hit costs the target its attack in hull.
        HexTile d = find(t -> free(t) && t.distanceTo(a) > 4 && twoAway(t) != null);
        Ship arty = spawn(UnitType.ARTYSHIP, d, human);
        Ship target = spawn(UnitType.FLAGSHIP, twoAway(d), ai);
        boolean hit = false;
        boolean missed = false;
        // Fires up to 20 shots until both a hit and a miss have been seen; the fixed seed makes
        // this sequence repeat from run to run.
        for (int i = 0; i < 20 && !(hit && missed); i++) {
            arty.refillAmmo();
            int hull = target.getHull();
            assertEquals(OK, session.rangedAttack(d.getTileId(), target.getPosition().getTileId()));
            boolean miss = (Boolean) rec.last("onUnitClash")[3];
            assertEquals(false, rec.last("onUnitClash")[2]);
            // A hit takes 2 hull from the flagship, floored at 0; a miss leaves it unchanged.
            assertEquals(miss ? hull : Math.max(0, hull - 2), target.getHull());
            hit |= !miss;
            missed |= miss;
            // A sunk target is replaced by a fresh flagship on the same tile, so the artillery
            // ship keeps a target in range.
            if (target.getHull() == 0) {
                target = spawn(UnitType.FLAGSHIP, target.getPosition(), ai);
            }
        }
        assertTrue(hit && missed);
        // After PERFECT_AIM, five shots in a row must all hit.
        arty.addPerk(Balance.Upgrade.PERFECT_AIM);
        for (int i = 0; i < 5; i++) {
            arty.refillAmmo();
            session.rangedAttack(d.getTileId(), target.getPosition().getTileId());
            assertEquals(false, rec.last("onUnitClash")[3]);
            if (target.getHull() == 0) {
                target = spawn(UnitType.FLAGSHIP, target.getPosition(), ai);
            }
        }
    }

    /**
     * Returns the first free tile exactly two steps from t, or null.
     */
    HexTile twoAway(HexTile t) {
        for (HexTile o : board.getGrid().getTilesInRange(t, 2)) {
            if (free(o) && o.distanceTo(t) == 2) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void attacksAreRefusedOutOfReachOrAgainstOwnShips() {
        start(Faction.BLUE, Difficulty.Medium, false);
        // The spot needs at least two free neighbours, so one is left empty after the own scout
        // takes b. That empty one gives the "no target" case.
        HexTile a = find(t -> free(t) && twoAway(t) != null && t.getValidNeighbors().stream().filter(this::free).count() >= 2);
        HexTile far = twoAway(a);
        Ship ram = spawn(UnitType.RAMSHIP, a, human);
        HexTile b = freeNeighbour(a);
        Ship own = spawn(UnitType.SCOUTSHIP, b, human);
        assertEquals("own unit", session.meleeAttack(a.getTileId(), b.getTileId()));
        // The enemy is two tiles away, outside the reach of melee.
        Ship enemy = spawn(UnitType.SCOUTSHIP, far, ai);
        assertEquals("out of range", session.meleeAttack(a.getTileId(), far.getTileId()));
        assertEquals("unit cant shoot", session.rangedAttack(a.getTileId(), far.getTileId()));
        assertEquals("unit cant shoot", session.bombardStockade(a.getTileId(), far.getTileId()));
        assertEquals("no target", session.meleeAttack(a.getTileId(), freeNeighbour(a).getTileId()));
        // Placing the artillery ship more than six tiles from the enemy puts the enemy out of its
        // range.
        Ship arty = spawn(UnitType.ARTYSHIP, find(t -> free(t) && t.distanceTo(enemy.getPosition()) > 6), human);
        assertEquals("unit cant melee", session.meleeAttack(arty.getPosition().getTileId(), far.getTileId()));
        assertEquals("out of range", session.rangedAttack(arty.getPosition().getTileId(), far.getTileId()));
        // Although the target is also out of range, the reason given is "no stockade", so
        // bombardStockade checks for a stockade before it checks range.
        assertEquals("no stockade", session.bombardStockade(arty.getPosition().getTileId(), far.getTileId()));
        // None of the refused actions harmed a ship or spent the ram's action points, which still
        // equal its sail total.
        assertEquals(3, enemy.getHull());
        assertEquals(3, own.getHull());
        assertEquals(ram.getSailStat().getTotal(), ram.getAmmo());
    }

    @Test
    public void plantingAFlagFoundsAColonyOrStartsATakeOver() {
        start(Faction.BLUE, Difficulty.Medium, false);
        HexTile[] site = colonySite();
        Ship flagship = spawn(UnitType.FLAGSHIP, site[1], human);
        int flags = human.getFlags();
        assertEquals(OK, session.flagResource(site[1].getTileId(), site[0].getTileId()));
        Building base = (Building) rec.last("onBuildingPlaced")[2];
        assertEquals(TileData.Building.BASE, base.getType());
        assertSame(site[0], base.getPosition());
        assertEquals(TileData.Building.BASE, board.getBuilding(site[0]));
        // The new base claims its own tile and every tile within one step of it.
        for (HexTile t : board.getGrid().getTilesInRange(site[0], 1)) {
            assertSame(human, board.getOwner(t));
        }
        // Planting costs one flag and scores exactly the PLANT_FLAG points, starting from 0. The
        // flagship gains 5 xp.
        assertEquals(flags - 1, human.getFlags());
        assertEquals(Balance.Action.PLANT_FLAG.getPoints(), human.getScore());
        assertEquals(5, flagship.getXp());
        // The dock is a water tile beside the colony.
        assertEquals(OK, session.spawnUnit(site[0].getTileId(), UnitType.SCOUTSHIP));
        assertTrue(((Ship) rec.last("onUnitPlaced")[2]).getPosition().isNeighbor(site[0]));

        // checkFlag gives reasons without acting: the player already owns the tile, and ram and
        // scout ships cannot plant flags.
        assertEquals("already owner", session.checkFlag(flagship, site[0].getTileId()));
        Ship ram = spawn(UnitType.RAMSHIP, find(this::free), human);
        assertEquals("unit cant flag", session.checkFlag(ram, site[0].getTileId()));
        assertEquals("unit cant flag", session.checkFlag(ship(human, UnitType.SCOUTSHIP), site[0].getTileId()));
        HexTile[] other = colonySite();
        Ship second = spawn(UnitType.FLAGSHIP, other[1], human);
        // The human's only flag is gone, so a second colony is refused.
        assertEquals("flags <= 0", session.flagResource(other[1].getTileId(), other[0].getTileId()));
        HexTile bare = find(t -> board.getSurface(t) == TileData.Surface.LAND && board.getResource(t) == TileData.Resource.NONE
                && board.getBuilding(t) == TileData.Building.NONE && freeNeighbour(t) != null);
        Ship third = spawn(UnitType.FLAGSHIP, freeNeighbour(bare), human);
        // Land with no resource gives "tileresource is null", and land far from the ship gives
        // "not adjacent land".
        assertEquals("tileresource is null", session.checkFlag(third, bare.getTileId()));
        assertEquals("not adjacent land", session.checkFlag(second, farFrom(second, TileData.Surface.LAND).getTileId()));

        // A native temple: refused without a flag, taken over with one.
        Building temple = temple();
        Ship envoy = spawn(UnitType.FLAGSHIP, openNeighbour(temple.getPosition()), human);
        assertEquals("flags <= 0 temple", session.flagResource(envoy.getPosition().getTileId(), temple.getPosition().getTileId()));
        human.collect(TileData.Collectible.FLOTSAM_FLAG, 1);
        assertEquals(OK, session.flagResource(envoy.getPosition().getTileId(), temple.getPosition().getTileId()));
        assertSame(human, temple.getOccupant());
        // The temple passes to the human at once with a reserve of TAKEOVER_TURNS. Its tile stays
        // owned by the natives until the take-over finishes.
        assertEquals(Balance.TAKEOVER_TURNS, temple.getReserve());
        assertSame(temple, rec.last("onBuildingChanged")[2]);
        assertSame(session.getPlayers().get(4), board.getOwner(temple.getPosition()));
    }

    @Test
    public void stockadeHoldsOffFlagsUntilArtilleryKnocksItDown() {
        start(Faction.BLUE, Difficulty.Medium, false);
        Building base = foundColony(human);
        int at = base.getPosition().getTileId();
        // The starting wood is too little for a stockade; the 20 added below covers its cost of
        // 15.
        assertEquals("not enough wood", session.buildStockade(at));
        human.addResource(TileData.Resource.WOOD, 20);
        int wood = human.getWood();
        assertEquals(OK, session.buildStockade(at));
        // Supplies are 1 while a stockade stands and 0 after it is removed. A second stockade is
        // refused, and so is removing one that is not there.
        assertEquals(1, base.getSupplies());
        assertEquals(wood - 15, human.getWood());
        assertSame(base, rec.last("onBuildingChanged")[2]);
        assertEquals("stockade exists", session.buildStockade(at));
        assertEquals(OK, session.removeStockade(at));
        assertEquals(0, base.getSupplies());
        assertEquals("no stockade", session.removeStockade(at));
        // The stockade is built again so that the AI meets it during its turn.
        assertEquals(OK, session.buildStockade(at));

        // Without a call to update, the turn stays with the AI. The calls below therefore act as
        // the AI, and the human's own actions are refused.
        assertEquals(OK, session.endTurn());
        assertEquals("not your turn", session.endTurn());
        assertEquals("no colony", session.removeStockade(at));
        Ship raider = spawn(UnitType.FLAGSHIP, openNeighbour(base.getPosition()), ai);
        // A flag cannot be planted on a colony while its stockade stands.
        assertEquals("building dev >0", session.flagResource(raider.getPosition().getTileId(), at));
        Ship arty = spawn(UnitType.ARTYSHIP, find(t -> open(t) && t.distanceTo(base.getPosition()) == 2), ai);
        arty.addPerk(Balance.Upgrade.PERFECT_AIM);
        // With PERFECT_AIM the bombardment always hits, and the stockade is knocked down.
        assertEquals(OK, session.bombardStockade(arty.getPosition().getTileId(), at));
        assertEquals(0, base.getSupplies());
        // onUnitAttack names the base as its target, with false in field 2. The artillery ship
        // gains exactly the TREB_BASE reward in xp.
        assertSame(base, rec.last("onUnitAttack")[1]);
        assertEquals(false, rec.last("onUnitAttack")[2]);
        assertEquals(Balance.Reward.TREB_BASE.getPoints(), arty.getXp());
        // Taking away the AI's flag shows that a flag is needed for the base too. With one
        // restored, the base passes to the AI.
        ai.removeFlag();
        assertEquals("flags <= 0 base", session.flagResource(raider.getPosition().getTileId(), at));
        ai.collect(TileData.Collectible.FLOTSAM_FLAG, 1);
        assertEquals(OK, session.flagResource(raider.getPosition().getTileId(), at));
        assertSame(ai, base.getOccupant());
    }

    @Test
    public void coloniesPayIncomeTradeBuildShipsAndRepair() {
        start(Faction.BLUE, Difficulty.Easy, false);
        Building base = foundColony(human);
        int at = base.getPosition().getTileId();
        assertEquals(OK, session.spawnUnit(at, UnitType.SCOUTSHIP));
        Ship built = (Ship) rec.last("onUnitPlaced")[2];
        assertSame(built, rec.last("onBuildingUnitSpawned")[3]);
        // A ship built at a dock starts with no action points.
        assertEquals(0, built.getAmmo());
        // The dock is now taken, so the reason string ends, from index 13, with the tile id of the
        // ship blocking it.
        String full = session.spawnUnit(at, UnitType.SCOUTSHIP);
        assertEquals(built.getPosition().getTileId(), Integer.parseInt(full.substring(13)));
        // A ram needs a larger dock, and a second flagship is refused because one already exists.
        assertEquals("dock too small", session.spawnUnit(at, UnitType.RAMSHIP));
        assertEquals("flagship exists", session.spawnUnit(at, UnitType.FLAGSHIP));
        TileData.Resource resource = board.getResource(base.getPosition());
        int stock = resource == TileData.Resource.WOOD ? human.getWood() : human.getCloth();
        endRound();
        // The colony pays 3 of its resource at the start of the human's next turn;
        // onResourcesChanged lists one entry, matching the single colony.
        assertEquals(stock + 3, resource == TileData.Resource.WOOD ? human.getWood() : human.getCloth());
        Object[] income = rec.last("onResourcesChanged");
        assertSame(human, income[0]);
        assertEquals(1, ((List<?>) income[1]).size());

        human.addResource(TileData.Resource.WOOD, 99);
        human.addResource(TileData.Resource.CLOTH, 99);
        assertEquals(OK, session.trade(TileData.Resource.WOOD, Balance.Recipe.DEFAULT));
        assertEquals(95, human.getCloth());
        assertEquals(OK, session.trade(TileData.Resource.CLOTH, Balance.Recipe.NATIVE_TEMPLE));
        assertEquals(96, human.getWood());
        assertEquals(OK, session.trade(TileData.Resource.CLOTH, Balance.Recipe.NATIVE_CAMP));
        assertEquals(94, human.getWood());
        assertEquals(OK, session.trade(TileData.Resource.WOOD, Balance.Recipe.NATIVE_LOGGER));
        assertEquals(95, human.getCloth());
        // The NATIVE_CAMP recipe does not trade cloth for wood, only wood for cloth.
        assertEquals("cannot trade", session.trade(TileData.Resource.WOOD, Balance.Recipe.NATIVE_CAMP));
        int flags = human.getFlags();
        // A flag costs 2 wood and 5 cloth here: wood goes from 94 to 92 and cloth from 95 to 90.
        assertEquals(OK, session.buyFlag());
        assertEquals(flags + 1, human.getFlags());
        assertEquals(92, human.getWood());
        assertEquals(90, human.getCloth());

        // The dock can be upgraded only once, to level 1.
        assertEquals(OK, session.upgradeDock(at));
        assertEquals(1, base.getLevel());
        assertEquals("dock upgraded", session.upgradeDock(at));

        // A damaged ship mends 1 point a turn at home, or repairs fully at an upgraded dock.
        built.setHull(1);
        built.refillAmmo();
        // At the upgraded dock one repair restores full hull and uses all the ship's action
        // points; an undamaged ship is refused.
        assertEquals(OK, session.repairUnit(built.getPosition().getTileId()));
        assertEquals(built.getMaxHull(), built.getHull());
        assertEquals(0, built.getAmmo());
        built.refillAmmo();
        assertEquals("not damaged", session.repairUnit(built.getPosition().getTileId()));
        built.setHull(1);
        endRound();
        // Left at home for a round, the ship mends 1 point, from 1 to 2.
        assertEquals(2, built.getHull());
        Ship stranger = spawn(UnitType.SCOUTSHIP, find(t -> free(t) && board.getOwner(t) == null), human);
        stranger.setHull(1);
        // Water that no one owns is no place for a repair.
        assertEquals("cannot repair here", session.repairUnit(stranger.getPosition().getTileId()));

        // A take-over runs for TAKEOVER_TURNS of the claimant's turns without income.
        Building temple = temple();
        Ship envoy = spawn(UnitType.FLAGSHIP, openNeighbour(temple.getPosition()), human);
        assertEquals(OK, session.flagResource(envoy.getPosition().getTileId(), temple.getPosition().getTileId()));
        // The reserve counts down once per round, from TAKEOVER_TURNS - 1 to 0. The tile stays
        // owned by the natives until the count runs out.
        for (int turn = Balance.TAKEOVER_TURNS - 1; turn >= 0; turn--) {
            assertSame(session.getPlayers().get(4), board.getOwner(temple.getPosition()));
            endRound();
            assertEquals(turn, temple.getReserve());
        }
        assertSame(human, board.getOwner(temple.getPosition()));
    }

    @Test
    public void techPointsBuyTechsWhoseEffectsApply() {
        start(Faction.BLUE, Difficulty.Easy, false);
        // On Easy the human starts with 160 tech points.
        assertEquals(160, human.getTechPoints());
        // Buying TECH_1 at this point has no effect.
        human.buyTech(Balance.Tech.TECH_1);
        assertFalse(human.hasTech(Balance.Tech.TECH_1));
        Ship scout = ship(human, UnitType.SCOUTSHIP);
        assertFalse(scout.hasFlagColony());
        // TECH_0 costs 100 points (160 to 60) and at once lets an existing scout plant colony
        // flags.
        human.buyTech(Balance.Tech.TECH_0);
        assertTrue(human.hasTech(Balance.Tech.TECH_0));
        assertEquals(60, human.getTechPoints());
        assertTrue(scout.hasFlagColony());
        endRound();
        // A round adds 10 tech points.
        assertEquals(70, human.getTechPoints());

        // Before each purchase, ten calls to addTechPoints top up the points; all nine techs must
        // then be owned.
        for (Balance.Tech tech : new Balance.Tech[]{Balance.Tech.TECH_3, Balance.Tech.TECH_6, Balance.Tech.TECH_9, Balance.Tech.TECH_2, Balance.Tech.TECH_5, Balance.Tech.TECH_8, Balance.Tech.TECH_1, Balance.Tech.TECH_4, Balance.Tech.TECH_7}) {
            for (int i = 0; i < 10; i++) {
                human.addTechPoints();
            }
            human.buyTech(tech);
            assertTrue(tech.name(), human.hasTech(tech));
        }
        Ship crewed = spawn(UnitType.SCOUTSHIP, find(this::free), human);
        // With all techs a newly placed scout has 4 max hull and 2 melee.
        assertEquals(4, crewed.getMaxHull());
        assertEquals(2, crewed.getMeleeStat().getTotal());

        // Outposts with TECH_2 reach two tiles with TECH_8 and cost a quarter less wood with TECH_4.
        HexTile spot = find(t -> board.getSurface(t) == TileData.Surface.LAND && board.getResource(t) == TileData.Resource.NONE
                && board.getBuilding(t) == TileData.Building.NONE && board.getOwner(t) == null && freeNeighbour(t) != null
                && t.getValidNeighbors().stream().allMatch(n -> board.getResource(n) == TileData.Resource.NONE && board.getBuilding(n) == TileData.Building.NONE));
        Ship builder = spawn(UnitType.FLAGSHIP, freeNeighbour(spot), human);
        int wood = human.getWood();
        assertEquals(OK, session.buildTower(builder.getPosition().getTileId(), spot.getTileId()));
        Building tower = (Building) rec.last("onBuildingPlaced")[2];
        assertEquals(TileData.Building.TOWER, tower.getType());
        assertEquals(2, tower.getCapacity());
        assertEquals(wood - 4, human.getWood());

        // TECH_7 raises colony income to 4 and TECH_1 adds one to cargo.
        human.collect(TileData.Collectible.FLOTSAM_FLAG, 1);
        Building base = foundColony(human);
        TileData.Resource resource = board.getResource(base.getPosition());
        int stock = resource == TileData.Resource.WOOD ? human.getWood() : human.getCloth();
        endRound();
        // The expected stock is capped at 99, and with TECH_7 the income is 4.
        assertEquals(Math.min(99, stock + 4), resource == TileData.Resource.WOOD ? human.getWood() : human.getCloth());
        Garrison cargo = null;
        for (Object[] e : rec.of("onCargoPlaced")) {
            Garrison g = (Garrison) e[0];
            if (g.getType() == TileData.Collectible.FLOTSAM_CLOTH && board.getCollectible(g.getPos()) != TileData.Collectible.NONE && freeNeighbour(g.getPos()) != null) {
                cargo = g;
            }
        }
        // The seed may leave no suitable cloth cargo, in which case the cargo check is skipped.
        if (cargo != null) {
            Ship picker = spawn(UnitType.SCOUTSHIP, freeNeighbour(cargo.getPos()), human);
            int cloth = human.getCloth();
            assertEquals(OK, session.moveUnit(picker.getPosition().getTileId(), cargo.getPos().getTileId()));
            assertEquals(Math.min(99, cloth + cargo.getAmount() + 1), human.getCloth());
        }
    }

    @Test
    public void outpostsAreRefusedWithTheirReasons() {
        start(Faction.BLUE, Difficulty.Medium, false);
        HexTile land = find(t -> board.getSurface(t) == TileData.Surface.LAND && freeNeighbour(t) != null && board.getResource(t) == TileData.Resource.NONE
                && board.getBuilding(t) == TileData.Building.NONE && board.getOwner(t) == null
                && t.getValidNeighbors().stream().allMatch(n -> board.getResource(n) == TileData.Resource.NONE && board.getBuilding(n) == TileData.Building.NONE));
        Ship builder = spawn(UnitType.FLAGSHIP, freeNeighbour(land), human);
        // Before the tower techs, a flagship cannot build.
        assertEquals("unit cant build", session.checkBuild(builder, land.getTileId()));
        // Ten calls to addTechPoints fund TECH_0 and TECH_2, but a ram still cannot build.
        for (int i = 0; i < 10; i++) {
            human.addTechPoints();
        }
        human.buyTech(Balance.Tech.TECH_0);
        human.buyTech(Balance.Tech.TECH_2);
        assertEquals("unit cant build", session.checkBuild(spawn(UnitType.RAMSHIP, find(this::free), human), land.getTileId()));
        HexTile[] site = colonySite();
        Ship nearResource = spawn(UnitType.FLAGSHIP, site[1], human);
        // A tower may not stand next to a resource or a building.
        assertEquals("adj to res/building", session.checkBuild(nearResource, site[0].getTileId()));
        // Paying the tower cost twice leaves too little wood.
        human.pay(Balance.ShipCost.TOWER);
        human.pay(Balance.ShipCost.TOWER);
        assertEquals("not enough wood", session.buildTower(builder.getPosition().getTileId(), land.getTileId()));
        human.removeFlag();
        // With both wood and flags short, the reason is about flags, so buildTower checks flags
        // before wood.
        assertEquals("flags <= 0", session.buildTower(builder.getPosition().getTileId(), land.getTileId()));
        assertEquals("not adjacent land", session.checkBuild(builder, farFrom(builder, TileData.Surface.LAND).getTileId()));
    }

    @Test
    public void aiCaptainsPlayTheirTurnsUntilTheTurnLimit() {
        start(Faction.BLUE, Difficulty.Easy, false);
        // Each endRound advances the turn by one, up to the last turn.
        for (int round = 1; round < session.maxTurns() && rec.last("onGameEnded") == null; round++) {
            endRound();
            assertEquals(round + 1, session.turn());
        }
        // The final endTurn is followed by updates until the session reports the game over.
        assertEquals(OK, session.endTurn());
        for (int i = 0; i < 100000 && rec.last("onGameEnded") == null; i++) {
            session.update();
        }
        assertNotNull(rec.last("onGameEnded"));
        assertEquals(session.maxTurns(), session.turn());
        assertTrue(session.hasHumanPlayer());
        int aiMoves = 0;
        // Argument 0 of onUnitPathChosen is the mover; only AI-controlled players are counted.
        for (Object[] e : rec.of("onUnitPathChosen")) {
            aiMoves += ((PlayerState) e[0]).isActive() ? 1 : 0;
        }
        assertTrue(aiMoves > 0);
        // Each player still visible at the end started exactly maxTurns turns; defeated, hidden
        // players are exempt.
        for (int slot = 1; slot < 5; slot++) {
            PlayerState p = session.getPlayers().get(slot);
            int turns = 0;
            for (Object[] e : rec.of("onTurnStarted")) {
                turns += e[1] == p ? 1 : 0;
            }
            assertTrue(!p.isVisible() || turns == session.maxTurns());
        }
        List<PlayerState> ranking = session.players();
        // In the ranking from players(), getMoves holds each player's 1-based place. Visible
        // players come before hidden ones, and otherwise the scores do not increase down the list.
        for (int i = 1; i < ranking.size(); i++) {
            PlayerState better = ranking.get(i - 1);
            PlayerState worse = ranking.get(i);
            assertEquals(i, better.getMoves());
            assertTrue(better.isVisible() && !worse.isVisible() || better.isVisible() == worse.isVisible() && better.getScore() >= worse.getScore());
        }
        assertEquals("game over", session.endTurn());
    }

    @Test
    public void captainsWithNothingLeftAreDefeatedAndTheLastOneWins() {
        start(Faction.BLUE, Difficulty.Medium, false);
        for (int slot = 1; slot < 4; slot++) {
            PlayerState loser = session.getPlayers().get(slot);
            // Each AI ship is set to 1 hull and sunk by a PERFECT_AIM artillery ship two tiles
            // away.
            for (Ship victim : ships(loser)) {
                victim.setHull(1);
                HexTile at = find(t -> open(t) && t.distanceTo(victim.getPosition()) == 2);
                spawn(UnitType.ARTYSHIP, at, human).addPerk(Balance.Upgrade.PERFECT_AIM);
                assertEquals(OK, session.rangedAttack(at.getTileId(), victim.getPosition().getTileId()));
            }
            // A captain with no ships left is hidden and reported as defeated.
            assertFalse(loser.isVisible());
            assertSame(loser, rec.last("onPlayerDefeated")[0]);
            // The faction list shrinks with each defeat, to 3, then 2, then 1.
            assertEquals(3 - slot + 1, ((List<?>) rec.last("onFactionsChanged")[0]).size());
        }
        // Once only the human remains, the game ends with the human ranked first, and any further
        // action is refused as "game over".
        assertNotNull(rec.last("onGameEnded"));
        assertSame(human, session.players().get(0));
        assertEquals(1, human.getMoves());
        assertEquals("game over", session.moveUnit(0, 1));
    }

    @Test
    public void aisBuiltAfterADefeatTakeALivingEnemy() {
        // On Hard the human starts with the worst relation of every AI.
        start(Faction.BLUE, Difficulty.Hard, false);
        // Hiding the human before the AIs are built gives the case where their worst-related enemy
        // is no longer in play.
        human.hide();
        // The session's BoardObjects are read from a private field through EngineFixture, since
        // the AI constructors need them.
        BoardObjects objects = EngineFixture.field(session, "objects");
        AiPlayer captain = new AiPlayer(ai, session, board, objects, Difficulty.Hard);
        DefaultAiStrategy natives = new DefaultAiStrategy(session.getPlayers().get(4), session, board, objects, Difficulty.Hard);
        // Both the AI captain and the native strategy chose an enemy that is still alive.
        assertTrue(EngineFixture.<PlayerState>field(captain, "enemy").isAlive());
        assertTrue(EngineFixture.<PlayerState>field(natives, "enemy").isAlive());
    }
}
