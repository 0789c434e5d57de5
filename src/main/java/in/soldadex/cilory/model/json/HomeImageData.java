/*
 * Describes one image tile: a category id from "id_category", an image URL from "imgUrl", and a
 * name. HomePageData and HomeTab use it for banner slides, categories and the drawer ad.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HomeImageData implements Serializable {

	@SerializedName("id_category")
	private int categoryId;
    /**
     * This field has no annotation, so the JSON key must be exactly "imgUrl".
     */
    private String imgUrl;
	private String name;

	public int getCategoryId() {
		return categoryId;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getName() {
		return name;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setName(String name) {
		this.name = name;
	}
}
