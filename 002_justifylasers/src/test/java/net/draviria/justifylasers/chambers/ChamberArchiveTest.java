/*
 * Round-trips a chamber through export and import, checks that malformed manifests are refused,
 * and checks that a failed download leaves the destination untouched. The first test writes a
 * manifest, level.dat and a region file into a world folder. It exports that folder with one
 * ChamberLibrary and imports it with another, then compares the manifest and unpacked files. The
 * last test answers every request from a local HTTP server with four zero bytes.
 */
package net.draviria.justifylasers.chambers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;
import net.draviria.justifylasers.TestWorld;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChamberArchiveTest {
	private static ChamberManifest manifest() {
		// The manifest fills every part, including settings, author and rules, so the round trips
		// compare all fields. The UUIDs are random for each call.
		return new ChamberManifest(1, UUID.randomUUID(), 3, "Cube Drop", "tester", "Two rooms", "1.21.11",
				Map.of("justify_portal_gun", "1.0"), 2, new ChamberManifest.Point(0.5, 64, -3.5, 90, 0),
				new ChamberManifest.Point(12, 65, 4, 0, 0), List.of(new ChamberManifest.Point(6, 64, 0, 180, 10)))
				.settings(new ChamberSettings(Map.of("customKey", 3), "none", new ChamberTimeline(-6, 63, -6, 6, 80, 6, 2048)))
				.authored("tester", new ChamberManifest.Creator("https://chambers.example", UUID.randomUUID()))
				.rules(true, false);
	}

	@Test
	void exportedChamberImportsWithTheSameManifestAndFiles(@TempDir Path dir) throws IOException {
		// The return value is not used; only having the test server up matters here.
		TestWorld.server();
		ChamberManifest manifest = manifest();
		Path world = dir.resolve("saves/Cube Drop");
		Files.createDirectories(world.resolve("region"));
		manifest.write(world.resolve("justify-chamber.json"));
		// Writing a manifest and reading it back must give an equal manifest.
		assertEquals(manifest, ChamberManifest.read(world.resolve("justify-chamber.json")));
		CompoundTag data = new CompoundTag();
		// level.dat says "scratch" here; the unpacked copy is later expected to say "Cube Drop",
		// the title and world folder name.
		data.putString("LevelName", "scratch");
		CompoundTag root = new CompoundTag();
		root.put("Data", data);
		Files.write(world.resolve("level.dat"), ChamberWorldData.encode(root));
		byte[] region = "region bytes".getBytes(StandardCharsets.UTF_8);
		Files.write(world.resolve("region/r.0.-1.mca"), region);

		ChamberLibrary library = new ChamberLibrary(dir.resolve("game"), dir.resolve("saves"));
		Path exported = library.export(world, manifest);
		// The import uses a second library with a different game directory.
		Path imported = new ChamberLibrary(dir.resolve("other"), dir.resolve("saves")).importArchive(exported);
		assertEquals(manifest, ChamberArchive.manifest(imported));

		Path unpacked = dir.resolve("unpacked");
		// Unpacking returns the manifest and writes the world files under unpacked.
		assertEquals(manifest, ChamberArchive.unpack(imported, unpacked));
		// The region file's bytes must come back unchanged.
		assertArrayEquals(region, Files.readAllBytes(unpacked.resolve("region/r.0.-1.mca")));
		CompoundTag level = ChamberWorldData.decode(Files.readAllBytes(unpacked.resolve("level.dat"))).getCompoundOrEmpty("Data");
		assertEquals("Cube Drop", level.getStringOr("LevelName", ""));
	}

	@Test
	void malformedManifestsAreRefusedWhole(@TempDir Path dir) throws IOException {
		String good = new String(manifest().bytes(), StandardCharsets.UTF_8);
		// The inputs are a truncated text, a changed players count, a revision given as a string,
		// trailing content after the object, and a literal null.
		for (String bad : new String[] {
				good.substring(0, good.length() / 2),
				good.replace("\"players\": 2", "\"players\": 3"),
				good.replace("\"revision\": 3", "\"revision\": \"three\""),
				good + "{}",
				"null"}) {
			// The bad text is passed as the assertion message, so a failure shows which input got
			// through.
			assertThrows(IOException.class, () -> ChamberManifest.parse(bad.getBytes(StandardCharsets.UTF_8)), bad);
		}
		Path file = dir.resolve("justify-chamber.json");
		// The format field set to 2 is refused when the manifest is read from a file.
		Files.writeString(file, good.replace("\"format\": 1", "\"format\": 2"));
		assertThrows(IOException.class, () -> ChamberManifest.read(file));
	}

	@Test
	void aFailedDownloadKeepsTheFileAlreadyAtTheDestination(@TempDir Path dir) throws IOException {
		// Port 0 gives an ephemeral port, which is read back later for the catalog URL.
		HttpServer catalog = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path replies with status 200 and four zero bytes.
		catalog.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[4]);
			exchange.close();
		});
		catalog.start();
		try {
			// The destination file already exists and holds "mine".
			Path file = Files.writeString(dir.resolve("Cube Drop.zip"), "mine");
			ChamberCatalog.Remote entry = new ChamberCatalog.Remote(UUID.randomUUID(), null, manifest(), "0".repeat(64), 4, 0, 0, 0);
			ChamberCatalog api = new ChamberCatalog("http://127.0.0.1:" + catalog.getAddress().getPort(), "");
			assertThrows(IOException.class, () -> api.download(entry, file, progress -> {}));
			assertEquals("mine", Files.readString(file));
		} finally {
			// The server is stopped in finally, so it does not outlive a failed assertion.
			catalog.stop(0);
		}
	}
}
