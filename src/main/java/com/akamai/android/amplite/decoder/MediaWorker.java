/*
 * One media track driven by MediaEngine's render thread; render receives the engine's current play
 * state.
 */
package com.akamai.android.amplite.decoder;

interface MediaWorker {
  public void render(int flag) throws Exception;
  public void flush();
  public int getType();
  public MediaBufferQueue getBufferManager();
  public MediaBuffer getCurrentBuffer();
  public boolean isSelected();
  public boolean isFinished();
  public void setActive(boolean flag);
}
