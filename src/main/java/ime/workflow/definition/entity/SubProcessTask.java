/*
 * Node subtype, stored with task_type SubProcessTask, that links to another ProcessDefinition and
 * to the StartTask where that process begins; both links are set only through setters.
 */
package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * 子流程节点：引用子流程定义及其开始节点。
 */
@Entity(name = "SubProcessTask")
@DiscriminatorValue("SubProcessTask")
public class SubProcessTask extends Node
{
	@ManyToOne
	private StartTask startTask;
	@ManyToOne
	private ProcessDefinition subprocess;

	public void setStartTask(StartTask startTask) { this.startTask = startTask; }
	public void setSubprocess(ProcessDefinition subprocess) { this.subprocess = subprocess; }
}
