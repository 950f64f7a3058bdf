/*
 * Keeps a fixed number of object references in recency order: slot 0 holds the oldest, the last
 * slot the newest, and empty slots are null. push and contains compare by identity and move an
 * item already present to the end, so a lookup also refreshes it.
 */
package com.solvalio.viewer.util;

public class RingBuffer {

	protected Object[] buffer = null;
	
	public RingBuffer(int size) {
		buffer = new Object[size];
	}
	
	public synchronized Object push(Object item) {
		synchronized (buffer) {
			Object evictee = null;
			
			if (!contains(item)) {
				// The slot-0 item is evicted; it stays null until the buffer fills, e.g. size 3
				// after pushing a and b is [null, a, b].
				evictee = buffer[0];
				for (int i = 1; i < buffer.length; i++) {
					buffer[i - 1] = buffer[i];
				}
				
				buffer[buffer.length - 1] = item;
			}
			
			return evictee;
		}
	}
	
	public synchronized boolean isFull() {
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == null) {
				return false;
			}
		}
		
		return true;
	}
	
	public synchronized boolean contains(Object item) {
		synchronized (buffer) {
			int hitPos = -1;
			int i = 0;
			for (i = 0; i < buffer.length; i++) {
				if (buffer[i] != null && buffer[i] == item) {
					hitPos = i;
					break;
				}
			}
			
			//Keep this object in the queue for a longer amount of time
			if (hitPos > -1) {
				for (int j = hitPos + 1; j < buffer.length; j++) {
					buffer[j - 1] = buffer[j];
				}

				buffer[buffer.length - 1] = item;
			}
			
			return hitPos > -1;
		}
	}
	
	public synchronized Object[] getBuffer() {
		return buffer;
	}
	
}
