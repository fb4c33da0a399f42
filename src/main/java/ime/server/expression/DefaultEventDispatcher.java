/*
 * Keeps an ordered list of handlers for each event name and calls them in that order when an event
 * with that name is dispatched. A name stays in the map only while it has handlers, so
 * hasEventListener turns false once the last one is removed.
 */
package ime.server.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 默认事件调度器，提供基本的事件处理功能
 */
public class DefaultEventDispatcher implements IEventDispatcher
{
	private Map<String, List<Event.EventHandler>> eventMap = new HashMap<String, List<Event.EventHandler>>();

	public void addEventListener(String name, Event.EventHandler handler)
	{
		List<Event.EventHandler> handlerList = null;
		if (!eventMap.containsKey(name))
		{
			handlerList = new ArrayList<Event.EventHandler>();
			eventMap.put(name, handlerList);
		} else
		{
			handlerList = eventMap.get(name);
		}

		// The same handler is registered at most once per name.
		if (!handlerList.contains(handler))
		{
			handlerList.add(handler);
		}
	}

	public void dispatchEvent(Event evt) throws Exception
	{
		List<Event.EventHandler> handlerList = eventMap.get(evt.getName());
		if (handlerList == null)
			return;

		// Replaces whatever target the event carried with this dispatcher before any handler sees
		// it.
		evt.setTarget(this);
		for (Event.EventHandler handler : handlerList)
		{
			// An exception from a handler propagates, and the handlers after it are not called.
			handler.handleEvent(evt);
		}
	}

	public boolean hasEventListener(String name)
	{
		return eventMap.containsKey(name);
	}

	public void removeAllEventListener()
	{
		Iterator<Map.Entry<String, List<Event.EventHandler>>> it = eventMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, List<Event.EventHandler>> pair = it.next();
			List<Event.EventHandler> handlerList = pair.getValue();
			handlerList.clear();
		}
		eventMap.clear();
	}

	public void removeEventListener(String name, Event.EventHandler handler)
	{
		List<Event.EventHandler> handlerList = eventMap.get(name);
		if (handlerList == null)
			return;
		handlerList.remove(handler);
		// Dropping the empty list keeps hasEventListener accurate.
		if (handlerList.size() == 0)
		{
			eventMap.remove(name);
		}
	}
}
