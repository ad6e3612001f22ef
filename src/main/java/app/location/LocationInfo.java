/*
 * Holds one location row as mutable public fields with plain getters and setters: id, name, the
 * address levels sido, gugun and dong, and the interest flag. LocationDatabase fills it from
 * cursors and stores interest as INTEREST 1 or 0.
 */
package app.location;

public class LocationInfo {

    public String id;
    public String name;
    public String sido;
    public String gugun;

    public String dong;

    public boolean interest;


    public String getDong() {
        return dong;
    }

    public String getGugun() {
        return gugun;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSido() {
        return sido;
    }

    public boolean isInterest() {
        return interest;
    }

    public void setDong(String dong) {
        this.dong = dong;
    }

    public void setGugun(String gugun) {
        this.gugun = gugun;
    }

    public void setInterest(boolean interest) {
        this.interest = interest;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSido(String sido) {
        this.sido = sido;
    }
}
