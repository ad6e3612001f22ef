package address;

/**
 * A gugun (city, county or district) of the address picker: a code and a name, as SidoItem.
 */
public class GuItem extends SidoItem {
}
