import javax.microedition.lcdui.Image;

/**
 * Serves as the base for images that carry a size and optional raw bytes, which subclasses turn
 * into an MIDP Image.
 */
public abstract class ImageSource {
	public short width;
	public byte[] imageData;
	public short    height;
	public abstract Image createImage();
	public ImageSource()
	{
	  imageData = null;
	}
}
