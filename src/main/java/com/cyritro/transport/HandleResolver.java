package com.cyritro.transport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Indexes a device's attributes by the handle of the characteristic holding them and by their
 * UUID, so an attribute key can be looked up from a characteristic handle and an attribute UUID.
 */
final class HandleResolver
{
	private final Map<Long, Map<UUID, Attribute>> attributes = new HashMap<>();

	HandleResolver()
	{
	}

	void register(long serviceHandle, Attribute attribute)
	{
		Map<UUID, Attribute> byUuid = attributes.get(serviceHandle);
		if (byUuid == null)
		{
			byUuid = new HashMap<>();
			attributes.put(serviceHandle, byUuid);
		}
		byUuid.put(attribute.getUuid(), attribute);
	}

	/**
	 * The key of the attribute with this UUID under the handle, or -1 if there is none.
	 */
	long resolve(long serviceHandle, UUID uuid)
	{
		Map<UUID, Attribute> byUuid = attributes.get(serviceHandle);
		Attribute attribute = byUuid != null ? byUuid.get(uuid) : null;
		return attribute != null ? attribute.getKey() : -1L;
	}
}
