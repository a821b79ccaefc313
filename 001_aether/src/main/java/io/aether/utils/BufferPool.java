/*
 * Reuses DataInOut buffers across threads: acquire polls a lock-free queue and rewinds the
 * buffer's read and write positions, or creates one of the default size when the queue is empty;
 * release returns a buffer for reuse.
 */
package io.aether.utils;

import io.aether.utils.dataio.DataInOut;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe pool of DataInOut instances
 */
public class BufferPool
{
    
    private final Queue<DataInOut> queue = new ConcurrentLinkedQueue<>();
    private final int defaultSize;
    
    public BufferPool(int defaultSize)
    {
        this.defaultSize = defaultSize;
    }
    
    public DataInOut acquire()
    {
        DataInOut buf = queue.poll();
        if (buf == null)
            return new DataInOut(defaultSize);
        
        buf.readPos = 0;
        buf.writePos = 0;
        return buf;
    }
    
    public void release(DataInOut buf)
    {
        queue.add(buf);
    }
}
