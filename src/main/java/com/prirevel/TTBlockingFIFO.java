/*
 * Byte queue in which put appends bytes and peek moves up to 20 of them into a held chunk,
 * returning that same chunk until remove hands it out and empties it. With 45 bytes queued,
 * peek/remove pairs give 20, 20, then 5 bytes.
 */
package com.prirevel;

import java.util.LinkedList;

class TTBlockingFIFO {

    private static final int PEEK_SIZE = 20;
    private final LinkedList<Byte> buffer = new LinkedList<>();
    private byte[] peek = {};

    public synchronized byte[] remove() {
        final byte[] peeked = peek;
        peek = new byte[]{};
        return peeked;
    }

    public boolean put(byte[] entry) {
        synchronized (buffer) {
            for (byte b : entry) {
                buffer.add(b);
            }
        }
        return true;
    }

    synchronized byte[] peek() {
        synchronized (buffer) {
            if (peek.length == 0) {
                final int size = Math.min(buffer.size(), PEEK_SIZE);
                peek = new byte[size];
                for (int i = 0; i < size; i++) {
                    peek[i] = buffer.pop();
                }
            }
            // An empty queue gives null.
            return peek.length == 0 ? null : peek;
        }
    }

    public void clear() {
        buffer.clear();
    }

}
