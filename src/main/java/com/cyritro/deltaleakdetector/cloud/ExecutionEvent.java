package com.cyritro.deltaleakdetector.cloud;

public class ExecutionEvent extends EventParams
{

	/**
	 * Passes the connection type's label to EventParams and stores totalTime under the "Execution"
	 * key.
	 */
	public ExecutionEvent(ConnectionType type, double totalTime)
	{
		super(type.getLabel());
		params.put("Execution", totalTime);
	}

	public enum ConnectionType
	{
		BLE_CONNECT("BLE Connect"),
		WIFI_CONNECT("Wi-Fi Connect");

		private String label;

		ConnectionType(String type)
		{
			this.label = type;
		}

		/**
		 * Retrieves the label value for this enum type
		 *
		 * @return     Current label value
		 */
		public String getLabel() { return label; }
	}

}
