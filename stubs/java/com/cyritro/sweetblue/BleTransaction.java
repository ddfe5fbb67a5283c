// Stand-in for the BLE library's (SweetBlue's) BleTransaction: a series of GATT operations that
// ends once, by succeed() or fail().
package com.cyritro.sweetblue;

public abstract class BleTransaction
{
	public enum EndReason
	{
		SUCCEEDED,
		FAILED
	}

	/** Run by BleDevice.connect after service discovery; the device is INITIALIZED when it succeeds. */
	public abstract static class Init extends BleTransaction
	{
	}

	private BleDevice device;
	private boolean running;

	public abstract void start(BleDevice device);

	protected void onEnd(BleDevice device, EndReason reason)
	{
	}

	/** false when the transaction had already ended. */
	protected final boolean succeed()
	{
		return end(EndReason.SUCCEEDED);
	}

	/** false when the transaction had already ended. */
	protected final boolean fail()
	{
		return end(EndReason.FAILED);
	}

	final void begin(BleDevice device)
	{
		this.device = device;
		running = true;
		start(device);
	}

	private boolean end(EndReason reason)
	{
		if (!running) return false;
		running = false;
		onEnd(device, reason);
		device.onTransactionEnd(reason);
		return true;
	}
}
