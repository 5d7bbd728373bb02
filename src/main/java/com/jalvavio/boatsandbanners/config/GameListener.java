/*
 * Defines the callbacks through which game logic reports changes to listeners, covering the board,
 * buildings, units, players, turns, scores and visibility. Each default method passes `this` and
 * its arguments, unchanged, to the same-named static in DefaultImpls. Those statics reject null
 * arguments in declaration order and then return, so a call with several nulls reports only the
 * first. Nothing here keeps state or requires calls in a set order. An override skips these checks
 * unless it calls the static itself.
 */
package com.jalvavio.boatsandbanners.config;

import kotlin.jvm.internal.Intrinsics;

import com.jalvavio.boatsandbanners.board.objects.Balance;
import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.entities.Entity;
import com.jalvavio.boatsandbanners.entities.Garrison;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.player.VisibilityCache;

import java.util.HashMap;
import java.util.List;

/**
 * Receives game events, plus per-tile board events inherited from BoardEventListener. Each method
 * has a static counterpart in DefaultImpls that an implementation can call to get a no-op
 * that only checks its non-null arguments; the interface's default methods call them, so an
 * implementation overrides only the events it handles.
 */
public interface GameListener extends BoardEventListener {
    /**
     * The board is the only argument, so the default's single null check is its whole effect; an
     * override that ignores the board still receives a non-null one only if the caller guarantees
     * it.
     */
    default void onBoardChanged(TileMap board) {
        DefaultImpls.onBoardChanged(this, board);
    }

    default void onBuildingPlaced(PlayerState currentPlayer, TileMap board, Building buildingObject) {
        DefaultImpls.onBuildingPlaced(this, currentPlayer, board, buildingObject);
    }

    /**
     * level and unit go to the static untouched; neither is examined there, so any int level and a
     * null ship both pass the default.
     */
    default void onBuildingChanged(PlayerState currentPlayer, TileMap board, Building buildingObject, int level, Ship unit) {
        DefaultImpls.onBuildingChanged(this, currentPlayer, board, buildingObject, level, unit);
    }

    default void onBuildingUnitSpawned(PlayerState currentPlayer, TileMap board, Building buildingObject, Ship unit) {
        DefaultImpls.onBuildingUnitSpawned(this, currentPlayer, board, buildingObject, unit);
    }

    default void onCargoPlaced(Garrison collectible, TileMap board) {
        DefaultImpls.onCargoPlaced(this, collectible, board);
    }

    default void onFactionsChanged(List<? extends PlayerState.Faction> players) {
        DefaultImpls.onFactionsChanged(this, players);
    }

    default void onPerspectiveChanged(VisibilityCache perspective, TileMap board) {
        DefaultImpls.onPerspectiveChanged(this, perspective, board);
    }

    default void onPlayerChanged(PlayerState currentPlayer) {
        DefaultImpls.onPlayerChanged(this, currentPlayer);
    }

    default void onPlayerDefeated(PlayerState currentPlayer) {
        DefaultImpls.onPlayerDefeated(this, currentPlayer);
    }

    /**
     * focusTile is a boxed Integer rather than an int so that a call with no tile to focus can
     * pass null, which the default accepts.
     */
    default void onTurnStarted(TileMap board, PlayerState player, Integer focusTile) {
        DefaultImpls.onTurnStarted(this, board, player, focusTile);
    }

    default void onResourcesChanged(PlayerState player, List<Building> resBuildings, TileMap board) {
        DefaultImpls.onResourcesChanged(this, player, resBuildings, board);
    }

    default void onScoreChanged(PlayerState player, Balance.Action score) {
        DefaultImpls.onScoreChanged(this, player, score);
    }

    /**
     * missed does not change what the default checks: a missed attack still needs both a non-null
     * ship and a non-null building target.
     */
    default void onUnitAttack(Ship unit, Building target, boolean missed) {
        DefaultImpls.onUnitAttack(this, unit, target, missed);
    }

    /**
     * melee and missed are independent flags that the default never reads, so all four
     * combinations behave the same and only the two ships are checked.
     */
    default void onUnitClash(Ship unit, Ship target, boolean melee, boolean missed) {
        DefaultImpls.onUnitClash(this, unit, target, melee, missed);
    }

    /**
     * Of the twelve arguments, only unit, the three Stat objects and the perks list are
     * null-checked. The ints hull, actions, level, tileId, xp and nextLevelXp get no range check,
     * so a call with xp 50 and nextLevelXp 40 still passes.
     */
    default void onUnitStats(TileMap.TileData.UnitType unit, int hull, Entity.Stat maxHP, int actions, Entity.Stat maxAP, Entity.Stat melee, boolean leveledUp, int level, List<? extends Balance.Upgrade> perks, int tileId, int xp, int nextLevelXp) {
        DefaultImpls.onUnitStats(this, unit, hull, maxHP, actions, maxAP, melee, leveledUp, level, perks, tileId, xp, nextLevelXp);
    }

    default void onUnitActed(Ship gameUnitObject) {
        DefaultImpls.onUnitActed(this, gameUnitObject);
    }

    default void onUnitPathChosen(PlayerState currentPlayer, TileMap board, Ship unitObject, List<Integer> path) {
        DefaultImpls.onUnitPathChosen(this, currentPlayer, board, unitObject, path);
    }

    default void onUnitPlaced(PlayerState currentPlayer, TileMap board, Ship unitObject) {
        DefaultImpls.onUnitPlaced(this, currentPlayer, board, unitObject);
    }

    default void onUnitSelected(Ship gameUnitObject) {
        DefaultImpls.onUnitSelected(this, gameUnitObject);
    }

    /**
     * Unlike focusTile in onTurnStarted, the selected ship here must be non-null. Both maps must
     * exist, but their entries are not inspected.
     */
    default void onUnitsChanged(Ship selectedUnitObj, TileMap board, HashMap<Integer, Ship> units, HashMap<Integer, Building> buildings) {
        DefaultImpls.onUnitsChanged(this, selectedUnitObj, board, units, buildings);
    }

    default void onShipsAfloat(List<Ship> list) {
        DefaultImpls.onShipsAfloat(this, list);
    }

    /**
     * The open flag is forwarded but not read by the default; only board and player must be
     * non-null, whichever value open has.
     */
    default void onVisibilityChanged(boolean open, TileMap board, PlayerState player) {
        DefaultImpls.onVisibilityChanged(this, open, board, player);
    }

    default void onBoardRefresh(int tileId, TileMap board) {
        DefaultImpls.onBoardRefresh(this, tileId, board);
    }

    default void onGameEnded(TileMap board) {
        DefaultImpls.onGameEnded(this, board);
    }

    /**
     * Carries no arguments, so the event itself says nothing about which unit rose; onUnitStats
     * has its own leveledUp flag and level for that detail.
     */
    default void onUnitLeveledUp() {
        DefaultImpls.onUnitLeveledUp(this);
    }

    // Default no-op implementations that only verify the non-null arguments.
    final class DefaultImpls {
        /**
         * Empty because there is no argument to check besides the listener, so the default cannot
         * fail.
         */
        public static void onUnitLeveledUp(GameListener gameListener) {
        }

        /**
         * Only the board is checked; the tile id is not examined.
         */
        public static void onBoardRefresh(GameListener gameListener, int tileId, TileMap board) {
            Intrinsics.checkParameterIsNotNull(board, "board");
        }

        /**
         * collectible is checked before board, so when both are null the collectible is the one
         * reported.
         */
        public static void onCargoPlaced(GameListener gameListener, Garrison collectible, TileMap board) {
            Intrinsics.checkParameterIsNotNull(collectible, "collectible");
            Intrinsics.checkParameterIsNotNull(board, "board");
        }

        public static void onUnitSelected(GameListener gameListener, Ship gameUnitObject) {
            Intrinsics.checkParameterIsNotNull(gameUnitObject, "gameUnitObject");
        }

        /**
         * The target here is a Building, while onUnitClash takes a Ship target; missed is never
         * read, and the ship is checked before the building.
         */
        public static void onUnitAttack(GameListener gameListener, Ship unit, Building target, boolean missed) {
            Intrinsics.checkParameterIsNotNull(unit, "unit");
            Intrinsics.checkParameterIsNotNull(target, "target");
        }

        public static void onUnitClash(GameListener gameListener, Ship unit, Ship target, boolean melee, boolean missed) {
            Intrinsics.checkParameterIsNotNull(unit, "unit");
            Intrinsics.checkParameterIsNotNull(target, "target");
        }

        /**
         * Checked in the order ship, board, units, buildings. Empty maps pass, and so do null
         * values or keys inside them, because the contents are not examined.
         */
        public static void onUnitsChanged(GameListener gameListener, Ship selectedUnitObj, TileMap board, HashMap<Integer, Ship> units, HashMap<Integer, Building> buildings) {
            Intrinsics.checkParameterIsNotNull(selectedUnitObj, "selectedUnitObj");
            Intrinsics.checkParameterIsNotNull(board, "board");
            Intrinsics.checkParameterIsNotNull(units, "units");
            Intrinsics.checkParameterIsNotNull(buildings, "buildings");
        }

        public static void onUnitStats(GameListener gameListener, TileMap.TileData.UnitType unit, int hull, Entity.Stat maxHP, int actions, Entity.Stat maxAP, Entity.Stat melee, boolean leveledUp, int level, List<? extends Balance.Upgrade> perks, int tileId, int xp, int nextLevelXp) {
            Intrinsics.checkParameterIsNotNull(unit, "unit");
            Intrinsics.checkParameterIsNotNull(maxHP, "maxHP");
            Intrinsics.checkParameterIsNotNull(maxAP, "maxAP");
            Intrinsics.checkParameterIsNotNull(melee, "melee");
            // perks is checked last. An empty list passes, and its elements are not looked at, so
            // a list holding null upgrades also passes.
            Intrinsics.checkParameterIsNotNull(perks, "perks");
        }

        public static void onPerspectiveChanged(GameListener gameListener, VisibilityCache perspective, TileMap board) {
            Intrinsics.checkParameterIsNotNull(perspective, "perspective");
            Intrinsics.checkParameterIsNotNull(board, "board");
        }

        public static void onPlayerChanged(GameListener gameListener, PlayerState currentPlayer) {
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
        }

        /**
         * Checks the non-null subset of tile fields, then delegates to the board-event default,
         * which repeats the same checks. stockade, dockLevel, takeoverTurns, owner and occupant may
         * be null.
         */
        public static void onTileTriggered(GameListener gameListener, PlayerState currentPlayer, TileMap.TileData.Surface type, TileMap.TileData.Climate climate, TileMap.TileData.Resource resource, TileMap.TileData.Terrain terrain, TileMap.TileData.UnitType unit, TileMap.TileData.Building building, Integer stockade, Integer dockLevel, Integer takeoverTurns, PlayerState owner, PlayerState occupant, int tileId, boolean ownShip, boolean noActionsLeft, boolean canRepairAnywhere, boolean hasFlagship, TileMap.TileData.Collectible collectible) {
            // These eight checks run in the same order as in
            // DefaultBoardEventListener.onBoardEvent, so control reaches the delegated call only
            // after all of them pass, and that call then cannot fail on any of them.
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
            Intrinsics.checkParameterIsNotNull(type, "type");
            Intrinsics.checkParameterIsNotNull(climate, "climate");
            Intrinsics.checkParameterIsNotNull(resource, "resource");
            Intrinsics.checkParameterIsNotNull(terrain, "terrain");
            Intrinsics.checkParameterIsNotNull(unit, "unit");
            Intrinsics.checkParameterIsNotNull(building, "building");
            Intrinsics.checkParameterIsNotNull(collectible, "collectible");
            // gameListener can stand in as the BoardEventListener argument because GameListener
            // extends that interface; the nullable Integers and owners are forwarded as they came.
            BoardEventListener.DefaultBoardEventListener.onBoardEvent(gameListener, currentPlayer, type, climate, resource, terrain, unit, building, stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip, noActionsLeft, canRepairAnywhere, hasFlagship, collectible);
        }

        public static void onBuildingPlaced(GameListener gameListener, PlayerState currentPlayer, TileMap board, Building buildingObject) {
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
            Intrinsics.checkParameterIsNotNull(board, "board");
            Intrinsics.checkParameterIsNotNull(buildingObject, "buildingObject");
        }

        /**
         * The produced unit is not checked, so a null unit passes; the level is unused.
         */
        public static void onBuildingChanged(GameListener gameListener, PlayerState currentPlayer, TileMap board, Building buildingObject, int level, Ship unit) {
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
            Intrinsics.checkParameterIsNotNull(board, "board");
            Intrinsics.checkParameterIsNotNull(buildingObject, "buildingObject");
        }

        /**
         * Here the spawned unit must be non-null, unlike in onBuildingChanged.
         */
        public static void onBuildingUnitSpawned(GameListener gameListener, PlayerState currentPlayer, TileMap board, Building buildingObject, Ship unit) {
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
            Intrinsics.checkParameterIsNotNull(board, "board");
            Intrinsics.checkParameterIsNotNull(buildingObject, "buildingObject");
            // The spawned ship is checked last, so a null player, board or building is reported
            // before a null ship.
            Intrinsics.checkParameterIsNotNull(unit, "unit");
        }

        public static void onUnitPlaced(GameListener gameListener, PlayerState currentPlayer, TileMap board, Ship unitObject) {
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
            Intrinsics.checkParameterIsNotNull(board, "board");
            Intrinsics.checkParameterIsNotNull(unitObject, "unitObject");
        }

        /**
         * An empty path passes; the default checks only that the list exists, not its length or
         * the tile ids it holds.
         */
        public static void onUnitPathChosen(GameListener gameListener, PlayerState currentPlayer, TileMap board, Ship unitObject, List<Integer> path) {
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
            Intrinsics.checkParameterIsNotNull(board, "board");
            Intrinsics.checkParameterIsNotNull(unitObject, "unitObject");
            Intrinsics.checkParameterIsNotNull(path, "path");
        }

        /**
         * Both the player and the scoring action must be non-null; the player is checked first.
         */
        public static void onScoreChanged(GameListener gameListener, PlayerState player, Balance.Action score) {
            Intrinsics.checkParameterIsNotNull(player, "player");
            Intrinsics.checkParameterIsNotNull(score, "score");
        }

        /**
         * resBuildings may be empty, and its elements are not examined. Only the list, the player
         * and the board must be non-null.
         */
        public static void onResourcesChanged(GameListener gameListener, PlayerState player, List<Building> resBuildings, TileMap board) {
            Intrinsics.checkParameterIsNotNull(player, "player");
            Intrinsics.checkParameterIsNotNull(resBuildings, "resBuildings");
            Intrinsics.checkParameterIsNotNull(board, "board");
        }

        public static void onBoardChanged(GameListener gameListener, TileMap board) {
            Intrinsics.checkParameterIsNotNull(board, "board");
        }

        /**
         * focusTile may be null; only board and player are checked.
         */
        public static void onTurnStarted(GameListener gameListener, TileMap board, PlayerState player, Integer focusTile) {
            Intrinsics.checkParameterIsNotNull(board, "board");
            Intrinsics.checkParameterIsNotNull(player, "player");
        }

        /**
         * The faction list may be empty; only a null list is rejected, and its elements are not
         * inspected.
         */
        public static void onFactionsChanged(GameListener gameListener, List<? extends PlayerState.Faction> players) {
            Intrinsics.checkParameterIsNotNull(players, "players");
        }

        /**
         * open is the one argument left unchecked; board is checked before player.
         */
        public static void onVisibilityChanged(GameListener gameListener, boolean open, TileMap board, PlayerState player) {
            Intrinsics.checkParameterIsNotNull(board, "board");
            Intrinsics.checkParameterIsNotNull(player, "player");
        }

        public static void onUnitActed(GameListener gameListener, Ship gameUnitObject) {
            Intrinsics.checkParameterIsNotNull(gameUnitObject, "gameUnitObject");
        }

        /**
         * Only the player reference is checked; nothing here records the defeat or changes state.
         */
        public static void onPlayerDefeated(GameListener gameListener, PlayerState currentPlayer) {
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
        }

        public static void onGameEnded(GameListener gameListener, TileMap board) {
            Intrinsics.checkParameterIsNotNull(board, "board");
        }

        /**
         * The ship list may be empty, and its elements are not inspected, so a list with null
         * ships still passes.
         */
        public static void onShipsAfloat(GameListener gameListener, List<Ship> list) {
            Intrinsics.checkParameterIsNotNull(list, "list");
        }
    }
}
