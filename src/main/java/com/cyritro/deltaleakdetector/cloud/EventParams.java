package com.cyritro.deltaleakdetector.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An analytics event: its name and the parameters subclasses put in params. Events are handed to
 * CloudRepository.logEvent.
 */
public class EventParams
{
	private final String name;
	protected final Map<String, Object> params = new LinkedHashMap<>();

	protected EventParams(String name)
	{
		this.name = name;
	}

	public String getName()					{ return name; }
	public Map<String, Object> getParams()	{ return params; }
}
