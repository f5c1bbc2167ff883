import javax.microedition.lcdui.Image;

/**
 * An image loaded from a resource path or from a save stream.
 */
public final class ImageAsset extends ImageSource
{
    /** Kind: an image embedded in the stream. */
    private final static byte IMAGE = 1;

    /** What kind of binary data this class represents. */
    public byte kind;

    /** The image represented by this object. */
    public Image image;

    /**
     * Constructs a new object with no image.
     *
     * @param kind the kind of data
     */
    public ImageAsset(int kind)
    {
        this.kind = (byte) kind;

        if (kind != IMAGE)
        {
            return;
        }
    }

    /**
     * Constructs a new object from an image resource.
     */
    public ImageAsset(TextBuffer file_path, int kind)
    {
        this.kind = (byte) kind;

        // Read the image from the resource path.
        loadFromPath(file_path);
    }

    /**
     * Loads an image into this object.
     */
    public final void load(SaveReader stream)
    {
        switch (kind)
        {
            default:
                loadWrapped(stream);
                break;

            case IMAGE:
                loadEmbedded(stream);
                break;
        }
    }

    /**
     * Loads the image content of this object.
     */
    private void loadFromPath(TextBuffer path)
    {
        String name = ActionRouter.asString(path);
        if (name.charAt(0) != '/')
            name = new StringBuffer().append('/').append(name).toString();

        try
        {
            image = Image.createImage(name);
        }
        catch (Exception e)
        {
        }
        if (image != null)
        {
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        }
    }

    /**
     * Loads the image content of this embedded PNG image.
     */
    private void loadEmbedded(SaveReader stream)
    {
        // Create and read in a PNG file.
        int PROLOGUE_SIZE = 0x1D+4;
        int file_size = stream.readIntValue();
        short paletteSize = stream.readShort();
        short trnsSize = stream.readShort();
        boolean keepRaw = stream.readFlag();

        int paletteChunkSize = paletteSize * 3;
        if (paletteSize > 0)
        {
            paletteChunkSize += 12;
            PROLOGUE_SIZE += paletteChunkSize;
        }
        if (trnsSize > 0)
        {
            PROLOGUE_SIZE += trnsSize + 12;
            file_size -= (trnsSize + 4);
        }

        int PACK_SIZE = 4+file_size-21+12 + 4;
        byte[] file = new byte[PROLOGUE_SIZE + PACK_SIZE];
        int index = 0;

        // Prepare the header.
        index = transferBytes(stream, 17, file, ActionRouter.writeChars("\u0089PNG\r\n\u001a\n\u0000\u0000\u0000\rIHDR", file, index)) + paletteChunkSize;
        if (trnsSize > 0)
        {
            // Write the tRNS chunk size.
            int chunk_size = trnsSize;
            file[index++] = 0;
            file[index++] = 0;
            file[index++] = (byte) (chunk_size >>> 8);
            file[index++] = (byte) (chunk_size & 0xFF);

            index = transferBytes(stream, chunk_size + 4, file, ActionRouter.writeChars("tRNS", file, index));
        }
        ActionRouter.writeChars("\u0000\u0000\u0000\u0000IEND\u00aeB`\u0082", file,
                                 transferBytes(stream, file_size - 21, file,
                                 ActionRouter.writeChars("IDAT", file,
                                 transferBytes(stream, 4, file, index))));

        // Build the image with its palette, if any.
        ChunkReader palette = TextResources.toChunkReader(stream.readObject((byte) 33, false, false));
        if (palette != null)
        {
            createImageFrom(file, palette.data);
        }
        else
            createImageFrom(file, null);

        // Keep the raw data only if keepRaw is set (setPalette recolours it).
        if (!keepRaw)
            file = null;
        imageData = file;
    }

    /**
     * Returns the image held by this object.
     *
     * @return the image
     */
    public final Image createImage()
    {
        return image;
    }

    /**
     * Builds the image from the given data, inserting the palette (PLTE chunk)
     * if present.
     */
    private void buildImage(byte[] file, byte[] palette)
    {
        if (palette != null)
        {
            final int paletteLength = palette.length - 4;

            file[33] = 0;
            file[34] = 0;
            file[35] = (byte) (paletteLength >>> 8);
            file[36] = (byte) (paletteLength & 0xFF);
            ActionRouter.writeChars("PLTE", file, 33+4);

            System.arraycopy(palette, 0, file, 33+4+4, palette.length);
        }

        // Create the Image object.
        Image decoded = Image.createImage(file, 0, file.length);

        // Extract the image dims.
        width = (short) decoded.getWidth();
        height = (short) decoded.getHeight();

        // Save the image.
        image = decoded;
    }

    /**
     * Builds this image from the data of another image and the given palette (none: its own).
     */
    private void copyAll(ImageSource source, ChunkReader palette)
    {
        createImageFrom(source.imageData, palette != null ? palette.data : null);

        // Drop the raw data.
        imageData = null;
    }

    private void copyDims(ImageSource source)
    {
        width = source.width;
        height = source.height;
    }

    private static int transferBytes(SaveReader stream, int numBytes, byte[] file, int index)
    {
        stream.readRaw(file, index, numBytes);
        return index + numBytes;
    }

    private void createImageFrom(byte[] file, byte[] palette)
    {
        buildImage(file, palette);
    }

    private void loadWrapped(SaveReader stream)
    {
        // Read the source image and its palette.
        ImageSource source = TextResources.toImageSource(stream.readObject((byte) 21, true, false));
        copyDims(source);

        ChunkReader palette = TextResources.toChunkReader(stream.readObject((byte) 33, false, false));
        copyAll(source, palette);
    }

    /**
     * Recolours the image with another palette of as many entries. The image must have kept its
     * raw bytes (stored with keepRaw); a null palette leaves it as it is.
     */
    public final void setPalette(ChunkReader palette)
    {
        if (palette != null && imageData != null)
            createImageFrom(imageData, palette.data);
    }
}
