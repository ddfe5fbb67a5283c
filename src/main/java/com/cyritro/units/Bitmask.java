/*
 * Bit-set state types that report rising and falling bits between two int values, plus Transition,
 * a Payload holding a previous value, a current value and flags.
 */
package com.cyritro.units;

public interface Bitmask extends Selectable, Stateful
{
	public enum Intent
	{
		NULL,
		UNINTENTIONAL,
		INTENTIONAL;

		public int toCode()
		{
			// INTENTIONAL yields -1, with all bits set; NULL and UNINTENTIONAL both yield 0.
			return this == Intent.INTENTIONAL ? -1 : 0;
		}
	}
	
	
	public static abstract class Transition<T_State extends Bitmask> extends Payload
	{
		private final int		previous;
		private final int		current;
		private final int		flags;
		
		public int getPrevious() { return this.previous; }
		public int getCurrent() { return this.current; }

		protected Transition(int previous, int current, int flags)
		{
			this.previous = previous;
			this.current = current;
			this.flags = flags;
		}
		
		/**
		 * Bits set now but not before: previous 0b0110 and current 0b0011 give 0b0001, and
		 * getRemoved gives 0b0100.
		 */
		public int getAdded()
		{
			return getCurrent() & ~getPrevious();
		}
		
		public int getRemoved()
		{
			return getPrevious() & ~getCurrent();
		}
		
		/**
		 * The rising and falling tests are left to the given state's own hasRising and hasFalling.
		 */
		public boolean rises(T_State state)
		{
			return state.hasRising(this.getPrevious(), this.getCurrent());
		}
		
		public boolean falls(T_State state)
		{
			return state.hasFalling(this.getPrevious(), this.getCurrent());
		}
		
		public boolean changed(T_State state)
		{
			return this.rises(state) || this.falls(state);
		}
	}
	
	public boolean hasRising(int previous, int current);
	public boolean hasFalling(int previous, int current);
}
