/*
 * JPA entity for a workflow definition: a uid used as the import key, a name, a many-to-one group,
 * and the whole workflow document kept as text in a large-object column. Export parses
 * definitionXml back, so it has to stay well-formed XML.
 */
package ime.workflow.definition.entity;

import ime.core.entity.Group;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 流程定义：uid、名称、所属分组，以及整个流程文档（&lt;workflow&gt;）的XML文本。
 */
@Entity(name = "ProcessDefinition")
@Table(name = "ime_process_definition")
public class ProcessDefinition
{
	/**
	 * Remains 0 before persist; the import service tests for 0 to decide whether to persist.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String uid;
	private String name;
	@ManyToOne
	private Group group;
	@Lob
	private String definitionXml;

	public long getId() { return id; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Group getGroup() { return group; }
	public void setGroup(Group group) { this.group = group; }
	public String getDefinitionXml() { return definitionXml; }
	public void setDefinitionXml(String definitionXml) { this.definitionXml = definitionXml; }
}
