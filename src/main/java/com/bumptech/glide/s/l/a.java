package com.bumptech.glide.s.l;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory methods for pooling arbitrary objects.
 */
public final class a
{
	/**
	 * Shared do-nothing resetter. One instance serves every type because it never touches its
	 * argument, which is why the unchecked cast in c() holds.
	 */
	private static final g<Object> a = new g<Object>()
	{
		@Override
		public void a(@NonNull Object object)
		{
		}
	};

	/** An interface pooled objects must implement to use the state verifier. */
	public interface f
	{
		@NonNull
		c h();
	}

	/** An interface to create an implementable pooled object. */
	public interface d<T>
	{
		T a();
	}

	/** An interface to reset pooled objects to allow for reuse and to avoid leaking memory. */
	public interface g<T>
	{
		void a(@NonNull T object);
	}

	/**
	 * Objects that carry a state verifier get the do-nothing resetter. Their recycled flag is set
	 * by the pool wrapper itself.
	 */
	@NonNull
	private static <T extends f> Pools.Pool<T> a(@NonNull Pools.Pool<T> pool,
	                                             @NonNull d<T> factory)
	{
		return b(pool, factory, c());
	}

	/**
	 * Creates a pool with the given {@link androidx.core.util.Pools.Pool}.
	 *
	 * <p>Objects returned from the pool have their {@link c#b(boolean)} method
	 * called appropriately.
	 *
	 * @param pool     The backing pool which actually stores objects. The maximum pool size is determined
	 *                 by the choice of backing pool.
	 * @param factory  A factory that will be used to create more objects when the pool is empty.
	 * @param resetter Resets objects when they are released back to the pool.
	 * @param <T>      The type of object that will be stored in the pool.
	 */
	@NonNull
	private static <T> Pools.Pool<T> b(@NonNull Pools.Pool<T> pool, @NonNull d<T> factory,
	                                   @NonNull g<T> resetter)
	{
		return new e<>(pool, factory, resetter);
	}

	@NonNull
	@SuppressWarnings("unchecked")
	private static <T> g<T> c()
	{
		// The cast cannot fail at use, since the shared resetter ignores the object it is given.
		return (g<T>) a;
	}

	/** Creates a pool backed by a {@link androidx.core.util.Pools.SynchronizedPool}. */
	@NonNull
	public static <T extends f> Pools.Pool<T> d(int size, @NonNull d<T> factory)
	{
		return a(new Pools.SynchronizedPool<T>(size), factory);
	}

	/** Creates a synchronized pool of 20 lists that are cleared on release. */
	@NonNull
	public static <T> Pools.Pool<List<T>> e()
	{
		return f(20);
	}

	/** Creates a synchronized pool of lists that are cleared on release. */
	@NonNull
	public static <T> Pools.Pool<List<T>> f(int size)
	{
		// Lists are cleared on release, so a reacquired list never carries entries or references
		// from its previous user.
		return b(new Pools.SynchronizedPool<List<T>>(size), new d<List<T>>()
		{
			@NonNull
			@Override
			public List<T> a()
			{
				return new ArrayList<>();
			}
		}, new g<List<T>>()
		{
			@Override
			public void a(@NonNull List<T> object)
			{
				object.clear();
			}
		});
	}

	/** Implementation class for a pool that resets and validates pooled objects. */
	private static final class e<T> implements Pools.Pool<T>
	{
		private final Pools.Pool<T> c;
		private final d<T> a;
		private final g<T> b;

		e(@NonNull Pools.Pool<T> pool, @NonNull d<T> factory, @NonNull g<T> resetter)
		{
			this.c = pool;
			this.a = factory;
			this.b = resetter;
		}

		@Override
		public T acquire()
		{
			// An empty backing pool returns null. The factory then builds a fresh object, so
			// acquire never hands out null unless the factory does.
			T result = c.acquire();
			if (result == null)
			{
				result = a.a();
				if (Log.isLoggable("FactoryPools", Log.VERBOSE))
				{
					Log.v("FactoryPools", "Created new " + result.getClass());
				}
			}
			// Marked in use on both paths, so an object that was released and then reacquired
			// passes its verifier again.
			if (result instanceof f)
			{
				((f) result).h().b(false /*isRecycled*/);
			}
			return result;
		}

		@Override
		public boolean release(@NonNull T instance)
		{
			// Marked recycled before the reset and return, so later use through the verifier
			// throws. If the backing pool is full it returns false and the object is dropped, but
			// it is still marked and reset.
			if (instance instanceof f)
			{
				((f) instance).h().b(true /*isRecycled*/);
			}
			b.a(instance);
			return c.release(instance);
		}
	}
}
