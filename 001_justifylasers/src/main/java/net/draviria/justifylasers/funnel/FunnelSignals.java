/*
 * Redstone inputs for FunnelSettings: one shared, or separate enable and reverse.
 */
package net.draviria.justifylasers.funnel;

public record FunnelSignals(boolean shared, boolean enable, boolean reverse) {}
