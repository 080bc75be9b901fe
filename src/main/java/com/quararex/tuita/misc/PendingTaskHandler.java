/*
 * Runs queued PendingTasks one at a time on the Looper thread that created the handler. A task
 * starts when the queue goes idle or after an add or remove posts a start, and stays the top task
 * until it calls finish(). finish() removes the task and lets the next one start. The handler must
 * be built on a thread with a Looper, since the constructor and the Handler field both use the
 * current one.
 */
package com.quararex.tuita.misc;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.LinkedList;
import java.util.List;

/**
 * Pending task
 * 
 */

public class PendingTaskHandler implements MessageQueue.IdleHandler {

    /**
     * Called by the task itself when its work is done. If the task was never added, finish returns
     * false. If it is queued but not yet running, it is only dropped from the list.
     */
    public static abstract class PendingTask implements Runnable {
        PendingTaskHandler mHandler = null;

        public final boolean finish( ) {
            if( mHandler == null ) {
                return false;
            }
            else {
                return mHandler.remove( this );
            }
        }

        final void setHandler( PendingTaskHandler handler ) {
            mHandler = handler;
        }

        final PendingTaskHandler getHandler() {
            return mHandler;
        }
    }

    /**
     * Registered for as long as the queue lives, because queueIdle always returns true.
     */
    public PendingTaskHandler( ) {
        Looper.myQueue( ).addIdleHandler( this );
    }

    /**
     * A task already bound to any handler is rejected. remove never clears that binding, so a
     * finished task cannot be added again.
     */
    public boolean add( PendingTask task ) {
        if( task.getHandler() != null ) {
            return false;
        }

        task.setHandler( this );
        boolean ret = mPendingTaskQueue.add( task );

        // The start is posted, so a task never runs inside the caller's add call.
        mHandler.post(
                new Runnable( )
                {
                    public void run( ) {
                        doPending( );
                    }
                } );

        return ret;
    }

    protected boolean remove( final PendingTask task ) {
        if( task.getHandler( ) != this ) {
            return false;
        }

        // The list removal happens now. If the task is the running one, the posted runnable clears
        // mTopTask and starts the next task, and the remove in finishPending then finds nothing to
        // remove.
        boolean ret = mPendingTaskQueue.remove( task );
        mHandler.post( 
                    new Runnable( )
                    {
                        public void run( ) {
                            if( task == mTopTask ) {
                                finishPending( );
                                doPending( );
                            }
                        }
                    } );
        return ret;
    }

    /**
     * While mTopTask is set, nothing else starts. The task runs while still first in the list and
     * is removed only through finishPending.
     */
    protected boolean doPending( ) {
        if( mTopTask != null ) {
            return false;
        }
        else if( mPendingTaskQueue.size( ) < 1 ) {
            return false;
        }

        mTopTask = mPendingTaskQueue.get( 0 );
        mTopTask.run( );
        return true;
    }

    protected boolean finishPending( ) {
        if( mTopTask == null ) {
            return false;
        }

        mPendingTaskQueue.remove( mTopTask );
        mTopTask = null;
        return true;
    }

    /**
     * Returning true keeps this idle handler registered after each idle pass.
     */
    public boolean queueIdle( ) {
        doPending( );
        return true;
    }

    PendingTask         mTopTask = null;
    List<PendingTask>   mPendingTaskQueue = new LinkedList<PendingTask>( );
    Handler             mHandler = new Handler( );
}
