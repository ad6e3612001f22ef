package app.util;

/**
 * One disaster-information menu: its number, the view id of its button on the main screen, the
 * page it opens, its key (also the name of its icon drawable and of its private-menu pref) and
 * its label.
 */
public class MenuEntry {

    public final int no;
    public final int id;
    public final String url;
    public final String key;
    public final String title;

    public MenuEntry(int no, int id, String url, String key, String title) {
        this.no = no;
        this.id = id;
        this.url = url;
        this.key = key;
        this.title = title;
    }
}
