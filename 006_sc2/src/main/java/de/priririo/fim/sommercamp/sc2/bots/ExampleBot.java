/*
 * Minimal bot that does nothing on each step, a starting point for AbstractBot subclasses.
 */
package de.priririo.fim.sommercamp.sc2.bots;

public class ExampleBot extends AbstractBot {

    @Override
    protected void onStep() {
    }

}
