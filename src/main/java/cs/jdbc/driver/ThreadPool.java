package cs.jdbc.driver;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a thread pool for executing worker threads.
 */
public class ThreadPool {
	/**
	 * The maximum time to keep idle threads around in milliseconds.
	 */
	private static final long POOL_EXPIRE_TIME = 5 * 60 * 1000;

	/**
	 * The initial number of threads to grow the thread pool to.
	 */
	private static final int INITIAL_THREADS = 5;

	private String poolName;

	/**
	 * The priority of Threads in the group.
	 */
	private final int _priority;

	/**
	 * Private instance of ThreadPool which contains the max priority Worker
	 * Threads.
	 */
	private static ThreadPool maxPriorityThreadPool = new ThreadPool("WorkerThread-High",
	    -1, Thread.MAX_PRIORITY);

	/**
	 * Returns the ThreadPool containing the max priority Worker Threads.
	 * @return the ThreadPool instance.
	 */
	public final static ThreadPool getInstance() {
		return maxPriorityThreadPool;
	}

	ThreadPoolExecutor execSvc;

	/**
	 * Creates a new thread pool which will contain between <code>maxThreads</code>
	 * and <code>1</code> threads of the specified <code>priority</code>.
	 * @param maxThreads the maximum size of the pool, with a value < 1
	 *                   indicating an unlimited number of threads
	 * @param priority the thread priority of the pool's threads
	 */
	public ThreadPool(final String poolName, int maxThreads, final int priority) {
		if (maxThreads < 1) {
			// no maximum
			maxThreads = Integer.MAX_VALUE;
		}
		_priority = priority;
		this.poolName = poolName;

		// Core size is min(INITIAL_THREADS, maxThreads): maxThreads 3 gives core 3, unlimited
		// gives core 5.
		execSvc = new CompositeThreadPoolExecutor(INITIAL_THREADS > maxThreads ? maxThreads : INITIAL_THREADS, maxThreads,
		    POOL_EXPIRE_TIME, TimeUnit.MILLISECONDS);
	}

	public ThreadPool(final String poolName, int maxThreads) {
		this(poolName, maxThreads, Thread.NORM_PRIORITY);
	}

	class CompositeThread extends Thread {
		// we use this to reset the thread name after issuing the job
		private String baseName;

		public CompositeThread(ThreadGroup group, Runnable target, String name,
		    long stackSize) {
			super(group, target, name, stackSize);
			baseName = name;
		}
	}

	public class QueuePolicy implements RejectedExecutionHandler, Runnable {
		private LinkedBlockingQueue<Runnable> jobQueue = new LinkedBlockingQueue<Runnable>();

		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			if (!e.isShutdown()) {
				// After shutdown, rejected jobs are dropped without notice.
				jobQueue.offer(r);
			}
		}

		public void run() {
			// keep the thread running while the extended thread pool is operational
			for (;;) {
				try {
					Runnable r = jobQueue.take();
					// Checked after take() so the no-op job offered by shutdown() ends the loop
					// instead of being run.
					if (execSvc.isShutdown())
						return;
					// The SynchronousQueue hands off only to an idle worker, so this blocks until
					// one is free; overflow jobs therefore run in arrival order.
					execSvc.getQueue().put(r);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	class CompositeThreadFactory implements ThreadFactory {
		final ThreadGroup group;
		final AtomicInteger threadNumber = new AtomicInteger(1);
		final String namePrefix;

		CompositeThreadFactory() {
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread()
			    .getThreadGroup();
			namePrefix = poolName + "-";
		}

		public Thread newThread(Runnable r) {
			Thread t = new CompositeThread(group, r, namePrefix
			    + threadNumber.getAndIncrement(), 0);
			// Daemon threads do not keep the JVM alive.
			t.setDaemon(true);
			if (t.getPriority() != _priority) {
				t.setPriority(_priority);
			}
			return t;
		}
	}

	class CompositeThreadPoolExecutor extends ThreadPoolExecutor {
		public CompositeThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
		    long keepAliveTime, TimeUnit unit) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
			    new SynchronousQueue(), new CompositeThreadFactory());
			if (maximumPoolSize != Integer.MAX_VALUE) {
				QueuePolicy handler = new QueuePolicy();
				setRejectedExecutionHandler(handler);
				// Runs the queue loop on a pool thread; it counts as one of the core threads from
				// here on.
				execute(handler);
				// The queue thread permanently holds one pool slot, so the limit is raised by one
				// to keep maxThreads slots for jobs.
				setMaximumPoolSize(maximumPoolSize + 1); // to include QueuePolicy's
				// thread
			}
		}

		protected void afterExecute(Runnable job, Throwable ex) {
			super.afterExecute(job, ex);
			// jobs may rename the thread; restore its base name
			Thread current = Thread.currentThread();
			// The cast holds because every executor thread comes from CompositeThreadFactory.
			current.setName(((CompositeThread) current).baseName);
		}
	}

	/**
	 * Returns the maximum number of threads which this pool can contain.
	 * @return the maximum number of threads for the thread pool
	 */
	public int getMaxThreads() {
		return execSvc.getMaximumPoolSize();
	}

	/**
	 * Sets the maximum number of threads which this pool can contain.
	 * <code>0</code> or a negative number means no limit.
	 * @param size the new maximum for the thread pool
	 */

	public void setMaxThreads(int size) {
		if (size < 1) {
			// no maximum
			size = Integer.MAX_VALUE;
		}
		// The core size is lowered first because the executor refuses a maximum below the core
		// size.
		if (size < execSvc.getCorePoolSize())
			execSvc.setCorePoolSize(size);
		// An unbounded pool has no queue thread, so no extra slot is added.
		if (size != Integer.MAX_VALUE && execSvc.getRejectedExecutionHandler() instanceof QueuePolicy)
			size++; // to include QueuePolicy's thread
		execSvc.setMaximumPoolSize(size);
	}

	public void runJob(Runnable job) {
		execSvc.execute(job);
	}

	/**
	 * Set the idle timeout before the worker thread is shut down.
	 * @param timeout the idle timeout for the worker thread pool
	 */
	public static void setWorkThreadIdleTimeout(int timeout) {
		// Non-positive timeouts are ignored; with core timeout enabled, idle core threads also
		// exit after this many seconds.
		if (timeout > 0) {
			// set the idle thread timeout
			maxPriorityThreadPool.execSvc.allowCoreThreadTimeOut(true);
			maxPriorityThreadPool.execSvc.setKeepAliveTime(timeout, TimeUnit.SECONDS);
		}
	}

	/**
	 * Run the specified job using a high priority thread.
	 * @param job the job to execute
	 */
	public final static void runHighPriorityJob(Runnable job) {
		maxPriorityThreadPool.runJob(job);
	}

	/**
	 * Run the specified job immediately using a separate thread regardless of
	 * the maximum number of threads.
	 * @param job the job to execute
	 */
	public final static void runJobImmediately(Runnable job) {
		// For a bounded pool, the maximum includes the queue thread.
		if (maxPriorityThreadPool.execSvc.getActiveCount() == maxPriorityThreadPool.execSvc
		    .getMaximumPoolSize()) {
			// max capacity reached, create a temporary thread.
			Thread t = maxPriorityThreadPool.execSvc.getThreadFactory().newThread(
			    job);
			// This thread is not managed by the executor, so afterExecute never restores its name.
			t.start();
		} else {
			maxPriorityThreadPool.execSvc.execute(job);
		}
	}

	public void shutdown() {
		execSvc.shutdown();
		// the queue thread is never idle, so shutdown() alone does not stop it: wake it up
		RejectedExecutionHandler handler = execSvc.getRejectedExecutionHandler();
		if (handler instanceof QueuePolicy)
			((QueuePolicy) handler).jobQueue.offer(() -> { });
	}

}
