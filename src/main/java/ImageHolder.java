/*
 * Mutable holder for a single Image reference, which stays null when built with the no-argument
 * constructor.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder {
    public Image image;

    public ImageHolder( Image img ) {
        image = img;
    }

    public ImageHolder() {}
}
