package in.soldadex.cilory.model.xml;

import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * One "configuration" element of the web service; nothing reads its fields.
 */
@Root(name = "configuration", strict = false)
public class Configuration implements Serializable {
}
