/*
 * Moves chamber templates and chamber worlds into a trash folder and back again, and deletes them
 * for good. Each removal gets a folder trash/<random id>/ holding receipt.json (kind, original
 * name, time) and data, the moved file or world folder. It also holds origin.json when a template
 * had a .origin.json sidecar. remove, restore and purge handle one entry each. removeAll and
 * restoreAll check a whole batch before moving anything, and undo finished moves in reverse order
 * if a later move fails. Paths go through direct, and selections are compared with the on-disk
 * chamber id before anything moves.
 */
package net.draviria.justifylasers.chambers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.draviria.justifylasers.chambers.ChamberLibrary.Kind;
import net.minecraft.util.DirectoryLock;

public final class ChamberTrash {
    private final Path saves;
    private final Path library;
    private final Path trash;
    public record Entry(UUID id,Kind kind,String originalName,ChamberManifest manifest,long removedAt){}
    public record Group(UUID id,ChamberManifest manifest,List<Entry> entries,long removedAt){}
    private record Receipt(Kind kind,String name,long removedAt){}
    /**
     * Worlds stay in saves, and templates live in justify-test-chambers/library under the game
     * directory, with the trash next to them. Every path is absolute and normalized, so direct can
     * compare parents with equals.
     */
    public ChamberTrash(Path game,Path saves){this.saves=saves.toAbsolutePath().normalize();Path home=game.toAbsolutePath().normalize().resolve("justify-test-chambers");library=home.resolve("library");trash=home.resolve("trash");}
    private Path base(Kind kind){return kind==Kind.TEMPLATE?library:saves;}
    private static Path origin(Path archive){return archive.resolveSibling(archive.getFileName()+".origin.json");}
    /**
     * Accepts a path only if it sits directly in parent, both as written and after links are
     * resolved, and is not itself a symbolic link. toRealPath also throws when the path does not
     * exist.
     */
    private static void direct(Path path,Path parent)throws IOException{if(!path.toAbsolutePath().normalize().getParent().equals(parent)||Files.isSymbolicLink(path)||!path.toRealPath().getParent().equals(parent.toRealPath()))throw new IOException("Invalid chamber location");}
    /**
     * Templates are read as archives. A world must be a real directory whose run marker matches
     * its kind, so a run can never be handled as a draft or a draft as a run.
     */
    private static ChamberManifest metadata(Kind kind,Path path)throws IOException{if(kind==Kind.TEMPLATE)return ChamberArchive.manifest(path);if(!Files.isDirectory(path,LinkOption.NOFOLLOW_LINKS))throw new IOException("Chamber world missing");if(Files.exists(path.resolve("justify-chamber-run.json"))!=(kind==Kind.RUN))throw new IOException("Chamber kind changed");return ChamberManifest.read(path.resolve("justify-chamber.json"));}
    /**
     * The receipt is written before anything moves, so read can recognise the entry. For worlds,
     * the lock is taken and released only to refuse a world that is open. A template's sidecar
     * moves second, and if that move fails the data is moved back. If nothing moved, the finally
     * block deletes the receipt and the empty folder.
     */
    public Entry remove(ChamberLibrary.Entry selected)throws IOException{Path path=selected.path().toAbsolutePath().normalize();direct(path,base(selected.kind()));ChamberManifest m=metadata(selected.kind(),path);if(!m.id().equals(selected.manifest().id()))throw new IOException("Selected chamber changed");Files.createDirectories(trash);UUID id=UUID.randomUUID();Path p=trash.resolve(id.toString());Files.createDirectory(p);Receipt receipt=new Receipt(selected.kind(),path.getFileName().toString(),System.currentTimeMillis());boolean moved=false;try{ChamberManifest.atomicWrite(p.resolve("receipt.json"),ChamberManifest.JSON.toJson(receipt).getBytes(StandardCharsets.UTF_8));if(selected.kind()!=Kind.TEMPLATE)try(DirectoryLock lock=DirectoryLock.create(path)){if(!lock.isValid())throw new IOException("World is in use");}Path source=origin(path);boolean online=selected.kind()==Kind.TEMPLATE&&Files.exists(source,LinkOption.NOFOLLOW_LINKS);if(online)direct(source,library);Files.move(path,p.resolve("data"));try{if(online)Files.move(source,p.resolve("origin.json"));}catch(IOException e){Files.move(p.resolve("data"),path);throw e;}moved=true;return new Entry(id,receipt.kind(),receipt.name(),m,receipt.removedAt());}finally{if(!moved){Files.deleteIfExists(p.resolve("receipt.json"));Files.deleteIfExists(p);}}}
    /**
     * The receipt is capped at 4,096 bytes, and its name must be one plain file name without
     * separators, so resolving it against a base folder stays inside that folder. Bad JSON, a bad
     * name or missing data raises IOException.
     */
    private Entry read(UUID id)throws IOException{Path p=trash.resolve(id.toString());direct(p,trash);Receipt r;try{r=ChamberManifest.JSON.fromJson(new String(ChamberArchive.readSmall(p.resolve("receipt.json"),4_096),StandardCharsets.UTF_8),Receipt.class);}catch(RuntimeException e){throw new IOException("Invalid trash receipt",e);}if(r==null||r.kind()==null||r.name()==null||r.name().isBlank()||r.name().equals(".")||r.name().equals("..")||r.name().matches(".*[/\\\\:\0].*"))throw new IOException("Invalid trash name");Path data=p.resolve("data");direct(data,p);return new Entry(id,r.kind(),r.name(),metadata(r.kind(),data),r.removedAt());}
    /**
     * Folders whose names are not UUIDs, or that fail read, are skipped silently. The result is
     * newest first and cannot be modified.
     */
    public List<Entry> list()throws IOException{Files.createDirectories(trash);ArrayList<Entry> result=new ArrayList<>();try(Stream<Path> stream=Files.list(trash)){for(Path p:stream.toList())try{result.add(read(UUID.fromString(p.getFileName().toString())));}catch(IOException|IllegalArgumentException ignored){}}result.sort(Comparator.comparingLong(Entry::removedAt).reversed());return List.copyOf(result);}
    /**
     * Entries with the same chamber id form one group, kept in list order. The group's manifest
     * comes from the highest revision, with ties going to the later removal, and groups are sorted
     * by their newest removal.
     */
    public List<Group> groups()throws IOException{LinkedHashMap<UUID,List<Entry>> map=new LinkedHashMap<>();for(Entry entry:list())map.computeIfAbsent(entry.manifest().id(),k->new ArrayList<>()).add(entry);ArrayList<Group> result=new ArrayList<>();for(var row:map.entrySet()){List<Entry> entries=row.getValue();Entry chosen=entries.stream().max(Comparator.comparingInt((Entry e)->e.manifest().revision()).thenComparingLong(Entry::removedAt)).orElseThrow();result.add(new Group(row.getKey(),chosen.manifest(),List.copyOf(entries),entries.stream().mapToLong(Entry::removedAt).max().orElse(0)));}result.sort(Comparator.comparingLong(Group::removedAt).reversed());return List.copyOf(result);}
    /**
     * Before anything moves, every entry must carry the first entry's chamber id and a distinct
     * path, and every world must be unlocked. If a remove fails, the entries already moved are
     * restored in reverse order. Any restore failure is attached to the thrown exception as
     * suppressed.
     */
    public Group removeAll(List<ChamberLibrary.Entry> saved)throws IOException{if(saved.isEmpty())throw new IOException("No local chamber files");UUID id=saved.get(0).manifest().id();HashSet<Path> paths=new HashSet<>();for(var c:saved){Path p=c.path().toAbsolutePath().normalize();direct(p,base(c.kind()));if(!paths.add(p)||!metadata(c.kind(),p).id().equals(id)||!c.manifest().id().equals(id))throw new IOException("Chamber selection changed");if(c.kind()!=Kind.TEMPLATE)try(DirectoryLock lock=DirectoryLock.create(p)){if(!lock.isValid())throw new IOException("World is in use");}}ArrayList<Entry> removed=new ArrayList<>();try{for(var c:saved)removed.add(remove(c));}catch(IOException e){Collections.reverse(removed);for(Entry r:removed)try{restore(r.id());}catch(IOException rollback){e.addSuppressed(rollback);}throw e;}Entry representative=removed.stream().max(Comparator.comparingInt(e->e.manifest().revision())).orElseThrow();return new Group(id,representative.manifest(),List.copyOf(removed),removed.stream().mapToLong(Entry::removedAt).max().orElse(0));}
    /**
     * All names are planned first. A name that is taken on disk, by a sidecar, or earlier in this
     * batch gets -restored-<id>, placed before .jtc for templates: lab.jtc becomes
     * lab-restored-<id>.jtc, and a world named lab becomes lab-restored-<id>. If even that name is
     * taken, nothing moves. If a restore fails, the items already restored go back to the trash in
     * reverse order.
     */
    public List<Path> restoreAll(List<Entry> requested)throws IOException{if(requested.isEmpty())return List.of();HashSet<Path> targets=new HashSet<>();LinkedHashMap<UUID,String> names=new LinkedHashMap<>();for(Entry r:requested){Entry item=read(r.id());if(!item.manifest().id().equals(r.manifest().id()))throw new IOException("Trash selection changed");Path target=base(item.kind()).resolve(item.originalName());if(targets.contains(target)||Files.exists(target,LinkOption.NOFOLLOW_LINKS)||Files.exists(origin(target),LinkOption.NOFOLLOW_LINKS)){String name=item.originalName(),suffix="-restored-"+item.id();name=item.kind()==Kind.TEMPLATE&&name.endsWith(".jtc")?name.substring(0,name.length()-4)+suffix+".jtc":name+suffix;target=base(item.kind()).resolve(name);}if(!targets.add(target)||Files.exists(target,LinkOption.NOFOLLOW_LINKS)||Files.exists(origin(target),LinkOption.NOFOLLOW_LINKS))throw new IOException("Restored save name is occupied");names.put(item.id(),target.getFileName().toString());}ArrayList<ChamberLibrary.Entry> restored=new ArrayList<>();try{for(Entry r:requested){Path path=restore(r.id(),names.get(r.id()));restored.add(new ChamberLibrary.Entry(r.kind(),path,r.manifest()));}}catch(IOException e){Collections.reverse(restored);for(ChamberLibrary.Entry c:restored)try{remove(c);}catch(IOException rollback){e.addSuppressed(rollback);}throw e;}return restored.stream().map(ChamberLibrary.Entry::path).toList();}
    /**
     * Every entry's chamber id is checked before any entry is purged, so a mismatch deletes
     * nothing.
     */
    public void purgeAll(List<Entry> requested)throws IOException{for(Entry r:requested)if(!read(r.id()).manifest().id().equals(r.manifest().id()))throw new IOException("Trash selection changed");for(Entry r:requested)purge(r.id());}
    public Path restore(UUID id)throws IOException{return restore(id,null);}
    /**
     * The target must be a direct child of the base folder and must not exist yet. When
     * origin.json is present, the target's sidecar name must be free as well. The data moves first
     * and is moved back if the sidecar move fails; the receipt and folder are deleted only after
     * both moves succeed.
     */
    private Path restore(UUID id,String preferredName)throws IOException{Entry entry=read(id);Path parent=base(entry.kind());Files.createDirectories(parent);Path target=parent.resolve(preferredName==null?entry.originalName():preferredName);if(!target.toAbsolutePath().normalize().getParent().equals(parent))throw new IOException("Invalid restored location");if(Files.exists(target,LinkOption.NOFOLLOW_LINKS))throw new IOException("A chamber already uses this save name");Path p=trash.resolve(id.toString()),source=p.resolve("origin.json");boolean online=Files.isRegularFile(source,LinkOption.NOFOLLOW_LINKS);if(online&&Files.exists(origin(target),LinkOption.NOFOLLOW_LINKS))throw new IOException("A source already uses this save name");Files.move(p.resolve("data"),target);try{if(online)Files.move(source,origin(target));}catch(IOException e){Files.move(target,p.resolve("data"));throw e;}Files.delete(p.resolve("receipt.json"));Files.delete(p);return target;}
    /**
     * read checks the entry first. The tree is then deleted file by file, with each directory
     * removed after its contents, and any traversal error stops the purge.
     */
    public void purge(UUID id)throws IOException{read(id);Path p=trash.resolve(id.toString()).toAbsolutePath().normalize();if(!p.getParent().equals(trash))throw new IOException("Invalid trash location");Files.walkFileTree(p,new SimpleFileVisitor<>(){public FileVisitResult visitFile(Path x,BasicFileAttributes a)throws IOException{Files.delete(x);return FileVisitResult.CONTINUE;}public FileVisitResult postVisitDirectory(Path x,IOException e)throws IOException{if(e!=null)throw e;Files.delete(x);return FileVisitResult.CONTINUE;}});}
}
