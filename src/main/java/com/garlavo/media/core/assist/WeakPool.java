/*
 * Keeps a singly linked list of weak references, newest first, so pooled objects can still be
 * collected. Collected links arrive in the reference queue and are unlinked at the start of size,
 * add, remove and iterator.
 */
package com.garlavo.media.core.assist;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;

public class WeakPool<T> implements Iterable<T>
{
    private final ReferenceQueue<T> mReferenceQueue = new ReferenceQueue<T>();
    private WeakLink<T> mWeakPool;

    /**
     * The count may include links whose referent has been cleared but not yet queued.
     */
    public int size()
    {
        expungeStaleLinks();

        int c = 0;
        for(WeakLink<T> link = mWeakPool; null != link; link = link.next, ++c);
        return c;
    }

    /**
     * Adding an object in the pool.
     */
    public void add(T data)
    {
        expungeStaleLinks();

        final WeakLink<T> link = new WeakLink<T>(data, mReferenceQueue);
        link.next = mWeakPool;
        mWeakPool = link;
    }

    /**
     * Removing an object from the pool.
     */
    public void remove(T data)
    {
        expungeStaleLinks();

        WeakLink<T> p = null;
        WeakLink<T> c = mWeakPool;
        WeakLink<T> n;

        while(null != c)
        {
            n = c.next;
            if(c.get() == data)
            {
                if(null == p)
                {
                    mWeakPool = n;
                }
                else
                {
                    p.next = n;
                }

                c.next = null;
            }
            else
            {
                p = c;
            }

            c = n;
        }
    }

    public Iterator<T> iterator()
    {
        expungeStaleLinks();

        return new WeakPoolIterator();
    }

    /**
     * For each queued link, scans from the head and unlinks it, so the cost grows with pool size
     * times the number of queued links.
     */
    private void expungeStaleLinks()
    {
        WeakLink<T> r;
        WeakLink<T> c;
        WeakLink<T> p;

        while(null != (r = (WeakLink<T>) mReferenceQueue.poll()))
        {
            p = null;
            c = mWeakPool;

            while(null != c)
            {
                if(c == r)
                {
                    if(null == p)
                    {
                        mWeakPool = c.next;
                    }
                    else
                    {
                        p.next = c.next;
                    }

                    c.next = null;
                    break;
                }

                p = c;
                c = c.next;
            }
        }
    }

    private final static class WeakLink<T> extends WeakReference<T>
    {
        WeakLink<T> next;

        WeakLink(T referent, ReferenceQueue<? super T> q)
        {
            super(referent, q);
        }
    }

    private class WeakPoolIterator implements Iterator<T>
    {
        private WeakLink<T> header;
        private WeakLink<T> previous;
        private WeakLink<T> last;

        WeakPoolIterator()
        {
            header = mWeakPool;
        }

        public boolean hasNext()
        {
            return null != header;
        }

        /**
         * May return null if the referent was collected after iterator() expunged stale links.
         * Calling it when hasNext is false throws NullPointerException.
         */
        public T next()
        {
            if(null != last)
            {
                previous = last;
            }

            final WeakLink<T> current = header;
            last = current;
            header = header.next;

            return current.get();
        }

        /**
         * This removes the link of the last returned element. previous holds the link before it,
         * or null when it is the list head.
         */
        public void remove()
        {
            final WeakLink<T> n = header;

            if(null == previous)
            {
                mWeakPool = n;
            }
            else
            {
                previous.next = n;
            }

            last.next = null;
            // With last cleared, the next call to next leaves previous on the link before the
            // removed one, which keeps later removals correct.
            last = null;
        }
    }
}
