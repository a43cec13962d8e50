package app.ui;

import java.util.Vector;

// Background image decoding thread fed from a queue.
public final class QueueWorker extends Thread
{
    /**
     * Each item is Object[3]: int[] {element, slot}, the ArrayUtil page and a cache key; other shapes are
     * skipped.
     */
    Vector       queue;
    Object       lock;
    private final Game    owner;

    QueueWorker(Game owner)
    {
        this.owner = owner;
        this.queue = new Vector();
        this.lock  = new Object();
    }

    // ==========================================
    // DECODE LOOP — trims cache, decodes items, requests repaints
    // ==========================================

    public final void run()
    {
        while (true)
        {
            try
            {
                // Block until work arrives
                if (this.queue == null || this.queue.size() == 0)
                {
                    try
                    {
                        // Waits until another thread notifies lock; it only waits when the queue
                        // is empty, checked again holding lock, which the producer takes to notify
                        // after it queues, so that no notify falls before the wait.
                        synchronized (this.lock)
                        {
                            if (this.queue.size() == 0)
                                this.lock.wait();
                        }
                    }
                    catch (InterruptedException e) { }
                }

                // Flush image cache if memory pressure is high
                if (Game.isLowOnMemory(262144))
                {
                    try
                    {
                        // Trims based on the first queued item; errors are ignored, including an
                        // empty queue.
                        Game.trimImageCache(1,
                            (ArrayUtil) ((Object[]) this.queue.elementAt(0))[1]);
                    }
                    catch (Throwable t) { }
                }

                // Item bounds and view, kept from the previous item if a read fails
                short   x = -1;
                int     y = -1;
                short   width = -1;
                int     height = -1;
                int     viewX = -1;
                int     viewY = -1;
                short   viewWidth = -1;
                short   viewHeight = -1;
                long    lastRepaint = System.currentTimeMillis();
                int     loopCount     = 0;

                while (loopCount < this.queue.size())
                {
                    try
                    {
                        Object[] item = (Object[]) this.queue.elementAt(loopCount);
                        if (item != null && item.length == 3)
                        {
                            int      element = ((int[]) item[0])[0];
                            int      slot = ((int[]) item[0])[1];
                            ArrayUtil    page = (ArrayUtil) item[1];

                            // Stop the batch once the item is flagged
                            if (Bytes.hasFlag(page.status, 2))
                            {
                                // the whole batch queued so far goes
                                loopCount = this.queue.size();
                                break;
                            }

                            try
                            {
                                x          = page.xs[element];
                                y          = page.ys[element];
                                width      = page.widths[element];
                                height     = page.heights[element];
                                viewX      = page.viewX;
                                viewY      = page.viewY;
                                viewWidth  = page.viewWidth;
                                viewHeight = page.viewHeight;
                            }
                            catch (Exception ex) { }

                            // Decode only when needed and not already cached
                            if (Bytes.intersects(
                                    x, y, width, height,
                                    viewX, viewY, viewWidth, viewHeight)
                                && Game.getImage(item[2]) == null)
                            {
                                // Only visible items not already cached are decoded.
                                Game.putImage(item[2], page.createImage(slot, element));
                            }

                            // Request a repaint at most every 300ms
                            if (System.currentTimeMillis() - lastRepaint >= 300L)
                            {
                                page.paintFlags = (byte)(page.paintFlags | 2);
                                this.owner.refresh();
                                lastRepaint = System.currentTimeMillis();
                            }
                            else if (loopCount == this.queue.size() - 1)
                            {
                                // Last item in batch → repaint even before timeout
                                page.paintFlags = (byte)(page.paintFlags | 2);
                                this.owner.refresh();
                            }
                        }
                    }
                    catch (Throwable t) { }
                    loopCount++;
                }

                // Clears the batch, decoded or not; an item queued after the last check stays for
                // the next round.
                while (loopCount-- > 0)
                    this.queue.removeElementAt(0);
            }
            catch (Throwable e) { }
        }
    }
}
