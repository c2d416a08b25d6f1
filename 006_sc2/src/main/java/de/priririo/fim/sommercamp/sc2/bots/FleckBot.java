/*
 * Terran bot that picks one non-medic unit as its master fighter. The fighter patrols the map
 * corners until enemies appear, then focuses the weakest one and steps back while its weapon cools
 * down. Medics are sent on patrol when idle and queued to heal the first damaged own unit.
 * Per-unit state lives in unitExtension and is created on each step, and a timeout counter that
 * drops every step spaces out the retreats.
 */
package de.priririo.fim.sommercamp.sc2.bots;

import com.github.ocraft.s2client.protocol.data.Units;

import de.priririo.fim.sommercamp.sc2.bots.util.Vec2;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class FleckBot extends AdvancedAbstractBot {

    /**
     * Per-unit patrol leg, target, mode flags and timeout, created by init().
     */
    private Map<Unit, UnitData> unitExtension = new HashMap<>();
    /**
     * The fighter commanded each step; it is replaced when null or no longer alive and visible.
     */
    Unit master;

    @Override
    protected void onStartup() {
        printDebugString("Starting up");
    }

    @Override
    protected void onGameEnd(boolean won) {
        printDebugString("Won?: " + won);
    }

    /**
     * searching and acting are the two modes; timeout counts down once per step and keeps dropping
     * below zero when nothing resets it.
     */
    private static class UnitData {
        int leg;
        Unit target;
        boolean searching;
        boolean acting;
        int timeout;

        UnitData(int leg) {
            this.leg = leg;
        }
    }

    private void init() {
        for (Unit unit : getMyUnits()) {
            unitExtension.computeIfAbsent(unit, u -> new UnitData(calcStartLeg(u)));
        }
    }

    @Override
    protected void onStep() {
        // Runs on every step so that units appearing later get an entry too; computeIfAbsent keeps
        // the first entry, so a unit's start leg is fixed when it is first seen.
        init();

        // Each death from the previous step is announced in debug chat, split by ownership.
        for (Unit u: getDiedInLastStep()) {
            if (u.isMine())
                printDebugString("Oh, we lost a unit!");
            else
                printDebugString("Yes, on less!");
        }

        if (master == null || ! master.isAliveAndVisible()) {
            // Takes the first own non-medic in tag-hash order; if there is none, the old master
            // stays.
            Optional<Unit> next = getMyUnits().stream().filter(u -> u.getType() != Units.TERRAN_MEDIC).findFirst();
            next.ifPresent(u -> master = u);
        }

        if (master != null) {
            commandFighter(master);
        }
        // Medics are handled every step, whether or not there is a master.
        commandMedics();

        // Decrements every entry, including those of units that have died.
        unitExtension.values().forEach(u -> u.timeout--);
    }

    /**
     * Medic state machine: it patrols while searching, then locks onto the nearest damaged own
     * unit other than itself. It queues a heal at most every five steps until the target is full,
     * dead or out of sight.
     */
    private void commandMedic(Unit medic) {
        UnitData data = unitExtension.get(medic);

        if (!data.searching & !data.acting) {
            data.searching = true;
            printDebugString("Nothing to do, lets look around ");
        }

        if (data.searching) {
            patrol(medic);
        }


        if (!data.acting && getMyUnits().stream().anyMatch(t -> t.getHealth() != t.getMaxHealth())) {
            Optional<Unit> target = getMyUnits().stream().filter(t -> t.getHealth() != t.getMaxHealth())
                    .filter(t -> !t.equals(medic))
                    .min((a, b) -> Float.compare(a.getPosition().minus(medic.getPosition()).getLength(),
                            b.getPosition().minus(medic.getPosition()).getLength()));
            target.ifPresent(t -> {
                printDebugString("medic found target");
                data.target = t;
                data.acting = true;
                data.searching = false;
            });
        }

        if (data.acting) {
            // heal target
            if (data.target == null || !data.target.isAliveAndVisible() || data.target.getHealth() == data.target.getMaxHealth()) {
                data.acting = false;
                data.searching = true;
                data.target = null;
            } else if (data.timeout <= 0) {
                data.timeout = 5;
                medic.queueHeal(data.target);
                printDebugString("Healing a unit");
            }
        }
    }

    /**
     * Fighter state machine: it starts out searching and patrols, then locks onto the enemy with
     * the lowest health once any enemy is visible. It keeps that target until the target dies or
     * goes out of sight.
     */
    private void commandFighter(Unit fighter) {
        UnitData data = unitExtension.get(fighter);

        if (!data.searching & !data.acting) {
            data.searching = true;
            printDebugString("Nothing to do, lets look around ");
        }

        if (data.searching) {
            patrol(fighter);
        }

        if (!data.acting && getEnemyUnits().size() != 0) {
            data.acting = true;
            data.searching = false;
            // Ties in health go to the first enemy in tag-hash order, because min keeps the first
            // of equal elements.
            data.target = getEnemyUnits().stream().min(Comparator.comparing(Unit::getHealth)).orElse(null);
        }

        if (data.acting) {
            // attack target
            if (data.target == null || !data.target.isAliveAndVisible()) {
                printDebugString("All targets down or out of sight");
                data.acting = false;
                data.searching = true;
                data.target = null;
                return;
            }

            // While cooling down with the timeout expired, the fighter stops, moves 6 units away
            // from the target, and blocks plain attack orders for 2 steps.
            if (fighter.getWeaponCooldown() > 0f && data.timeout <= 0) {
                printDebugString("Weapon needs cooldown, retreating");
                data.timeout = 2;
                fighter.stop();
                fighter.move(retreatPoint(fighter.getPosition(), data.target.getPosition()));
            } else if (data.timeout <= 0) {
                printDebugString("Attack");
                fighter.attack(data.target);
            } else {
                fighter.stop();
                fighter.move(data.target.getPosition());
                fighter.attack(data.target);
            }
        }
    }

    /**
     * Sends the first idle medic on patrol, then has the medic closest to the first damaged own
     * unit queue a heal on it; a medic never picks itself.
     */
    private void commandMedics() {
        if (getMyIdleUnits().stream().anyMatch(u -> u.getType() == Units.TERRAN_MEDIC)) {
            Optional<Unit> medicRunner = getMyIdleUnits().stream().filter(u -> u.getType() == Units.TERRAN_MEDIC).findFirst();
            medicRunner.ifPresent(this::patrol);
        }

        if (getMyUnits().stream().anyMatch(u -> u.getHealth() != u.getMaxHealth())) {
            Optional<Unit> toHeal = getMyUnits().stream().filter(t -> t.getHealth() != t.getMaxHealth()).findFirst();
            toHeal.ifPresent(t -> {
                Optional<Unit> medic = getMyUnits().stream().filter(u -> u.getType() == Units.TERRAN_MEDIC)
                        .filter(m -> ! m.equals(t))
                        .min((a, b) -> Float.compare(a.getPosition().minus(t.getPosition()).getLength(),
                                b.getPosition().minus(t.getPosition()).getLength()));
                medic.ifPresent(m -> {
                    m.queueHeal(t);
                    printDebugString("Healing a unit");
                });
            });
        }
    }

    /**
     * A unit exactly on a centre line counts as left or lower, because the tests are strict.
     */
    private int calcStartLeg(Unit unit) {
        Vec2 base = unit.getPosition();

        // The threshold is the centre (A + B) / 2 on each axis: with A=(0,0) and B=(128,128) it is
        // 64. Upper-right gives leg 1, lower-right 2, lower-left 3, upper-left 0.
        if (base.getX() > (getMapSize().getA().getX() + getMapSize().getB().getX()) / 2f) {
            if (base.getY() > (getMapSize().getA().getY() + getMapSize().getB().getY()) / 2f)
                return 1;
            else
                return 2;
        } else {
            if (base.getY() > (getMapSize().getA().getY() + getMapSize().getB().getY()) / 2f)
                return 0;
            else
                return 3;
        }
    }

    /**
     * Queues one corner move only when the unit has no orders, then advances the leg, so repeated
     * calls walk the corners clockwise. Leg 0 is upper-right, 1 lower-right, 2 lower-left and 3
     * upper-left.
     */
    private void patrol(Unit unit) {
        if (! unit.getOrders().isEmpty()) {
            printDebugString("Still something to do!");
            return;
        }
        // Corners are inset from the edges by visibility − 0.5: visibility 9, A=(0,0) and
        // B=(128,128) give corners at 8.5 and 119.5.
        float border = unit.getVisibility() - 0.5f;
        float minX = getMapSize().getA().getX() + border;
        float minY = getMapSize().getA().getY() + border;
        float maxX = getMapSize().getB().getX() - border;
        float maxY = getMapSize().getB().getY() - border;
        int unitLeg = unitExtension.get(unit).leg;

        // No default case is needed, because calcStartLeg and the modulo below keep the leg
        // between 0 and 3.
        switch (unitLeg) {
            case 0: unit.queueMove(Vec2.of(maxX, maxY)); break;
            case 1: unit.queueMove(Vec2.of(maxX, minY)); break;
            case 2: unit.queueMove(Vec2.of(minX, minY)); break;
            case 3: unit.queueMove(Vec2.of(minX, maxY)); break;
        }

        UnitData data = unitExtension.get(unit);
        unitLeg++;
        data.leg = unitLeg % 4;
    }

    /**
     * Moves 6 units straight away from the enemy, clamped to the playable area. For example, self
     * (10,10) and enemy (13,14) give distance 5, direction (0.6,0.8) and the point (6.4,5.2).
     */
    private Vec2 retreatPoint(Vec2 self, Vec2 enemy) {
        float xDist = enemy.getX() - self.getX();
        float yDist = enemy.getY() - self.getY();

        float mag = (float) Math.sqrt(xDist*xDist + yDist * yDist);

        float x = Math.max(getMapSize().getA().getX(), Math.min(getMapSize().getB().getX(), self.getX() - (xDist / mag) * 6));
        float y = Math.max(getMapSize().getA().getY(), Math.min(getMapSize().getB().getY(), self.getY() - (yDist / mag) * 6));

        return Vec2.of(x, y);
    }

}
