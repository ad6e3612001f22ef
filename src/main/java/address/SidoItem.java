package address;

/**
 * A sido (province or metropolitan city) of the address picker: its code and name.
 */
public class SidoItem {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
