/*
 * Thread pool whose work queue hands out waiting tasks by priority, highest first. submit wraps
 * each Callable in a PriorityTask carrying the priority the Callable reports through Important,
 * and the queue's comparator orders the waiting tasks by it. The constructors differ only in pool
 * sizes, keep-alive, initial queue capacity, thread factory and rejection handler.
 */
package com.talvetra.library.threadpool.taskworker;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {
	 
	 
    
	 public PriorityExecutor() {
		 // With one core thread and one maximum thread, waiting tasks run one at a time in
		 // priority order.
		 super(1, 1, 60, TimeUnit.SECONDS,
	             new PriorityBlockingQueue<Runnable>(200,
	                 new PriorityTaskComparator()));
    }
	
	public PriorityExecutor(int corePoolSize, int maximumPoolSize) {
    	
        // PriorityBlockingQueue is unbounded and 200 is only its initial capacity, so
        // ThreadPoolExecutor does not start threads beyond corePoolSize.
        super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, 
              new PriorityBlockingQueue<Runnable>(200, 
              new PriorityTaskComparator()));
        setRejectedExecutionHandler(new CallerRunsPolicy());
    }
	
	public PriorityExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, 
			int capacity) {
        // Threads come from PriorityThreadFactory, so these workers run at the lowest thread
        // priority.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
            new PriorityBlockingQueue<Runnable>(capacity, 
            new PriorityTaskComparator()), new PriorityThreadFactory());
    }
 
    public PriorityExecutor(RejectedExecutionHandler rejectedHandler) {
        super(1, 1, 60, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(50, 
            new PriorityTaskComparator()), rejectedHandler);
    }
 
    public PriorityExecutor(ThreadFactory threadFactory) {
        super(1, 1, 60, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(50, 
            new PriorityTaskComparator()), threadFactory);
    }
 
    public PriorityExecutor(ThreadFactory threadFactory,
            RejectedExecutionHandler rejectedHandler) {
        super(1, 1, 60, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(50, 
            new PriorityTaskComparator()), threadFactory, rejectedHandler);
    }
 
    private static class PriorityTaskComparator implements Comparator<Runnable> {
 
        @Override
        public int compare(Runnable o1, Runnable o2) {
        	// Both casts hold only when every queued Runnable is a PriorityTask, as submit
        	// produces; ordering is left to PriorityTask.compareTo.
        	return ((PriorityTask) o1).compareTo((PriorityTask) o2);
        }
    }
 
    public interface Important {
        public int getPriority();
    }
 
    @Override
    public <T> Future<T> submit(Callable<T> callable) {
        if (callable == null) {
            throw new NullPointerException();
        } else {
            // The cast to Important reads the priority, so a Callable that does not implement it
            // throws ClassCastException here, before anything is queued.
            PriorityTask<T> priorityTask = new PriorityTask<T>(((Important) callable).getPriority(), callable);
            execute(priorityTask);
            return priorityTask;
        }
    }
 
    private static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<T>> {
 
        private final int priority;
 
        public PriorityTask(int priority, Runnable runnable, T result) {
            super(runnable, result);
            this.priority = priority;
        }
 
        public PriorityTask(int priority, Callable<T> callable) {
            super(callable);
            this.priority = priority;
        }
 
        @Override
        public int compareTo(PriorityTask<T> tPriorityTask) {
            // Sign of the other priority minus this one: with this at 5 and the other at 2 the
            // result is -1, so the higher priority sorts first and leaves the queue first.
            return Long.signum(tPriorityTask.priority - priority);
        }
    }
     
}
