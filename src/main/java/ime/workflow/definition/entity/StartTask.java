package ime.workflow.definition.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * 开始节点。
 */
@Entity(name = "StartTask")
@DiscriminatorValue("StartTask")
public class StartTask extends Node
{
}
