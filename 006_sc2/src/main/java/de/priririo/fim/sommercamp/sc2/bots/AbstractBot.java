/*
 * Base class for user bots. Subclasses implement onStep, and package-private setters supply an
 * observation, an action interface and the S2AgentImpl that the helpers rely on. The helpers wrap
 * raw ocraft units into Unit objects sorted by the hash of their tag, so the same units come back
 * in the same order on each call. Vec2 targets are converted to Point2d only inside the playable
 * area. getDiedInLastStep reaches a private unit pool by reflection to resolve the tags of units
 * that died in the last step.
 */
package de.priririo.fim.sommercamp.sc2.bots;

import com.github.ocraft.s2client.bot.gateway.ActionInterface;
import com.github.ocraft.s2client.bot.gateway.ObservationInterface;
import com.github.ocraft.s2client.bot.gateway.UnitInPool;
import com.github.ocraft.s2client.protocol.game.raw.StartRaw;
import com.github.ocraft.s2client.protocol.observation.raw.Event;
import com.github.ocraft.s2client.protocol.observation.raw.ObservationRaw;
import com.github.ocraft.s2client.protocol.spatial.Point2d;
import com.github.ocraft.s2client.protocol.unit.Alliance;
import com.github.ocraft.s2client.protocol.unit.Tag;

import de.priririo.fim.sommercamp.sc2.bots.util.Pair;
import de.priririo.fim.sommercamp.sc2.bots.util.Vec2;
import de.priririo.fim.sommercamp.sc2.gui.GameWindow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class AbstractBot {

    protected abstract void onStep();

    /**
     * Hooks with empty bodies; they are package-private here and become abstract and protected in
     * AdvancedAbstractBot.
     */
    void onStartup() {
    }

    void onGameEnd(boolean won) {
    }

    /**
     * The comparisons are strict, so the border counts as off the map: with area (0,0)-(128,128),
     * (0,5) is off and (1,5) is on. Without start data, no point at all counts as on the map.
     */
    protected boolean isPointOnMap(Vec2 point) {
        return point.getX() > getMapSize().getA().getX()
                && point.getX() < getMapSize().getB().getX() && point.getY() > getMapSize().getA().getY()
                && point.getY() < getMapSize().getB().getY();
    }

    /**
     * Sent as a chat event in the debug style and prefixed with the concrete class name, for
     * example "[FleckBot]: Starting up".
     */
    protected void printDebugString(String string) {
        agent.sendChatEvent("[" + this.getClass().getSimpleName() + "]: " + string, GameWindow.StyleIDs.CHAT_DEBUG);
    }

    protected final int getPlayerId() {
        return observation.getPlayerId();
    }

    protected final long getGameLoop() {
        return observation.getGameLoop();
    }

    /**
     * Each call builds fresh Unit wrappers around the current pool entries.
     */
    protected final List<Unit> getUnits() {
        return observation.getUnits().stream().map(u -> new Unit(u, this)).sorted(
                Comparator.comparingInt(u -> u.getUnit().getTag().hashCode())).collect(Collectors.toList());
    }

    protected final List<Unit> getMyUnits() {
        return observation.getUnits(Alliance.SELF).stream().map(u -> new Unit(u, this)).sorted(
                Comparator.comparingInt(u -> u.getUnit().getTag().hashCode())).collect(Collectors.toList());
    }

    /**
     * A unit is idle when its snapshot has no orders; a pool entry without a unit snapshot counts
     * as busy.
     */
    protected final List<Unit> getMyIdleUnits() {
        return observation.getUnits(Alliance.SELF, up -> up.getUnit().map(u -> u.getOrders().isEmpty()).orElse(false))
                .stream().map(u -> new Unit(u, this)).sorted(
                        Comparator.comparingInt(u -> u.getUnit().getTag().hashCode())).collect(Collectors.toList());
    }

    /**
     * Only enemies that are still alive are returned, unlike getUnits and getMyUnits.
     */
    protected final List<Unit> getEnemyUnits() {
        return observation.getUnits(Alliance.ENEMY, UnitInPool::isAlive).stream().map(u -> new Unit(u, this))
                .sorted(Comparator.comparingInt(u -> u.getUnit().getTag().hashCode())).collect(Collectors.toList());
    }

    /**
     * Reflection handles cached by the first call of getDiedInLastStep; the flag records whether
     * they are set.
     */
    private Method getUnit;
    private Method getUnitPool;
    private boolean diedInLastStepInitialized = false;


    protected List<Unit> getDiedInLastStep() {
        // very dirty workaround to access to the missing function in the observation interface
        ObservationInterface observation = getObservation();
        try {
            Object pool;
            // The first call looks up the private unitPool method on the observation's runtime
            // class and getUnit(Tag) on the pool's class, and makes both accessible.
            if (diedInLastStepInitialized) {
                pool = getUnitPool.invoke(observation);
            } else {
                getUnitPool = observation.getClass().getDeclaredMethod("unitPool");
                getUnitPool.setAccessible(true);
                pool = getUnitPool.invoke(observation);
                getUnit = pool.getClass().getDeclaredMethod("getUnit", Tag.class);
                getUnit.setAccessible(true);
                diedInLastStepInitialized = true;
            }

            // Dead tags come from this step's raw event; without a raw observation or event the
            // result is an empty list.
            return observation.getRawObservation().getRaw().flatMap(ObservationRaw::getEvent).map(Event::getDeadUnits)
                    .map(e -> e.stream().map(t -> {
                        try {
                            // A tag no longer in the pool yields an empty Optional, which becomes
                            // null and is dropped by the filter below.
                            return (UnitInPool) ((Optional<?>) getUnit.invoke(pool, t)).orElse(null);
                        } catch (IllegalAccessException | InvocationTargetException ex) {
                            System.err.println("Something fishy is going on here. Check ocraft library version.");
                            return null;
                        }
                    }).filter(Objects::nonNull).map(u -> new Unit(u, this)).sorted(
                            Comparator.comparingInt(u -> u.getUnit().getTag().hashCode())).collect(Collectors.toList()))
                    .orElse(Collections.emptyList());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Any reflection failure, such as the private method not existing on the runtime
            // class, becomes an unchecked exception.
            System.err.println("Something fishy is going on here. Check ocraft library version.");
            throw new RuntimeException("There is a bug in this library.");
        }
    }

    /**
     * Corners of the playable area from the start data; without start data both corners are (0,0).
     */
    protected final Pair<Vec2, Vec2> getMapSize() {
        return observation.getGameInfo().getStartRaw().map(StartRaw::getPlayableArea).map(
                        r -> new Pair<>(new Vec2(r.getP0().getX(), r.getP0().getY()),
                                new Vec2(r.getP1().getX(), r.getP1().getY())))
                .orElse(new Pair<>(new Vec2(0, 0), new Vec2(0, 0)));
    }

    protected final Vec2 getRandomPointOnMap() {
        return Vec2.of(observation.getGameInfo().findRandomLocation());
    }

    /**
     * Wraps whatever the observation returns for the tag, without the alive or alliance filtering
     * of the list helpers.
     */
    protected Unit getUnit(Tag tag) {
        return new Unit(observation.getUnit(tag), this);
    }

    /**
     * Package-private fields that are set through the setters below.
     */
    ObservationInterface observation;
    ActionInterface actions;
    private S2AgentImpl agent;

    /**
     * Method to set observation.
     *
     * @param observation observation which should be provided.
     */
    void setObservation(ObservationInterface observation) {
        this.observation = observation;
    }

    /**
     * Method to set actions.
     *
     * @param actions actions which should be available.
     */
    void setActions(ActionInterface actions) {
        this.actions = actions;
    }

    /**
     * Method to set the actual agent.
     *
     * @param agent agent to set.
     */
    void setAgent(S2AgentImpl agent) {
        this.agent = agent;
    }

    /**
     * Returns the generic observation.
     *
     * @return {@link ObservationInterface}
     */
    ObservationInterface getObservation() {
        return observation;
    }

    /**
     * Returns the generic actions.
     *
     * @return {@link ActionInterface}
     */
    ActionInterface getActions() {
        return actions;
    }

    /**
     * Targets outside the strict playable area give an empty Optional instead of a point.
     */
    Optional<Point2d> getPoint2d(Vec2 target) {
        if (isPointOnMap(target))
            return Optional.of(Point2d.of(target.getX(), target.getY()));

        return Optional.empty();
    }

}
