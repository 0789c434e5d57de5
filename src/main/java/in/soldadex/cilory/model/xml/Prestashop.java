/*
 * Maps a root XML element named "prestashop" through Simple XML, reading its "categories" and
 * "configurations" element lists. Because strict is false, unknown elements and attributes in the
 * document are ignored instead of failing the parse.
 */
package in.soldadex.cilory.model.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "prestashop", strict = false)
public class Prestashop implements Serializable {

    /**
     * Setting required to false lets either list be absent from the XML. The field then stays
     * null, since neither list is initialised.
     */
    @ElementList(name = "categories", required = false)
    private List<Category> categories;
    @ElementList(name = "configurations", required = false)
    private List<Configuration> configurations;

    /**
     * @return the categories
     */
    public List<Category> getCategories() {
        return categories;
    }

    public List<Configuration> getConfigurations() {
        return configurations;
    }

    /**
     * @param categories the categories to set
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setConfigurations(List<Configuration> configurations) {
        this.configurations = configurations;
    }

}
