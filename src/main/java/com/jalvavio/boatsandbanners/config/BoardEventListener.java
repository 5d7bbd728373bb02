package com.jalvavio.boatsandbanners.config;

import kotlin.jvm.internal.Intrinsics;

import com.jalvavio.boatsandbanners.board.objects.TileMap;
import com.jalvavio.boatsandbanners.player.PlayerState;

/**
 * Per-tile event callback; the tile's attributes arrive as separate arguments rather than as one
 * object.
 */
public interface BoardEventListener {
    default void onBoardEvent(PlayerState currentPlayer, TileMap.TileData.Surface type, TileMap.TileData.Climate climate, TileMap.TileData.Resource resource, TileMap.TileData.Terrain terrain, TileMap.TileData.UnitType unit, TileMap.TileData.Building building, Integer stockade, Integer dockLevel, Integer takeoverTurns, PlayerState owner, PlayerState occupant, int tileId, boolean ownShip, boolean noActionsLeft, boolean canRepairAnywhere, boolean hasFlagship, TileMap.TileData.Collectible collectible) {
        DefaultBoardEventListener.onBoardEvent(this, currentPlayer, type, climate, resource, terrain, unit, building, stockade, dockLevel, takeoverTurns, owner, occupant, tileId, ownShip, noActionsLeft, canRepairAnywhere, hasFlagship, collectible);
    }

    // Default no-op implementation that only verifies the non-null arguments.
    final class DefaultBoardEventListener {
        /**
         * Rejects null for the player and the seven tile-descriptor arguments. stockade, dockLevel,
         * takeoverTurns, owner and occupant may be null, and the primitive values are not examined.
         * The first failing check throws, so only the first null in this order is reported.
         */
        public static void onBoardEvent(BoardEventListener boardEventListener, PlayerState currentPlayer, TileMap.TileData.Surface type, TileMap.TileData.Climate climate, TileMap.TileData.Resource resource, TileMap.TileData.Terrain terrain, TileMap.TileData.UnitType unit, TileMap.TileData.Building building, Integer stockade, Integer dockLevel, Integer takeoverTurns, PlayerState owner, PlayerState occupant, int tileId, boolean ownShip, boolean noActionsLeft, boolean canRepairAnywhere, boolean hasFlagship, TileMap.TileData.Collectible collectible) {
            Intrinsics.checkParameterIsNotNull(currentPlayer, "currentPlayer");
            Intrinsics.checkParameterIsNotNull(type, "type");
            Intrinsics.checkParameterIsNotNull(climate, "climate");
            Intrinsics.checkParameterIsNotNull(resource, "resource");
            Intrinsics.checkParameterIsNotNull(terrain, "terrain");
            Intrinsics.checkParameterIsNotNull(unit, "unit");
            Intrinsics.checkParameterIsNotNull(building, "building");
            Intrinsics.checkParameterIsNotNull(collectible, "collectible");
        }
    }
}
