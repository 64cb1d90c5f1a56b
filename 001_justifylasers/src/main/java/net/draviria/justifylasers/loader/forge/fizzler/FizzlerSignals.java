/*
 * Three redstone input flags. FizzlerSettings reads enable and select in DUAL mode and shared
 * otherwise.
 */
package net.draviria.justifylasers.loader.forge.fizzler;

public record FizzlerSignals(boolean shared, boolean enable, boolean select) {
}
