package address;

/**
 * A dong (town or neighbourhood) of the address picker: a code and a name, as SidoItem.
 */
public class DongItem extends SidoItem {
}
