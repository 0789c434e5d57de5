/*
 * Describes one entry of a drawer list: an icon string, an icon colour int, a title, and a flag
 * marking the entry as a header. Every field starts as null, zero or false until its setter is
 * called.
 */
package in.soldadex.cilory.model;

public class DrawerItem {

	private String icon;
	private int iconColor;
	private String title;
	private boolean header;

	public boolean isHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getIconColor() {
		return iconColor;
	}

	public void setIconColor(int iconColor) {
		this.iconColor = iconColor;
	}
}
