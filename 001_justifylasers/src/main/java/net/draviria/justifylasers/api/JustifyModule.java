/*
 * Contract for content modules, matched by id to a loaded mod.
 */
package net.draviria.justifylasers.api;

public interface JustifyModule {
	String id();

	void initialize();
}
