/*
 * Runs the turn of one computer-controlled player, one action per call. The constructor gives
 * every other player a starting relation score and picks the living one with the lowest score as
 * the enemy. update() opens a turn: it resets the per-turn flags, reloads this player's ships and
 * buildings, and may switch the enemy. Each checkTurnEnd() call then either ends the turn or tries
 * actions in a fixed priority order: spawn, the pending siege attack, a new siege move, repair,
 * gathering and plain attacks. trySiegeAndDestroy and tryPendingAttack pass the attacker and its
 * target between calls through shared fields.
 */
package com.jalvavio.boatsandbanners.ai;

import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.boatsandbanners.board.objects.Balance;
import com.jalvavio.boatsandbanners.board.objects.BoardObjects;
import com.jalvavio.boatsandbanners.board.objects.GameSession;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.core.GameApp;
import com.jalvavio.hex.HexTile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * Handles the turn logic of one single AI-controlled player.
 */
public final class AiPlayer implements AiStrategy {

    /**
     * Set to EXPLORE_AND_EXPAND at construction and replaced only by setDiplomacy; the turn logic
     * here only logs and exports it.
     */
    private AiStrategy.Stance stance;
    private final PlayerState player;
    private final GameSession game;
    private final TileMap board;
    private final BoardObjects objectsManager;
    private final AiDifficulties.Difficulty difficulty;
    /**
     * Relation score for each other player, where lower means worse. This player is never a key,
     * and both enemy choices pick the lowest score.
     */
    private final HashMap<PlayerState, Integer> diploRelations;
    /**
     * turnFinished and turnStarted are what isTurnFinished and isTurnStarted report. update()
     * opens a turn with the pair false/true, and finishTurn closes it with true/false.
     */
    private boolean turnFinished;
    private boolean turnStarted;
    /**
     * Set in the constructor to the living player with the lowest score. updateEnemy replaces it
     * only when another living player scores clearly lower.
     */
    private PlayerState enemy;
    /**
     * Counts checkTurnEnd calls since update(); the turn is forced to end once it passes 20.
     */
    private int movesMade;
    /**
     * attackPending, sdAttacker and sdTargetTile are written by trySiegeAndDestroy after a
     * successful move and consumed by tryPendingAttack on a later call. update() clears
     * attackPending, so a pending attack never carries over into the next turn.
     */
    private boolean attackPending;
    private Ship sdAttacker;
    private int sdTargetTile;
    /**
     * Allows at most one successful spawn per turn; it is set only when a spawn succeeds and is
     * cleared in update().
     */
    private boolean pirateSpawned;
    /**
     * units and bases are reloaded by refreshUnits at the start of update() and of every
     * checkTurnEnd call, so each step sees ships that moved, died or were spawned.
     */
    private List<Ship> units;
    private List<Building> bases;

    public AiPlayer(final PlayerState player, GameSession game, TileMap board,
        BoardObjects objectsManager, AiDifficulties.Difficulty difficulty) {

        this.player = player;
        this.game = game;
        this.board = board;
        this.objectsManager = objectsManager;
        this.difficulty = difficulty;

        this.stance = AiStrategy.Stance.EXPLORE_AND_EXPAND;
        this.diploRelations = new HashMap<PlayerState, Integer>();

        // Empty until the first refreshUnits call, so the lists are never null.
        this.units = CollectionsKt.emptyList();
        this.bases = CollectionsKt.emptyList();

        // initialize diplomacy with the other players.
        for( PlayerState p : this.game.getPlayers() ) {
            // Skipping this player keeps it out of diploRelations, so it can never be chosen as
            // the enemy.
            if(Intrinsics.areEqual(p, this.player)) {
                continue;
            }

            // never > 2 or < -2.
            int value = MathUtils.random(-2, 2);

            // the starting relations with human players are tweaked by the AI's difficulty.
            if(!p.isAi()) {
                int offset;

                // The offset only moves human players. For example, a roll of 1 becomes -9 on Hard
                // and 11 on Easy. A living human therefore always scores below every AI opponent
                // on Hard and above every AI opponent on Easy.
                switch(this.difficulty) {
                    case Easy:
                        offset = 10;
                        break;
                    case Medium:
                        offset = 0;
                        break;
                    case Hard:
                        offset = -10;
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }

                value += offset;
            }

            // Each other player gets exactly one entry, keyed by the PlayerState object.
            this.diploRelations.put(p, value);
        }

        // finds the next potential enemy.
        Set<PlayerState> keys = this.diploRelations.keySet();

        List<PlayerState> alive = new ArrayList<>();
        // The sort is ascending by score, so after the alive filter the first element is the
        // living player with the worst relation.
        for (PlayerState p : CollectionsKt.sortedWith(keys, new Comparator<PlayerState>() {
            @Override
            public int compare(final PlayerState o1, final PlayerState o2) {
                return ComparisonsKt.compareValues(diploRelations.get(o1), diploRelations.get(o2));
            }
        })) {
            if (p.isAlive()) {
                alive.add(p);
            }
        }

        // Throws NullPointerException when no other player is alive, so construction needs at
        // least one living opponent. The enemy is then the living player with the worst relation.
        PlayerState newEnemy = CollectionsKt.firstOrNull(alive);

        if (newEnemy != null) {
            newEnemy = CollectionsKt.first(CollectionsKt.sortedWith(
                alive,
                new Comparator<PlayerState>() {
                    @Override
                    public int compare(final PlayerState o1, final PlayerState o2) {
                        return ComparisonsKt.compareValues(diploRelations.get(o1), diploRelations.get(o2));
                    }
                }
            ));
        } else {
            throw new NullPointerException();
        }

        this.enemy = newEnemy;

    }

    // moves the ship towards a free water tile in reach, preferring unexplored ones.
    private final boolean tryGather(Ship ship) {
        List<HexTile> inRange = new ArrayList<>();
        // getAmmo() serves as the reach. The ship's own tile is dropped so that it can never be
        // picked as a destination.
        for (HexTile tile : this.board.getGrid().getTilesInRange(ship.getPosition(), ship.getAmmo())) {
            if (!Intrinsics.areEqual(tile, ship.getPosition())) {
                inRange.add(tile);
            }
        }

        List<HexTile> water = new ArrayList<>();
        for (HexTile tile : inRange) {
            if (this.board.getSurface(tile) == TileMap.TileData.Surface.WATER) {
                water.add(tile);
            }
        }

        List<HexTile> free = new ArrayList<>();
        for (HexTile tile : water) {
            if (this.board.getUnit(tile) == TileMap.TileData.UnitType.NONE) {
                free.add(tile);
            }
        }

        // candidates holds every free water tile in reach. Tiles this player has not explored are
        // copied into targets, which is shuffled again.
        List<HexTile> candidates = CollectionsKt.shuffled(free);

        List<HexTile> unexplored = new ArrayList<>();
        for (HexTile tile : candidates) {
            if (!this.player.getVision().isExplored(tile.getTileId())) {
                unexplored.add(tile);
            }
        }

        List<HexTile> targets = CollectionsKt.shuffled(unexplored);
        // When no unexplored tile is in reach, the same filters are rebuilt from the board and
        // shuffled again before the passes below.
        if (targets.isEmpty()) {
            inRange = new ArrayList<>();
            for (HexTile tile : this.board.getGrid().getTilesInRange(ship.getPosition(), ship.getAmmo())) {
                if (!Intrinsics.areEqual(tile, ship.getPosition())) {
                    inRange.add(tile);
                }
            }

            water = new ArrayList<>();
            for (HexTile tile : inRange) {
                if (this.board.getSurface(tile) == TileMap.TileData.Surface.WATER) {
                    water.add(tile);
                }
            }

            free = new ArrayList<>();
            for (HexTile tile : water) {
                if (this.board.getUnit(tile) == TileMap.TileData.UnitType.NONE) {
                    free.add(tile);
                }
            }

            candidates = CollectionsKt.shuffled(free);

            unexplored = new ArrayList<>();
            for (HexTile tile : candidates) {
                if (!this.player.getVision().isExplored(tile.getTileId())) {
                    unexplored.add(tile);
                }
            }

            targets = CollectionsKt.shuffled(unexplored);
        }

        // Unexplored tiles are tried first, and then every candidate. The first move that
        // tryFollowPath reports as successful ends the search.
        for (HexTile tile : targets) {
            if (this.tryFollowPath(ship, tile.getTileId())) {
                return true;
            }
        }

        for (HexTile tile : candidates) {
            if (this.tryFollowPath(ship, tile.getTileId())) {
                return true;
            }
        }

        return false;
    }

    private final boolean tryFollowPath(Ship ship, int targetTile) {
        boolean followed = false;

        // The land surface index is passed to findPath together with the start and target tile
        // ids.
        List<HexTile> path = this.board.getGrid().findPath(ship.getPosition().getTileId(), targetTile, Integer.valueOf(TileMap.TileData.Surface.LAND.getIndex()));

        // An empty path means the target cannot be reached, so no move is attempted and the method
        // returns false.
        if (!path.isEmpty()) {
            // When the whole path fits within getAmmo(), the ship moves straight to the path's
            // last tile.
            if (path.size() <= ship.getAmmo()) {
                int from = ship.getPosition().getTileId();
                String res = this.game.moveUnit(ship.getPosition().getTileId(), CollectionsKt.last(path).getTileId());

                GameApp.LOG.info("AI following path to res: " + from + " to " + CollectionsKt.last(path).getTileId() + ". res: " + res);

                // Only the SUCCESS reply counts as a move. Any other reply returns
                // false, so the caller tries its next tile.
                followed = Intrinsics.areEqual(res, GameSession.SUCCESS);
            } else {
                int from = ship.getPosition().getTileId();
                // Otherwise the ship moves as far along the path as getAmmo() allows. For example,
                // with ammo 3 and a path of 5 tiles, index 2 is chosen. With ammo 0, coerceIn
                // clamps -1 up to index 0.
                int index = RangesKt.coerceIn(ship.getAmmo() - 1, 0, path.size());

                String res = this.game.moveUnit(ship.getPosition().getTileId(), path.get(index).getTileId());

                GameApp.LOG.info("AI following path to res: " + from + " to " + path.get(index).getTileId() + ". res: " + res);

                followed = Intrinsics.areEqual(res, GameSession.SUCCESS);
            }
        }

        return followed;
    }

    private final boolean tryAttack(Ship ship, boolean ignoreDiplo) {
        boolean result = false;

        // Melee ships only consider adjacent tiles, while ranged ships consider every tile within
        // Balance.RANGED_RANGE. A ship that is neither gets no attack, and the method returns
        // false.
        if(ship.isMelee()) {
            result = this.attackTargets(ship, true, false, false, ignoreDiplo);
        }
        else if (ship.isRanged()) {
            result = this.attackTargets(ship, false,false,false,ignoreDiplo);
        }

        return result;
    }

    private final boolean attackTargets(Ship ship, boolean distOne, boolean ai, boolean mustBeOccupied, boolean ignoreDiplo) {
        // Shuffling makes the choice among several valid targets random. The first tile that gets
        // a SUCCESS reply wins.
        List<HexTile> tiles = distOne ? CollectionsKt.shuffled(ship.getPosition().getValidNeighbors())
                : CollectionsKt.shuffled(this.board.getGrid().getTilesInRange(ship.getPosition(), Balance.RANGED_RANGE));

        for (HexTile tile : tiles) {
            // The unit type and occupant slot come from this player's vision, but the Ship object
            // is looked up on the real board.
            TileMap.TileData.UnitType unitType = this.player.getVision().getUnitType(tile.getTileId());
            Integer owner = this.player.getVision().getOccupantSlot(tile.getTileId());
            Ship unit = this.objectsManager.getUnitAt(tile);
            boolean isEnemy;
            // isEnemy is true only for a unit whose owner is a human player.
            if ((unit != null ? unit.getOwner() : null) != null) {
                PlayerState unitOwner = unit.getOwner();
                isEnemy = !unitOwner.isAi();
            } else {
                isEnemy = false;
            }

            int slot = this.player.getSlot();
            // With mustBeOccupied false, as in every call here, a tile is skipped only when a ship
            // of this player's slot stands on it or its vision shows no unit there. ignoreDiplo is
            // read only when mustBeOccupied is true.
            if (owner != null && owner.intValue() == slot
                    || (unitType == TileMap.TileData.UnitType.NONE || mustBeOccupied && (!mustBeOccupied || !Intrinsics.areEqual(this.board.getOwner(tile), this.player) || ignoreDiplo && (!ignoreDiplo || !isEnemy)))) {
                continue;
            }

            String res;
            if (distOne) {
                // Melee and ranged attacks go through separate calls; both take the attacker's
                // tile id and the target tile id.
                res = this.game.meleeAttack(ship.getPosition().getTileId(), tile.getTileId());
            } else {
                res = this.game.rangedAttack(ship.getPosition().getTileId(), tile.getTileId());
            }

            GameApp.LOG.info("tried to atk unit. res: " + res);
            // A rejected attack is only logged, and the loop moves on to the next tile.
            if (Intrinsics.areEqual(res, GameSession.SUCCESS)) {
                return true;
            }
        }

        return false;
    }

    // S&D: moves a unit next to a target, which is then attacked by tryPendingAttack().
    private final boolean trySiegeAndDestroy(boolean enemyAdj, boolean routOnly) {
        // All of this player's ships are scanned in list order, including ships with no actions
        // left. The first successful move ends the whole method.
        for (Ship ship : this.units) {
            List<HexTile> occupied = new ArrayList<>();
            // Targets are searched within getAmmo() - 1 using the board's real unit data, not this
            // player's vision.
            for (HexTile tile : this.board.getGrid().getTilesInRange(ship.getPosition(), ship.getAmmo() - 1)) {
                if (this.board.getUnit(tile) != TileMap.TileData.UnitType.NONE) {
                    occupied.add(tile);
                }
            }

            List<HexTile> targets = new ArrayList<>();
            for (HexTile tile : occupied) {
                boolean isTarget;
                // enemyAdj takes precedence over routOnly. With enemyAdj set, only human-owned
                // units count. With routOnly set, only AI-owned units count. With neither set, any
                // unit with an owner counts.
                if (enemyAdj) {
                    Ship unit = this.objectsManager.getUnitAt(tile);
                    PlayerState owner;
                    if (unit != null) {
                        owner = unit.getOwner();
                    }
                    else {
                        owner = null;
                    }

                    isTarget = owner != null && !owner.isAi();
                }
                else if (routOnly) {
                    Ship unit = this.objectsManager.getUnitAt(tile);
                    PlayerState owner;
                    if (unit != null) {
                        owner = unit.getOwner();
                    }
                    else {
                        owner = null;
                    }

                    isTarget = owner != null && owner.isAi();
                }
                else {
                    Ship unit = this.objectsManager.getUnitAt(tile);
                    isTarget = (unit != null ? unit.getOwner() : null) != null;
                }

                // Units of this player are never targets, whatever the flags say.
                Ship occupant = this.objectsManager.getUnitAt(tile);
                if (Intrinsics.areEqual(occupant != null ? occupant.getOwner() : null, this.player)) {
                    isTarget = false;
                }

                if (isTarget) {
                    targets.add(tile);
                }
            }

            for (HexTile target : targets) {
                // Only water tiles next to the target can serve as the attack position. They are
                // tried in random order.
                List<HexTile> water = new ArrayList<>();
                for (HexTile neighbor : target.getValidNeighbors()) {
                    if (this.board.getSurface(neighbor) == TileMap.TileData.Surface.WATER) {
                        water.add(neighbor);
                    }
                }

                for (HexTile waterTile : CollectionsKt.shuffled(water)) {
                    // Limiting the path to getAmmo() - 1 keeps one action for the attack that
                    // tryPendingAttack makes on the next call.
                    if (this.board.getGrid().findPath(ship.getPosition(), waterTile, Integer.valueOf(TileMap.TileData.Surface.LAND.getIndex())).size() <= ship.getAmmo() - 1
                            && Intrinsics.areEqual(this.game.moveUnit(ship.getPosition().getTileId(), waterTile.getTileId()), GameSession.SUCCESS)) {
                        this.attackPending = true;
                        // After the move, the unit at waterTile is the ship that just moved. So
                        // sdAttacker holds the attacker, and sdTargetTile holds the tile to strike.
                        this.sdAttacker = this.objectsManager.getUnitAt(waterTile);
                        this.sdTargetTile = target.getTileId();
                        GameApp.LOG.info("S&D moved next to enemy");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private final boolean tryAttackAll(Ship ship) {
        return ship.isMelee() ? this.attackTargets(ship, true, false, false, false) : (ship.isRanged() ? this.attackTargets(ship, false, false, false, false) : false);
    }

    // spawns a pirate ship on a free water tile that no player can see.
    private final boolean trySpawnPirate() {
        // Once a spawn has succeeded this turn, every later call returns false at once.
        if (this.pirateSpawned) {
            return false;
        }

        // The cap grows by one every ten turns, using integer division. For example, turn 7 gives
        // (7+3)/10+1 = 2 and turn 17 gives 3. Hard raises the cap by one more.
        int maxUnits = (this.game.getTurn() + 3) / 10 + 1;
        TileMap.TileData.UnitType shipType = TileMap.TileData.UnitType.FLAGSHIP;

        // shipType is the strongest type allowed at this difficulty and turn. Easy allows only
        // scout ships up to turn 20, and flagships after that.
        switch (this.difficulty) {
            case Easy:
                if (this.game.getTurn() > 20) {
                    shipType = TileMap.TileData.UnitType.FLAGSHIP;
                } else {
                    shipType = TileMap.TileData.UnitType.SCOUTSHIP;
                }
                break;
            case Medium:
                if (this.game.getTurn() > 23) {
                    shipType = TileMap.TileData.UnitType.RAMSHIP;
                } else {
                    shipType = TileMap.TileData.UnitType.FLAGSHIP;
                }
                break;
            case Hard:
                ++maxUnits;
                if (this.game.getTurn() > 19) {
                    shipType = TileMap.TileData.UnitType.RAMSHIP;
                } else {
                    shipType = TileMap.TileData.UnitType.FLAGSHIP;
                }
                break;
            default:
                break;
        }

        // Uses the ship count from the latest refreshUnits, so ships spawned earlier in the turn
        // count toward the cap.
        if (this.units.size() < maxUnits) {
            List<HexTile> water = new ArrayList<>();
            for (HexTile tile : this.board.getGrid().getTilesInRange(this.board.getGrid().getCenterTile(), 99999)) {
                if (this.board.getSurface(tile) == TileMap.TileData.Surface.WATER) {
                    water.add(tile);
                }
            }

            List<HexTile> free = new ArrayList<>();
            for (HexTile tile : water) {
                if (this.board.getUnit(tile) == TileMap.TileData.UnitType.NONE) {
                    free.add(tile);
                }
            }

            // A tile qualifies only if no player can currently see it, this player included.
            List<HexTile> hidden = new ArrayList<>();
            for (HexTile tile : free) {
                boolean seen = false;
                for (PlayerState p : this.game.getPlayers()) {
                    if (p.getVision().isVisible(tile.getTileId())) {
                        seen = true;
                        break;
                    }
                }

                if (!seen) {
                    hidden.add(tile);
                }
            }

            HexTile spawnTile = CollectionsKt.firstOrNull(CollectionsKt.shuffled(hidden));
            if (spawnTile != null) {
                List<Ship> flagships = new ArrayList<>();
                for (Ship ship : this.units) {
                    if (ship.getUnitType() == TileMap.TileData.UnitType.FLAGSHIP) {
                        flagships.add(ship);
                    }
                }

                String res;
                // The first choice is a flagship if none is owned and scouts are not forced. The
                // second is a ram ship if none is owned and ram ships are allowed. Otherwise a
                // scout ship is spawned. For example, Medium on turn 30 with one flagship and no
                // ram ship spawns a ram ship.
                if (flagships.isEmpty() && shipType != TileMap.TileData.UnitType.SCOUTSHIP) {
                    res = this.game.spawnUnit(TileMap.TileData.UnitType.FLAGSHIP, spawnTile.getTileId(), this.player);
                } else {
                    List<Ship> ramships = new ArrayList<>();
                    for (Ship ship : this.units) {
                        if (ship.getUnitType() == TileMap.TileData.UnitType.RAMSHIP) {
                            ramships.add(ship);
                        }
                    }

                    res = ramships.isEmpty() && shipType == TileMap.TileData.UnitType.RAMSHIP
                            ? this.game.spawnUnit(TileMap.TileData.UnitType.RAMSHIP, spawnTile.getTileId(), this.player)
                            : this.game.spawnUnit(TileMap.TileData.UnitType.SCOUTSHIP, spawnTile.getTileId(), this.player);
                }

                // A failed spawn leaves pirateSpawned unset, so the next call tries again.
                if (Intrinsics.areEqual(res, GameSession.SUCCESS)) {
                    GameApp.LOG.info("spawned pirate ship");
                    this.pirateSpawned = true;
                    return true;
                }
            }
        }

        return false;
    }

    // attacks the tile chosen by trySiegeAndDestroy with the unit that moved next to it.
    private final boolean tryPendingAttack() {
        // sdAttacker is the ship that moved in trySiegeAndDestroy, and its current position is read
        // here. The flag is cleared after either attack, even a failed one, so a failed S&D attack
        // is not retried.
        if (this.attackPending) {
            // With no stored attacker, the pending flag is simply dropped.
            if (this.sdAttacker == null) {
                this.attackPending = false;
            }

            if (this.sdAttacker != null) {
                String res;
                if (this.sdAttacker.isMelee()) {
                    res = this.game.meleeAttack(this.sdAttacker.getPosition().getTileId(), this.sdTargetTile);
                    this.attackPending = false;

                    GameApp.LOG.info("tried to attack S&D: " + res);
                    if (Intrinsics.areEqual(res, GameSession.SUCCESS)) {
                        return true;
                    }
                } else if (this.sdAttacker.isRanged()) {
                    res = this.game.rangedAttack(this.sdAttacker.getPosition().getTileId(), this.sdTargetTile);
                    this.attackPending = false;

                    GameApp.LOG.info("tried to attack S&D: " + res);
                    if (Intrinsics.areEqual(res, GameSession.SUCCESS)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private final void refreshUnits() {
        // Both lists come from objectsManager for this player and replace the previous lists.
        this.units = this.objectsManager.getUnits(this.player);
        this.bases = this.objectsManager.getBuildings(this.player);
    }

    private final void finishTurn() {
        GameApp.Logger log = GameApp.LOG;
        StringBuilder sb = new StringBuilder();
        sb.append("finished turn ")
                .append(this.player.getName())
                .append(" with ")
                .append(this.movesMade)
                .append(" moves | ")
                .append(this.units.size())
                .append(" units | ");

        List<Ship> withActions = new ArrayList<>();
        for (Ship ship : this.units) {
            if (ship.getAmmo() > 0) {
                withActions.add(ship);
            }
        }

        sb.append(withActions.size()).append(" units >0 AP ").append("| ").append(this.bases.size()).append(" bases | ").append(this.player.getWood()).append("w ").append(this.player.getCloth()).append("c ").append(this.player.getFlags()).append('f');
        log.info(sb.toString());
        // Both flags are updated together, so the turn reads as finished and not started until the
        // next update().
        this.turnFinished = true;
        this.turnStarted = false;
    }

    // repairs a damaged unit that still has actions left.
    private final boolean tryRepair() {
        for (Ship ship : this.units) {
            // The first ship that can repair, has actions left and is below half its maximum
            // health gets repaired. Integer division applies: with a maximum of 15 the limit is 7,
            // so health 6 or lower qualifies.
            if (ship.canRepair() && ship.getAmmo() > 0 && ship.getHealth() < ship.getStats().getMaxHealth() / 2 && Intrinsics.areEqual(this.game.repairUnit(ship.getPosition().getTileId()), GameSession.SUCCESS)) {
                return true;
            }
        }

        return false;
    }

    private final boolean tryAttackAny(){
        List<Ship> withActions = new ArrayList<>();
        for (Ship ship : this.units) {
            if (ship.getAmmo() > 0) {
                withActions.add(ship);
            }
        }

        // Ships are tried in list order, and the first successful attack ends the search.
        for (Ship ship : withActions) {
            if (this.tryAttackAll(ship)) {
                return true;
            }
        }

        return false;
    }

    private final boolean tryAttackIgnoringDiplomacy(){
        List<Ship> withActions = new ArrayList<>();
        for (Ship ship : this.units) {
            if (ship.getAmmo() > 0) {
                withActions.add(ship);
            }
        }

        for (Ship ship : withActions) {
            // Passes ignoreDiplo as true to tryAttack; it stops at the first ship whose attack
            // succeeds.
            if (this.tryAttack(ship, true)) {
                return true;
            }
        }

        return false;
    }

    // switches the enemy to the living player with the worst relations, if they are clearly worse.
    private final void updateEnemy(){
        PlayerState oldEnemy = this.enemy;
        Set<PlayerState> keys = this.diploRelations.keySet();

        List<PlayerState> alive = new ArrayList<>();
        for (PlayerState p : CollectionsKt.sortedWith(keys, new Comparator<PlayerState>() {
            @Override
            public int compare(final PlayerState o1, final PlayerState o2) {
                return ComparisonsKt.compareValues(diploRelations.get(o1), diploRelations.get(o2));
            }
        })) {
            if (p.isAlive()) {
                alive.add(p);
            }
        }

        // next is the living player with the lowest score, which may be the current enemy itself.
        PlayerState next = CollectionsKt.firstOrNull(alive);
        if (next != null) {
            // The switch needs a margin of more than 10. For example, with the enemy at 3 and next
            // at -8, -8 + 10 = 2 < 3, so the enemy switches. With the enemy at 0 and next at -5, 5
            // is not below 0, so the enemy stays.
            int max = this.diploRelations.get(next).intValue() + 10;
            if (Intrinsics.compare(max, this.diploRelations.get(this.enemy).intValue()) < 0) {
                this.enemy = next;
            }
        }

        // A change is logged by faction only when the enemy actually switched.
        if (!Intrinsics.areEqual(oldEnemy, this.enemy)) {
            GameApp.LOG.info("changed enemy to: " + this.enemy.getFaction());
        }
    }

    @Override
    public void update() {
        GameApp.LOG.info(this.player.getName() + " startTurn()");
        // Opens a new turn. The move counter, the pending siege attack and the spawn limit all
        // start fresh, and the ship lists are reloaded before the enemy is re-evaluated.
        this.turnFinished = false;
        this.turnStarted = true;
        this.movesMade = 0;
        this.refreshUnits();
        this.updateEnemy();
        this.attackPending = false;
        this.pirateSpawned = false;
        GameApp.LOG.info("stance: " + this.stance);
    }

    @Override
    public void onPlayerMet(PlayerState playerState) {

    }

    @Override
    public void onPlayerUpdated(PlayerState playerState, boolean isInDiplomacy) {

    }

    @Override
    public void setDiplomacy(HashMap<Integer, Integer> diplo, AiStrategy.Stance stance) {
        // Every other player's slot must be a key in diplo, because unboxing the null that
        // HashMap.get returns for a missing slot throws NullPointerException.
        for(PlayerState p : this.game.getPlayers()) {
            if(Intrinsics.areEqual(p, this.player)) {
                continue;
            }

            // Scores are replaced outright, not adjusted. The map has the same slot-to-score shape
            // that exportState produces.
            this.diploRelations.put(p, diplo.get(p.getSlot()).intValue());
        }

        this.stance = stance;
    }

    @Override
    public void checkTurnEnd() {
        // The counter rises on every call, whether or not an action succeeds, so the turn always
        // ends by the 21st call.
        ++this.movesMade;
        this.refreshUnits();

        if(this.movesMade > 20) {
            this.finishTurn();
        }
        else {
            boolean noActionsLeft = true;
            // The turn also ends when no ship has actions left, which includes owning no ships at
            // all.
            for (Ship ship : this.units) {
                if (ship.getAmmo() > 0) {
                    noActionsLeft = false;
                    break;
                }
            }

            if (noActionsLeft) {
                this.finishTurn();
                return;
            }

            // Spawning is tried first, and a pending siege attack runs only when no spawn happened
            // on this call. Each step below returns as soon as one action succeeds.
            if (!this.trySpawnPirate() && !this.tryPendingAttack()) {
                // Easy starts a siege on 33% of calls, against AI-owned units only. Medium starts
                // one on 33% of calls, against any unit.
                switch (this.difficulty) {
                    case Easy:
                        if (MathUtils.randomBoolean(0.33F) && this.trySiegeAndDestroy(false, true)) {
                            return;
                        }
                        break;
                    case Medium:
                        if (MathUtils.randomBoolean(0.33F) && this.trySiegeAndDestroy(false, false)) {
                            return;
                        }
                        break;
                    case Hard:
                        // Hard targets human units on 50% of calls. On the remaining calls it
                        // targets any unit with 20% chance, so 10% overall. A failed human-target
                        // attempt does not fall through to the other choice.
                        if (MathUtils.randomBoolean(0.5F) ? this.trySiegeAndDestroy(true, false)
                                : MathUtils.randomBoolean(0.2F) && this.trySiegeAndDestroy(false, false)) {
                            return;
                        }
                        break;
                    default:
                        break;
                }

                // A repair is attempted on only 20% of calls.
                if (MathUtils.randomBoolean(0.2F) && this.tryRepair()) {
                    return;
                }

                // Gathering is attempted on half of the calls; the first ship that moves ends the
                // step.
                if (MathUtils.randomBoolean()) {
                    for (Ship ship : this.units) {
                        if (this.tryGather(ship)) {
                            return;
                        }
                    }
                }

                // This is always the last step, so the method returns either way. Hard first tries
                // attacks with ignoreDiplo set and falls back to tryAttackAny when none
                // succeeds. Easy never attacks at this step. Medium goes straight to
                // tryAttackAny.
                if (this.difficulty == AiDifficulties.Difficulty.Hard && this.tryAttackIgnoringDiplomacy() || this.difficulty == AiDifficulties.Difficulty.Easy || !this.tryAttackAny()) {
                    return;
                }
            }
        }
    }

    @Override
    public void onPlayerLost(PlayerState playerState) {

    }

    @Override
    public boolean isTurnFinished() {
        return this.turnFinished;
    }

    @Override
    public  boolean isTurnStarted() {
        return this.turnStarted;
    }

    @Override
    public  AiData.AiState exportState() {
        HashMap<Integer, Integer> map = new HashMap<>();

        // Relations are re-keyed by slot so that setDiplomacy can read the exported map back.
        for (Map.Entry<PlayerState, Integer> entry : this.diploRelations.entrySet()) {
            map.put(entry.getKey().getSlot(), entry.getValue());
        }
        return new AiData.AiState(map, this.stance);
    }

}
