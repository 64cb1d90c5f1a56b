package net.draviria.justifylasers.industry;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * What clients need to show one industrial machine recipe: its id, the machine that runs it, the
 * input and output item ids and the processing time in ticks.
 */
public record MachineRecipeData(Identifier id, String machine, List<Identifier> inputs, Identifier output, int ticks) {
    public MachineRecipeData {
        inputs = List.copyOf(inputs);
        if (machine.length() > 64 || inputs.size() > 64 || ticks < 0) throw new IllegalArgumentException("Invalid machine recipe");
    }
}
