/*
 * One product as Gson reads it, with prices, stock, category, descriptions, images, features, and
 * maps of colors, combinations and groups keyed by integer id. Gson turns the string keys of those
 * JSON objects into Integer keys, so {"combinations":{"41":{...}}} yields a map entry under 41,
 * and a non-numeric key fails to parse. Collections start empty, so absent keys give empty
 * containers. getImages is the only method with logic: when the image list is empty, it adds one
 * Image built from imageId.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Product implements Serializable {
    @SerializedName("additional_shipping_cost")
    private float additionalShippingCost;
    /**
     * allowOosp and outOfStock are ints that hold whatever number the JSON sends; nothing here
     * turns them into flags.
     */
    @SerializedName("allow_oosp")
    private int allowOosp;
    @SerializedName("bestseller_rank")
    private int bestsellerRank;
    private String category;
    @SerializedName("id_category_default")
    private int categoryId;
    @SerializedName("category_name")
    private String categoryName;
    private Map<Integer, ProductColor> colors = new HashMap();
    private Map<Integer, ProductCombination> combinations = new HashMap();
    private String description;
    @SerializedName("description_short")
    private String descriptionShort;
    @SerializedName("shipping_free_price")
    private int freeShipPrice;
    private Map<Integer, ProductGroup> groups = new HashMap();
    @SerializedName("id_product")
    private int id;
    @SerializedName("id_image")
    private int imageId;
    private List<Image> images = new ArrayList();
    /**
     * The JSON key "new" is a Java keyword, so the annotation maps it onto isNew, which is an int
     * rather than a boolean.
     */
    @SerializedName("new")
    private int isNew;
    @SerializedName("link_rewrite")
    private String linkRewrite;
    /**
     * The field manufactrurer is read from "manufacturer_name".
     */
    @SerializedName("manufacturer_name")
    private String manufactrurer;
    @SerializedName("moneyback")
    private boolean moneyBack;
    private String name;
    @SerializedName("out_of_stock")
    private int outOfStock;
    /**
     * price and priceWithoutReduction are whole-number ints, while reduction and
     * additionalShippingCost are floats; nothing here derives one price from another.
     */
    private int price;
    @SerializedName("price_without_reduction")
    private int priceWithoutReduction;
    @SerializedName("id_product_attribute")
    private int productAttributeId;
    private int quantity;
    private float reduction;
    private String reference;
    /**
     * showBig has no annotation and reads the key "showBig".
     */
    private boolean showBig;
    @SerializedName("size_chart")
    private boolean sizeChart;
    /**
     * features reads the key "features" and starts empty when that key is missing.
     */
    private List<ProductFeature> features = new ArrayList();

    public float getAdditionalShippingCost() {
        return this.additionalShippingCost;
    }

    public int getAllowOosp() {
        return this.allowOosp;
    }

    public int getBestsellerRank() {
        return this.bestsellerRank;
    }

    public String getCategory() {
        return this.category;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public String getCategoryName() {
        return this.categoryName;
    }

    public Map<Integer, ProductColor> getColors() {
        return this.colors;
    }

    public Map<Integer, ProductCombination> getCombinations() {
        return this.combinations;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDescriptionShort() {
        return this.descriptionShort;
    }

    public List<ProductFeature> getFeatures() {
        return this.features;
    }

    public int getFreeShipPrice() {
        return this.freeShipPrice;
    }

    public Map<Integer, ProductGroup> getGroups() {
        return this.groups;
    }

    public int getId() {
        return this.id;
    }

    public int getImageId() {
        return this.imageId;
    }

    /**
     * The first call on an empty list adds the fallback to the stored list, so it is built once;
     * later calls see a non-empty list and return the same object. Example: imageId 57 and no
     * "images" key give a one-element list whose image id is 57. Calling setImageId after that
     * first call does not update the image already added. The list must be non-null and mutable
     * for isEmpty and add to work.
     */
    public List<Image> getImages() {
        // Fall back to the default image when no image list was supplied
        if (this.images.isEmpty()) {
            Image image = new Image();
            image.setImageId(this.imageId);
            this.images.add(image);
        }
        return this.images;
    }

    public int getIsNew() {
        return this.isNew;
    }

    public String getLinkRewrite() {
        return this.linkRewrite;
    }

    public String getManufactrurer() {
        return this.manufactrurer;
    }

    public String getName() {
        return this.name;
    }

    public int getOutOfStock() {
        return this.outOfStock;
    }

    public int getPrice() {
        return this.price;
    }

    public int getPriceWithoutReduction() {
        return this.priceWithoutReduction;
    }

    public int getProductAttributeId() {
        return this.productAttributeId;
    }

    public int getQuantity() {
        return this.quantity;
    }

    public float getReduction() {
        return this.reduction;
    }

    public String getReference() {
        return this.reference;
    }

    public boolean isMoneyBack() {
        return this.moneyBack;
    }

    public boolean isShowBig() {
        return this.showBig;
    }

    public boolean isSizeChart() {
        return this.sizeChart;
    }

    public void setAdditionalShippingCost(float additionalShippingCost) {
        this.additionalShippingCost = additionalShippingCost;
    }

    public void setAllowOosp(int allowOosp) {
        this.allowOosp = allowOosp;
    }

    public void setBestsellerRank(int bestsellerRank) {
        this.bestsellerRank = bestsellerRank;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setColors(Map<Integer, ProductColor> map) {
        this.colors = map;
    }

    public void setCombinations(Map<Integer, ProductCombination> map) {
        this.combinations = map;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionShort(String descriptionShort) {
        this.descriptionShort = descriptionShort;
    }

    public void setFeatures(List<ProductFeature> list) {
        this.features = list;
    }

    public void setFreeShipPrice(int freeShipPrice) {
        this.freeShipPrice = freeShipPrice;
    }

    public void setGroups(Map<Integer, ProductGroup> map) {
        this.groups = map;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    /**
     * The given list is stored as is; passing an empty list re-arms the fallback on the next
     * getImages.
     */
    public void setImages(List<Image> list) {
        this.images = list;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setLinkRewrite(String linkRewrite) {
        this.linkRewrite = linkRewrite;
    }

    public void setManufactrurer(String manufactrurer) {
        this.manufactrurer = manufactrurer;
    }

    public void setMoneyBack(boolean moneyBack) {
        this.moneyBack = moneyBack;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOutOfStock(int outOfStock) {
        this.outOfStock = outOfStock;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPriceWithoutReduction(int priceWithoutReduction) {
        this.priceWithoutReduction = priceWithoutReduction;
    }

    public void setProductAttributeId(int productAttributeId) {
        this.productAttributeId = productAttributeId;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setReduction(float reduction) {
        this.reduction = reduction;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setShowBig(boolean showBig) {
        this.showBig = showBig;
    }

    public void setSizeChart(boolean sizeChart) {
        this.sizeChart = sizeChart;
    }
}
