/*
 * Bundles a fizzler's redstone inputs: a shared line, or separate enable and select lines.
 */
package net.draviria.justifylasers.fizzler;

public record FizzlerSignals(boolean shared, boolean enable, boolean select) {}
