/*
 * Runs one computer player's turns and keeps a numeric relation toward every other player, where a
 * lower value means more hostile. The constructor seeds random relations and picks the least-liked
 * visible player as enemy. update opens a turn: it sets the flags, sets the move counter, reloads
 * units and bases, and reconsiders the enemy. The caller then invokes checkTurnEnd after each move
 * until it calls finishTurn. setDiplomacy and exportState move relations in and out keyed by
 * player slot, so the map, stance, enemy and turn flags are the state all methods share.
 */
package com.jalvavio.boatsandbanners.ai;

import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.boatsandbanners.board.objects.BoardObjects;
import com.jalvavio.boatsandbanners.board.objects.GameSession;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.logging.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DefaultAiStrategy implements AiStrategy {
    private final PlayerState ownPlayer;
    private final GameSession game;
    private final TileMap board;
    private final BoardObjects objectsManager;
    private final AiDifficulties.Difficulty difficulty;

    private AiStrategy.Stance stance;
    /**
     * Holds one entry for every player other than ownPlayer. The enemy lookups throw if the
     * current enemy has no entry here.
     */
    private final HashMap<PlayerState, Integer> diploRelations;

    /**
     * These start empty and are replaced only by refreshUnits, so finishTurn before any update
     * logs zero units and bases.
     */
    private List<Ship> units;
    private List<Building> bases;
    /**
     * Never null after construction, because the constructor throws instead of leaving it unset.
     */
    private PlayerState enemy;
    private boolean turnFinished;
    private boolean turnStarted;
    /**
     * update sets it to 18 and each checkTurnEnd adds one.
     */
    private int moveCount;

    public DefaultAiStrategy(PlayerState player, GameSession bnBGame, TileMap board, BoardObjects gameObjectsManager, AiDifficulties.Difficulty difficulty) {
        Intrinsics.checkParameterIsNotNull(player, "player");
        Intrinsics.checkParameterIsNotNull(bnBGame, "bnBGame");
        Intrinsics.checkParameterIsNotNull(board, "board");
        Intrinsics.checkParameterIsNotNull(gameObjectsManager, "gameObjectsManager");
        Intrinsics.checkParameterIsNotNull(difficulty, "difficulty");
        this.ownPlayer = player;
        this.game = bnBGame;
        this.board = board;
        this.objectsManager = gameObjectsManager;
        this.difficulty = difficulty;
        this.stance = AiStrategy.Stance.EXPLORE_AND_EXPAND;
        this.diploRelations = new HashMap<>();



        this.units = CollectionsKt.emptyList();
        this.bases = CollectionsKt.emptyList();

        List players = this.game.getSortedPlayers();

        Iterator iterator = players.iterator();

        while(iterator.hasNext()) {
            PlayerState p = (PlayerState)iterator.next();
            if (!Intrinsics.areEqual(p, this.ownPlayer)) {
                // MathUtils.random(int, int) includes both bounds, so the roll is one of -2 to 2.
                int diplo = MathUtils.random(-2, 2);
                // Inactive players are shifted by difficulty. On Easy a roll of -1 becomes 9, far
                // from the enemy choice. On Hard it becomes -11, which makes that player the
                // likeliest enemy.
                if (!p.isActive()) {
                    switch(this.difficulty) {
                        case Easy:
                            diplo += 10;
                            break;
                        case Medium:
                            break;
                        case Hard:
                            diplo -= 10;
                            break;
                        default:
                            throw new NoWhenBranchMatchedException();
                    }
                }

                this.diploRelations.put(p, diplo);
            }
        }

        // Sorts ascending by relation; the sort is stable, so equal values keep the map's key
        // order.
        List sortedPlayers = CollectionsKt.sortedWith(this.diploRelations.keySet(), new Comparator<PlayerState>() {
            @Override
            public final int compare(PlayerState first, PlayerState second) {
                return ComparisonsKt.compareValues(DefaultAiStrategy.this.diploRelations.get(first), DefaultAiStrategy.this.diploRelations.get(second));
            }
        });
        Collection visiblePlayers = new ArrayList();


        // Filtering keeps the ascending order, so the first visible player is the one with the
        // lowest relation.
        for(iterator = sortedPlayers.iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            if (((PlayerState)element).isVisible()) {
                visiblePlayers.add(element);
            }
        }

        // Once any player is visible, the enemy starts as the visible one with the lowest relation.
        PlayerState newEnemy = (PlayerState)CollectionsKt.firstOrNull((List)visiblePlayers);
        // Re-sorting the already sorted list yields the same first element. If no other player is
        // visible, construction fails with a null-pointer exception.
        if (newEnemy != null) {
            newEnemy = (PlayerState)CollectionsKt.first(CollectionsKt.sortedWith(visiblePlayers, new Comparator<PlayerState>() {
                @Override
                public final int compare(PlayerState first, PlayerState second) {
                    return ComparisonsKt.compareValues(DefaultAiStrategy.this.diploRelations.get(first), DefaultAiStrategy.this.diploRelations.get(second));
                }
            }));
        } else {
            Intrinsics.throwNpe();
        }

        this.enemy = newEnemy;


    }




    /**
     * Fetches fresh lists from the objects manager so later checks see units and buildings created
     * or lost since the last call.
     */
    private final void refreshUnits() {
        this.units = this.objectsManager.getUnits(this.ownPlayer);
        this.bases = this.objectsManager.getBuildings(this.ownPlayer);
    }


    private final void finishTurn() {
        // Units with ammo are counted only for the log line; they do not affect the turn flags.
        Collection unitsWithPoints = new ArrayList();
        for (Ship unit : this.units) {
            if (unit.getAmmo() > 0) {
                unitsWithPoints.add(unit);
            }
        }
        Log.LOG.info("finished turn " + this.ownPlayer.getName() + " with " + this.moveCount + " moves | " + this.units.size() + " units | " + unitsWithPoints.size() + " units >0 AP " + "| " + this.bases.size() + " bases | " + this.ownPlayer.getWood() + "w " + this.ownPlayer.getCloth() + "c " + this.ownPlayer.getFlags() + 'f');
        this.turnFinished = true;
        this.turnStarted = false;
    }

    /**
     * Switches enemy only when the lowest visible player's relation plus 10 is still below the
     * current enemy's. With the enemy at 5, a candidate at -8 gives 2 < 5 and takes over, while
     * one at -3 gives 7 and does not. This keeps small relation changes from flipping the enemy
     * every turn.
     */
    private final void updateEnemy() {
        PlayerState oldEnemy = this.enemy;
        List sortedPlayers = CollectionsKt.sortedWith(this.diploRelations.keySet(), new Comparator<PlayerState>() {
            @Override
            public final int compare(PlayerState first, PlayerState second) {
                return ComparisonsKt.compareValues(DefaultAiStrategy.this.diploRelations.get(first), DefaultAiStrategy.this.diploRelations.get(second));
            }
        });
        Collection visiblePlayers = new ArrayList();

        Iterator iterator = sortedPlayers.iterator();

        while(iterator.hasNext()) {
            Object element = iterator.next();
            if (((PlayerState)element).isVisible()) {
                visiblePlayers.add(element);
            }
        }

        PlayerState candidate = (PlayerState)CollectionsKt.firstOrNull((List)visiblePlayers);
        if (candidate != null) {
            Integer candidateDiplo = this.diploRelations.get(candidate);
            if (candidateDiplo == null) {
                Intrinsics.throwNpe();
            }

            int newDiplo = candidateDiplo + 10;
            if (this.diploRelations.get(this.enemy) == null) {
                Intrinsics.throwNpe();
            }

            if (Intrinsics.compare(newDiplo, this.diploRelations.get(this.enemy)) < 0) {
                this.enemy = candidate;
            }
        }

        // Equality here uses PlayerState.equals, so the log fires only when the chosen player
        // actually changes.
        if (!Intrinsics.areEqual(oldEnemy, this.enemy)) {
            Log.LOG.info("changed enemy to: " + this.enemy.getFaction());
        }

    }

    @Override
    public void update() {
        Log.LOG.info(this.ownPlayer.getName() + " startTurn()");
        this.turnFinished = false;
        this.turnStarted = true;
        // Combined with the "more than 20" test in checkTurnEnd, three calls end the turn by
        // count: 19, 20, then 21.
        this.moveCount = 18;
        this.refreshUnits();
        this.updateEnemy();

        Log.LOG.info("stance: " + this.stance);


    }


    /**
     * Player events are accepted but ignored; relations change only through setDiplomacy.
     */
    @Override
    public void onPlayerMet(PlayerState player) {
    }

    @Override
    public void onPlayerUpdated(PlayerState player, boolean setDiplo) {
    }


    /**
     * Replaces each other player's relation with the value stored under its slot. A slot missing
     * from diplo throws a null-pointer exception after earlier players were already updated. Keys
     * in diplo that match no player are ignored.
     */
    @Override
    public void setDiplomacy(HashMap<Integer, Integer> diplo, AiStrategy.Stance stance) {
        Intrinsics.checkParameterIsNotNull(diplo, "diplo");
        Intrinsics.checkParameterIsNotNull(stance, "stance");

        Iterator iterator = this.game.getSortedPlayers().iterator();
        while(iterator.hasNext()) {
            PlayerState p = (PlayerState)iterator.next();
            if (!Intrinsics.areEqual(p, this.ownPlayer)) {
                Map relations = this.diploRelations;

                Integer diploRel = diplo.get(p.getSlot());
                if (diploRel == null) {
                    Intrinsics.throwNpe();
                }
                relations.put(p, diploRel);
            }
        }

        this.stance = stance;

    }

    // Ends the turn after more than 20 moves or once no unit has points left.
    @Override
    public void checkTurnEnd() {

        // Incrementing before the checks makes this call count as a move. Refreshing picks up
        // units that died or appeared during it.
        ++this.moveCount;
        this.refreshUnits();

        boolean turnEnd = this.moveCount > 20;

        if (!turnEnd) {
            Ship ship;
            Iterator<Ship> iterator = this.units.iterator();
            // noAttack never changes, so running out of ships always ends the turn, and an empty
            // unit list ends it at once. Finding any ship with ammo above zero leaves the loop
            // with turnEnd still false.
            boolean noAttack = true;


            do {
                if (!iterator.hasNext()) {
                    turnEnd = noAttack;
                    break;
                }

                ship = iterator.next();
            } while(!(ship.getAmmo() > 0));
        }

        if (turnEnd) {
            this.finishTurn();
        }

    }

    @Override
    public void onPlayerLost(PlayerState player) {
    }


    @Override
    public boolean isTurnFinished() {
        return this.turnFinished;
    }

    @Override
    public boolean isTurnStarted() {
        return this.turnStarted;
    }

    @Override
    public AiData.AiState exportState() {
        // Turns PlayerState keys back into slot numbers, matching the slot-keyed map that
        // setDiplomacy reads. The put runs in the loop's update clause after each entry is
        // fetched.
        HashMap relations = new HashMap();

        Map.Entry entry;

        for(Iterator iterator = this.diploRelations.entrySet().iterator(); iterator.hasNext(); relations.put(((PlayerState)entry.getKey()).getSlot(), entry.getValue())) {
            entry = (Map.Entry)iterator.next();
        }

        return new AiData.AiState(relations, this.stance);
    }
}
