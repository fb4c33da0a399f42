/*
 * JPA entity for one dictionary value, with a label, a string or numeric value, an enable flag and
 * a sort order. Environment.getDictionary finds these by the names of the owning group and of its
 * parent.
 */
package ime.core.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 字典值，dictionaryType 为所属的字典条目组。
 */
@Entity(name = "Dictionary")
@Table(name = "ime_dictionary")
public class Dictionary
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String label;
	private String stringValue;
	/**
	 * Long rather than long, so a missing numeric value is null; getDictionary checks for null
	 * before comparing.
	 */
	private Long numberValue;
	private boolean enable;
	private long orderNo;
	/**
	 * The owning group needs a parent and a grandparent, because Environment's query walks
	 * dictionaryType.parent.parent.
	 */
	@ManyToOne
	private Group dictionaryType;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public String getStringValue() { return stringValue; }
	public void setStringValue(String stringValue) { this.stringValue = stringValue; }
	public Long getNumberValue() { return numberValue; }
	public void setNumberValue(Long numberValue) { this.numberValue = numberValue; }
	public boolean isEnable() { return enable; }
	public void setEnable(boolean enable) { this.enable = enable; }
	public long getOrderNo() { return orderNo; }
	public void setOrderNo(long orderNo) { this.orderNo = orderNo; }
	public void setDictionaryType(Group dictionaryType) { this.dictionaryType = dictionaryType; }
}
