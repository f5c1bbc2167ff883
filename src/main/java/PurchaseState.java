/**
 * Represents the state of the purchase feature.
 */
public final class PurchaseState
{
    /** The main text. */
    public TextBuffer mainBuffer = new TextBuffer(1);

    /** The current purchase mode; '0' if none is set. */
    public int mode = 0;

    /** The secondary text. */
    public TextBuffer secondaryBuffer = new TextBuffer(1);

    /** The closing text. */
    public TextBuffer tertiaryBuffer = new TextBuffer(1);

    /** Status that, when 2, disables {@link #enabled}. */
    public int statusB;

    public boolean enabled;

    /** Status that, when 2, disables {@link #checked}. */
    public int statusA;

    public boolean checked;

    /**
     * Constructor.
     */
    public PurchaseState()
    {
    }

    /**
     * Returns -48 if a mode is set, active and enabled; otherwise 0.
     */
    public final int computeCode()
    {
        int loadMode = 0;
        if (isModeSet() && isActiveMode() && isFlagEnabled())
            loadMode = -48;
        return loadMode;
    }

    /**
     * Returns the status code based on the checked flag.
     */
    public final int computeStatus()
    {
        int loadMode = 0;
        if (isModeSet())
        {
            if (!isActiveMode() || !isCheckedEnabled())
            {
                if (mode != 2)
                {
                    loadMode = -43;
                }
            }
            else
            {
                loadMode = -49;
            }
        }
        return loadMode;
    }

    private boolean isFlagEnabled()
    {
        boolean isRestored = enabled;
        if (statusB == 2)
            isRestored = false;
        return isRestored;
    }

    private boolean isCheckedEnabled()
    {
        boolean result = checked;
        if (statusA == 2)
            result = false;
        return result;
    }

    /**
     * Similar to {@link #computeStatus()}, but based on the enabled flag.
     */
    public final int computeFallback()
    {
        int mode = 0;
        if (isModeSet())
        {
            if (!isActiveMode() || !isFlagEnabled())
            {
                if (this.mode != 2)
                {
                    mode = -43;
                }
            }
            else
            {
                mode = -48;
            }
        }
        return mode;
    }

    public final void commit()
    {
        // Detect the mode the system should be in at the start.
        NetworkTypeDetector detector = new NetworkTypeDetector();
        activate(detector.detectType());
    }

    /**
     * Copies the given text into the main buffer.
     */
    public final void appendMain(TextBuffer text)
    {
        mainBuffer.assignFrom(text);
    }

    /**
     * Copies the given text into the secondary buffer.
     */
    public final void appendSecondary(TextBuffer text)
    {
        secondaryBuffer.assignFrom(text);
    }

    public final void appendEnd(int heapIndex)
    {
        switch (heapIndex)
        {
            case 0:
                tertiaryBuffer.assignFrom(TextResources.toText(""));
                return;

            case 1:
                tertiaryBuffer.assignFrom(TextResources.toText(""));
                return;

            case 2:
                tertiaryBuffer.assignFrom(TextResources.toText("end"));
                return;
        }
    }

    public final void setMode(int mode)
    {
        if ((mode == 1) || (mode == 2) || (mode == 3))
        {
            if (this.mode == mode)
                return;

            activate(mode);
        }
        else if (mode == 0)
        {
            // Just disable the purchase feature.
            this.mode = mode;
        }
    }

    /**
     * Sets the current purchase mode if the products are valid and the
     * feature flag is set.
     */
    private void activate(int mode)
    {
        if ((mode != 0) && verifyProducts(new TextBuffer(TextResources.toChars(TextResources.toText("MG_PRODUCTS")), 1)) && TextResources.checkFlag(12))
            this.mode = mode;
    }

    /**
     * Returns whether the mode for this purchase feature is set.
     *
     * @return true if the mode is set
     */
    public final boolean isModeSet()
    {
        return (mode != 0);
    }

    /**
     * Sets the status of the checked flag; only 0, 1 and 2 are accepted.
     *
     * @param status the status
     */
    public final void setStatusA(int status)
    {
        if ((status == 0) || (status == 1) || (status == 2))
            this.statusA = status;
    }

    /**
     * Sets the status of the enabled flag; only 0, 1 and 2 are accepted.
     *
     * @param status the status
     */
    public final void setStatusB(int status)
    {
        if ((status == 0) || (status == 1) || (status == 2))
            this.statusB = status;
    }

    private static boolean isAvailable()
    {
        return true;
    }

    private static boolean verifyProducts(TextBuffer products)
    {
        return GameView2.isValidSave(products);
    }

    /**
     * Returns true if the current mode is 2 or 3.
     *
     * @return true if the mode is active
     */
    private boolean isActiveMode()
    {
        return (isAvailable() && ((mode == 2) || (mode == 3)));
    }
}
