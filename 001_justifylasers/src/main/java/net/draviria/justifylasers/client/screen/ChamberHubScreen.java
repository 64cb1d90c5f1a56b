/*
 * Shows one library list that merges chambers scanned from local storage with the signed-in
 * account's online publications, filters and sorts them, and pages them five rows at a time with
 * details and actions for the selected entry. refresh scans the local library in the background,
 * then refreshOnline fetches the account's publications on a small daemon pool. For a selected
 * item with no remote data, inspectSelection asks the public catalog whether it exists. Background
 * results come back on the client thread and are dropped once the generation counter or account
 * key has moved on. Each state change ends in rebuild, which recreates the widgets only while this
 * screen is showing.
 */
package net.draviria.justifylasers.client.screen;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.chambers.ChamberCollection;
import net.draviria.justifylasers.chambers.ChamberLibrary;
import net.draviria.justifylasers.chambers.ChamberManifest;
import net.draviria.justifylasers.client.ChamberClient;
import net.draviria.justifylasers.client.chambers.ChamberAvatars;
import net.draviria.justifylasers.client.chambers.ChamberOnlineSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class ChamberHubScreen extends ChamberBrowseScreen {
  /**
   * Daemon threads let pending network calls end with the client, and two of them allow the
   * publication listing and a detail lookup to run at once.
   */
  private static final ExecutorService NETWORK = Executors.newFixedThreadPool(2,r->{var t=new Thread(r,"Justify library status");t.setDaemon(true);return t;});
  /**
   * local is null for a publication with no chamber on disk, online is null while no remote data
   * is known, and owned is true only when the id came from the account's own publication listing.
   */
  public record Item(UUID id,ChamberManifest manifest,ChamberCollection.Chamber local,ChamberCatalog.Remote online,boolean owned){}
  private final int players;
  private List<ChamberCollection.Chamber>chambers=List.of();
  /**
   * publications holds the account's own listing and wins over publicDetails, which caches public
   * catalog answers fetched one selected chamber at a time.
   */
  private final Map<UUID,ChamberCatalog.Remote>publications=new HashMap<>(),publicDetails=new HashMap<>();
  /**
   * unpublished holds ids the public catalog answered with not_found; checking holds ids with a
   * detail request in flight, so a second request for the same id is refused.
   */
  private final Set<UUID>unpublished=new HashSet<>(),checking=new HashSet<>();
  private List<Item>visible=List.of();
  /**
   * requestedSelection waits until the next local scan finishes, then becomes selection and
   * decides the starting page.
   */
  private UUID selection,requestedSelection;
  private boolean mine,requested,onlineBusy,offline;
  /**
   * generation is bumped by each online refresh; async callbacks compare their captured ticket
   * against it and discard stale results.
   */
  private int page,generation;
  /**
   * input keeps the raw search field text across widget rebuilds, while query is the stripped text
   * that filtering actually uses, updated only when a search runs.
   */
  private String filter="all",query="",input="",accountKey="";
  private ChamberField search;

  public ChamberHubScreen(Screen parent){this(parent,0);}
  public ChamberHubScreen(Screen parent,int players){super(parent,ChamberClient.text("local.library"));this.players=players;}
  public ChamberHubScreen(Screen parent,boolean mine){this(parent);this.mine=mine;}
  /**
   * Returns this so it can be chained at construction; the id only takes effect after the next
   * scan.
   */
  public ChamberHubScreen focus(UUID id){requestedSelection=id;return this;}
  /**
   * Used after an import: return to the shared library tab and rescan so the new chamber appears.
   */
  public void showAddedChambers(){switchTab(false);refresh();}

  /**
   * Joins the server address and, only when signed in, the token; a change of server, token or
   * sign-in state yields a different key.
   */
  private static String accountKey(){var c=ChamberOnlineSettings.get();return c.address()+"\n"+(ChamberOnlineSettings.signedIn()?c.token():"");}
  public Item selected(){return visible.stream().filter(i->i.id().equals(selection)).findFirst().orElse(null);}
  /**
   * An item counts as mine if it is in the account's listing, or if its local copy reports
   * ownership for this address and user id, where a signed-out user passes null.
   */
  private boolean mine(Item item){var c=ChamberOnlineSettings.get();return item.owned()||item.local()!=null&&item.local().mine(c.address(),ChamberOnlineSettings.signedIn()?c.user().id():null);}
  static boolean editable(Item item){return item.local()!=null&&item.local().draft()!=null&&ChamberClient.editable(item.local().draft().manifest());}
  private String author(Item item){return item.online()!=null?item.online().owner().name():editable(item)?ChamberClient.author(item.manifest()):item.manifest().author();}

  /**
   * draft means no remote data is known; unknown keys compare against the online status string, so
   * "pending" matches only items whose online status is exactly "pending".
   */
  private boolean matchesFilter(Item item){
    return switch(filter){
      case"all"-> true;
      case"draft"-> item.online()==null;
      case"playing"-> item.local()!=null&&item.local().resume()!=null;
      case"finished"-> item.local()!=null&&item.local().saves().stream().anyMatch(ChamberCollection.Save::complete);
      default-> item.online()!=null&&filter.equals(item.online().status());
    };
  }

  /**
   * Local chambers come first and keep priority; publications with no local copy are then added as
   * online-only owned items. The result keeps the current tab, the player count (0 means any), the
   * status filter and a case-insensitive substring match on title plus author, sorted by title and
   * then id so equal titles keep a stable order.
   */
  private List<Item>items(){
    var all=new LinkedHashMap<UUID,Item>();
    for(var local:chambers){
      // The account's own publication wins; otherwise a public detail fetched for the selection is
      // used, and the remote stays null when neither exists.
      var remote=publications.getOrDefault(local.id(),publicDetails.get(local.id()));
      all.put(local.id(),new Item(local.id(),local.manifest(),local,remote,publications.containsKey(local.id())));
    }
    for(var remote:publications.values())all.putIfAbsent(remote.id(),new Item(remote.id(),remote.manifest(),null,remote,true));
    return all.values().stream()
        .filter(i->mine==mine(i))
        .filter(i->players==0||i.manifest().players()==players)
        .filter(this::matchesFilter)
        .filter(i->(i.manifest().title()+" "+author(i)).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
        .sorted(Comparator.comparing((Item i)->i.manifest().title(),String.CASE_INSENSITIVE_ORDER).thenComparing(Item::id)).toList();
  }

  /**
   * Precedence is online status, then a known absence from the catalog (shown as unpublished only
   * when signed in), then an in-flight check, and local otherwise.
   */
  private String status(Item item){
    if(item.online()!=null)return item.online().status();
    if(unpublished.contains(item.id()))return ChamberOnlineSettings.signedIn()?"unpublished":"local";
    return checking.contains(item.id())?"checking":"local";
  }
  /**
   * Only the four review states use the online status texts; every other status uses the library
   * texts.
   */
  private Component statusText(Item item){var s=status(item);return ChamberClient.text(Set.of("approved","pending","rejected","hidden").contains(s)?"online.status."+s:"library.status."+s);}

  /**
   * Does nothing while another ChamberClient job is running; the scan runs as work and the
   * callback applies its result before the online refresh starts.
   */
  public void refresh(){
    if(ChamberClient.busy)return;
    ChamberClient.work("scanning",()->ChamberCollection.group(ChamberClient.library().list()),values->{
      chambers=values;
      if(requestedSelection!=null){selection=requestedSelection;requestedSelection=null;
        // The requested item's page comes from its sorted index, so index 12 lands on page 12/5 =
        // 2.
        var all=items();for(int i=0;i<all.size();i++)if(all.get(i).id().equals(selection))page=i/5;}
      rebuild();refreshOnline();
    });
  }

  private void refreshOnline(){
    // Incrementing generation invalidates every earlier listing and detail callback; storing the
    // key keeps tick from starting the same refresh again.
    final int ticket=++generation;final String expected=accountKey();accountKey=expected;final var connection=ChamberOnlineSettings.get();final boolean signed=ChamberOnlineSettings.signedIn();
    // Per-item lookups are reset so they are redone against the new listing; the busy flag is
    // raised only when a network request will really be made.
    onlineBusy=signed;offline=false;publicDetails.clear();unpublished.clear();checking.clear();
    if(!signed){publications.clear();rebuild();inspectSelection();return;}
    NETWORK.submit(()->{
      LinkedHashMap<UUID,ChamberCatalog.Remote>found=new LinkedHashMap<>();Exception problem=null;
      try{var api=new ChamberCatalog(connection.address(),connection.token());
        // Pages are requested until (p+1)*7 reaches the reported total, e.g. a total of 15 stops
        // after pages 0, 1 and 2; if the total is still not reached on the last allowed page, a
        // protocol failure is raised instead of accepting a partial list.
        for(int p=0;p<74;p++){var response=api.list("",0,"",p,true);for(var entry:response.items())found.put(entry.id(),entry);if((p+1)*7>=response.total())break;if(p==73)throw new ChamberCatalog.Failure("protocol");}
      }catch(Exception e){problem=e;}
      var error=problem;
      // Results from an outdated request or a changed account are dropped
      Minecraft.getInstance().execute(()->{if(ticket!=generation||!expected.equals(accountKey()))return;onlineBusy=false;offline=error!=null;
        // A successful listing replaces the old publications entirely, so withdrawn entries
        // disappear.
        if(error==null){publications.clear();publications.putAll(found);}
        else if(error instanceof ChamberCatalog.Failure f&&Set.of("session_expired","sign_in_required","account_disabled").contains(f.code)){publications.clear();try{ChamberOnlineSettings.forget();}catch(Exception ignored){}}
        rebuild();inspectSelection();});
    });
  }

  private void inspectSelection(){
    // A lookup is skipped when the item already has remote data, the listing is still loading or
    // has failed, the catalog already reported it missing, or a lookup for it is in flight.
    var item=selected();if(item==null||item.online()!=null||onlineBusy||offline||unpublished.contains(item.id())||!checking.add(item.id()))return;
    // The ticket is read but not incremented, so only a later refreshOnline or account change
    // discards this answer.
    var id=item.id();final int ticket=generation;final String expected=accountKey();final String address=ChamberOnlineSettings.get().address();
    NETWORK.submit(()->{
      ChamberCatalog.Remote value=null;boolean absent=false;
      // The lookup is sent without a token; not_found marks the chamber absent, and any other
      // failure leaves both values empty, which the callback treats as offline.
      try{value=new ChamberCatalog(address,"").detail(id);}catch(Exception e){absent=e instanceof ChamberCatalog.Failure f&&f.code.equals("not_found");}
      var remote=value;var missing=absent;
      // A discarded answer does not clear its checking entry, but the refreshOnline that discarded
      // it has already cleared that set.
      Minecraft.getInstance().execute(()->{if(ticket!=generation||!expected.equals(accountKey()))return;checking.remove(id);
        if(remote!=null)publicDetails.put(id,remote);else if(missing)unpublished.add(id);else offline=true;rebuild();});
    });
  }

  /**
   * The field's text is saved first because clearWidgets discards the field and build creates a
   * new one from input.
   */
  private void rebuild(){if(search!=null)input=search.getValue();if(minecraft!=null&&minecraft.gui.screen()==this){clearWidgets();build();}}
  private void select(UUID id){selection=id;rebuild();inspectSelection();}
  private void search(){input=search.getValue();query=input.strip();page=0;selection=null;rebuild();inspectSelection();}

  @Override protected void build(){
    // The page is clamped to the last non-empty page, e.g. with 11 items a stored page of 4
    // becomes 2.
    visible=items();page=Math.max(0,Math.min(page,Math.max(0,(visible.size()-1)/5)));
    // A selection that is no longer visible falls back to the first row of the current page, or to
    // nothing when the list is empty.
    if(visible.stream().noneMatch(i->i.id().equals(selection)))selection=visible.isEmpty()?null:visible.get(page*5).id();

    button(635,47,133,30,ChamberClient.text("create"),16,()->false,()->true,()->go(()->ChamberClient.create(this))).primary();
    // Chambers are imported by dropping their file on the window (onFilesDrop); the button says so.
    button(779,47,117,30,ChamberClient.text("import"),16,()->false,()->true,()->page(new ChamberImportScreen(this))).surface();
    button(64,111,145,29,ChamberClient.text("library.chambers"),17,()->!mine,()->true,()->switchTab(false)).browseTab();
    button(217,111,204,29,ChamberClient.text("library.mine"),17,()->mine,()->true,()->switchTab(true)).browseTab();
    // The community catalog gets 2 only when this screen is limited to two players; 0 and every
    // other count open it with 1.
    button(664,111,232,29,ChamberClient.text("main.community"),16,()->false,()->true,()->page(new ChamberCatalogScreen(browseParent(),players==2?2:1))).browseTab();
    button(185,471,130,24,ChamberClient.text("trash"),14,()->false,()->true,()->page(new ChamberTrashScreen(this))).browseTab();

    search=field(64,152,324,input,80,true);search.setMessage(ChamberClient.text("library.search"));
    button(396,152,80,30,ChamberClient.text("online.search"),14,()->false,()->true,this::search).surface();
    button(484,152,44,30,ChamberClient.text("online.refresh"),14,()->false,()->!onlineBusy,this::refresh).refreshGlyph();

    // The mine tab filters by online review status, while the shared tab filters by local
    // progress.
    var keys=mine?new String[]{"all","draft","pending","approved","rejected"}:new String[]{"all","playing","finished"};
    int step=mine?94:157,w=mine?88:150;
    for(int i=0;i<keys.length;i++){String key=keys[i];
      button(64+i*step,190,w,22,ChamberClient.text("library.filter."+key),mine?11:12,()->filter.equals(key),()->true,()->{filter=key;page=0;selection=null;rebuild();inspectSelection();}).browseTab();}

    // Only the current page's five slots are filled, each row 49 pixels below the last.
    for(int row=0;row<5;row++){int index=page*5+row;if(index>=visible.size())break;Item item=visible.get(index);
      String subtitle=ChamberClient.text(item.manifest().players()==1?"library.solo":"library.coop").getString()+" · "+author(item);
      addRenderableWidget(new ChamberBrowseUi.Row(218+row*49,item.manifest().title(),subtitle,statusText(item).getString(),ChamberBrowseUi.color(status(item)),()->item.id().equals(selection),()->select(item.id())));}

    var item=selected();
    if(item!=null){
      String primary=editable(item)?"library.edit":item.local()!=null&&item.local().resume()!=null?"library.continue":"online.play";
      // Playable means a local draft, template or resume exists, or the online copy is approved;
      // otherwise an owned item offers its web page instead.
      boolean playable=item.local()!=null&&(item.local().draft()!=null||item.local().template()!=null||item.local().resume()!=null)||item.online()!=null&&item.online().approved();
      if(playable)button(561,423,151,29,ChamberClient.text(primary),16,()->false,()->true,()->primary(item)).primary();
      else if(item.owned())button(561,423,274,29,ChamberClient.text("library.website"),14,()->false,()->true,()->website(item)).surface();
      // Publishing or updating stays disabled until the draft's manifest has a finish set.
      if(editable(item))button(720,423,116,29,ChamberClient.text(item.owned()?"library.update":"online.publish"),14,()->false,()->item.local().draft().manifest().finish()!=null,()->publish(item)).surface();
      button(844,423,36,29,Component.literal("\u00b7\u00b7\u00b7"),17,()->false,()->true,()->page(new ChamberLibraryActionsScreen(this,item))).surface();
    }
    if(mine&&visible.isEmpty()&&!ChamberOnlineSettings.signedIn())button(88,355,407,32,ChamberClient.text("online.browser"),17,()->false,()->true,()->page(new ChamberBrowserLoginScreen(this,ChamberOnlineSettings.get().address()))).primary();

    button(64,471,111,24,ChamberClient.text("back"),14,()->false,()->true,this::onClose).surface();
    button(440,471,38,24,Component.literal("‹"),18,()->false,()->page>0,()->changePage(-1)).surface();
    button(488,471,40,24,Component.literal("›"),18,()->false,()->(page+1)*5<visible.size(),()->changePage(1)).surface();
    // The first build starts the initial scan exactly once, recording the account key beforehand
    // so tick does not fetch a second time.
    if(!requested){requested=true;accountKey=accountKey();refresh();}
  }

  /**
   * Switching tabs resets the filter, page, selection and search text, so no filter from the other
   * tab carries over.
   */
  private void switchTab(boolean value){mine=value;filter="all";page=0;selection=null;query="";input="";if(search!=null)search.setValue("");rebuild();inspectSelection();}
  private void changePage(int delta){page+=delta;selection=null;rebuild();inspectSelection();}
  /**
   * Scrolling down, a negative amount, moves to the next page, and every scroll is reported as
   * handled.
   */
  @Override protected boolean scroll(double amount){if(amount!=0)changePage(amount<0?1:-1);return true;}
  /**
   * Enter and keypad Enter run the search only while the search field has focus; other keys are
   * passed on as a new event with the same key, scancode and modifiers.
   */
  @Override public boolean keyPressed(KeyEvent justifyInput){int key=justifyInput.key();int scan=justifyInput.scancode();int mods=justifyInput.modifiers();if((key==257||key==335)&&search.isFocused()){search();return true;}return super.keyPressed(new KeyEvent(key,scan,mods));}
  /**
   * Only a single dropped file is imported; any other count only sets a status message.
   */
  public void onFilesDrop(List<Path> paths){if(paths.size()==1)ChamberClient.importFile(paths.get(0),this::showAddedChambers);else ChamberClient.status=ChamberClient.text("one_file");}
  /**
   * The key is compared before refreshAccount runs, so an account change made there is noticed on
   * the next tick.
   */
  @Override public void tick(){super.tick();if(!accountKey.equals(accountKey())){publications.clear();refreshOnline();}ChamberOnlineSettings.refreshAccount();}

  /**
   * The main action edits an editable draft, else continues a saved resume, else falls through to
   * start.
   */
  void primary(Item item){if(editable(item))go(()->ChamberClient.play(item.local().draft(),this,false));
    else if(item.local()!=null&&item.local().resume()!=null)go(()->ChamberClient.play(item.local().resume().entry(),this,false));
    else start(item);}
  /**
   * Start tries the local draft, then the local template, then an approved online copy, and does
   * nothing when none applies.
   */
  void start(Item item){if(item.local()!=null&&item.local().draft()!=null)go(()->ChamberClient.export(item.local().draft(),true,this));
    else if(item.local()!=null&&item.local().template()!=null)go(()->ChamberClient.play(item.local().template(),this,false));
    else if(item.online()!=null&&item.online().approved())go(()->ChamberClient.download(item.online(),this,true));}
  /**
   * A signed-out user is sent to the browser sign-in screen instead of being asked to confirm.
   */
  void publish(Item item){if(!ChamberOnlineSettings.signedIn()){minecraft.gui.setScreen(new ChamberBrowserLoginScreen(this,ChamberOnlineSettings.get().address()));return;}ChamberClient.confirm(this,"online.publish_confirm",item.manifest().title(),()->ChamberClient.publish(item.local().draft(),this));}
  /**
   * Owned items open the account's map page and others their chamber page, both resolved against
   * the server origin; a failure is reported through ChamberClient.fail.
   */
  void website(Item item){try{Util.getPlatform().openUri(ChamberCatalog.origin(ChamberOnlineSettings.get().address()).resolve(item.owned()?"account/maps":"chambers/"+item.id()));}catch(Exception e){ChamberClient.fail(e);}}
  void withdraw(Item item){ChamberClient.confirm(this,"online.unpublish",item.manifest().title(),()->ChamberClient.work("deleting",()->{ChamberOnlineSettings.api().remove(item.id());return true;},v->{publications.remove(item.id());publicDetails.remove(item.id());refresh();}));}
  /**
   * Local files are moved to trash first; if the online delete then fails they are restored, any
   * restore error is attached as suppressed, and the original error is rethrown.
   */
  void remove(Item item){ChamberClient.confirm(this,item.owned()?"library.delete_online":"library.delete",item.manifest().title(),()->ChamberClient.work("deleting",()->{var group=ChamberClient.trash().removeAll(item.local().files());if(item.owned())try{ChamberOnlineSettings.api().remove(item.id());}catch(Exception e){try{ChamberClient.trash().restoreAll(group.entries());}catch(Exception rollback){e.addSuppressed(rollback);}throw e;}return true;},v->{publications.remove(item.id());publicDetails.remove(item.id());refresh();}));}

  @Override protected void paint(GuiGraphicsExtractor c,int x,int y,float delta){
    ChamberBrowseUi.shell(c,"local.library");
    ChamberBrowseUi.panel(c);
    // The placeholder is painted by hand only while the field is empty and unfocused.
    if(search.getValue().isEmpty()&&!search.isFocused())label(c,ChamberClient.text("library.search"),74,161,14,0xFF596268,304);
    if(visible.isEmpty()){
      // Sign-in, syncing and offline messages apply only to the mine tab; otherwise an unfiltered
      // list is called empty and a filtered one reports no results.
      String key=mine&&!ChamberOnlineSettings.signedIn()?"library.sign_in":onlineBusy&&mine?"library.syncing":offline&&mine?"library.offline":query.isBlank()&&filter.equals("all")?(mine?"library.no_publications":"library.empty"):"library.no_results";
      ChamberBrowseUi.lines(c,ChamberClient.text(key).getString(),88,246,407,19,3,0xFF596268);
    }
    var item=selected();
    if(item==null){ChamberBrowseUi.lines(c,ChamberClient.text("library.select").getString(),565,198,310,19,3,0xFF596268);}
    else{var m=item.manifest();
      ChamberBrowseUi.lines(c,m.title(),565,170,311,23,2,0xFF262C30);
      label(c,ChamberBrowseUi.clipped(author(item),14,310),565,231,14,0xFF596268,310);
      label(c,"Minecraft "+m.minecraft()+" · "+ChamberClient.text("players",m.players()).getString(),565,252,12,0xFF596268,310);
      String state=status(item);c.fill(561,274,881,302,0xFFD1D8DC);label(c,statusText(item),573,282,16,ChamberBrowseUi.color(state),298);
      String description=m.description().isBlank()?ChamberClient.text("library.no_description").getString():m.description();
      // A review reason replaces the description; an unapproved entry without one shows whether an
      // earlier revision is still available or it is awaiting review.
      if(item.online()!=null){var r=item.online();if(!r.reviewReason().isBlank())description=r.reviewReason();else if(!r.approved())description=ChamberClient.text(r.publishedRevision()>0?"online.previous_available":"online.review_wait").getString();}
      else if(offline)description=ChamberClient.text("library.offline").getString();
      // A draft with no finish overrides every other description, since it cannot be published
      // yet.
      if(item.local()!=null&&item.local().draft()!=null&&item.local().draft().manifest().finish()==null)description=ChamberClient.text("library.need_finish").getString();
      ChamberBrowseUi.lines(c,description,565,316,311,14,2,0xFF596268);
      if(item.online()!=null){var r=item.online();
        ChamberAvatars.draw(c,ChamberOnlineSettings.get().address(),r.owner(),r.owner().label(),565,365,38);
        ChamberBrowseUi.stars(c,616,368,17,r.ratingAverage());
        label(c,r.ratingCount()==0?ChamberClient.text("online.unrated"):ChamberClient.text("online.rating_short",String.format(Locale.ROOT,"%.1f",r.ratingAverage()),r.ratingCount()),730,370,12,0xFF262C30,145);
        label(c,ChamberClient.text("library.stats",r.plays(),r.downloads()),616,394,12,0xFF596268,259);}
      else if(item.local()!=null)label(c,ChamberClient.text("library.saved_runs",item.local().saves().stream().filter(s->s.entry().kind()==ChamberLibrary.Kind.RUN).count()),565,376,14,0xFF596268,310);}
    // The page count rounds up, so 11 items give (11+4)/5 = 3 pages, and an empty list reads page
    // 0 of 1.
    label(c,ChamberClient.text("library.page",visible.isEmpty()?0:page+1,Math.max(1,(visible.size()+4)/5),visible.size()),561,479,13,0xFF596268,321);
    if(onlineBusy||offline)label(c,ChamberClient.text(onlineBusy?"library.syncing":"library.offline_short"),64,86,11,offline?0xFF88591A:0xFF596268,500);
  }
}
