package menu;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the side menu and the titles of its entries.
 */
public class MenuGroup {

    public final String title;
    public final List<String> children = new ArrayList<>();

    public MenuGroup(String title) {
        this.title = title;
    }
}
