/*
 * A borderless text field that draws itself and keeps its own copy of the selection anchor, the
 * length limit and a text filter. This lets every edit be checked before it reaches EditBox.
 * Insertions and deletions build the value they would produce, and pass to the parent only if the
 * filter accepts it. Selection drawing and clicks use the tracked anchor and a scroll offset,
 * start, that keeps the cursor in view. The field can mask its text with asterisks or use a light
 * colour scheme.
 */
package net.draviria.justifylasers.client.screen;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

final class ChamberField extends EditBox {
    private int start; private int inputLimit=32; private int selectionAnchor; private Predicate<String>filter=v->true; private boolean secret;
    private boolean paper;
    ChamberField paper(){paper=true;return this;}
    ChamberField secret(){secret=true;return this;}
    ChamberField(int x,int y,int w,int h){super(Minecraft.getInstance().font,x,y,w,h,Component.empty());setBordered(false);}
    public void setFilter(Predicate<String>filter){this.filter=Objects.requireNonNull(filter);}
    /**
     * The limit and anchor are mirrored here because insertText works out the free room and the
     * replaced range itself.
     */
    @Override public void setMaxLength(int length){inputLimit=length;super.setMaxLength(length);}@Override public void setHighlightPos(int position){selectionAnchor=Math.clamp(position,0,getValue().length());super.setHighlightPos(position);}
    /**
     * The null check covers calls made during the superclass constructor, before the filter field
     * is initialized; such values are set without filtering.
     */
    @Override public void setValue(String value){if(filter==null||filter.test(value))super.setValue(value);}
    /**
     * Room counts the selection as freed: with a limit of 32, 30 characters and 2 selected, 4 may
     * be typed. A cut that would end on a high surrogate drops it, so no half pair is inserted.
     */
    @Override public void insertText(String input){int cursor=getCursorPosition(),from=Math.min(cursor,selectionAnchor),to=Math.max(cursor,selectionAnchor),available=inputLimit-getValue().length()+to-from;if(available<=0)return;String text=StringUtil.filterText(input);if(text.length()>available){if(Character.isHighSurrogate(text.charAt(available-1)))available--;text=text.substring(0,available);}if(filter.test(new StringBuilder(getValue()).replace(from,to,text).toString()))super.insertText(text);}
    /**
     * With a selection, deleting replaces it with nothing through insertText, so the same filter
     * check applies.
     */
    @Override public void deleteCharsToPos(int position){int cursor=getCursorPosition();if(selectionAnchor!=cursor){insertText("");return;}int from=Math.min(position,cursor),to=Math.max(position,cursor);if(filter.test(new StringBuilder(getValue()).delete(from,to).toString()))super.deleteCharsToPos(position);}
    public void renderButton(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){extractWidgetRenderState(graphics,mouseX,mouseY,delta);}
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){
        // start moves back to the cursor if it has passed it, then moves forward until the text
        // between start and the cursor fits in the width less 24 pixels.
        String original=getValue(),value=secret?"*".repeat(original.length()):original;int cursor=Math.min(getCursorPosition(),value.length());start=Math.min(start,cursor);while(start<cursor&&ChamberScreen.textWidth(value.substring(start,cursor),17)>width-24)start++;
        graphics.fill(getX(),getY(),getX()+width,getY()+height,paper?(isFocused()?0xfff2f3f3:0xffe3e6e7):(isFocused()?0xae686a72:0x9a33363f));graphics.fill(getX(),getY()+height-1,getX()+width,getY()+height,paper?(isFocused()?0xff466b7a:0xff8d9ba3):(isFocused()?0xffe4e7e9:0x88777985));
        // The selection either starts or ends at the cursor; the tracked selection anchor marks
        // the other end.
        String selected=getHighlighted();int anchor=Math.min(selectionAnchor,original.length()),beginSelection=Math.min(cursor,anchor),endSelection=Math.max(cursor,anchor);
        // Both ends are clamped to start and the right edge to the padded width, so a selection
        // scrolled partly out of view is drawn only where it is visible.
        if(!selected.isEmpty()){int clampedBegin=Math.max(start,beginSelection),clampedEnd=Math.max(start,endSelection);float x0=ChamberScreen.textWidth(value.substring(start,clampedBegin),17),x1=ChamberScreen.textWidth(value.substring(start,clampedEnd),17);graphics.fill(getX()+8+(int)x0,getY()+3,Math.min(getX()+width-8,getX()+8+(int)x1),getY()+height-3,0x9987a4b3);}
        // While the field is focused, the caret shows for 500 milliseconds and hides for the next
        // 500.
        ChamberScreen.label(graphics,value.substring(start),getX()+8,getY()+8,17,active?(paper?0xff252e34:0xfff1f1f1):0xff88888e,width-16);if(isFocused()&&System.currentTimeMillis()/500%2==0){int caret=getX()+8+(int)ChamberScreen.textWidth(value.substring(start,cursor),17);graphics.fill(caret,getY()+5,caret+1,getY()+height-5,paper?0xff252e34:0xffeeeeee);}
    }
    /**
     * The cursor lands after the last character whose right edge is left of the click; with Shift
     * held the anchor stays put, extending the selection.
     */
    public void onClick(MouseButtonEvent event,boolean doubleClick){String text=secret?"*".repeat(getValue().length()):getValue();int i=start;while(i<text.length()&&getX()+8+ChamberScreen.textWidth(text.substring(start,i+1),17)<event.x())i++;setCursorPosition(i);if(!event.hasShiftDown())setHighlightPos(i);}
}
