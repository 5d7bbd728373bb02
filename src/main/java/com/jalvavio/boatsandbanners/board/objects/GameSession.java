package com.jalvavio.boatsandbanners.board.objects;

import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.boatsandbanners.ai.AiData;
import com.jalvavio.boatsandbanners.ai.AiPlayer;
import com.jalvavio.boatsandbanners.ai.AiStrategy;
import com.jalvavio.boatsandbanners.ai.DefaultAiStrategy;
import com.jalvavio.boatsandbanners.config.GameListener;
import com.jalvavio.boatsandbanners.config.PlayerSetup;
import com.jalvavio.boatsandbanners.entities.Garrison;
import com.jalvavio.boatsandbanners.entities.units.Ship;
import com.jalvavio.boatsandbanners.game.logic.objects.buildings.Building;
import com.jalvavio.boatsandbanners.player.PlayerState;
import com.jalvavio.boatsandbanners.player.VisibilityCache;
import com.jalvavio.core.screens.Game;
import com.jalvavio.hex.HexTile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

/**
 * The rules of one game: the board, the players in turn order (slot = index; slot 0 is the human,
 * then the AI captains, then GAIA who owns the natives), whose turn it is, and every action a
 * captain can take. Actions answer "success" or the reason they were refused. Events go to the
 * listener; the frame loop's update() plays the AI turns one action at a time.
 * onTurnStarted carries the tile to focus; onUnitLeveledUp (the level-up sound) and onUnitSelected
 * (its flash) both tell that a ship went up a level; onUnitClash carries (melee, missed) and
 * onUnitAttack (missed).
 */
public final class GameSession extends Game {
    public static final String SUCCESS = "success";
    private static final int MAX_TURNS = 30;
    /** Frames between two AI actions, so the board can animate each one. */
    private static final int AI_STEP_FRAMES = 20;
    private static final int CARGO_COUNT = 12;
    private static final int CREW_HULL = 1;
    private static final int CREW_ATTACK = 2;
    private static final TileMap.TileData.Building[] NATIVES = {TileMap.TileData.Building.NATIVE_TEMPLE, TileMap.TileData.Building.NATIVE_CAMP, TileMap.TileData.Building.NATIVE_CAMP_2, TileMap.TileData.Building.NATIVE_CAMP, TileMap.TileData.Building.NATIVE_CAMP_2};

    /**
     * Everything SaveManager writes: the map and what stands on it (both keyed by tile id), the
     * players with their fog, the AI states by slot, and the turn.
     */
    public static final class GameState {
        final TileMap.MapData map;
        final BoardObjects.BoardSnapshot objects;
        final ArrayList<PlayerState> players;
        final HashMap<Integer, AiData.AiState> ais;
        final HashMap<Integer, Integer> unitAmmoMap;
        final HashMap<Integer, Integer> unitCrewMap;
        final PlayerSetup setup;
        final int turn;
        final int current;
        final boolean turnPending;

        public GameState(TileMap.MapData map, BoardObjects.BoardSnapshot objects, ArrayList<PlayerState> players, HashMap<Integer, AiData.AiState> ais, HashMap<Integer, Integer> unitAmmoMap, HashMap<Integer, Integer> unitCrewMap, PlayerSetup setup, int turn, int current, boolean turnPending) {
            this.map = map;
            this.objects = objects;
            this.players = players;
            this.ais = ais;
            this.unitAmmoMap = unitAmmoMap;
            this.unitCrewMap = unitCrewMap;
            this.setup = setup;
            this.turn = turn;
            this.current = current;
            this.turnPending = turnPending;
        }

        // For Kryo.
        public GameState() {
            this(new TileMap.MapData(), new BoardObjects.BoardSnapshot(), new ArrayList<PlayerState>(), new HashMap<Integer, AiData.AiState>(), new HashMap<Integer, Integer>(), new HashMap<Integer, Integer>(), new PlayerSetup(), 1, 0, true);
        }
    }

    private final PlayerSetup setup;
    private final GameListener listener;
    private final TileMap board;
    private final BoardObjects objects = new BoardObjects();
    private final ArrayList<PlayerState> players;
    private final HashMap<Integer, AiStrategy> ais = new HashMap<>();
    /** The launch bonuses of Extra Crew and Warrior Training, by ship id. */
    private final HashMap<Integer, Integer> crews = new HashMap<>();
    private int turn;
    private int current;
    private boolean turnPending;
    private boolean gameOver;
    private boolean quit;
    private int aiFrames;

    /**
     * A null state starts a new game for the setup; otherwise the saved game is rebuilt.
     */
    public GameSession(PlayerSetup setup, GameState state, GameListener listener) {
        this.listener = listener;
        if (state == null) {
            this.setup = setup;
            this.board = new TileMap(null);
            this.objects.initialize(board);
            this.players = new ArrayList<>();
            this.turn = 1;
            this.current = 0;
            this.turnPending = true;
            createPlayers();
            populate();
            for (PlayerState p : players) {
                p.getInventory().reset(board, true);
            }
            createAis();
        } else {
            this.setup = state.setup;
            this.board = new TileMap(state.map);
            this.objects.initialize(board);
            this.players = state.players;
            this.turn = state.turn;
            this.current = state.current;
            this.turnPending = state.turnPending;
            for (PlayerState p : players) {
                p.getInventory().restore(board, true);
            }
            restoreObjects(state);
            createAis();
            for (Map.Entry<Integer, AiData.AiState> entry : state.ais.entrySet()) {
                ais.get(entry.getKey()).setDiplomacy(entry.getValue().getRelations(), entry.getValue().getStance());
            }
        }
        refreshVision();
        rank();
    }

    public GameSession(GameState state, GameListener listener) {
        this(state.setup, state, listener);
    }

    /*MARK: Setup*/

    private void createPlayers() {
        players.add(new PlayerState(0, setup.getFaction(), 0, false, setup.getEnabled()));
        PlayerState.Faction[] captains = {PlayerState.Faction.BLUE, PlayerState.Faction.RED, PlayerState.Faction.GREEN, PlayerState.Faction.YELLOW};
        for (PlayerState.Faction faction : captains) {
            if (faction != setup.getFaction() && players.size() < 4) {
                players.add(new PlayerState(players.size(), faction, 0, true, setup.getEnabled()));
            }
        }
        players.add(new PlayerState(players.size(), PlayerState.Faction.GAIA, 0, true, false));
    }

    // The AI captains get AiPlayer; GAIA, who only holds the natives, the passive DefaultAiStrategy.
    private void createAis() {
        for (PlayerState p : players) {
            if (p.isNeutral()) {
                ais.put(p.getSlot(), new DefaultAiStrategy(p, this, board, objects, setup.getDifficulty()));
            } else if (p.isActive()) {
                ais.put(p.getSlot(), new AiPlayer(p, this, board, objects, setup.getDifficulty()));
            }
        }
    }

    /**
     * Each captain starts near a corner with a flagship and a scout (two scouts with the
     * EXTRA_SCOUTSHIP bonus); natives go on free coastal land away from the starts, and cargo
     * floats on free water.
     */
    private void populate() {
        HexTile[] corners = {board.getGrid().getLeftCorner(), board.getGrid().getRightCorner(), board.getGrid().getTopCorner(), board.getGrid().getBottomCorner()};
        List<HexTile> starts = new ArrayList<>();
        for (PlayerState p : players) {
            if (p.isNeutral()) {
                continue;
            }
            HexTile start = nearestFreeWater(corners[p.getSlot()]);
            starts.add(start);
            launch(TileMap.TileData.UnitType.FLAGSHIP, p, start, 0);
            int scouts = bonusOn(p, PlayerState.FactionBonus.EXTRA_SCOUTSHIP) ? 2 : 1;
            for (int i = 0; i < scouts; i++) {
                launch(TileMap.TileData.UnitType.SCOUTSHIP, p, nearestFreeWater(start), 0);
            }
        }

        PlayerState gaia = players.get(players.size() - 1);
        List<HexTile> sites = new ArrayList<>();
        for (HexTile tile : board.getTilesBySurface(TileMap.TileData.Surface.LAND)) {
            if (board.getResource(tile) == TileMap.TileData.Resource.NONE && board.getTerrain(tile) == TileMap.TileData.Terrain.NONE
                    && hasNeighbour(tile, TileMap.TileData.Surface.WATER) && farFrom(tile, starts, 4) && !nextToResource(tile)) {
                sites.add(tile);
            }
        }
        for (TileMap.TileData.Building type : NATIVES) {
            if (sites.isEmpty()) {
                break;
            }
            HexTile site = sites.get(MathUtils.random(sites.size() - 1));
            Building natives = new Building(type, gaia, site, 0);
            objects.setBuilding(site, natives);
            board.setBuilding(site, type);
            board.setOwner(site, gaia);
            objects.assignTilesToColony(site.getTileId(), new Integer[]{site.getTileId()});
            List<HexTile> left = new ArrayList<>();
            for (HexTile tile : sites) {
                if (tile.distanceTo(site) > 3) {
                    left.add(tile);
                }
            }
            sites = left;
        }

        List<HexTile> water = new ArrayList<>();
        for (HexTile tile : board.getTilesBySurface(TileMap.TileData.Surface.WATER)) {
            if (board.getUnit(tile) == TileMap.TileData.UnitType.NONE && farFrom(tile, starts, 3)) {
                water.add(tile);
            }
        }
        for (int i = 0; i < CARGO_COUNT && !water.isEmpty(); i++) {
            HexTile tile = water.remove(MathUtils.random(water.size() - 1));
            int roll = MathUtils.random(4);
            TileMap.TileData.Collectible type = roll < 2 ? TileMap.TileData.Collectible.FLOTSAM_WOOD : roll < 4 ? TileMap.TileData.Collectible.FLOTSAM_CLOTH : TileMap.TileData.Collectible.FLOTSAM_FLAG;
            objects.setCollectable(tile, new Garrison(type, type == TileMap.TileData.Collectible.FLOTSAM_FLAG ? 1 : MathUtils.random(2, 4), tile));
            board.setCollectible(tile, type);
        }
    }

    private HexTile nearestFreeWater(HexTile from) {
        HexTile best = null;
        for (HexTile tile : board.getTilesBySurface(TileMap.TileData.Surface.WATER)) {
            if (board.getUnit(tile) == TileMap.TileData.UnitType.NONE && (best == null || tile.distanceTo(from) < best.distanceTo(from)
                    || (tile.distanceTo(from) == best.distanceTo(from) && tile.getTileId() < best.getTileId()))) {
                best = tile;
            }
        }
        return best;
    }

    private boolean hasNeighbour(HexTile tile, TileMap.TileData.Surface surface) {
        for (HexTile neighbour : tile.getValidNeighbors()) {
            if (board.getSurface(neighbour) == surface) {
                return true;
            }
        }
        return false;
    }

    private boolean nextToResource(HexTile tile) {
        for (HexTile neighbour : tile.getValidNeighbors()) {
            if (board.getResource(neighbour) != TileMap.TileData.Resource.NONE || board.getBuilding(neighbour) != TileMap.TileData.Building.NONE) {
                return true;
            }
        }
        return false;
    }

    private static boolean farFrom(HexTile tile, List<HexTile> others, int distance) {
        for (HexTile other : others) {
            if (tile.distanceTo(other) < distance) {
                return false;
            }
        }
        return true;
    }

    private void restoreObjects(GameState state) {
        BoardObjects.BoardSnapshot snapshot = state.objects;
        objects.setColonyDocks(snapshot.getIdSequence(), snapshot.getColoniesDocksMap());
        objects.setColoniesTiles(snapshot.getColoniesTilesMap());
        for (int id = 0; id < board.getGrid().getTileCount(); id++) {
            HexTile tile = board.getGrid().getTile(id);
            if (board.getUnit(tile) != TileMap.TileData.UnitType.NONE) {
                Integer crew = state.unitCrewMap.get(id);
                Ship ship = launch(board.getUnit(tile), playerOf(snapshot.getUnitOwnerMap().get(id)), tile, crew != null ? crew : 0);
                List<Balance.Upgrade> perks = snapshot.getUnitPerksMap().get(id);
                if (perks != null) {
                    for (Balance.Upgrade perk : perks) {
                        ship.addPerk(perk);
                    }
                }
                ship.setHull(snapshot.getUnitHpMap().get(id));
                ship.setXp(snapshot.getUnitXpMap().get(id));
                ship.setPerkPoints(snapshot.getUnitEntitledPerksMap().get(id));
                ship.setAmmo(state.unitAmmoMap.get(id));
            }
            if (board.getBuilding(tile) != TileMap.TileData.Building.NONE) {
                PlayerState owner = playerOf(snapshot.getBuildingOwnerMap().get(id));
                Building building = new Building(board.getBuilding(tile), owner, tile, capacityOf(board.getBuilding(tile), owner));
                building.setLevel(snapshot.getBuildingOrientationsMap().get(id));
                building.setSupplies(snapshot.getBuildingDevelopmentMap().get(id));
                building.setReserve(snapshot.getAnarchyMap().get(id));
                objects.setBuilding(tile, building);
            }
            if (board.getCollectible(tile) != TileMap.TileData.Collectible.NONE) {
                objects.setCollectable(tile, new Garrison(board.getCollectible(tile), snapshot.getCollectibleAmountMap().get(id), tile));
            }
        }
    }

    // Colonies claim their neighbours, outposts one ring more with TECH_8, natives only their tile.
    private static int capacityOf(TileMap.TileData.Building type, PlayerState owner) {
        switch (type) {
            case BASE:
                return 1;
            case TOWER:
                return owner != null && owner.hasTech(Balance.Tech.TECH_8) ? 2 : 1;
            default:
                return 0;
        }
    }

    /*MARK: Queries*/

    public ArrayList<PlayerState> getPlayers() {
        return players;
    }

    /**
     * All players in ranking order, the leader first.
     */
    public ArrayList<PlayerState> players() {
        return new ArrayList<>(CollectionsKt.sortedWith(players, new RankComparator<PlayerState>()));
    }

    public List<PlayerState> getSortedPlayers() {
        return players();
    }

    public int getTurn() {
        return turn;
    }

    public int turn() {
        return turn;
    }

    public int maxTurns() {
        return MAX_TURNS;
    }

    public boolean hasHumanPlayer() {
        for (PlayerState p : players) {
            if (!p.isActive() && p.isVisible()) {
                return true;
            }
        }
        return false;
    }

    // The player whose eyes the board is shown through: the human while alive.
    private PlayerState viewer() {
        for (PlayerState p : players) {
            if (!p.isActive() && p.isVisible()) {
                return p;
            }
        }
        return players.get(current);
    }

    private PlayerState playerOf(Integer slot) {
        return slot != null && slot >= 0 && slot < players.size() ? players.get(slot) : null;
    }

    private HexTile tile(Integer id) {
        return id != null ? board.getGrid().getTile(id) : null;
    }

    private Ship unitAt(int tileId) {
        HexTile tile = tile(tileId);
        return tile != null ? objects.getUnit(tile) : null;
    }

    private Building buildingAt(int tileId) {
        HexTile tile = tile(tileId);
        return tile != null ? objects.getBuilding(tile) : null;
    }

    private boolean bonusOn(PlayerState player, PlayerState.FactionBonus bonus) {
        return setup.getEnabled() && player != null && player.getFaction().getBonus() == bonus;
    }

    private boolean hasFlagship(PlayerState player) {
        for (Ship ship : objects.getUnits(player)) {
            if (ship.getType() == TileMap.TileData.UnitType.FLAGSHIP) {
                return true;
            }
        }
        return false;
    }

    private List<PlayerState.Faction> aliveFactions() {
        List<PlayerState.Faction> factions = new ArrayList<>();
        for (PlayerState p : players) {
            if (p.isVisible() && !p.isNeutral()) {
                factions.add(p.getFaction());
            }
        }
        return factions;
    }

    /*MARK: Turns*/

    /**
     * Pushes the whole state to the listener: the viewer's fog first, then the captains, every
     * ship, building and cargo, and the board. Returns the same state a save would hold.
     */
    public GameState exportState() {
        listener.onPerspectiveChanged(viewer().getInventory(), board);
        listener.onFactionsChanged(aliveFactions());
        for (PlayerState p : players) {
            for (Ship ship : objects.getUnits(p)) {
                listener.onUnitPlaced(p, board, ship);
            }
            for (Building building : objects.getBuildings(p)) {
                listener.onBuildingPlaced(p, board, building);
            }
        }
        for (int id = 0; id < board.getGrid().getTileCount(); id++) {
            Garrison cargo = objects.getCollectable(board.getGrid().getTile(id));
            if (cargo != null) {
                listener.onCargoPlaced(cargo, board);
            }
        }
        listener.onBoardChanged(board);
        return createSaveState();
    }

    /**
     * Starts the current player's turn once the screen exists; a loaded game resumes the turn
     * it was saved in without paying its income again.
     */
    public void resumeTurn() {
        boolean fresh = turnPending;
        turnPending = false;
        startTurn(players.get(current), fresh);
    }

    private void startTurn(PlayerState player, boolean fresh) {
        if (fresh) {
            objects.removePlayerObjects(player);
            completeTakeOvers(player);
            objects.applyBaseProduction(player, board);
            listener.onResourcesChanged(player, objects.getAvailableBaseBuildings(player), board);
            if (!player.isNeutral()) {
                player.addTechPoints();
            }
        }
        refreshVision();
        // The ships afloat, sent when a turn starts rather than at a sinking, so the sunk ship's
        // view plays its hit and sinking before the board drops it.
        List<Ship> afloat = new ArrayList<>();
        for (PlayerState p : players) {
            afloat.addAll(objects.getUnits(p));
        }
        listener.onShipsAfloat(afloat);
        listener.onBoardChanged(board);
        listener.onTurnStarted(board, player, objects.getPlayerCapitalTile(player));
        listener.onPlayerChanged(player);
        AiStrategy ai = ais.get(player.getSlot());
        if (ai != null) {
            aiFrames = 0;
            ai.update();
        }
    }

    // A take-over whose countdown ran out hands the building's territory to the claimant.
    private void completeTakeOvers(PlayerState player) {
        for (Building building : objects.getBuildings(player)) {
            if (!building.hasReserve() && board.getOwner(building.getPosition()) != player) {
                for (Integer id : objects.getTilesOfColony(building.getPosition().getTileId())) {
                    board.setOwner(tile(id), player);
                }
                board.setOwner(building.getPosition(), player);
                player.getInventory().snapshotBuildingArea(building, board, objects);
                listener.onBuildingChanged(player, board, building, building.getLevel(), null);
            }
        }
    }

    /**
     * Plays the current AI's turn, one action every AI_STEP_FRAMES frames, and passes the turn on
     * when it is done. Does nothing on a human turn.
     */
    @Override
    public void update() {
        if (quit || gameOver || turnPending) {
            return;
        }
        AiStrategy ai = ais.get(players.get(current).getSlot());
        if (ai == null || ++aiFrames < AI_STEP_FRAMES) {
            return;
        }
        aiFrames = 0;
        if (!ai.isTurnStarted() && !ai.isTurnFinished()) {
            ai.update();
        } else if (ai.isTurnStarted()) {
            ai.checkTurnEnd();
        }
        if (ai.isTurnFinished()) {
            nextTurn();
        }
    }

    /**
     * Ends the human's turn; AI turns end through update().
     */
    public String endTurn() {
        if (gameOver || quit) {
            return "game over";
        }
        if (ais.containsKey(players.get(current).getSlot())) {
            return "not your turn";
        }
        nextTurn();
        return SUCCESS;
    }

    private void nextTurn() {
        checkDefeats();
        if (gameOver) {
            return;
        }
        int next = current;
        do {
            next++;
            if (next == players.size()) {
                next = 0;
                turn++;
            }
        } while (!players.get(next).isVisible());
        if (turn > MAX_TURNS) {
            turn = MAX_TURNS;
            finishGame();
            return;
        }
        current = next;
        startTurn(players.get(current), true);
    }

    // A captain with no ship and no building left is out; the game ends when the human is out
    // or one captain is left.
    private void checkDefeats() {
        for (PlayerState p : players) {
            if (p.isVisible() && !p.isNeutral() && objects.getPlayerObjects(p).isEmpty()) {
                p.hide();
                listener.onPlayerDefeated(p);
                for (AiStrategy ai : ais.values()) {
                    ai.onPlayerLost(p);
                }
                listener.onFactionsChanged(aliveFactions());
                rank();
            }
        }
        if (!gameOver && (!hasHumanPlayer() || aliveFactions().size() <= 1)) {
            finishGame();
        }
    }

    private void finishGame() {
        gameOver = true;
        rank();
        listener.onGameEnded(board);
    }

    // Alive players first, then by score: the place goes into moves (1 = leader).
    private void rank() {
        List<PlayerState> ranked = CollectionsKt.sortedWith(players, ComparisonsKt.compareBy(DefeatedKeySelector.INSTANCE, DescendingKeySelector.INSTANCE));
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).setMoves(i + 1);
        }
    }

    private void addScore(PlayerState player, Balance.Action action, int count) {
        player.addScore(action, count);
        rank();
        listener.onScoreChanged(player, action);
    }

    // Every player's fog follows what their ships and buildings see now.
    private void refreshVision() {
        for (PlayerState p : players) {
            p.getInventory().updateVisibility(objects.getPlayerObjects(p), board);
            p.getInventory().snapshotFogged(board, objects);
        }
    }

    public void setTechTreeOpen(boolean open) {
        listener.onVisibilityChanged(open, board, viewer());
    }

    public void resume() {
        listener.onBoardChanged(board);
        listener.onPlayerChanged(players.get(current));
    }

    public void quit() {
        quit = true;
    }

    /*MARK: Tiles*/

    /**
     * Reports a tile as the viewer knows it: live while in sight, last seen when fogged, nothing
     * while unexplored. An own ship on it also gets its markers and stats.
     */
    public void selectTile(int tileId) {
        HexTile tile = tile(tileId);
        VisibilityCache view = viewer().getInventory();
        if (tile == null || !view.isExplored(tileId)) {
            return;
        }
        PlayerState player = players.get(current);
        boolean shown = view.isShown(tileId);
        Building building = objects.getBuilding(tile);
        Ship ship = shown ? objects.getUnit(tile) : null;
        boolean own = ship != null && ship.getOccupant() == player;
        // After the owners: the tile id, then whether an own ship stands here (repair button),
        // has no action points left, may repair outside its territory, and whether the player
        // already has a flagship (no flagship to build).
        listener.onBoardEvent(player, board.getSurface(tile), board.getClimate(tile), board.getResource(tile), board.getTerrain(tile),
                shown ? board.getUnit(tile) : view.getUnitType(tileId),
                shown ? board.getBuilding(tile) : view.getBuildingType(tileId),
                shown ? (building != null ? building.getSupplies() : null) : view.getBuildingSupplies(tileId),
                shown ? (building != null ? building.getLevel() : null) : view.getBuildingLevel(tileId),
                shown && building != null && building.hasReserve() ? building.getReserve() : null,
                shown ? board.getOwner(tile) : playerOf(view.getOwnerSlot(tileId)),
                shown ? (ship != null ? ship.getOccupant() : null) : playerOf(view.getOccupantSlot(tileId)),
                tileId, own, own && ship.getAmmo() == 0, own && ship.hasRepair(), hasFlagship(player),
                shown ? board.getCollectible(tile) : view.getCollectible(tileId));
        if (own) {
            listener.onUnitsChanged(ship, board, objects.getUnitsMap(), objects.getBuildingsMap());
            fireUnitStats(ship, false);
        }
    }

    // Why this ship cannot act now, or null.
    private String actorRefusal(Ship ship) {
        if (gameOver || quit) {
            return "game over";
        }
        if (ship == null) {
            return "no unit";
        }
        if (ship.getOccupant() != players.get(current)) {
            return "not your turn";
        }
        if (ship.getAmmo() <= 0) {
            return "no actions left";
        }
        return null;
    }

    // After a ship acted: fog and the view of the ship ("unit finished").
    private void finishAction(Ship ship) {
        refreshVision();
        listener.onUnitActed(ship);
    }

    /*MARK: Ships*/

    /**
     * Sails the ship on from to the water tile to along a path round the land that fits its action
     * points, and picks up the cargo there.
     */
    public String moveUnit(int from, int to) {
        Ship ship = unitAt(from);
        String refusal = actorRefusal(ship);
        if (refusal != null) {
            return refusal;
        }
        HexTile target = tile(to);
        PlayerState player = ship.getOccupant();
        if (target == null || !player.getInventory().isExplored(to)) {
            return "tile not explored";
        }
        if (board.getSurface(target) != TileMap.TileData.Surface.WATER) {
            return "target is land";
        }
        if (board.getUnit(target) != TileMap.TileData.UnitType.NONE) {
            return "tile occupied";
        }
        List<HexTile> path = board.getGrid().findPath(ship.getPosition(), target, TileMap.TileData.Surface.LAND.getIndex());
        if (path.isEmpty()) {
            return "no path";
        }
        if (path.size() > ship.getAmmo()) {
            return "out of range";
        }
        List<Integer> steps = new ArrayList<>();
        for (HexTile step : path) {
            steps.add(step.getTileId());
        }
        HexTile origin = ship.getPosition();
        objects.moveUnit(origin, target);
        board.setUnit(origin, TileMap.TileData.UnitType.NONE);
        board.setUnit(target, ship.getType());
        ship.setPosition(target);
        ship.setAmmo(ship.getAmmo() - path.size());
        Garrison cargo = objects.getCollectable(target);
        if (cargo != null) {
            collect(ship, cargo);
        }
        int explored = player.getInventory().getExploredCount();
        player.getInventory().markPath(ship, path, objects, board);
        refreshVision();
        int revealed = player.getInventory().getExploredCount() - explored;
        if (revealed > 0) {
            addScore(player, Balance.Action.REVEAL, revealed);
        }
        // Told once the ship stands on the target, so the board sails its view there and lifts
        // the fog the ship now sees.
        listener.onUnitPathChosen(player, board, ship, steps);
        finishAction(ship);
        return SUCCESS;
    }

    private void collect(Ship ship, Garrison cargo) {
        PlayerState player = ship.getOccupant();
        int bonus = player.hasTech(Balance.Tech.TECH_1) && cargo.getType() != TileMap.TileData.Collectible.FLOTSAM_FLAG ? 1 : 0;
        player.collect(cargo.getType(), cargo.getAmount() + bonus);
        objects.clearCollectable(cargo.getPosition());
        board.setCollectible(cargo.getPosition(), TileMap.TileData.Collectible.NONE);
        addScore(player, Balance.Action.COLLECT_FLOTSAM, 1);
        gainXp(ship, Balance.Reward.COLLECT.getPoints());
        listener.onPlayerChanged(player);
    }

    /**
     * The ship on from rams the enemy ship next to it.
     */
    public String meleeAttack(int from, int to) {
        Ship ship = unitAt(from);
        String refusal = actorRefusal(ship);
        if (refusal != null) {
            return refusal;
        }
        if (!ship.isMelee()) {
            return "unit cant melee";
        }
        Ship target = unitAt(to);
        String targetRefusal = targetRefusal(ship, target);
        if (targetRefusal != null) {
            return targetRefusal;
        }
        if (!ship.getPosition().isNeighbor(target.getPosition())) {
            return "out of range";
        }
        return strike(ship, target, true);
    }

    /**
     * The artillery ship on from shoots at an enemy ship it sees within RANGED_RANGE; it may miss.
     */
    public String rangedAttack(int from, int to) {
        Ship ship = unitAt(from);
        String refusal = actorRefusal(ship);
        if (refusal != null) {
            return refusal;
        }
        if (!ship.isRanged()) {
            return "unit cant shoot";
        }
        Ship target = unitAt(to);
        String targetRefusal = targetRefusal(ship, target);
        if (targetRefusal != null) {
            return targetRefusal;
        }
        if (ship.getPosition().distanceTo(target.getPosition()) > Balance.RANGED_RANGE) {
            return "out of range";
        }
        if (!ship.getOccupant().getInventory().isVisible(to)) {
            return "target not visible";
        }
        return strike(ship, target, false);
    }

    private static String targetRefusal(Ship ship, Ship target) {
        if (target == null) {
            return "no target";
        }
        if (target.getOccupant() == ship.getOccupant()) {
            return "own unit";
        }
        return null;
    }

    private String strike(Ship ship, Ship target, boolean melee) {
        boolean hit = melee || MathUtils.random() < hitChance(ship);
        ship.setAmmo(ship.getAmmo() - 1);
        if (hit) {
            target.damage(ship.getMeleeStat().getTotal());
        }
        listener.onUnitClash(ship, target, melee, !hit);
        if (target.getHull() == 0) {
            objects.clearUnit(target.getPosition());
            board.setUnit(target.getPosition(), TileMap.TileData.UnitType.NONE);
            gainXp(ship, Balance.companion.rewardFor(target).getPoints());
        }
        finishAction(ship);
        checkDefeats();
        return SUCCESS;
    }

    // Perfect Aim and the EXPERT_AIM bonus never miss; each Target Practice adds to the base.
    private float hitChance(Ship ship) {
        if (ship.hasPerk(Balance.Upgrade.PERFECT_AIM) || bonusOn(ship.getOccupant(), PlayerState.FactionBonus.EXPERT_AIM)) {
            return 1f;
        }
        int practice = Collections.frequency(ship.getPerks(), Balance.Upgrade.ATK_HIT_CHANCE);
        return Balance.BASE_HIT_CHANCE + practice * Balance.HIT_CHANCE_BONUS;
    }

    /**
     * The artillery ship on from shoots at the stockade of an enemy colony within RANGED_RANGE.
     */
    public String bombardStockade(int from, int to) {
        Ship ship = unitAt(from);
        String refusal = actorRefusal(ship);
        if (refusal != null) {
            return refusal;
        }
        if (!ship.isRanged()) {
            return "unit cant shoot";
        }
        Building building = buildingAt(to);
        if (building == null || building.getType() != TileMap.TileData.Building.BASE || building.getSupplies() == 0) {
            return "no stockade";
        }
        if (building.getOccupant() == ship.getOccupant()) {
            return "own building";
        }
        if (ship.getPosition().distanceTo(building.getPosition()) > Balance.RANGED_RANGE) {
            return "out of range";
        }
        if (!ship.getOccupant().getInventory().isVisible(to)) {
            return "target not visible";
        }
        boolean hit = MathUtils.random() < hitChance(ship);
        ship.setAmmo(ship.getAmmo() - 1);
        if (hit) {
            building.setSupplies(0);
            gainXp(ship, Balance.Reward.TREB_BASE.getPoints());
        }
        listener.onUnitAttack(ship, building, !hit);
        finishAction(ship);
        return SUCCESS;
    }

    /**
     * Repairs the ship on the tile where it may (own territory or Tool Cabinet): 2 hit points, or
     * all of them in the territory of a colony with an upgraded dock. It uses up the ship's turn.
     */
    public String repairUnit(int tileId) {
        Ship ship = unitAt(tileId);
        String refusal = actorRefusal(ship);
        if (refusal != null) {
            return refusal;
        }
        if (!ship.needsRepair()) {
            return "not damaged";
        }
        if (!ship.canRepair()) {
            return "cannot repair here";
        }
        int amount = 2;
        for (Building building : objects.getBuildings(ship.getOccupant())) {
            if (building.getType() == TileMap.TileData.Building.BASE && building.getLevel() > 0 && !building.hasReserve()
                    && building.getPosition().distanceTo(ship.getPosition()) <= building.getCapacity()) {
                amount = ship.getMaxHull();
            }
        }
        ship.heal(amount);
        ship.setAmmo(0);
        finishAction(ship);
        fireUnitStats(ship, false);
        return SUCCESS;
    }

    /**
     * Experience with Record Keeping and the EXP_BONUS bonus (25% each); a level reached gives a
     * perk point. The human chooses the perk (applyPerk), AI ships take the first one offered.
     */
    private void gainXp(Ship ship, int points) {
        PlayerState owner = ship.getOccupant();
        float factor = 1f;
        if (ship.hasPerk(Balance.Upgrade.FAST_LEARNING)) {
            factor *= 1.25f;
        }
        if (bonusOn(owner, PlayerState.FactionBonus.EXP_BONUS)) {
            factor *= 1.25f;
        }
        if (ship.gainXp(Math.round(points * factor)) == 0) {
            return;
        }
        if (owner != null && owner.isActive()) {
            while (ship.getPerkPoints() > 0) {
                ship.addPerk(Balance.companion.availableUpgrades(ship).get(0));
                ship.setPerkPoints(ship.getPerkPoints() - 1);
            }
        } else {
            listener.onUnitLeveledUp();
            listener.onUnitSelected(ship);
            fireUnitStats(ship, true);
        }
    }

    // With leveledUp the perks are the choices offered, otherwise the ship's own.
    private void fireUnitStats(Ship ship, boolean leveledUp) {
        List<Balance.Upgrade> perks = leveledUp ? Balance.companion.availableUpgrades(ship) : ship.getPerks();
        listener.onUnitStats(ship.getType(), ship.getHull(), ship.getRepairStat(), ship.getAmmo(), ship.getSailStat(), ship.getMeleeStat(),
                leveledUp, ship.getLevel(), perks, ship.getPosition().getTileId(), ship.getXp(), Balance.companion.nextLevelExp(ship.getXp()));
    }

    public String applyPerk(int tileId, Balance.Upgrade perk) {
        Ship ship = unitAt(tileId);
        if (ship == null) {
            return "no unit";
        }
        if (ship.getPerkPoints() <= 0) {
            return "no perk points";
        }
        ship.addPerk(perk);
        ship.setPerkPoints(ship.getPerkPoints() - 1);
        refreshVision();
        fireUnitStats(ship, ship.getPerkPoints() > 0);
        return SUCCESS;
    }

    /*MARK: Flags and buildings*/

    /**
     * Why the ship cannot plant a flag on the tile, or "success". The reasons are the hints the
     * screen shows.
     */
    public String checkFlag(Ship ship, int tileId) {
        if (ship == null || !ship.hasFlagColony()) {
            return "unit cant flag";
        }
        HexTile target = tile(tileId);
        if (target == null || board.getSurface(target) != TileMap.TileData.Surface.LAND || !target.isNeighbor(ship.getPosition())) {
            return "not adjacent land";
        }
        PlayerState player = ship.getOccupant();
        Building building = objects.getBuilding(target);
        if (building != null) {
            if (building.getOccupant() == player) {
                return "already owner";
            }
            if (building.getSupplies() > 0) {
                return "building dev >0";
            }
            if (player.getFlags() <= 0) {
                return building.getType() == TileMap.TileData.Building.NATIVE_TEMPLE ? "flags <= 0 temple" : "flags <= 0 base";
            }
            return SUCCESS;
        }
        if (board.getResource(target) == TileMap.TileData.Resource.NONE) {
            return "tileresource is null";
        }
        if (board.getOwner(target) == player) {
            return "already owner";
        }
        if (board.getOwner(target) != null) {
            return "owned by another";
        }
        if (player.getFlags() <= 0) {
            return "flags <= 0";
        }
        return SUCCESS;
    }

    /**
     * The ship on from plants a flag on the land tile to: on a free resource it founds a colony
     * with its territory and dock; on another's building without stockade it starts a take-over.
     */
    public String flagResource(int from, int to) {
        Ship ship = unitAt(from);
        String refusal = actorRefusal(ship);
        if (refusal == null) {
            refusal = checkFlag(ship, to);
        }
        if (!SUCCESS.equals(refusal)) {
            return refusal;
        }
        PlayerState player = ship.getOccupant();
        HexTile target = tile(to);
        Building building = objects.getBuilding(target);
        if (building == null) {
            building = new Building(TileMap.TileData.Building.BASE, player, target, capacityOf(TileMap.TileData.Building.BASE, player));
            place(building, player);
            HexTile dock = ship.getPosition();
            for (HexTile neighbour : target.getValidNeighbors()) {
                if (board.getSurface(neighbour) == TileMap.TileData.Surface.WATER && board.getUnit(neighbour) == TileMap.TileData.UnitType.NONE) {
                    dock = neighbour;
                    break;
                }
            }
            objects.setColonyDock(to, dock.getTileId());
            listener.onBuildingPlaced(player, board, building);
        } else {
            building.setOccupant(player);
            building.setReserve(Balance.TAKEOVER_TURNS);
            listener.onBuildingChanged(player, board, building, building.getLevel(), ship);
        }
        player.removeFlag();
        ship.setAmmo(ship.getAmmo() - 1);
        addScore(player, Balance.Action.PLANT_FLAG, 1);
        gainXp(ship, Balance.Reward.FLAG.getPoints());
        finishAction(ship);
        listener.onPlayerChanged(player);
        return SUCCESS;
    }

    // A new building claims the free tiles within its capacity as its colony's territory.
    private void place(Building building, PlayerState player) {
        HexTile at = building.getPosition();
        objects.setBuilding(at, building);
        board.setBuilding(at, building.getType());
        List<Integer> claimed = new ArrayList<>();
        for (HexTile tile : board.getGrid().getTilesInRange(at, building.getCapacity())) {
            if (board.getOwner(tile) == null) {
                board.setOwner(tile, player);
                claimed.add(tile.getTileId());
            }
        }
        objects.assignTilesToColony(at.getTileId(), claimed.toArray(new Integer[0]));
        player.getInventory().snapshotBuildingArea(building, board, objects);
    }

    /**
     * Why the ship cannot raise an outpost on the tile, or "success".
     */
    public String checkBuild(Ship ship, int tileId) {
        if (ship == null || !ship.hasFlagColony() || !ship.getOccupant().hasTech(Balance.Tech.TECH_2)) {
            return "unit cant build";
        }
        HexTile target = tile(tileId);
        if (target == null || board.getSurface(target) != TileMap.TileData.Surface.LAND || !target.isNeighbor(ship.getPosition())) {
            return "not adjacent land";
        }
        if (board.getResource(target) != TileMap.TileData.Resource.NONE || board.getBuilding(target) != TileMap.TileData.Building.NONE || nextToResource(target)) {
            return "adj to res/building";
        }
        if (board.getOwner(target) != null && board.getOwner(target) != ship.getOccupant()) {
            return "owned by another";
        }
        if (ship.getOccupant().getFlags() <= 0) {
            return "flags <= 0";
        }
        if (!ship.getOccupant().canAfford(Balance.ShipCost.TOWER)) {
            return "not enough wood";
        }
        return SUCCESS;
    }

    public String buildTower(int from, int to) {
        Ship ship = unitAt(from);
        String refusal = actorRefusal(ship);
        if (refusal == null) {
            refusal = checkBuild(ship, to);
        }
        if (!SUCCESS.equals(refusal)) {
            return refusal;
        }
        PlayerState player = ship.getOccupant();
        Building tower = new Building(TileMap.TileData.Building.TOWER, player, tile(to), capacityOf(TileMap.TileData.Building.TOWER, player));
        place(tower, player);
        pay(player, Balance.ShipCost.TOWER);
        player.removeFlag();
        ship.setAmmo(ship.getAmmo() - 1);
        listener.onBuildingPlaced(player, board, tower);
        finishAction(ship);
        listener.onPlayerChanged(player);
        return SUCCESS;
    }

    // Master Builders (TECH_4) gives a quarter of a building's wood back.
    private void pay(PlayerState player, Balance.ShipCost cost) {
        player.pay(cost);
        if (player.hasTech(Balance.Tech.TECH_4)) {
            player.addResource(TileMap.TileData.Resource.WOOD, cost.getPrimaryCost() / 4);
        }
    }

    // The current player's colony on the tile, not under take-over.
    private Building ownColony(int tileId) {
        Building building = buildingAt(tileId);
        if (building == null || building.getType() != TileMap.TileData.Building.BASE || building.getOccupant() != players.get(current) || building.hasReserve() || gameOver) {
            return null;
        }
        return building;
    }

    /**
     * Builds a ship at the colony whose base is on the tile; it appears on the colony's dock.
     */
    public String spawnUnit(int tileId, TileMap.TileData.UnitType type) {
        Building colony = ownColony(tileId);
        if (colony == null) {
            return "no colony";
        }
        PlayerState player = colony.getOccupant();
        if ((type == TileMap.TileData.UnitType.RAMSHIP || type == TileMap.TileData.UnitType.ARTYSHIP) && colony.getLevel() < 1) {
            return "dock too small";
        }
        if (type == TileMap.TileData.UnitType.FLAGSHIP && hasFlagship(player)) {
            return "flagship exists";
        }
        if (!player.canBuyUnit(type)) {
            return "not enough resources";
        }
        Integer dockId = objects.getColonyDock(tileId);
        HexTile dock = tile(dockId);
        if (board.getUnit(dock) != TileMap.TileData.UnitType.NONE) {
            return "dock is full " + dockId;
        }
        player.buyUnit(type);
        Ship ship = launch(type, player, dock, crewOf(player));
        ship.setAmmo(0);
        addScore(player, Balance.companion.actionFor(ship), 1);
        refreshVision();
        listener.onUnitPlaced(player, board, ship);
        listener.onBuildingUnitSpawned(player, board, colony, ship);
        listener.onPlayerChanged(player);
        return SUCCESS;
    }

    /**
     * A free ship for the player on an empty water tile (the AI's spawns). It sails from next turn.
     */
    public String spawnUnit(TileMap.TileData.UnitType type, int tileId, PlayerState player) {
        HexTile tile = tile(tileId);
        if (tile == null || board.getSurface(tile) != TileMap.TileData.Surface.WATER || board.getUnit(tile) != TileMap.TileData.UnitType.NONE) {
            return "tile not free";
        }
        Ship ship = launch(type, player, tile, crewOf(player));
        ship.setAmmo(0);
        refreshVision();
        listener.onUnitPlaced(player, board, ship);
        return SUCCESS;
    }

    private int crewOf(PlayerState player) {
        return (player.hasTech(Balance.Tech.TECH_6) ? CREW_HULL : 0) | (player.hasTech(Balance.Tech.TECH_9) ? CREW_ATTACK : 0);
    }

    // A ship with the faction's and the launch bonuses, registered on the board.
    private Ship launch(TileMap.TileData.UnitType type, PlayerState player, HexTile tile, int crew) {
        Ship ship = new Ship(objects.nextId(), type, player, tile, board);
        if (bonusOn(player, PlayerState.FactionBonus.HULL_BONUS)) {
            ship.addHull(1);
        }
        if (bonusOn(player, PlayerState.FactionBonus.ATK_BONUS)) {
            ship.getMeleeStat().add(1);
        }
        if ((crew & CREW_HULL) != 0) {
            ship.addHull(1);
        }
        if ((crew & CREW_ATTACK) != 0) {
            ship.getMeleeStat().add(1);
        }
        crews.put(ship.getId(), crew);
        objects.setUnit(tile, ship);
        board.setUnit(tile, type);
        return ship;
    }

    /*MARK: Colonies and trade*/

    public String trade(TileMap.TileData.Resource resource, Balance.Recipe recipe) {
        PlayerState player = players.get(current);
        boolean traded = player.trade(resource, recipe);
        listener.onPlayerChanged(player);
        return traded ? SUCCESS : "cannot trade";
    }

    /**
     * Produces a flag from wood and cloth.
     */
    public String buyFlag() {
        PlayerState player = players.get(current);
        boolean bought = player.buyFlag();
        listener.onPlayerChanged(player);
        return bought ? SUCCESS : "cannot afford flag";
    }

    /**
     * Builds a stockade at the colony on the tile; flagging it is then refused.
     */
    public String buildStockade(int tileId) {
        Building colony = ownColony(tileId);
        if (colony == null) {
            return "no colony";
        }
        if (colony.getSupplies() > 0) {
            return "stockade exists";
        }
        PlayerState player = colony.getOccupant();
        if (!player.canAffordBuilding(TileMap.TileData.Building.BASE)) {
            return "not enough wood";
        }
        pay(player, Balance.ShipCost.STOCKADE);
        colony.setSupplies(1);
        addScore(player, Balance.Action.UPGRADE_STOCKADE, 1);
        return colonyChanged(colony);
    }

    /**
     * Takes the stockade down again, for free.
     */
    public String removeStockade(int tileId) {
        Building colony = ownColony(tileId);
        if (colony == null) {
            return "no colony";
        }
        if (colony.getSupplies() == 0) {
            return "no stockade";
        }
        colony.setSupplies(0);
        return colonyChanged(colony);
    }

    /**
     * Upgrades the dock of the colony on the tile, which opens ramships and artillery ships.
     */
    public String upgradeDock(int tileId) {
        Building colony = ownColony(tileId);
        if (colony == null) {
            return "no colony";
        }
        if (colony.getLevel() > 0) {
            return "dock upgraded";
        }
        PlayerState player = colony.getOccupant();
        if (!player.canAffordBuilding(TileMap.TileData.Building.DOCK)) {
            return "not enough wood";
        }
        pay(player, Balance.ShipCost.DOCKLVL1);
        colony.setLevel(1);
        addScore(player, Balance.Action.UPGRADE_DOCK, 1);
        return colonyChanged(colony);
    }

    private String colonyChanged(Building colony) {
        refreshVision();
        listener.onBuildingChanged(colony.getOccupant(), board, colony, colony.getLevel(), null);
        listener.onPlayerChanged(colony.getOccupant());
        return SUCCESS;
    }

    /*MARK: Save*/

    public GameState createSaveState() {
        HashMap<Integer, AiData.AiState> aiStates = new HashMap<>();
        for (Map.Entry<Integer, AiStrategy> entry : ais.entrySet()) {
            aiStates.put(entry.getKey(), entry.getValue().exportState());
        }
        HashMap<Integer, Integer> ammo = new HashMap<>();
        HashMap<Integer, Integer> crew = new HashMap<>();
        for (PlayerState p : players) {
            for (Ship ship : objects.getUnits(p)) {
                ammo.put(ship.getPosition().getTileId(), ship.getAmmo());
                crew.put(ship.getPosition().getTileId(), crews.get(ship.getId()));
            }
        }
        return new GameState(board.snapshot(), objects.snapshot(), players, aiStates, ammo, crew, setup, turn, current, turnPending);
    }
}
