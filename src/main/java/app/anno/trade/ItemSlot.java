package app.anno.trade;

/*
 * Draws one selectable icon cell: the shared cursor frame, the icon or a black square, blinking
 * arrows while selected, steady alternate arrows while active, and an optional fill bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemSlot
    extends Widget
{
    TradeScreen game;
    Image icon;
    int percent = 0;
    boolean showBar = false;

    public ItemSlot(TradeScreen game, int x, int y, Image icon, int percent, boolean showBar, boolean selected, boolean enabled)
    {
        super(x, y, selected, enabled);
        this.game=game;
        this.icon=icon;
        this.percent=percent;
        this.showBar=showBar;
    }

    public void action(long ms)
    {
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        // super.paint runs first, so ticks advance even while hidden.
        if (!visible)
            return;
        g.drawImage(game.cellBackgroundImage, x, y, Graphics.LEFT|Graphics.TOP);
        if (icon!=null)
            g.drawImage(icon, x+5, y+5, Graphics.LEFT|Graphics.TOP);
        else
        {
            g.setColor(0);
            g.fillRect(x+4, y+4, 16, 16);
        }

        // ticks grows once per paint, so the selected arrows show for three paints out of every
        // six.
        if (selected&&tickCount%6<3)
        {
            g.drawImage(game.statusIcons[0], x, y+(game.cellBackgroundImage.getHeight()-game.statusIcons[0].getHeight())/2, Graphics.RIGHT|Graphics.TOP);
            g.drawImage(game.statusIcons[1], x-1+game.cellBackgroundImage.getWidth(), y+(game.cellBackgroundImage.getHeight()-game.statusIcons[0].getHeight())/2, Graphics.LEFT|Graphics.TOP);
        }
        else if (focusable)
        {
            g.drawImage(game.statusIcons[4], x, y+(game.cellBackgroundImage.getHeight()-game.statusIcons[4].getHeight())/2, Graphics.RIGHT|Graphics.TOP);
            g.drawImage(game.statusIcons[5], x-1+game.cellBackgroundImage.getWidth(), y+(game.cellBackgroundImage.getHeight()-game.statusIcons[4].getHeight())/2, Graphics.LEFT|Graphics.TOP);
        }
        if (showBar)
        {
            g.setColor(0);
            g.fillRect(x, y+game.cellBackgroundImage.getHeight()-1, game.cellBackgroundImage.getWidth(), 4);
            // The colour index is 49-percent/2 for percents below 100, e.g. 40 picks entry 29.
            g.setColor(game.gradientColors[49-percent/2%50]);
            // The bar fills the inner width proportionally; a 24-pixel cursor at 50 percent gives
            // 11 pixels.
            g.fillRect(x+1, y+game.cellBackgroundImage.getHeight(), (game.cellBackgroundImage.getWidth()-2)*percent/100, 2);
        }
    }
}
