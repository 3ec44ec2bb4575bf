/* Part of the stand-in of the cellar application's framework (see CellarApplication). */
package opencellar.framework;

public class Wine {

    public String name;
    public int vintage;
    public int quantity;

    public Wine(String name, int vintage, int quantity) {
        this.name = name;
        this.vintage = vintage;
        this.quantity = quantity;
    }
}
