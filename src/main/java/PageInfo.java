/**
 * The description of one charge point: its title, page mode and count, text and note.
 */
public final class PageInfo {
    public String title;
    /**
     * PageInfoLoader parses mode and count with Integer.parseInt.
     */
    public int mode;
    public int count;
    public String text;
    public String note;
}
