package com.bumptech.glide.s.l;

import androidx.annotation.NonNull;

/** Asserts that an object is not recycled. */
public abstract class c
{
	/**
	 * The private constructor keeps the nested subclass as the only implementation, obtained
	 * through a().
	 */
	private c()
	{
	}

	/** Creates a new instance of {@link c}. */
	@NonNull
	public static c a()
	{
		return new b_2();
	}

	/** Marks the object as released to its pool or as in use. */
	abstract void b(boolean isRecycled);

	/** Throws if the object has been released to its pool. */
	public abstract void c();

	private static class b_2 extends c
	{
		/**
		 * Volatile, so a release flagged on one thread is seen by a check made on another.
		 */
		private volatile boolean a;

		@Override
		public void b(boolean isRecycled)
		{
			this.a = isRecycled;
		}

		@Override
		public void c()
		{
			if (a)
			{
				throw new IllegalStateException("Already released");
			}
		}
	}
}
