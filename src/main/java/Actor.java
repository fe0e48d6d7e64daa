/*
 * Base for map objects that hold a grid cell, a screen position and flags; subclasses supply
 * update, while draw renders the image picked by kind.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {

    public boolean alive = true;
    public boolean isPlayer;
    public boolean moving;
    public boolean selected;
    public boolean visible = true;
    public int kind = -1;
    public int col;
    public int row;
    public int screenX;
    public int screenY;

    public void draw(Graphics graphics, int x, int y, int[] clip) {
        // Anchor 33 is HCENTER|BOTTOM, so the image is centred on the cell and stands on its
        // bottom edge.
        GameScreen.drawImage(graphics, kind, x + GameScreen.cellWidth / 2, y + GameScreen.cellHeight, 33, clip, false);
    }

    public abstract void update();
}
