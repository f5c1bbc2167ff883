public final class MediaPlayer
{
    public byte type;
    public SoundController control;
    public Animation source;
    public Effect decoder;
    public MediaClip stream;

    private String mimeType(int format)
    {
        return mimeTypeFor(format);
    }

    public final void close()
    {
        playControl();
    }

    public final void prepare()
    {
        stopControl();
    }

    public final short getDuration()
    {
        return getVolume();
    }

    public final void setLooping(boolean looping)
    {
        applyLooping(looping);
    }

    public final void release()
    {
        applyVolume();
    }

    private int calculateWith(TextBuffer text, int start, int length, boolean option, boolean secondOption)
    {
        return calculateInternal(text, start, length, option, secondOption);
    }

    public final int lengthOf(TextBuffer text)
    {
        return lengthOfPrivate(text);
    }

    public final void renderTo(Sprite2 canvas, TextBuffer text, short x, short y, int start, int length)
    {
        renderInternal(canvas, text, x, y, start, length);
    }

    private int calculateRange(TextBuffer text, int start, int length)
    {
        return calculateSimple(text, start, length);
    }

    public final int calculateFlag(TextBuffer text, int start, int length, boolean option)
    {
        return calculateWithFlag(text, start, length, option);
    }

    public final boolean isPlaying()
    {
        return checkStopped();
    }

    /**
     * An empty range returns 0 without calling the decoder.
     */
    private int calculateInternal(TextBuffer text, int start, int length, boolean option, boolean secondOption)
    {
        if (length == 0)
        {
            return 0;
        }
        return decoder.calculate(source, text, start, length, option, secondOption);
    }

    private int evaluateInternal(short value, boolean option, boolean secondOption, boolean thirdOption)
    {
        return decoder.evaluate(source, value, option, secondOption, thirdOption);
    }

    private short getVolume()
    {
        return control.getVolume();
    }

    private void createStream()
    {
        stream = new MediaClip();
    }

    private void createControl()
    {
        control = new SoundController();
    }

    /**
     * Maps the format code read from a save to a MIME type; 2, 9, 11, 12 and any unknown code give
     * "Undefined".
     */
    private static String mimeTypeFor(int format)
    {
        switch (format)
        {
        case 0:
            return "audio/x-wav";

        case 1:
            return "audio/midi";

        case 2:
            return "Undefined";

        case 3:
            return "audio/vnd.qcelp";

        case 4:
            return "audio/aac";

        case 5:
            return "audio/x-tone-seq";

        case 6:
            return "application/x-smaf";

        case 7:
            return "text/x-imelody";

        case 8:
            return "audio/mpeg";

        case 9:
            return "Undefined";

        case 10:
            return "audio/amr";

        case 11:
            return "Undefined";

        case 12:
            return "Undefined";
        }
        return "Undefined";
    }

    private void pauseControl()
    {
        control.pause();
    }

    private void playControl()
    {
        control.play();
    }

    private boolean checkStopped()
    {
        return control.isStopped();
    }

    private byte getKindValue()
    {
        return decoder.getKind();
    }

    private void renderInternal(Sprite2 canvas, TextBuffer text, short x, short y, int start, int length)
    {
        decoder.apply(source, canvas, text, x, y, start, length);
    }

    private void setImageSource(ImageSource image)
    {
        source.image = image;
    }

    private int lengthOfPrivate(TextBuffer text)
    {
        return calculateRange(text, 0, text.size());
    }

    private void applyLooping(boolean looping)
    {
        control.setLooping(looping);
    }

    private void stopControl()
    {
        control.stop();
    }

    private int calculateSimple(TextBuffer text, int start, int length)
    {
        return calculateFlag(text, start, length, true);
    }

    private int evaluateSimple(short value, boolean option, boolean secondOption)
    {
        return evaluateWithFlags(value, option, secondOption, true);
    }

    private void applyVolume()
    {
        control.applyVolume();
    }

    private int getDecoderValue()
    {
        return decoder.getCategory();
    }

    /**
     * Object tags 112 and 37 select the decoder and animation records; a KerningTable decoder
     * shares its entries with the animation.
     */
    private void loadDecoder(SaveReader reader)
    {
        decoder = TextResources.toEffect(reader.readObject((byte) 112, true, false));
        source = ActionRouter.asFrames(reader.readObject((byte) 37, true, false));
        if (decoder instanceof KerningTable)
        {
            source.entries = ((KerningTable)decoder).entries;
        }
    }

    /**
     * The format code comes first in the stream, then the clip data.
     */
    private void loadStream(SaveReader reader)
    {
        String s = mimeType(reader.readIntValue());
        stream = new MediaClip();
        stream.contentType = s;
        stream.loadData(reader);
    }

    private int calculateWithFlag(TextBuffer text, int start, int length, boolean option)
    {
        return calculateWith(text, start, length, option, true);
    }

    private int evaluateWithFlags(short value, boolean option, boolean secondOption, boolean thirdOption)
    {
        return evaluateInternal(value, option, secondOption, thirdOption);
    }

    /**
     * Type 0 creates neither control nor stream, so control-backed methods need a non-zero type;
     * type 3 creates only a stream, leaving control null.
     */
    public MediaPlayer(int type)
    {
        this.type = (byte)type;
        if (type != 0)
        {
            switch (type)
            {
            default:
                createControl();
                break;

            case 3:
                createStream();
                break;
            }
            return;
        }
        else
        {
            return;
        }
    }

    public final byte getType()
    {
        return getKindValue();
    }

    public final void setImage(ImageSource image)
    {
        setImageSource(image);
    }

    public final int evaluate(short value, boolean option, boolean secondOption)
    {
        return evaluateSimple(value, option, secondOption);
    }

    public final int getPosition()
    {
        return getDecoderValue();
    }

    private void attachSource(MediaPlayer player)
    {
        control.setSource(player);
    }

    private MediaPlayer getSource()
    {
        return control.source;
    }

    public final void pause()
    {
        pauseControl();
    }

    public final MediaPlayer getParent()
    {
        return getSource();
    }

    public final void attachChild(MediaPlayer player)
    {
        attachSource(player);
    }

    /**
     * Any non-zero type loads a stream record, type 0 loads decoder and animation.
     */
    public final void load(SaveReader reader)
    {
        if (type != 0)
        {
            loadStream(reader);
            return;
        }
        else
        {
            loadDecoder(reader);
            return;
        }
    }

    /** The playback controller, which holds the clip being played. */
    public final SoundController getTrack()
    {
        return control;
    }
}
