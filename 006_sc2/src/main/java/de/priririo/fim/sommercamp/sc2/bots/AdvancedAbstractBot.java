/*
 * Opens more of AbstractBot to advanced bots: the lifecycle hooks become mandatory, the raw ocraft
 * observation and action interfaces become protected, and a Unit can be unwrapped to its pool
 * entry.
 */
package de.priririo.fim.sommercamp.sc2.bots;

import com.github.ocraft.s2client.bot.gateway.ActionInterface;
import com.github.ocraft.s2client.bot.gateway.ObservationInterface;
import com.github.ocraft.s2client.bot.gateway.UnitInPool;

public abstract class AdvancedAbstractBot extends AbstractBot {

    @Override
    protected abstract void onStartup();

    @Override
    protected abstract void onGameEnd(boolean won);

    @Override
    protected ObservationInterface getObservation() {
        return super.getObservation();
    }

    @Override
    protected ActionInterface getActions() {
        return super.getActions();
    }

    protected UnitInPool getInternalUnit(Unit unit) {
        return unit.unit;
    }

}
