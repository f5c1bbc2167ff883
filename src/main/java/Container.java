/**
 * A box that paints one frame of an image sheet over its whole area, under its children.
 */
public class Container extends Sprite
{
	public Animation image;

	public int frame;

	public Container(int frame)
	{
		this.frame = frame;
	}

	public final void setImage(Animation image)
	{
		this.image = image;
		invalidate();
	}

	public void draw(Sprite2 painter)
	{
		if (image != null)
		{
			// Both fill flags are set, so the frame is repeated over the whole box.
			image.render(frame, painter, x, y, width, height, true, true);
		}
		// The children are drawn after the frame, so they paint above it.
		super.draw(painter);
	}

	/**
	 * The payload: the Sprite payload, then the image (a value) and the frame as a short.
	 */
	public void load(SaveReader reader)
	{
		super.load(reader);
		image = ActionRouter.asFrames(reader.readObject((byte)37, true, false));
		frame = reader.readShort();
	}
}
