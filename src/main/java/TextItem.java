/**
 * Draws an image either stretched as a region or as a plain frame, depending on the fillX and
 * fillY bits.
 */
public class TextItem extends Widget {
    public boolean fillY;
    public boolean fillX;
    public ImageSource image;

    public final void setImage(ImageSource image) {
        this.image = image;
        // Takes the image size only for plain items; items that fill along an axis keep their set
        // size.
        if (this.image != null && !this.fillX && !this.fillY) {
            setSize(this.image.width, this.image.height);
        }
    }

    @Override
    public void draw(Sprite2 canvas) {
        ImageSource img = this.image;
        if (img == null) {
            return;
        }
        int flag = ActionRouter.setMirrorFlags(255, this.fillX, this.fillY);
        if (this.fillX || this.fillY) {
            short w = img.width;
            short h = img.height;
            canvas.paintRegion(img, w, h, (short) 0, (short) 0, (short) 0, (short) 0, w, h, this.x, this.y, this.width, this.height, flag);
        } else {
            canvas.paintFrame(img, this.x, this.y, (short) 0, (short) 0, this.width, this.height, flag);
        }
    }

    @Override
    public void load(SaveReader reader) {
        super.load(reader);
        this.image = TextResources.toImageSource(reader.readObject((byte) 21, true, false));
        byte bits = reader.readByte();
        // Bit 0 sets fillX and bit 1 sets fillY; other bits are ignored.
        this.fillX = (bits & 1) != 0;
        this.fillY = (bits & 2) != 0;
    }
}
