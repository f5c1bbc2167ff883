import java.io.InputStream;
import java.util.Vector;

/**
 * Stand-in for the "more games" catalogue, which comes from an outside service this build cannot
 * reach. It lists the placeholder entries of the jar's plain file "moregames" (one entry a line,
 * fields split by '|', described at the file's top) rather than the service's data, which is why
 * the archive reader it is handed goes unread. Its texts, links and image names go into
 * TextResources.packTexts, and its ids are their indices there (-1 for an empty field).
 */
public final class MoreGamesCatalog
{
    public int[] entries = new int[0];
    public byte kind;
    public int titleId;
    public int iconId;
    public int backId;
    public int[] focusIds;
    public int[] pressIds;
    public int largeIconId;
    public int smallIconId;
    public short posX;
    public short posY;
    public int itemCount;
    public int[] itemIconIds;
    public int[] itemLabelIds;
    public int[] itemAltLabelIds;
    public int disabledId;

    private Vector lines = new Vector();
    private int[][] ids;

    public final void load(SaveReader reader)
    {
        StringBuffer text = new StringBuffer();
        try
        {
            InputStream in = ActionRouter.openResource("/moregames");
            byte[] buf = new byte[512];
            for (int n = in.read(buf); n > 0; n = in.read(buf))
            {
                text.append(new String(buf, 0, n, "UTF-8"));
            }
            in.close();
        }
        catch (Exception e)
        {
        }
        int start = 0;
        for (int i = 0; i <= text.length(); i++)
        {
            if (i == text.length() || text.charAt(i) == '\n')
            {
                String line = text.toString().substring(start, i).trim();
                if (line.length() > 0 && line.charAt(0) != '#')
                {
                    lines.addElement(line);
                }
                start = i + 1;
            }
        }
    }

    /** Each line's fields after the kind: texts become ids, the numbers x and y of kind 0 stay numbers. */
    public final void parse()
    {
        int n = lines.size();
        entries = new int[n];
        ids = new int[n][];
        focusIds = new int[n];
        pressIds = new int[n];
        TextResources.packTexts.removeAllElements();
        for (int i = 0; i < n; i++)
        {
            String line = (String) lines.elementAt(i) + "|";
            Vector fields = new Vector();
            for (int at = 0, bar; (bar = line.indexOf('|', at)) >= 0; at = bar + 1)
            {
                fields.addElement(line.substring(at, bar).trim());
            }
            entries[i] = Integer.parseInt((String) fields.elementAt(0));
            ids[i] = new int[fields.size() - 1];
            for (int f = 1; f < fields.size(); f++)
            {
                String field = (String) fields.elementAt(f);
                if (entries[i] == 0 && f >= 8)
                {
                    ids[i][f - 1] = Integer.parseInt(field);
                }
                else if (field.length() == 0)
                {
                    ids[i][f - 1] = -1;
                }
                else
                {
                    ids[i][f - 1] = TextResources.packTexts.size();
                    TextResources.packTexts.addElement(field);
                }
            }
            if (entries[i] == 0)
            {
                focusIds[i] = ids[i][3];
                pressIds[i] = ids[i][4];
            }
        }
    }

    public final void select(int index)
    {
        int[] e = ids[index];
        kind = (byte) entries[index];
        if (kind == 0)
        {
            titleId = e[0];
            iconId = e[1];
            backId = e[2];
            largeIconId = e[5];
            smallIconId = e[6];
            posX = (short) e[7];
            posY = (short) e[8];
        }
        else
        {
            disabledId = e[0];
            itemCount = (e.length - 1) / 3;
            itemIconIds = new int[itemCount];
            itemLabelIds = new int[itemCount];
            itemAltLabelIds = new int[itemCount];
            for (int j = 0; j < itemCount; j++)
            {
                itemIconIds[j] = e[1 + 3 * j];
                itemLabelIds[j] = e[2 + 3 * j];
                itemAltLabelIds[j] = e[3 + 3 * j];
            }
        }
    }
}
