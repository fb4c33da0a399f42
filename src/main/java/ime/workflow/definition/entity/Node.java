/*
 * JPA entity for one workflow node, stored with all its subclasses in ime_node, where task_type
 * decides which class a row loads as. Its uid is the key the import matches on, and definition
 * ties it to its owning ProcessDefinition.
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 流程节点（单表继承，task_type 为鉴别列）。
 */
@Entity(name = "Node")
@Table(name = "ime_node")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "task_type")
@DiscriminatorValue("Node")
public class Node
{
	/**
	 * Stays 0 until the entity is persisted, since a primitive long cannot be null.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String uid;
	private String name;
	@ManyToOne
	private ProcessDefinition definition;

	public long getId() { return id; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setDefinition(ProcessDefinition definition) { this.definition = definition; }
}
