package de.landevex.apps.confluence.webhookgen.conditions;

/**
 * Represents the type of evaluation to perform in order to determine whether a condition is true
 */
public enum ConditionType {
    LICENSED, SIDELICENSED, WRONGSIDELICENSE
}
