/*
 * Handles the dictionary tree held in Group and Dictionary records. createDictionaryValue attaches
 * a new value to an entry group and persists it in one unit of work. generateXml reads types,
 * entries and values beneath group 7 and writes them as pretty-printed UTF-8 XML into the current
 * domain's storage. All database reads finish and the session is closed before the file is
 * written.
 */
package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Dictionary;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.document.DocumentStorage;
import ime.security.LoginSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.persistence.EntityManager;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 数据字典服务。字典类型是分组7下的分组，字典项是类型下的分组（privateValue 为 type=String;default=x），
 * 字典值是字典项的 Dictionary 记录。
 */
public class DictionaryService
{
	/** 当前域文档存储中的字典文件 */
	public static final String DICTIONARY_FILE = "dictionary.xml";
	/** 字典项 privateValue 中各设置的分隔符 */
	public static final String VALUE_SEPARATE = ";";

	public Dictionary createDictionaryValue(long entryGroupId, Dictionary dict) throws Exception
	{
		return EntityManagerUtil.execute(em -> {
			dict.setDictionaryType(em.find(Group.class, entryGroupId));
			em.persist(dict);
			return dict;
		});
	}

	/**
	 * 把全部字典写成 &lt;dictionary&gt;&lt;type name note&gt;&lt;entry name note type default&gt;&lt;value label value order enable/&gt;
	 * 存入当前登录域的 DICTIONARY_FILE（与导入文件 import/dictionary 同一格式）。
	 */
	public void generateXml() throws Exception
	{
		// The domain is resolved from the login session before the database session opens, because
		// its storage name picks the target file.
		Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId());
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("dictionary");
		SessionContext ctx = null;
		try
		{
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			// Exactly two levels are read: children of group 7 become types, and their children
			// become entries.
			for (Group type : em.find(Group.class, 7L).getChildren())
			{
				Element typeEl = root.addElement("type").addAttribute("name", type.getName()).addAttribute("note", type.getNote());
				for (Group entry : type.getChildren())
				{
					// Without a privateValue, an entry is written as type String with no default.
					String valueType = "String", dft = null;
					if (entry.getPrivateValue() != null)
					{
						// For example, "type=Number;default=0" gives valueType Number and default
						// 0; unknown parts are ignored, and a repeated key keeps its last value.
						for (String part : entry.getPrivateValue().split(VALUE_SEPARATE))
						{
							if (part.startsWith("type=")) valueType = part.substring(5);
							else if (part.startsWith("default=")) dft = part.substring(8);
						}
					}
					Element entryEl = typeEl.addElement("entry").addAttribute("name", entry.getName())
							.addAttribute("note", entry.getNote()).addAttribute("type", valueType).addAttribute("default", dft);
					// Ordering by orderNo, then id, keeps values with equal order numbers in a
					// stable sequence.
					List<Dictionary> values = em.createQuery("from Dictionary d where d.dictionaryType.id = :id order by d.orderNo, d.id",
							Dictionary.class).setParameter("id", entry.getId()).getResultList();
					for (Dictionary d : values)
					{
						String value = d.getStringValue();
						Number num = d.getNumberValue();
						// For Number entries the number is written as a long, so 3.0 becomes "3"
						// and 2.7 becomes "2"; otherwise the string value is used.
						if (valueType.equals("Number") && num != null)
							value = String.valueOf(num.longValue());
						entryEl.addElement("value").addAttribute("label", d.getLabel()).addAttribute("value", value)
								.addAttribute("order", String.valueOf(d.getOrderNo())).addAttribute("enable", String.valueOf(d.isEnable()));
					}
				}
			}
		}
		finally
		{
			// ctx is still null if currentContext failed, and closeSession receives it in that
			// case too.
			EntityManagerUtil.closeSession(ctx);
		}
		File file = new File(DocumentStorage.getAbsolutePath(domain.getStorageName(), DICTIONARY_FILE));
		// Creates the storage folder when a domain writes its first file.
		file.getParentFile().mkdirs();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		}
	}
}
