/*
 * Sends all own units toward a random map point and picks a new point once any unit comes within
 * MIN_DIST of it. While any enemy is visible, every unit is ordered to attack the enemy with the
 * lowest health.
 */
package de.priririo.fim.sommercamp.sc2.bots;

import de.priririo.fim.sommercamp.sc2.bots.util.Vec2;

import java.util.Comparator;

/**
 * Random moving bot
 *
 */
public class TestBot extends AbstractBot {
    private Vec2 moveTo;
    private final float MIN_DIST = 1.0f;

    @Override
    protected void onStep() {
        if (moveTo == null) {
            moveTo = getRandomPointOnMap();
            getMyUnits().forEach(unit -> unit.move(moveTo));
        }

        getMyUnits().stream().filter(unit -> unit.getPosition().minus(moveTo).getLength() < MIN_DIST).findAny()
                .ifPresent(it -> {
                    // move to another point if one unit is near enough
                    moveTo = getRandomPointOnMap();
                    getMyUnits().forEach(unit -> unit.move(moveTo));
                });

        if (!getEnemyUnits().isEmpty()) {
            // The isEmpty check keeps the get() in getWeakestEnemy from failing.
            getMyUnits().forEach(unit -> unit.attack(getWeakestEnemy()));
        }
    }

    private Unit getWeakestEnemy() {
        // An enemy whose health is unknown counts as 0 and is therefore chosen first.
        return getEnemyUnits().stream().min(Comparator.comparingDouble(Unit::getHealth))
                .get();
    }

}
