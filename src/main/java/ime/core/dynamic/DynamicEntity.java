/*
 * Holds one dynamic entity definition read from its XML element: name, uid, label, and the
 * property definitions both in document order and indexed by name. Instances are built and cached
 * by this package's EntityManager.
 */
package ime.core.dynamic;

import ime.server.expression.DefaultEventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 动态实体定义，由实体文件 &lt;Entity name uid label&gt;&lt;property .../&gt;&lt;/Entity&gt; 读入；
 * 作为事件调度器承载实体服务扩展的自定义事件。
 */
public class DynamicEntity extends DefaultEventDispatcher
{
	/** 实体属性定义 */
	public static class Property
	{
		public String name, type, label, dictionary, relation;
		public boolean currency;
	}

	private String name, uid, label;
	private List<Property> properties = new ArrayList<Property>();
	private Map<String, Property> propertyMap = new HashMap<String, Property>();

	/**
	 * Only this package can construct it, and the caller passes the uid separately from the
	 * element's attributes.
	 */
	DynamicEntity(String uid, Element entityEl)
	{
		this.uid = uid;
		this.name = entityEl.attributeValue("name");
		this.label = entityEl.attributeValue("label");
		for (Element el : entityEl.elements("property"))
		{
			Property prop = new Property();
			prop.name = el.attributeValue("name");
			// A property with no type attribute defaults to "string"; currency is true only for
			// the exact text "true".
			prop.type = el.attributeValue("type", "string");
			prop.label = el.attributeValue("label");
			prop.dictionary = el.attributeValue("dictionary");
			prop.relation = el.attributeValue("relation");
			prop.currency = "true".equals(el.attributeValue("currency"));
			properties.add(prop);
			// When names repeat, the list keeps every entry while the map keeps the last one.
			propertyMap.put(prop.name, prop);
		}
	}

	public String getName()
	{
		return name;
	}

	public String getUid()
	{
		return uid;
	}

	public String getLabel()
	{
		return label;
	}

	public List<Property> getProperties()
	{
		// The live list is returned, so a caller that changes it changes this definition.
		return properties;
	}

	public Property getPropertyDefinition(String prop)
	{
		return propertyMap.get(prop);
	}

	/** 属性的数据字典引用（"type.entry"），无则为 null */
	public String getDictionary(String prop)
	{
		Property p = propertyMap.get(prop);
		return p == null ? null : p.dictionary;
	}
}
