package net.draviria.justifylasers;

import java.util.Locale;

import org.junit.jupiter.api.Assumptions;

/** The platforms on which the program's PhysX starts: those PhysxRuntime.NativePlatform bundles a native for. */
public final class PhysicsPlatform {
	private PhysicsPlatform() {
	}

	/** Skips the test where the program has no PhysX native: there it reports the failure, and no physical body moves. */
	public static void assume() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
		Assumptions.assumeTrue((os.contains("windows") || os.contains("linux")) && x64 || (os.contains("mac") || os.contains("darwin")) && (x64 || arch.equals("aarch64")),
				"PhysxRuntime lists no PhysX native for " + os + "/" + arch + ", so the program's physics does not start and physical cubes do not move here");
	}
}
