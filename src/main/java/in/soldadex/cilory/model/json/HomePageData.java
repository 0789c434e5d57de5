/*
 * Holds the home screen payload: banner slides, bestseller and new product lists, a drawer ad, and
 * tabs. Each tab carries its own slides and categories.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomePageData implements Serializable {

	/**
	 * This list and the three below start empty, so a missing key gives an empty list rather than
	 * null. An explicit JSON null or a setter call with null replaces it.
	 */
	@SerializedName("banner_slides")
	private List<HomeImageData> bannerSlides = new ArrayList<HomeImageData>();

	private List<Product> bestsellers = new ArrayList<Product>();

	/**
	 * Unlike the lists, this field has no default, so getDrawerAd returns null when "drawer_ad" is
	 * absent.
	 */
	@SerializedName("drawer_ad")
	private HomeImageData drawerAd;

	@SerializedName("new_products")
	private List<Product> newProducts = new ArrayList<Product>();

	@SerializedName("tabs")
	private List<HomeTab> tabs = new ArrayList<HomeTab>();

	public List<HomeImageData> getBannerSlides() {
		return bannerSlides;
	}

	public List<Product> getBestsellers() {
		return bestsellers;
	}

	public HomeImageData getDrawerAd() {
		return drawerAd;
	}

	public List<Product> getNewProducts() {
		return newProducts;
	}

	public List<HomeTab> getTabs() {
		return tabs;
	}

	public void setBannerSlides(List<HomeImageData> bannerSlides) {
		this.bannerSlides = bannerSlides;
	}

	public void setBestsellers(List<Product> bestsellers) {
		this.bestsellers = bestsellers;
	}

	public void setDrawerAd(HomeImageData drawerAd) {
		this.drawerAd = drawerAd;
	}

	public void setNewProducts(List<Product> newProducts) {
		this.newProducts = newProducts;
	}

	public void setTabs(List<HomeTab> tabs) {
		this.tabs = tabs;
	}
}
