/*
 * Tests PortalConfig's value array. fromValues rejects an array that is one value short or has an
 * option out of range. apply takes effect in the running level at once and writes a file that
 * initialize reads back, while a rejected apply leaves that file as it was.
 */
package net.draviria.justifylasers.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.config.PortalConfig.Option;

import org.junit.jupiter.api.Test;

class PortalConfigTest {
	@Test
	void fromValuesRejectsAValueOutOfRangeOrAMissingOne() {
		int[] values = new PortalConfig().snapshot();
		assertThrows(IllegalArgumentException.class, () -> PortalConfig.fromValues(Arrays.copyOf(values, values.length - 1)));
		// A value one above MAX_GEL_BLOBS' max, and then one below its min, must each throw.
		values[Option.MAX_GEL_BLOBS.ordinal()] = Option.MAX_GEL_BLOBS.max + 1;
		assertThrows(IllegalArgumentException.class, () -> PortalConfig.fromValues(values));
		values[Option.MAX_GEL_BLOBS.ordinal()] = Option.MAX_GEL_BLOBS.min - 1;
		assertThrows(IllegalArgumentException.class, () -> PortalConfig.fromValues(values));
	}

	/** Applied values are in force at once and are what the config file gives back on the next start. */
	@Test
	void applyWritesTheConfigThatTheNextStartReads() throws IOException {
		int[] before = PortalConfig.get().snapshot();
		int[] next = before.clone();
		// A stored 900 reads back as gelGravity 9.0 in the level below.
		next[Option.GEL_GRAVITY.ordinal()] = 900;
		next[Option.PORTAL_SURFACE_RULE.ordinal()] = 2;
		try {
			PortalConfig.apply(TestWorld.server(), next);
			assertEquals(9.0, PortalConfig.get(TestWorld.level()).gelGravity);
			// initialize rereads the config file, so matching snapshots show that apply wrote it.
			PortalConfig.initialize();
			assertArrayEquals(next, PortalConfig.get().snapshot());

			int[] wrong = next.clone();
			wrong[Option.GEL_GRAVITY.ordinal()] = -1;
			assertThrows(IllegalArgumentException.class, () -> PortalConfig.apply(TestWorld.server(), wrong));
			PortalConfig.initialize();
			assertArrayEquals(next, PortalConfig.get().snapshot());
		} finally {
			// The original values are applied again whether or not the asserts pass.
			PortalConfig.apply(TestWorld.server(), before);
		}
	}
}
