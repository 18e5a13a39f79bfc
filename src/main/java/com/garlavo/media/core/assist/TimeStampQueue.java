package com.garlavo.media.core.assist;

/**
 *
 * Utility class for clicked timeStampQueue. it is useful to solve some problem like issue to
 * determine a real double clicked event or not.
 *
 * Sample Code:
 *
 *  public class MyView extends View
 *  {
 *      TimeStampQueue queue = new TimeStampQueue();
 *      …
 *      …
 *      &#64;Override
 *      public boolean onTouchEvent(MotionEvent event)
 *      {
 *          switch (event.getActionMasked())
 *          {
 *              case ACTION_UP:
 *                  if(queue.isConsideredDoubleTap(event.getEventTime()))
 *                  {
 *                      // TODO: doSomething(); may be switch to fullscreen…
 *                  }
 *                  queue.put(event.getEventTime());
 *                  break;
 *          }
 *      }
 *  }
 *
 */
public class TimeStampQueue
{
    /**
     * A ring buffer of the last four timestamps. The cursor points at the newest entry and is -1
     * when the buffer is empty.
     */
    private int mCurrentCursor = -1;
    private final long[] mQueue = new long[4];
    private int mContinuousClickLimitNum = 3;

    public void setContinuousClickLimitNum(int continuousClickLimitNum)
    {
        mContinuousClickLimitNum = continuousClickLimitNum;
    }

    public int getContinuousClickLimitNum()
    {
        return mContinuousClickLimitNum;
    }

    public void put(long timeStamp)
    {
        mCurrentCursor++;
        if (mCurrentCursor == mQueue.length)
        {
            mCurrentCursor = 0;
        }

        mQueue[mCurrentCursor] = timeStamp;
    }

    public void clear()
    {
        for (int i = 0; i < mQueue.length; i++)
        {
            mQueue[i] = 0;
        }

        mCurrentCursor = -1;
    }

    public boolean isConsideredDoubleTap(long currentTimeStamp)
    {
        return isConsideredTaps(currentTimeStamp, 2);
    }

    public boolean isConsideredThriceTap(long currentTimeStamp)
    {
        return isConsideredTaps(currentTimeStamp, 3);
    }

    public boolean isConsideredContinuousTaps(long currentTimeStamp)
    {
        return isConsideredTaps(currentTimeStamp, mContinuousClickLimitNum);
    }

    /**
     * Walks from the newest entry toward older ones while each gap is within the two-tap window.
     * Counting starts at 1 for currentTimeStamp. For example, with checkItemNum 2, one stored
     * stamp 300 ms older is enough. The wrap-around pass reads slots that were never written
     * (value 0) when fewer than four stamps have been stored, and their large gap ends the run.
     */
    private boolean isConsideredTaps(long currentTimeStamp, int checkItemNum)
    {
        // check params
        if (checkItemNum < 0 || checkItemNum > mQueue.length || mCurrentCursor == -1)
        {
            return false;
        }

        // check the left items of the cursor.
        int itemNum = 1;

        long rightSideItem = currentTimeStamp;
        // A checkItemNum of 0 or 1 returns true on the first pass whenever the queue is non-empty.
        for(int i = mCurrentCursor; i >= 0; i--)
        {
            if (itemNum >= checkItemNum)
            {
                return true;
            }

            if (isConsideredTwoTap(rightSideItem, mQueue[i]))
            {
                rightSideItem = mQueue[i];
                itemNum++;
            }
            else
            {
                return false;
            }
        }

        // check right items if necessary.
        for (int i = mQueue.length - 1; i > mCurrentCursor; i--)
        {
            if (itemNum >= checkItemNum)
            {
                return true;
            }

            if (isConsideredTwoTap(rightSideItem, mQueue[i]))
            {
                rightSideItem = mQueue[i];
                itemNum++;
            }
            else
            {
                return false;
            }
        }

        // Reached only when all four stored stamps chain together but the count is still short,
        // which can happen when checkItemNum is 4.
        return true;
    }

    /**
     * Gaps from 40 ms to 2000 ms, inclusive, count as one sequence. A gap shorter than 40 ms, or a
     * negative gap, does not.
     */
    public boolean isConsideredTwoTap(long currentTime, long previousTime)
    {
        long diff = currentTime - previousTime;
        return (diff <= 2000 && diff >= 40);
    }
}
