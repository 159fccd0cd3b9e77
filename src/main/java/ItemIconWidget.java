/*
 * Paints one slot: a frame, then the icon or a black square, then side markers that blink when
 * focused or stay steady when only visible, and a progress bar under it when selected. Images and
 * colours come from the shared game screen, and the blink follows Widget's paint counter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemIconWidget extends Widget{
	GameCanvasScreen game;
	Image icon;
	int progress=0;
	boolean selected=false;
	public ItemIconWidget(GameCanvasScreen game,int x, int y, Image icon,int progress,boolean selected, boolean focused,
			boolean visible) {
		super(x, y, focused, visible);
		this.game=game;
		this.icon=icon;
		this.progress=progress;
		this.selected=selected;
	}
	public void update(long j){
		
	}
	public void paint(Graphics g) {
		// Runs before the enabled check, so the blink counter advances even while disabled.
		super.paint(g);
		if(!enabled)
			return;
		int baseX=x;
		int baseY=y;
		// 24 below is the TOP|RIGHT anchor.
		g.drawImage(game.slotFrame,baseX,baseY,Widget.ANCHOR_TOP_LEFT);
		if(icon!=null) 
			g.drawImage(icon,baseX+6,baseY+6,Widget.ANCHOR_TOP_LEFT);
		else {
			g.setColor(0);
			g.fillRect(baseX+6,baseY+6,36,36);
		}
		// Markers show on three paints out of every six; the left one is anchored at its top-right
		// corner, so it ends one pixel inside the frame.
		if(focused && ((tickCount%6) < 3)) {
			g.drawImage(
				game.iconImages[0],
				baseX + 1, 
				baseY + ((game.slotFrame
					.getHeight()-game.iconImages[0].getHeight()) / 2),
				24);
			g.drawImage(game.iconImages[1], 
				baseX-1+game.slotFrame.getWidth(), 
				baseY+((game.slotFrame
					.getHeight()-game.iconImages[0].getHeight()) / 2),
				Widget.ANCHOR_TOP_LEFT);
		} else if(visible) {
			g.drawImage(
				game.iconImages[4],
				baseX + 1, 
				baseY + ((game.slotFrame
					.getHeight()-game.iconImages[4].getHeight()) / 2),
				24);
			g.drawImage(game.iconImages[5], 
				baseX-1+game.slotFrame.getWidth(), 
				baseY+((game.slotFrame
					.getHeight()-game.iconImages[4].getHeight()) / 2),
				Widget.ANCHOR_TOP_LEFT);
		}
		if(selected){
			g.setColor(0);
			g.fillRect(baseX,
					baseY+game.slotFrame.getHeight()-1,
					game.slotFrame.getWidth()-1,
					4);
			// The colour index falls as progress rises: progress 40 picks 49-20 = 29 and 98 picks
			// 0, but 100 wraps to 50%50 = 0 and picks 49.
			g.setColor(game.gradientColors[49-progress/2%50]);
			g.fillRect(baseX+1,
					baseY+game.slotFrame.getHeight(),
					(game.slotFrame.getWidth()-3)*progress/100,
					2);
		}
	}
}
