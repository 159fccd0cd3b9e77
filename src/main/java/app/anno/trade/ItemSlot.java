/*
 * Draws one selectable icon cell: the shared cursor frame, the icon or a black square, blinking
 * arrows while selected, steady alternate arrows while active, and an optional fill bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemIcon
    extends Widget
{
    GameCanvas game;
    Image icon;
    int percent = 0;
    boolean showBar = false;

    public ItemIcon(GameCanvas game, int x, int y, Image icon, int percent, boolean showBar, boolean selected, boolean enabled)
    {
        super(x, y, selected, enabled);
        this.game=game;
        this.icon=icon;
        this.percent=percent;
        this.showBar=showBar;
    }

    public void tick(long ms)
    {
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        // super.paint runs first, so ticks advance even while hidden.
        if (!visible)
            return;
        g.drawImage(game.cursorImage, left, top, Graphics.LEFT|Graphics.TOP);
        if (icon!=null)
            g.drawImage(icon, left+5, top+5, Graphics.LEFT|Graphics.TOP);
        else
        {
            g.setColor(0);
            g.fillRect(left+4, top+4, 16, 16);
        }

        // ticks grows once per paint, so the selected arrows show for three paints out of every
        // six.
        if (selected&&ticks%6<3)
        {
            g.drawImage(game.arrowImages[0], left, top+(game.cursorImage.getHeight()-game.arrowImages[0].getHeight())/2, Graphics.RIGHT|Graphics.TOP);
            g.drawImage(game.arrowImages[1], left-1+game.cursorImage.getWidth(), top+(game.cursorImage.getHeight()-game.arrowImages[0].getHeight())/2, Graphics.LEFT|Graphics.TOP);
        }
        else if (active)
        {
            g.drawImage(game.arrowImages[4], left, top+(game.cursorImage.getHeight()-game.arrowImages[4].getHeight())/2, Graphics.RIGHT|Graphics.TOP);
            g.drawImage(game.arrowImages[5], left-1+game.cursorImage.getWidth(), top+(game.cursorImage.getHeight()-game.arrowImages[4].getHeight())/2, Graphics.LEFT|Graphics.TOP);
        }
        if (showBar)
        {
            g.setColor(0);
            g.fillRect(left, top+game.cursorImage.getHeight()-1, game.cursorImage.getWidth(), 4);
            // The colour index is 49-percent/2 for percents below 100, e.g. 40 picks entry 29.
            g.setColor(game.colorRamp[49-percent/2%50]);
            // The bar fills the inner width proportionally; a 24-pixel cursor at 50 percent gives
            // 11 pixels.
            g.fillRect(left+1, top+game.cursorImage.getHeight(), (game.cursorImage.getWidth()-2)*percent/100, 2);
        }
    }
}
