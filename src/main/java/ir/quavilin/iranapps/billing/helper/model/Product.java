package ir.quavilin.iranapps.billing.helper.model;

/**
 * A product's details, as the service gives them in DETAILS_LIST.
 */
public class Product {
	public String productId;
	public String type;
	public String price;
	public String title;
	public String description;
}
