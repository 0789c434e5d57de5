/*
 * Simple XML mapping of one category element. strict=false skips elements that have no field here.
 * Every element is optional, so a missing int reads as 0 and a missing name as null. idParent
 * holds the id of the parent category.
 */
package in.soldadex.cilory.model.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * One "category" element of the categories web service.
 */
@Root(name = "category", strict = false)
public class Category implements Serializable {
    @Element(name = "id", required = false)
    private int id;
    @Element(name = "name", required = false)
    private String name;
    @Element(name = "id_parent", required = false)
    private int idParent;
    @Element(name = "position", required = false)
    private int position;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIdParent() {
        return idParent;
    }

    public void setName(String name) {
        this.name = name;
    }
}
