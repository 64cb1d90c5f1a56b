package net.draviria.justifylasers.loader.neoforge.funnel;

/**
 * Redstone inputs of a funnel: one shared signal, or separate enable and reverse signals used in dual input mode.
 */
public record FunnelSignals(boolean shared, boolean enable, boolean reverse) {
}
