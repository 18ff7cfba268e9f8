/*
 * Wraps an input/output stream pair as a byte connection run by two threads. A read thread loops
 * over the input and hands each non-empty chunk, copied into its own array, to the DataLink
 * through that listener's post method. Writes are queued as messages to a HandlerThread, whose
 * WriteCallback writes and flushes them. An IOException on either side calls the
 * ConnectionBreakListener, if one is set, and then closes the connection; a send that cannot be
 * queued also calls it. Both threads start in the constructor, so chunks read before a data
 * listener is set are dropped.
 */
package com.huawei.link.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.huawei.app.sdk.base.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamConnection {
  private Handler sendHandler = null;
  private HandlerThread ioThread = null;
  private ReadThread readThread = null;
  /**
   * Set true after both threads start and false by close; send refuses to queue anything while it
   * is false.
   */
  private boolean running;
  private DataLink dataListener = null;
  private ConnectionBreakListener breakListener = null;
  InputStream input;
  OutputStream output;

  public StreamConnection(InputStream input, OutputStream output) {
    this.input = input;
    this.output = output;
    initIoThread();
    startReadThread();
    this.running = true;
  }

  public void setBreakListener(ConnectionBreakListener listener) {
    synchronized (this) {
      this.breakListener = listener;
    }
  }

  /**
   * Interrupts the reader and quits the write looper, which drops any messages still queued. Both
   * references are nulled, so a second close does nothing more.
   */
  public void close() {
    synchronized (this) {
      if (this.readThread != null) {
        this.readThread.interrupt();
        this.readThread = null;
      }
      if (this.ioThread != null) {
        this.ioThread.quit();
        this.ioThread = null;
      }
      this.running = false;
    }
  }

  public int setDataListener(DataLink readListener) {
    this.dataListener = readListener;
    return 0;
  }

  /**
   * Returns 0 as soon as the buffer is queued; the write happens later, so a write error shows up
   * only through the break listener. If the connection is closed or the queue rejects the message,
   * the break listener fires and 65794 is returned.
   */
  public int send(byte[] buffer) {
    if (this.running) {
      Message message = this.sendHandler.obtainMessage(0, buffer);
      if (this.sendHandler.sendMessage(message)) {
        return 0;
      }
    }
    handleIoException();
    return 65794;
  }

  private void handleIoException() {
    synchronized (this) {
      if (this.breakListener != null) {
        Logger.log("", "handleIoException");
        this.breakListener.onBreak();
      }
    }
  }

  private void initIoThread() {
    this.ioThread = new HandlerThread("SocketIOThread");
    this.ioThread.start();
    this.sendHandler = new Handler(this.ioThread.getLooper(), new WriteCallback());
  }

  private void startReadThread() {
    this.readThread = new ReadThread();
    this.readThread.start();
  }

  /**
   * Wraps the onReceive call in a Runnable given to the listener's post method, instead of calling
   * it directly on the read thread.
   */
  private void dispatchData(final byte[] data) {
    this.dataListener.post(new Runnable() {
      public void run() {
        StreamConnection.this.dataListener.onReceive(data);
      }
    });
  }

  private class ReadThread extends Thread {
    private ReadThread() {
    }

    @Override
	public void run() {
      try {
        byte[] buffer = new byte['Ȁ'];
        while (!Thread.currentThread().isInterrupted()) {
          // Reads at most 512 bytes per call; a zero count delivers nothing, end of stream breaks.
          int count = StreamConnection.this.input.read(buffer, 0, 512);
          if (count < 0) {
            throw new IOException("end of stream");
          }
          if (count <= 0) {
            continue;
          }
          // Copies exactly count bytes because the buffer is reused by the next read; for example,
          // a 10-byte read yields a 10-byte array.
          byte[] data = new byte[count];
          System.arraycopy(buffer, 0, data, 0, count);
          if (StreamConnection.this.dataListener != null)
            StreamConnection.this.dispatchData(data);
        }
      }
      catch (IOException e) {
        // End of stream or a read error reports the break first and then closes, so the listener
        // gets onBreak before both threads are stopped.
        Logger.log("", "RecvThread", e);
        StreamConnection.this.handleIoException();
        StreamConnection.this.close();
      }
    }
  }

  private class WriteCallback implements Handler.Callback {
    private WriteCallback() {
    }

    @Override
	public boolean handleMessage(Message msg) {
      // msg.obj is the buffer passed to send; buffers are written and flushed on the HandlerThread
      // in the order they were queued.
      byte[] data = (byte[]) msg.obj;
      try {
        StreamConnection.this.output.write(data);
        StreamConnection.this.output.flush();
      }
      catch (IOException e) {
        Logger.log("", "SendThread", e);
        StreamConnection.this.handleIoException();
        StreamConnection.this.close();
        return true;
      }
      return false;
    }
  }

  public static abstract interface ConnectionBreakListener {
    public abstract void onBreak();
  }
}
