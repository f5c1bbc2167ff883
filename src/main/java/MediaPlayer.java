/**
 * One object that is either a font or a sound player, chosen by type. For type 0, load fills a
 * metrics Effect and a glyph-sheet Animation, and the text methods pass the glyph sheet to the
 * metrics for widths, line sizes and drawing. Type 3 creates a MediaClip stream. Any other
 * non-zero type creates a SoundController, which the play, stop, pause, volume, looping and child
 * methods drive. Most public methods reach their target through a chain of private helpers that
 * adds no state of its own.
 */
public final class MediaPlayer
{
    public byte type;
    /**
     * Created only for non-zero types other than 3; a type 0 instance keeps no controller.
     */
    public SoundController control;
    public Animation glyphSheet;
    public Effect metrics;
    public MediaClip stream;

    private String mimeType(int format)
    {
        return mimeTypeFor(format);
    }

    public final void play()
    {
        playControl();
    }

    public final void stop()
    {
        stopControl();
    }

    public final short getVolume()
    {
        return getControlVolume();
    }

    public final void setLooping(boolean looping)
    {
        applyLooping(looping);
    }

    public final void applyVolume()
    {
        applyControlVolume();
    }

    private int calculateWith(TextBuffer text, int start, int length, boolean glyphWidthAtEnd, boolean first)
    {
        return calculateInternal(text, start, length, glyphWidthAtEnd, first);
    }

    public final int textWidth(TextBuffer text)
    {
        return wholeTextWidth(text);
    }

    public final void renderTo(Sprite2 canvas, TextBuffer text, short x, short y, int start, int length)
    {
        renderInternal(canvas, text, x, y, start, length);
    }

    private int calculateRange(TextBuffer text, int start, int length)
    {
        return calculateSimple(text, start, length);
    }

    public final int textWidth(TextBuffer text, int start, int length, boolean glyphWidthAtEnd)
    {
        // The one-argument textWidth reaches here with glyphWidthAtEnd true, covering the whole
        // text from 0 to its size.
        return calculateWithFlag(text, start, length, glyphWidthAtEnd);
    }

    public final boolean isStopped()
    {
        return checkStopped();
    }

    /**
     * An empty range returns 0 without calling the metrics.
     */
    private int calculateInternal(TextBuffer text, int start, int length, boolean glyphWidthAtEnd, boolean first)
    {
        if (length == 0)
        {
            return 0;
        }
        return metrics.textWidth(glyphSheet, text, start, length, glyphWidthAtEnd, first);
    }

    private int evaluateInternal(short ch, boolean skip, boolean last, boolean glyphWidthAtEnd)
    {
        return metrics.charWidth(glyphSheet, ch, skip, last, glyphWidthAtEnd);
    }

    private short getControlVolume()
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

    private static String mimeTypeFor(int format)
    {
        // Format codes map to standard audio MIME types; codes 2, 9, 11, 12 and any code outside 0
        // to 12 give "Undefined".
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

    private byte getMetricsLineSpacing()
    {
        return metrics.getLineSpacing();
    }

    private void renderInternal(Sprite2 canvas, TextBuffer text, short x, short y, int start, int length)
    {
        metrics.drawText(glyphSheet, canvas, text, x, y, start, length);
    }

    private void setImageSource(ImageSource image)
    {
        glyphSheet.image = image;
    }

    private int wholeTextWidth(TextBuffer text)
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
        // Goes back through the public four-argument textWidth with glyphWidthAtEnd true.
        return textWidth(text, start, length, true);
    }

    private int evaluateSimple(short ch, boolean skip, boolean last)
    {
        return evaluateWithFlags(ch, skip, last, true);
    }

    private void applyControlVolume()
    {
        control.applyVolume();
    }

    private int getMetricsLineHeight()
    {
        return metrics.getLineHeight();
    }

    /**
     * Object tags 112 and 37 select the metrics and glyph sheet records; KerningTable metrics
     * share their entries with the glyph sheet.
     */
    private void loadFont(SaveReader reader)
    {
        // Tag 112 selects the metrics record and tag 37 the animation used as the glyph sheet.
        metrics = TextResources.toEffect(reader.readObject((byte) 112, true, false));
        glyphSheet = ActionRouter.asFrames(reader.readObject((byte) 37, true, false));
        if (metrics instanceof KerningTable)
        {
            glyphSheet.entries = ((KerningTable)metrics).entries;
        }
    }

    private void loadStream(SaveReader reader)
    {
        // The stream record starts with its format code, followed by the clip data.
        String s = mimeType(reader.readIntValue());
        stream = new MediaClip();
        stream.contentType = s;
        stream.loadData(reader);
    }

    private int calculateWithFlag(TextBuffer text, int start, int length, boolean glyphWidthAtEnd)
    {
        return calculateWith(text, start, length, glyphWidthAtEnd, true);
    }

    private int evaluateWithFlags(short ch, boolean skip, boolean last, boolean glyphWidthAtEnd)
    {
        return evaluateInternal(ch, skip, last, glyphWidthAtEnd);
    }

    public MediaPlayer(int type)
    {
        this.type = (byte)type;
        if (type != 0)
        {
            // Type 3 gets a stream; every other non-zero type gets a controller.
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

    public final byte getLineSpacing()
    {
        return getMetricsLineSpacing();
    }

    public final void setImage(ImageSource image)
    {
        setImageSource(image);
    }

    public final int charWidth(short ch, boolean skip, boolean last)
    {
        return evaluateSimple(ch, skip, last);
    }

    public final int getLineHeight()
    {
        return getMetricsLineHeight();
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

    public final MediaPlayer getChild()
    {
        return getSource();
    }

    public final void attachChild(MediaPlayer player)
    {
        attachSource(player);
    }

    /**
     * Any non-zero type loads a stream record, type 0 loads the font's metrics and glyph sheet.
     */
    public final void load(SaveReader reader)
    {
        // Every non-zero type, controller types included, reads a stream record and replaces
        // stream with a new MediaClip.
        if (type != 0)
        {
            loadStream(reader);
            return;
        }
        else
        {
            loadFont(reader);
            return;
        }
    }

    /** The playback controller, which holds the clip being played. */
    public final SoundController getTrack()
    {
        return control;
    }
}
