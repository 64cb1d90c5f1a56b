/*
 * Shows a help guide with a scrollable list of ten topic buttons on the left and the selected
 * topic's text on the right, ten wrapped lines per page. Every state change clears the widgets and
 * runs build again. That rewraps the text and remakes the buttons for the current offset, topic
 * and page.
 */
package net.draviria.justifylasers.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.draviria.justifylasers.client.ChamberClient;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ChamberHelpScreen extends ChamberScreen {
    private static final String[] TOPICS={"start","create","markers","checkpoints","test","library","share","compat","settings","menu","server","physics","portals","time","gels","mechanisms","transport","npcs","trouble"};private int selected,offset,textPage;private List<String>lines=List.of();
    public ChamberHelpScreen(ChamberScreen parent){super(parent,ChamberClient.text("main.extras"));}
    @Override protected void build(){
        // Words are wrapped greedily to 463 pixels at size 18, with a blank line after each
        // paragraph; a single word wider than that gets a line of its own.
        lines=new ArrayList<>();for(String paragraph:ChamberClient.text("guide."+TOPICS[selected]+".body").getString().split("\\n")){String line="";for(String word:paragraph.split("\\s+")){String next=line.isEmpty()?word:line+" "+word;if(!line.isEmpty()&&textWidth(next,18)>463){lines.add(line);line=word;}else line=next;}lines.add(line);lines.add("");}
        // Picking a topic starts its text at the first page.
        for(int i=offset;i<Math.min(offset+10,TOPICS.length);i++){int index=i;button(111,164+(i-offset)*26,224,26,ChamberClient.text("guide."+TOPICS[i]+".title"),16,()->selected==index,()->true,()->{selected=index;textPage=0;refresh();}).tile();}
        // The up arrow calls scroll with a positive amount, which moves the offset back by one.
        button(111,433,70,28,Component.literal("\u2191"),19,()->false,()->offset>0,()->scroll(1)).tile();button(190,433,70,28,Component.literal("\u2193"),19,()->false,()->offset+10<TOPICS.length,()->scroll(-1)).tile();
        button(380,433,70,28,Component.literal("<"),19,()->false,()->textPage>0,()->{textPage--;refresh();}).tile();button(461,433,70,28,Component.literal(">"),19,()->false,()->(textPage+1)*10<lines.size(),()->{textPage++;refresh();}).tile();
        button(634,433,198,"back",this::onClose).tile();
    }
    /**
     * Whatever the size of the amount, the offset moves by one and stays between 0 and the topic
     * count minus 10, which is 9 for these 19 topics.
     */
    private void refresh(){clearWidgets();build();}@Override protected boolean scroll(double amount){offset=Math.max(0,Math.min(TOPICS.length-10,offset+(amount>0?-1:1)));refresh();return true;}
    @Override protected void paint(GuiGraphicsExtractor graphics,int x,int y,float delta){ChamberOptionsScreen.panel(graphics,100,85,753,395);label(graphics,title,120,108,29,0xff12171b,700);graphics.fill(351,159,352,423,0x466b7175);label(graphics,ChamberClient.text("guide."+TOPICS[selected]+".title"),373,164,23,0xff171c21,460);
        // i%10 gives the line's slot within the page, since each page starts at a multiple of 10.
        for(int i=textPage*10;i<Math.min(lines.size(),(textPage+1)*10);i++)label(graphics,lines.get(i),373,202+(i%10)*22,18,0xff333d44,463);back(graphics);}
}
