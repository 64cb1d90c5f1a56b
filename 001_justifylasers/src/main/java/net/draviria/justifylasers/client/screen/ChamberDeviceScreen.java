/*
 * Builds the settings panel for one chamber device, whose kind (button, door or emitter) decides
 * which rows appear. The screen keeps no setting values of its own. Every label, slider and text
 * box reads menu.value(key) when drawn. Every control sends the new value for its key in a
 * LaserSettingsPacket tagged with the container id, so the display only changes once the menu's
 * values change. Number rows pair a slider with a text box, and containerTick keeps each box in
 * step with the menu unless the player is typing in it.
 */
package net.draviria.justifylasers.client.screen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.draviria.justifylasers.chamber.ChamberDevice;
import net.draviria.justifylasers.network.LaserSettingsPacket;
import net.draviria.justifylasers.platform.ClientPlatform;
import net.draviria.justifylasers.screen.ChamberDeviceScreenHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ChamberDeviceScreen extends AbstractContainerScreen<ChamberDeviceScreenHandler> {
    /**
     * Text boxes of the number rows, keyed by setting key, so ticks and key presses can find the
     * box to refresh or submit.
     */
    private final Map<Integer, EditBox> fields = new HashMap<>();
    public ChamberDeviceScreen(ChamberDeviceScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 340, 258);
    }
    private Component t(String key, Object... args){return Component.translatable("gui.justify_portal_gun.chamber."+key,args);}
    private void send(int key,int value){ClientPlatform.sendSettings(new LaserSettingsPacket(menu.containerId,key,Integer.toString(value)));}
    private void button(int left,int top,int width,Supplier<Component> label,Runnable action){
        addRenderableWidget(new TechTextButton(leftPos+left,topPos+top,width,22,label,()->false,()->true,action));}
    private void toggle(int row,int key,String label){
        // Flips a 0/1 setting: a value of 0 sends 1 and 1 sends 0, and the label key ends in the
        // current value.
        button(12,34+row*28,316,()->t(label+"."+menu.value(key)),()->send(key,1-menu.value(key)));}
    /**
     * Lays out one number row of minus, slider, plus, text box and confirm button; rows sit 28
     * pixels apart from y 34, so row 2 starts at y 90.
     */
    private void number(int row,int key,int maximum){
        int top=34+row*28;
        // Minus never sends below 1 and plus never above maximum, so at 1 the minus button just
        // sends 1 again.
        button(88,top,22,()->Component.literal("\u2212"),()->send(key,Math.max(1,menu.value(key)-1)));
        addRenderableWidget(new TechSlider(leftPos+115,topPos+top+3,95,16,1,maximum,1,maximum>100,
                ()->menu.value(key),v->send(key,v),()->true));
        button(215,top,22,()->Component.literal("+"),()->send(key,Math.min(maximum,menu.value(key)+1)));
        EditBox field=new EditBox(font,leftPos+243,topPos+top+2,53,18,t("value"));
        field.setMaxLength(5);field.setValue(Integer.toString(menu.value(key)));fields.put(key,field);addRenderableWidget(field);
        // Text that is not a whole number is dropped without sending anything.
        button(301,top,27,()->Component.literal("\u2713"),()->{try{send(key,Integer.parseInt(field.getValue()));}catch(NumberFormatException e){ }});
    }
    @Override protected void init(){
        // init runs again whenever the screen is rebuilt, so the old boxes are cleared before the
        // number rows add new ones.
        super.init();fields.clear();toggle(0,1,"enabled");
        ChamberDevice kind=menu.kind();
        // The control mode cycles through three values for a button and four for the other kinds,
        // so a button at 2 wraps to 0.
        button(12,62,316,()->t(kind.id+".control."+menu.value(2)),()->send(2,(menu.value(2)+1)%(kind==ChamberDevice.BUTTON?3:4)));
        // Emitters edit key 9 up to 32767 in this row; the other kinds edit key 3 up to 12000.
        number(2,kind==ChamberDevice.EMITTER?9:3,kind==ChamberDevice.EMITTER?32767:12000);
        // For a button in control mode 2, the fourth-row button sends 0 for key 14 instead of
        // flipping key 5.
        if(kind==ChamberDevice.BUTTON){number(3,4,15);button(12,146,316,()->menu.value(2)==2?t("reset_press"):t("retrigger."+menu.value(5)),()->send(menu.value(2)==2?14:5,menu.value(2)==2?0:1-menu.value(5)));}
        else if(kind==ChamberDevice.DOOR){toggle(3,7,"manual");toggle(4,8,"safe");}else{toggle(3,10,"second");button(12,146,316,()->t("emitter.status."+menu.value(13)),()->{});}
        toggle(5,6,"sounds");button(238,222,90,()->Component.translatable("gui.done"),this::onClose);
    }
    @Override protected void containerTick(){super.containerTick();fields.forEach((key,field)->{if(!field.isFocused())field.setValue(Integer.toString(menu.value(key)));});}
    // A focused number field takes every key except Escape; Enter submits its value.
    @Override public boolean keyPressed(KeyEvent justifyInput){
        int key=justifyInput.key(),scan=justifyInput.scancode(),modifiers=justifyInput.modifiers();
        for(Map.Entry<Integer,EditBox> entry:fields.entrySet()) if(entry.getValue().isFocused()&&key!=256){
            // If Enter is pressed on text that is not a number, the box keeps focus and the key is
            // still consumed.
            if(key==257){try{send(entry.getKey(),Integer.parseInt(entry.getValue().getValue()));entry.getValue().setFocused(false);}catch(NumberFormatException e){ }return true;}
            // Other keys go only to the focused box and never reach the container screen's own key
            // handling.
            entry.getValue().keyPressed(new KeyEvent(key,scan,modifiers));return true;
        }return super.keyPressed(new KeyEvent(key,scan,modifiers));
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){super.extractRenderState(graphics,mouseX,mouseY,delta);extractTooltip(graphics,mouseX,mouseY);}
    /**
     * Tints the whole screen before the panel is drawn over it.
     */
    public void extractBackground(GuiGraphicsExtractor graphics){graphics.fill(0,0,width,height,0x48050810);}
    @Override public void extractBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){extractBackground(graphics);renderBg(graphics,delta,mouseX,mouseY);}
    protected void renderBg(GuiGraphicsExtractor graphics,float delta,int mouseX,int mouseY){
        graphics.fill(leftPos,topPos,leftPos+imageWidth,topPos+imageHeight,0xf0071520);
        PoweredLaserEmitterScreen.panel(graphics,leftPos,topPos,imageWidth,imageHeight,false);
        // Draws a thin line under the title row, spanning the panel inside 8-pixel margins.
        graphics.fill(leftPos+8,topPos+26,leftPos+332,topPos+28,0xff68eff8);
    }
    protected void extractLabels(GuiGraphicsExtractor graphics,int mouseX,int mouseY){
        // Label coordinates are relative to the panel, so x 170 is the middle of its 340-pixel
        // width.
        graphics.centeredText(font,title,170,11,0xffd6edf4);graphics.text(font,t(menu.kind()==ChamberDevice.EMITTER?"label.channel":"label.timer"),12,97,0xffa5c9d6);
        if(menu.kind()==ChamberDevice.BUTTON)graphics.text(font,t("label.strength"),12,125,0xffa5c9d6);
        // The timer value is divided by 20 and shown with two decimals, so 50 becomes "2.50";
        // Locale.ROOT keeps the decimal separator a dot.
        Component detail=menu.kind()==ChamberDevice.EMITTER?t("channel",menu.value(9)):t("timer",String.format(Locale.ROOT,"%.2f",menu.value(3)/20.));
        graphics.text(font,detail,12,205,0xffa5c9d6);graphics.text(font,t("active."+menu.value(11)),12,231,0xff68eff8);
    }
}
