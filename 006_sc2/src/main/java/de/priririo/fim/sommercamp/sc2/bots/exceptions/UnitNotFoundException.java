package de.priririo.fim.sommercamp.sc2.bots.exceptions;

/**
 * Thrown when a unit's data is asked for while the unit is not visible or not alive.
 */
public class UnitNotFoundException extends RuntimeException {
    public UnitNotFoundException(String message) {
        super(message);
    }
}
