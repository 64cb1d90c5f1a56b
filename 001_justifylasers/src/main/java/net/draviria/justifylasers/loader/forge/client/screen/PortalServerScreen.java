/*
 * Shows a paged editor for the portal server's options, five rows per page, backed by an integer
 * draft array that mirrors the menu's synced values. Each tick, containerTick reloads the draft
 * from the menu unless there are unsent local edits, and refresh then pushes draft values into the
 * text fields. Rows edit the draft through cycling buttons, on/off buttons, or a slider,
 * minus/plus buttons and a text field that all go through change or parse. Apply sends the whole
 * draft as one comma-joined string, and editing is disabled while menu slot COUNT reads zero.
 */
package net.draviria.justifylasers.loader.forge.client.screen;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.draviria.justifylasers.loader.forge.config.PortalConfig;
import net.draviria.justifylasers.loader.forge.network.LaserSettingsPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.screen.PortalServerScreenHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PortalServerScreen extends AbstractContainerScreen<PortalServerScreenHandler> {
    /**
     * Indexed by option ordinal; only numeric options on the current page hold a field, all other
     * slots stay null.
     */
    private final EditBox[] fields = new EditBox[PortalConfig.Option.values().length];
    /**
     * Values are in each option's integer units; the text fields show them divided by the option's
     * scale.
     */
    private final int[] draft = new int[PortalConfig.Option.values().length];
    /**
     * updating is set while code writes field text, so the field responders don't treat it as a
     * user edit.
     */
    private boolean dirty, updating;
    /**
     * revision starts at -1, so the first reported revision differs from it and loads the draft.
     */
    private int page, revision = -1;

    public PortalServerScreen(PortalServerScreenHandler h, Inventory inv, Component title) { super(h, inv, title); imageWidth=390; imageHeight=236; }
    private Component t(String key, Object... args){ return Component.translatable("gui.justify_portal_gun.server."+key,args); }
    private boolean editable(){ return menu.value(PortalServerScreenHandler.COUNT)!=0; }
    private void button(int px,int py,int width,Supplier<Component> text,BooleanSupplier enabled,Runnable action){ addRenderableWidget(new TechTextButton(leftPos+px,topPos+py,width,22,text,()->false,enabled,action)); }
    @Override protected void init(){
        // Clearing first keeps fields from the previous page out of valid, refresh and keyPressed
        // after a rebuild.
        super.init(); Arrays.fill(fields,null);
        for(int row=0;row<5;row++){
            int k=page*5+row; if(k>=draft.length) break;
            PortalConfig.Option o=PortalConfig.Option.values()[k]; int yy=40+row*31;
            // Choice options cycle through 0, 1, 2 and back to 0.
            if(o.choice()) button(189,yy,188,()->t("surface."+draft[k]),this::editable,()->{draft[k]=(draft[k]+1)%3;dirty=true;});
            else if(o.toggle()) button(280,yy,97,()->t(draft[k]==0?"off":"on"),this::editable,()->{draft[k]=1-draft[k];dirty=true;});
            else{
                button(260,yy,20,()->Component.literal("−"),this::editable,()->change(k,draft[k]-1));
                button(357,yy,20,()->Component.literal("+"),this::editable,()->change(k,draft[k]+1));
                EditBox f=new EditBox(font,leftPos+288,topPos+yy+6,65,14,t(o.key)); fields[k]=f; f.setMaxLength(12); f.setBordered(false);
                // A text that parses is written to the draft at once. Otherwise only the text
                // turns red, the draft keeps its last good value and valid blocks paging and
                // apply.
                f.setResponder(s->{ if(updating) return; dirty=true; try{ int n=parse(o,s); draft[k]=n; f.setTextColor(0xD6EDF4); }catch(IllegalArgumentException ignored){ f.setTextColor(0xFF6268); } });
                addRenderableWidget(f); addRenderableWidget(new TechSlider(leftPos+12,topPos+yy+15,239,11,o.min,o.max,1,o.max-o.min>1000,()->draft[k],n->change(k,n),this::editable));
            }
        }
        button(12,210,52,()->Component.literal("<"),()->page>0&&valid(),()->{page--;rebuild();});
        button(69,210,52,()->Component.literal(">"),()->(page+1)*5<draft.length&&valid(),()->{page++;rebuild();});
        // Resets every option, including those on other pages. Dropping focus lets refresh
        // overwrite a field being typed in.
        button(130,210,84,()->t("reset"),this::editable,()->{ for(PortalConfig.Option o:PortalConfig.Option.values()) draft[o.ordinal()]=o.defaults; dirty=true; setFocused(null); refresh(); });
        // dirty is not cleared here; containerTick clears it once the server reports a new
        // revision.
        button(219,210,80,()->t("apply"),()->editable()&&dirty&&valid(),()->ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId,0,Arrays.stream(draft).mapToObj(Integer::toString).collect(Collectors.joining(","))))); button(304,210,74,()->Component.translatable("gui.done"),()->true,this::onClose);
        refresh();
    }
    /**
     * Clamps to the option's range. With scale 100 and a draft of 150, the field shows "1.50".
     */
    private void change(int k,int value){ PortalConfig.Option o=PortalConfig.Option.values()[k]; draft[k]=Math.max(o.min,Math.min(o.max,value)); dirty=true; updating=true; if(fields[k]!=null){ fields[k].setValue(o.scale==1?Integer.toString(draft[k]):String.format(Locale.ROOT,"%.2f",draft[k]/(double)o.scale)); fields[k].setTextColor(0xD6EDF4); } updating=false; }
    // Accepts '.' or ',' as decimal separator; the scaled value must be a whole number within the option's range.
    private static int parse(PortalConfig.Option o,String s){ double d=Double.parseDouble(s.replace(',','.'))*o.scale; if(!Double.isFinite(d)||Math.abs(d-Math.rint(d))>1e-4||d<o.min||d>o.max) throw new IllegalArgumentException(); return (int)Math.round(d); }
    /**
     * Checks only the fields that exist, i.e. the numeric options on the current page.
     */
    private boolean valid(){ for(int i=0;i<fields.length;i++) if(fields[i]!=null){ try{parse(PortalConfig.Option.values()[i],fields[i].getValue());}catch(IllegalArgumentException e){return false;} } return true; }
    private void rebuild(){ setFocused(null); clearWidgets(); init(); }
    /**
     * A focused field is not overwritten, so text being typed survives the per-tick refresh.
     */
    private void refresh(){ updating=true; for(int i=0;i<fields.length;i++) if(fields[i]!=null){ PortalConfig.Option o=PortalConfig.Option.values()[i]; fields[i].setEditable(editable()); if(!fields[i].isFocused()){ fields[i].setValue(o.scale==1?Integer.toString(draft[i]):String.format(Locale.ROOT,"%.2f",draft[i]/(double)o.scale)); fields[i].setTextColor(0xD6EDF4); } } updating=false; }
    // Local edits are kept until the server reports a new revision.
    @Override protected void containerTick(){ super.containerTick(); int received=menu.value(PortalServerScreenHandler.COUNT+1); if(!dirty||received!=revision){ for(int i=0;i<draft.length;i++) draft[i]=menu.value(i); dirty=false; revision=received; } refresh(); }
    // A focused field takes all keys except Escape; Enter leaves the field.
    @Override public boolean keyPressed(int key,int scan,int mod){ for(EditBox f:fields) if(f!=null&&f.isFocused()&&key!=256){ if(key==257){f.setFocused(false);return true;} f.keyPressed(key,scan,mod); return true; } return super.keyPressed(key,scan,mod); }
    @Override public void render(GuiGraphics c,int mx,int my,float delta){ super.render(c,mx,my,delta); this.renderTooltip(c,mx,my); }
    public void renderBackground(GuiGraphics c){ c.fill(0,0,width,height,0x48050810); }
    @Override public void renderBackground(GuiGraphics c,int mx,int my,float delta){ renderBackground(c); renderBg(c,delta,mx,my); }
    @Override protected void renderBg(GuiGraphics c,float d,int mx,int my){
        c.fill(leftPos,topPos,leftPos+imageWidth,topPos+imageHeight,0xF0071520); PoweredLaserEmitterScreen.panel(c,leftPos,topPos,imageWidth,imageHeight,false);
        // Draws the inset box behind each numeric row's text field, at the field's position.
        for(int row=0,k=page*5;row<5&&k<draft.length;row++,k++) if(!PortalConfig.Option.values()[k].toggle()&&!PortalConfig.Option.values()[k].choice()) PoweredLaserEmitterScreen.panel(c,leftPos+284,topPos+40+row*31,70,22,false);
        c.fill(leftPos+8,topPos+27,leftPos+382,topPos+29,0xFF68EFF8);
    }
    @Override protected void renderLabels(GuiGraphics c,int mx,int my){
        c.drawCenteredString(font,title,195,11,0xD6EDF4);
        // Shrinks a label to fit 172 pixels on choice rows, where the wide button begins, or 239
        // otherwise. A 300-pixel label gets a scale of about 0.8, and the max with 1 avoids
        // dividing by zero.
        for(int row=0,k=page*5;row<5&&k<draft.length;row++,k++){ Component label=t(PortalConfig.Option.values()[k].key); float scale=Math.min(1f,(PortalConfig.Option.values()[k].choice()?172f:239f)/Math.max(1,font.width(label))); c.pose().pushPose(); c.pose().translate(12,43+row*31,0); c.pose().scale(scale,scale,1); c.drawString(font,label,0,0,0xA5C9D6); c.pose().popPose(); }
        // The page count rounds up: 12 options give (12+4)/5 = 3 pages.
        c.drawString(font,t(editable()?"live":"readonly"),12,195,0x68EFF8); c.drawString(font,Component.literal((page+1)+" / "+((draft.length+4)/5)),340,195,0xA5C9D6);
    }
}
