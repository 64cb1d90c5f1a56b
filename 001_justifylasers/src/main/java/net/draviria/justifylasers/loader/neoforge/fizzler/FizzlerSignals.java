/*
 * Redstone input states FizzlerSettings reads for activation and lethality.
 */
package net.draviria.justifylasers.loader.neoforge.fizzler;

public record FizzlerSignals(boolean shared, boolean enable, boolean select) {}
