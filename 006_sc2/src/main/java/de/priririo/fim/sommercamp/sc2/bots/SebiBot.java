/*
 * Each step steers all own units together toward one shared random map point, and picks a new
 * point once any unit comes within MIN_DIST of it. Whenever enemies are visible, every unit is
 * also ordered to attack the enemy with the lowest health.
 */
package de.priririo.fim.sommercamp.sc2.bots;

import de.priririo.fim.sommercamp.sc2.bots.util.Vec2;

import java.util.Comparator;

public class SebiBot extends AbstractBot {

    private Vec2 moveTo;
    private final float MIN_DIST = 1;

    @Override
    protected void onStep() {
        // moveTo is null only before the first step, so the first target is chosen here.
        if (moveTo == null) {
            moveTo = getRandomPointOnMap();
            getMyUnits().forEach(unit -> unit.move(moveTo));
        }
        // once any unit has reached the target, pick a new random target for all units
        getMyUnits().stream()
                .filter(unit -> unit.getPosition().minus(moveTo).getLength() < MIN_DIST)
                .findAny()
                .ifPresent(it -> {
                    moveTo = getRandomPointOnMap();
                    getMyUnits().forEach(unit -> unit.move(moveTo));
                });

        // This guard is needed because getWeakestEnemy calls Optional.get(), which throws on an
        // empty enemy list.
        if (!getEnemyUnits().isEmpty()) {
            getMyUnits().forEach(unit -> unit.attack(getWeakestEnemy()));
        }
    }

    private Unit getWeakestEnemy() {
        return getEnemyUnits().stream().min(Comparator.comparingDouble(Unit::getHealth)).get();
    }
}
