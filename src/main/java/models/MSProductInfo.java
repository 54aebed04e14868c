package models;

/** Store listing of a product: its formatted price. */
public class MSProductInfo {
    public final String price;

    public MSProductInfo(String price) {
        this.price = price;
    }
}
