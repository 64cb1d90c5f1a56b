/*
 * Packs a world directory into a chamber zip and unpacks it again. Both directions go through the
 * worldFile path whitelist and the shared size and count limits. pack collects matching files and
 * sorts them. It writes manifest.json first, passes level.dat through a LevelFilter, and gives
 * every entry a zero timestamp, then moves the temp file into place. unpack reads the manifest and
 * extracts into a fresh directory, checking names, sizes and CRCs. It deletes that directory if
 * anything fails. Both report progress fractions through ChamberProgress.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Deterministic, bounded chamber archive packer and unpacker. */
public final class ChamberArchive {
	/**
	 * MAX_BYTES is 2 GiB and bounds the total size, while MAX_FILE is 256 MiB and bounds a single
	 * file.
	 */
	public static final long MAX_BYTES = 2L << 30, MAX_FILE = 256L << 20;
	public static final int MAX_ENTRIES = 32_768;
	@FunctionalInterface
	public interface LevelFilter { byte[] filter(byte[] levelDat) throws IOException; }
	private ChamberArchive() {}

	/** Whitelist of world file paths allowed in a chamber archive. */
	public static boolean worldFile(String s) {
		// Backslashes, colons, a leading slash, any ".." and names over 240 characters are
		// rejected before the regex runs.
		if(s.indexOf('\\') >= 0 || s.indexOf(':') >= 0 || s.startsWith("/") || s.contains("..") || s.length() > 240) return false;
		if(s.equals("level.dat") || s.equals("justify-chamber-start.dat")) return true;
		// An optional DIM-1/, DIM1/ or dimensions/<name>/ prefix with one to eight further
		// segments may come first. The rest must be a region, entities or poi file such as
		// r.-1.0.mca, or a .dat file under data/, with at most one subfolder.
		return s.matches("(?:(?:DIM-1|DIM1)/|dimensions/[a-z0-9_.-]+/(?:[a-z0-9_-]+/){1,8})?"
				+ "(?:(?:region|entities|poi)/r\\.-?\\d+\\.-?\\d+\\.mca|data/(?:[a-z0-9_.-]+/)?[a-zA-Z0-9_.-]+\\.dat)");
	}

	public static ChamberManifest manifest(Path zip) throws IOException {
		// Symbolic links and files over MAX_BYTES are refused before the zip is opened.
		if(Files.isSymbolicLink(zip) || Files.size(zip) > MAX_BYTES) throw new IOException("Invalid chamber archive size or link");
		try(ZipFile z = new ZipFile(zip.toFile())) {
			ZipEntry e = z.getEntry("manifest.json");
			if(e == null) throw new IOException("Chamber manifest missing");
			// At most 65537 bytes of the manifest are read and handed to parse.
			try(InputStream in = z.getInputStream(e)) { return ChamberManifest.parse(in.readNBytes(65537)); }
		}
	}

	public static String hash(Path p) throws IOException {
		try {
			MessageDigest d = MessageDigest.getInstance("SHA-256");
			// Streaming the file into a null sink feeds every byte to the digest, which yields 64
			// lowercase hex characters.
			try(DigestInputStream in = new DigestInputStream(Files.newInputStream(p), d)) { in.transferTo(OutputStream.nullOutputStream()); }
			return HexFormat.of().formatHex(d.digest());
		} catch(NoSuchAlgorithmException x) { throw new AssertionError(x); }
	}

	public static void pack(Path world, ChamberManifest manifest, Path output, LevelFilter filter) throws IOException {
		if(manifest.finish() == null) throw new IOException("Set a finish point before exporting the chamber");
		// The world itself must not be a link, and it must hold a regular level.dat that is not a
		// link.
		if(!Files.isRegularFile(world.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(world)) throw new IOException("World data missing");
		// total is a one-element array so that the anonymous visitor can update it.
		Path root = world.toAbsolutePath().normalize(); ArrayList<Path> files = new ArrayList<>(); long[] total={0};
		Files.walkFileTree(root, new SimpleFileVisitor<>() {
			@Override public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) throws IOException {
				if(Files.isSymbolicLink(d)) throw new IOException("Linked world directories cannot be exported");
				if(d.equals(root)) return FileVisitResult.CONTINUE; String n=root.relativize(d).toString().replace('\\','/');
				// Player, stats, config and datapack folders are skipped, as is any DIM folder
				// except DIM-1 and DIM1. For example, DIM42 is skipped while DIM-1/region is
				// walked.
				if(n.matches("(?:playerdata|advancements|stats|datapacks|serverconfig|DIM[^/]*|dimensions)(?:/.*)?")
					&& !n.matches("(?:DIM-1|DIM1|dimensions)(?:/.*)?")) return FileVisitResult.SKIP_SUBTREE; return FileVisitResult.CONTINUE; }
			@Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
				// Files outside the whitelist are skipped silently. Whitelisted ones must be
				// regular files no larger than MAX_FILE, and running totals enforce both archive
				// limits.
				String n=root.relativize(f).toString().replace('\\','/'); if(!worldFile(n)) return FileVisitResult.CONTINUE;
				if(!a.isRegularFile() || Files.isSymbolicLink(f) || a.size()>MAX_FILE) throw new IOException("Invalid world file: " + n);
				total[0]+=a.size(); files.add(f); if(total[0]>MAX_BYTES || files.size()>MAX_ENTRIES) throw new IOException("Chamber export exceeds limits"); return FileVisitResult.CONTINUE; }
		});
		// Sorting by path string fixes the entry order, so the same world packs to the same bytes.
		files.sort(Comparator.comparing(Path::toString));
		// The random temp name next to the output is created with CREATE_NEW, so it never
		// overwrites an existing file.
		Files.createDirectories(output.toAbsolutePath().getParent()); Path tmp=output.resolveSibling(output.getFileName()+"."+UUID.randomUUID()+".tmp");
		try {
			try(ZipOutputStream zip=new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp, StandardOpenOption.CREATE_NEW)))) {
				zip.setLevel(6); put(zip,"manifest.json",manifest.bytes()); long written=0; byte[] buffer=new byte[65536];
				for(Path f:files) { String n=root.relativize(f).toString().replace('\\','/');
					// level.dat is read whole, up to 16 MiB, and filtered. written still advances
					// by its original size, so progress stays measured against total.
					if(n.equals("level.dat")) { put(zip,"world/"+n, filter.filter(readSmall(f,16<<20))); written+=Files.size(f); continue; }
					ZipEntry e=new ZipEntry("world/"+n); e.setTime(0); zip.putNextEntry(e);
					// Math.max keeps the division defined when every collected file is empty.
					try(InputStream in=Files.newInputStream(f)) { for(int r; (r=in.read(buffer))!=-1;) { zip.write(buffer,0,r); written+=r; ChamberProgress.report((double)written/Math.max(1,total[0])); } }
					zip.closeEntry(); }
			}
			// Without REPLACE_EXISTING the move fails if output already exists. The finally block
			// then removes the temp file, and after a successful move it finds nothing to delete.
			Files.move(tmp, output); ChamberProgress.report(1);
		} finally { Files.deleteIfExists(tmp); }
	}
	private static void put(ZipOutputStream z,String n,byte[] b) throws IOException { ZipEntry e=new ZipEntry(n); e.setTime(0); z.putNextEntry(e); z.write(b); z.closeEntry(); }
	/**
	 * Reading one byte beyond max detects oversize input. A file of exactly max bytes passes, and
	 * max+1 bytes throws.
	 */
	public static byte[] readSmall(Path p,int max) throws IOException { try(InputStream in=Files.newInputStream(p)) { byte[] b=in.readNBytes(max+1); if(b.length>max) throw new IOException("File exceeds limit: " + p.getFileName()); return b; } }

	/** Extracts into a new directory, checking each entry; the directory is removed again on failure. */
	public static ChamberManifest unpack(Path zip, Path output) throws IOException {
		ChamberManifest manifest = manifest(zip);
		// The destination must not exist yet, which makes it safe for the failure path to delete
		// it entirely.
		if(Files.exists(output, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Destination already exists");
		Path root = output.toAbsolutePath().normalize(); Files.createDirectories(root); boolean ok=false;
		try(ZipFile z=new ZipFile(zip.toFile())) {
			// Entries of unknown size (-1) count as 0. This sum only scales progress.
			long declared=z.stream().filter(e->e.getName().startsWith("world/")).mapToLong(e->Math.max(0,e.getSize())).sum();
			var names=new HashSet<String>(); long total=0; int count=0; boolean level=false; byte[] buffer=new byte[65536];
			for(Enumeration<? extends ZipEntry> en=z.entries(); en.hasMoreElements();) {
				ZipEntry e=en.nextElement(); String name=e.getName(); count++;
				// Names are compared lower-cased, so two entries differing only in case count as
				// duplicates.
				if(count>MAX_ENTRIES || !names.add(name.toLowerCase(Locale.ROOT))) throw new IOException("Too many or duplicate archive entries");
				// manifest.json is skipped. Every other entry must be a file under world/ whose
				// path after those six characters passes worldFile.
				if(name.equals("manifest.json")) continue; if(e.isDirectory() || !name.startsWith("world/") || !worldFile(name.substring(6))) throw new IOException("Unexpected chamber file: " + name);
				// Header sizes are checked first, and the bytes actually read are checked again
				// while copying.
				if(e.getSize()>MAX_FILE || e.getCompressedSize()>MAX_BYTES) throw new IOException("Chamber entry exceeds limits");
				// The normalized target must stay under root, which keeps entries inside the
				// destination.
				Path target=root.resolve(name.substring(6)).normalize(); if(!target.startsWith(root)) throw new IOException("Invalid archive path");
				Files.createDirectories(target.getParent()); long size=0; CRC32 crc=new CRC32();
				try(InputStream in=z.getInputStream(e); OutputStream out=Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
					// Progress is capped at 0.99 until every entry is done.
					for(int r; (r=in.read(buffer))!=-1;) { size+=r; total+=r; if(size>MAX_FILE || total>MAX_BYTES) throw new IOException("Chamber expanded size exceeds limits"); out.write(buffer,0,r); crc.update(buffer,0,r); ChamberProgress.report(Math.min(.99,(double)total/Math.max(1,declared))); }
				}
				// The header's size and CRC must match the bytes actually written.
				if(e.getSize()!=size || e.getCrc()!=crc.getValue()) throw new IOException("Damaged chamber entry");
				level |= name.equals("world/level.dat");
			}
			if(!level) throw new IOException("Chamber has no world data"); ok=true; ChamberProgress.report(1); return manifest;
		} finally { if(!ok) deleteOwnedTree(root); }
	}
	/**
	 * Removes files first, then each directory after its contents. Since links are not followed, a
	 * link is deleted itself rather than its target.
	 */
	public static void deleteOwnedTree(Path root) throws IOException {
		if(!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
		Files.walkFileTree(root, new SimpleFileVisitor<>() { @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
				// An error while listing a directory is rethrown instead of attempting to delete
				// that directory.
				@Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException { if(e != null) throw e; Files.delete(d); return FileVisitResult.CONTINUE; } });
	}
}
