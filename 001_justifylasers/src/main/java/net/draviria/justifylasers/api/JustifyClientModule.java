/*
 * Contract for client-side addon modules, whose hooks do nothing by default.
 */
package net.draviria.justifylasers.api;

public interface JustifyClientModule {
	String id();

	default void initialize() {
	}

	default void loaderEvent(Object event) {
	}
}
