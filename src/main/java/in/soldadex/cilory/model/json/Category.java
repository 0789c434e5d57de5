/*
 * Holds a category as Gson reads it: the key "id_category" becomes id, "link_rewrite" becomes
 * linkRewrite, and name keeps its own key. If "id_category" is missing, id stays 0.
 */
package in.soldadex.cilory.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Category implements Serializable {
	@SerializedName("id_category")
	private int id;
	@SerializedName("link_rewrite")
	private String linkRewrite;
	private String name;

	public int getId() {
		return id;
	}

	public String getLinkRewrite() {
		return linkRewrite;
	}

	public String getName() {
		return name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLinkRewrite(String linkRewrite) {
		this.linkRewrite = linkRewrite;
	}

	public void setName(String name) {
		this.name = name;
	}
}
