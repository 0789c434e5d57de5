/*
 * Holds one home tab: a title, its banner slides from "banner_slides", and its category tiles from
 * "categories". Both lists start empty when their keys are absent.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeTab implements Serializable {

	@SerializedName("banner_slides")
	private List<HomeImageData> bannerSlides = new ArrayList<HomeImageData>();

	private List<HomeImageData> categories = new ArrayList<HomeImageData>();

	private String title;

	public List<HomeImageData> getBannerSlides() {
		return bannerSlides;
	}

	public List<HomeImageData> getCategories() {
		return categories;
	}

	public String getTitle() {
		return title;
	}

	public void setBannerSlides(List<HomeImageData> bannerSlides) {
		this.bannerSlides = bannerSlides;
	}

	public void setCategories(List<HomeImageData> categories) {
		this.categories = categories;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
