/*
 * Models one falling item. update moves it down by speedY each frame until it rests on groundY,
 * then counts lifetime down to zero. draw cuts that type's cell out of a shared sprite image,
 * centred on the item, and skips odd frames near the end. posX and posY are the centre, and sizes
 * and offsets are both indexed by type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Falling {
    public Image image;
    public int posX, posY, speedY, type;
    public int groundY, limitX;
    
    public int lifetime = 25;
    /**
     * Width and height pairs per type. Entry type*2 is the width and type*2+1 is the height, so
     * type 0 is 28 by 22.
     */
    public int[] sizes = {28, 22, 33, 28, 23, 32};
    /**
     * Left edge of each type's cell in the image, so type 1's cell starts at x 33.
     */
    private int[] offsets = {0, 33, 66};
    
    public Falling(Image image, int posX, int posY, int speedY, int type) {
        this.image = image;
        this.posX = posX;
        this.posY = posY;
        this.speedY = speedY;
        this.type = type;
        limitX = GameCanvas.screenWidth;
        groundY = GameCanvas.screenHeight;
        lifetime = 25;
    }
    
    public void update() {
        posY += speedY;
        // The item rests with its centre half a height above groundY. For type 0 that is 220
        // - 11 = 209.
        if (posY >= groundY - sizes[type * 2 + 1] / 2) {
            posY = groundY - sizes[type * 2 + 1] / 2;
            
            // Lifetime only counts down once grounded and stops at zero.
            lifetime--;
            if (lifetime <= 0) {
                lifetime = 0;
            }
        }
    }
    
    public void draw(Graphics graphics) {
        // Resetting the clip first keeps the previous item's cell clip from narrowing this one.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The clip limits drawing to one cell, and offsets shifts the image so that type's cell
        // lands there.
        graphics.clipRect(
            posX - sizes[type * 2] / 2,
            posY - sizes[type * 2 + 1] / 2,
            sizes[type * 2],
            sizes[type * 2 + 1]
        );

        // Blinks once fewer than 20 frames of lifetime remain
        if (lifetime > 20 || lifetime % 2 < 1) {
            // With lifetime 19 the item is skipped and with 18 it is drawn; once held at 0 it is
            // drawn every frame.
            graphics.drawImage(
                image,
                posX - sizes[type * 2] / 2 - offsets[type],
                posY - sizes[type * 2 + 1] / 2,
                Graphics.LEFT | Graphics.TOP
            );
        }
    }
}
