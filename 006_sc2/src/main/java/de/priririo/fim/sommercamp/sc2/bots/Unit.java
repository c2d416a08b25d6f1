package de.priririo.fim.sommercamp.sc2.bots;

import com.github.ocraft.s2client.bot.gateway.UnitInPool;
import com.github.ocraft.s2client.protocol.data.Abilities;
import com.github.ocraft.s2client.protocol.data.Ability;
import com.github.ocraft.s2client.protocol.data.AbilityData;
import com.github.ocraft.s2client.protocol.data.UnitType;
import com.github.ocraft.s2client.protocol.data.Weapon;
import com.github.ocraft.s2client.protocol.spatial.Point;
import com.github.ocraft.s2client.protocol.unit.Alliance;
import com.github.ocraft.s2client.protocol.unit.DisplayType;
import com.github.ocraft.s2client.protocol.unit.UnitOrder;
import com.github.ocraft.s2client.protocol.unit.UnitSnapshot;

import de.priririo.fim.sommercamp.sc2.bots.exceptions.UnitNotFoundException;
import de.priririo.fim.sommercamp.sc2.bots.util.Vec2;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Contains information about a unit
 *
 */
public final class Unit {
    /**
     * Ocraft unit
     */
    protected final UnitInPool unit;
    /**
     * Allows unit methods to send actions and load observations
     */
    protected final AbstractBot bot;

    /**
     * Package-private, so units are created only from this package.
     */
    Unit(UnitInPool unit, AbstractBot bot) {
        this.unit = unit;
        this.bot = bot;
    }

    UnitInPool getUnit() {
        return unit;
    }

    /**
     * Get the current orders of this unit.
     *
     * @return List of orders.
     * @throws UnitNotFoundException If the unit is currently not visible or not
     *                               alive.
     */
    public List<UnitOrder> getOrders() throws UnitNotFoundException {
        if (isAliveAndVisible())
            return unit.unit().getOrders();
        throw new UnitNotFoundException("The specified unit is not visible or not alive.");
    }

    /**
     * @return whether this unit exists and can be seen by this team
     */
    public boolean isAliveAndVisible() {
        // A unit must be alive and have display type VISIBLE. A snapshot with any other display
        // type counts as not visible.
        return unit != null && unit.isAlive()
                && unit.getUnit().flatMap(u -> Optional.of(u.getDisplayType() == DisplayType.VISIBLE)).orElse(false);
    }

    /**
     * @return whether this unit is controlled by this team
     */
    public boolean isMine() {
        // False when there is no current unit data.
        return unit.getUnit().isPresent() && unit.getUnit().get().getAlliance() == Alliance.SELF;
    }

    /**
     * @return whether this unit is controlled by an enemy
     */
    public boolean isEnemy() {
        return unit.getUnit().isPresent() && unit.getUnit().get().getAlliance() == Alliance.ENEMY;
    }

    /**
     * @return the type of the unit
     */
    public UnitType getType() {
        return unit.unit().getType();
    }

    /**
     * @return position of this unit
     * @throws UnitNotFoundException if this unit is not visible or not alive
     */
    public Vec2 getPosition() throws UnitNotFoundException {
        if (isAliveAndVisible()) {
            Point position = unit.unit().getPosition();
            return Vec2.of(position.getX(), position.getY());
        }
        throw new UnitNotFoundException(
                "The position of this unit cannot be determined because this unit is either not visible or not alive.");
    }

    /**
     * @return the direction this unit is facing
     * @throws UnitNotFoundException if this unit is not visible or not alive
     */
    public float getFacing() throws UnitNotFoundException {
        if (isAliveAndVisible())
            return unit.unit().getFacing();
        throw new UnitNotFoundException(
                "The direction of this unit cannot be determined because this unit is either not visible or not alive.");
    }

    /**
     * @return if this unit is currently selected
     */
    public boolean isSelected() {
        return unit.getUnit().flatMap(UnitSnapshot::getSelected).orElse(false);
    }

    /**
     * @return the current health of this unit, or 0 if unknown
     */
    public float getHealth() {
        // 0 is also returned for unknown health, so a result of 0 does not prove the unit is dead.
        return unit.getUnit().flatMap(UnitSnapshot::getHealth).orElse(0f);
    }

    /**
     * @return the max. health of this unit, or -1 if unknown
     */
    public float getMaxHealth() {
        return unit.getUnit().flatMap(UnitSnapshot::getHealthMax).orElse(-1f);
    }

    /**
     * Get the remaining cooldown of the unit's weapon.
     *
     * @return Remaining weapon cooldown.
     * @throws UnitNotFoundException If the unit is not present in the current turn.
     */
    public float getWeaponCooldown() throws UnitNotFoundException {
        // Unlike health, missing data here throws instead of returning a default.
        return unit.getUnit().flatMap(UnitSnapshot::getWeaponCooldown)
                .orElseThrow(() -> new UnitNotFoundException(
                        "The weapon information of this unit cannot be determined because this unit is either not visible or not alive."));
    }

    /**
     * @return the unit this unit is currently engaged in
     */
    public Optional<Unit> getEngagedTarget() {
        // Empty when there is no current unit data or no engaged target tag. Otherwise the tag is
        // resolved through the bot.
        return unit.getUnit().flatMap(u -> u.getEngagedTargetTag().map(bot::getUnit));
    }

    /**
     * @return the current energy of this unit
     */
    public float getEnergy() throws UnitNotFoundException {
        return unit.getUnit().flatMap(UnitSnapshot::getEnergy)
                .orElseThrow(() -> new UnitNotFoundException(
                        "The energy information of this unit cannot be determined because this unit is either not visible or not alive."));
    }

    /**
     * @return the max. energy of this unit, or -1 if unknown
     */
    public float getMaxEnergy() {
        return unit.getUnit().flatMap(UnitSnapshot::getEnergyMax).orElse(-1f);
    }

    /**
     * @return whether this unit is able to attack other units
     */
    public boolean canAttack() {
        // Needs both the ATTACK ability on the type and at least one weapon in the unit type data.
        return unit.getUnit()
                .flatMap(u -> Optional.of(u.getType().getAbilities()
                        .contains(Abilities.ATTACK)))
                .orElse(false) && getWeapons().size() > 0;
    }

    /**
     * @return whether this unit is able to heal other units
     */
    public boolean canHeal() {
        return unit.getUnit()
                .flatMap(u -> Optional.of(u.getType().getAbilities()
                        .contains(Abilities.EFFECT_MEDIC_HEAL)))
                .orElse(false);
    }

    /**
     * @return the maximum healing distance of this unit or -1 if this unit can't
     *         heal or there is no information available
     */
    public float getHealingDistance() {
        if (canHeal()) {
            Map<Ability, AbilityData> abilityData = bot.observation.getAbilityData(false);
            if (abilityData.containsKey(Abilities.EFFECT_MEDIC_HEAL)) {
                // -1 is returned both when the ability has no data and when it has no cast range.
                return abilityData.get(Abilities.EFFECT_MEDIC_HEAL).getCastRange().orElse(-1f);
            }
        }
        return -1f;
    }

    /**
     * @return whether this unit has no orders
     */
    public boolean isIdle() {
        // False when there is no unit data. If data exists but the unit is not alive and visible,
        // getOrders throws UnitNotFoundException.
        return unit.getUnit().map(u -> getOrders().isEmpty()).orElse(false);
    }

    /**
     * @return all weapons of this unit
     */
    public Set<Weapon> getWeapons() {
        return bot.observation.getUnitTypeData(false).get(getType()).getWeapons();
    }

    /**
     * Returns the visibility range of this unit type
     */
    public float getVisibility() {
        // Returns NaN when the sight range is unknown. Test it with Float.isNaN, because every
        // comparison with NaN is false.
        return bot.observation.getUnitTypeData(false).get(getType()).getSightRange().orElse(Float.NaN);
    }

    /**
     * Sends an move action to this unit. (adds it to the unit's action queue)
     *
     * @param target coordinates
     */
    public void queueMove(Vec2 target) {
        if (isAliveAndVisible() && isMine()) { // only move own visible units
            // The last argument true appends to the unit's order queue. If getPoint2d yields
            // nothing, no command is sent.
            unit.getUnit().flatMap(u -> bot.getPoint2d(target))
                    .ifPresent(p -> bot.getActions().unitCommand(unit.getTag(), Abilities.MOVE, p, true));
        }
    }

    /**
     * Removes orders from this unit and sends an move action to this unit.
     *
     * @param target coordinates
     */
    public void move(Vec2 target) {
        if (isAliveAndVisible() && isMine()) { // only move own visible units
            // With false, the new order replaces the queue.
            unit.getUnit().flatMap(u -> bot.getPoint2d(target))
                    .ifPresent(p -> bot.getActions().unitCommand(unit.getTag(), Abilities.MOVE, p, false));
        }
    }

    /**
     * Sends an attack action to this unit. (adds it to the unit's action queue)
     *
     * @param target unit to attack
     */
    public void queueAttack(Unit target) {
        // Does nothing if any check fails. The target must be a visible, living enemy, and this
        // unit must be own and able to attack.
        if (isAliveAndVisible() && isMine() && canAttack() && target.isAliveAndVisible() && target.isEnemy()) {
            unit.getUnit().ifPresent(u -> bot.getActions().unitCommand(unit.getTag(), Abilities.ATTACK,
                    target.unit.unit(), true));
        }
    }

    /**
     * Clears the unit's action queue and sends an attack action to this unit.
     *
     * @param target unit to attack
     */
    public void attack(Unit target) {
        if (isAliveAndVisible() && isMine() && canAttack() && target.isAliveAndVisible() && target.isEnemy()) {
            unit.getUnit().ifPresent(u -> bot.getActions().unitCommand(unit.getTag(), Abilities.ATTACK,
                    target.unit.unit(), false));
        }
    }

    /**
     * Heal unit target (see getHealingDistance).
     *
     * @param target Unit to heal
     */
    public void heal(Unit target) {
        // The heal target must be one of this team's own units.
        if (isAliveAndVisible() && isMine() && canHeal() && target.isAliveAndVisible() && target.isMine()) {
            unit.getUnit().ifPresent(u -> bot.getActions()
                    .unitCommand(unit.getTag(), Abilities.EFFECT_MEDIC_HEAL, target.unit.unit(), false));
        }
    }

    /**
     * Queue a heal action to unit target (see getHealingDistance).
     *
     * @param target Unit to heal
     */
    public void queueHeal(Unit target) {
        if (isAliveAndVisible() && isMine() && canHeal() && target.isAliveAndVisible() && target.isMine()) {
            unit.getUnit().ifPresent(u -> bot.getActions()
                    .unitCommand(unit.getTag(), Abilities.EFFECT_MEDIC_HEAL, target.unit.unit(), true));
        }
    }

    /**
     * Stop all orders of this unit.
     */
    public void stop() {
        if (isAliveAndVisible() && isMine()) { // only stop own visible units
            // Only own units that are alive and visible are stopped. Otherwise this is a no-op.
            unit.getUnit().ifPresent(u -> bot.getActions().unitCommand(unit.getTag(), Abilities.STOP, false));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Unit))
            return false;
        Unit ou = (Unit) o;
        // Equality and hashCode use only the tag, so two wrappers of the same game unit are equal
        // and fit together in sets and map keys.
        return Objects.equals(unit.getTag(), ou.unit.getTag());
    }

    @Override
    public int hashCode() {
        return Objects.hash(unit.getTag());
    }

    @Override
    public String toString() {
        // Details such as position are printed only while the unit is alive and visible.
        // getPosition would throw otherwise.
        if (isAliveAndVisible()) {
            return String.format("Unit[id=%s (%s), type=%s, position=%s, health=%s]", unit.getTag().getValue(),
                    unit.unit().getAlliance(), getType().toString(), getPosition(), getHealth());

        } else {
            return String.format("Unit[id=%s]", unit.getTag().getValue());
        }
    }
}
